package app.cytelin.com.bluedanble.events;

/**
 * Signals that the request to change the Betriebsmodus was accepted.
 */
public class EventRequestChangeBetriebsmodusAccepted extends BaseTimedEvent {
}
