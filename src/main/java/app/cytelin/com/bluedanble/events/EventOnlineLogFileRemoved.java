package app.cytelin.com.bluedanble.events;

/**
 * Signals that a log file was removed from the list.
 */
public class EventOnlineLogFileRemoved extends BaseTimedEvent {
}
