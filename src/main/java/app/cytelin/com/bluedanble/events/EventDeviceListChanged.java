package app.cytelin.com.bluedanble.events;

/**
 * Signals that the list of devices changed.
 */
public class EventDeviceListChanged extends BaseTimedEvent {
}
