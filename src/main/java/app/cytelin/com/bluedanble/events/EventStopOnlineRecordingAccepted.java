package app.cytelin.com.bluedanble.events;

/**
 * Signals that the request to stop online recording was accepted.
 */
public class EventStopOnlineRecordingAccepted extends BaseTimedEvent {
}
