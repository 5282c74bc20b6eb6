package app.cytelin.com.bluedanble.events;

/**
 * Signals that the logger sent its start message.
 */
public class EventDataLoggerStarted extends BaseTimedEvent {
}
