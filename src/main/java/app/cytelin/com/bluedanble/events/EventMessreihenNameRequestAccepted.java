package app.cytelin.com.bluedanble.events;

/**
 * Signals that the request for the Messreihen name was accepted.
 */
public class EventMessreihenNameRequestAccepted extends BaseTimedEvent {
}
