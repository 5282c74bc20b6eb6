package app.cytelin.com.bluedanble.events;

/**
 * Signals that the Betriebsmodus was changed on the device.
 */
public class EventChangedBetriebsmodus extends BaseTimedEvent {
}
