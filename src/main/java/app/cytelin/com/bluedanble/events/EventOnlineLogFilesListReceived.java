package app.cytelin.com.bluedanble.events;

/**
 * Signals that the list of log files was received.
 */
public class EventOnlineLogFilesListReceived extends BaseTimedEvent {
}
