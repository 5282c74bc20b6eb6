package app.cytelin.com.bluedanble.events;

/**
 * Signals that the request for the battery state was accepted.
 */
public class EventBatteryStateRequestAccepted extends BaseTimedEvent {
}
