package app.cytelin.com.bluedanble.events;

/**
 * Signals that the backend disconnected from the device.
 */
public class EventBackendDisconnectedFromDevice extends BaseTimedEvent {
}
