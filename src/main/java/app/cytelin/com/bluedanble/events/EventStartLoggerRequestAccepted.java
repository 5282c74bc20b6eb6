package app.cytelin.com.bluedanble.events;

/**
 * Signals that the request to start the logger was accepted.
 */
public class EventStartLoggerRequestAccepted extends BaseTimedEvent {
}
