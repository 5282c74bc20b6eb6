package app.cytelin.com.bluedanble.events;

/**
 * Signals that the request to change the max bucket height was accepted.
 */
public class EventChangeMaxBucketHeightRequestAccepted extends BaseTimedEvent {
}
