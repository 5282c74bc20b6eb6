package app.cytelin.com.bluedanble.events;

/**
 * Signals that the max bucket height was set on the device.
 */
public class EventSetMaxBucketHeightComplete extends BaseTimedEvent {
}
