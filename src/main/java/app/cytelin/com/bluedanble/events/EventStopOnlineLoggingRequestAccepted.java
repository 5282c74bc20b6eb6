package app.cytelin.com.bluedanble.events;

/**
 * Signals that the request to stop online logging was accepted.
 */
public class EventStopOnlineLoggingRequestAccepted extends BaseTimedEvent {
}
