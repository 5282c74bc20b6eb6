package app.cytelin.com.bluedanble.events;

/**
 * Signals that the request to read the max bucket height was accepted.
 */
public class EventReadMaxBucketNameRequestAccepted extends BaseTimedEvent {
}
