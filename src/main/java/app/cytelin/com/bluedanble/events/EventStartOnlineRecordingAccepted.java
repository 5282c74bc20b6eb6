package app.cytelin.com.bluedanble.events;

/**
 * Signals that the request to start online recording was accepted.
 */
public class EventStartOnlineRecordingAccepted extends BaseTimedEvent {
}
