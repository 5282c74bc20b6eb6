package app.cytelin.com.bluedanble.events;

/**
 * Signals that scanning for devices stopped.
 */
public class EventScanningForDevicesStopped extends BaseTimedEvent {
}
