package app.cytelin.com.bluedanble.events;

/**
 * Signals that the Messreihen name was set on the device.
 */
public class EventSetMessreihenNameComplete extends BaseTimedEvent {
}
