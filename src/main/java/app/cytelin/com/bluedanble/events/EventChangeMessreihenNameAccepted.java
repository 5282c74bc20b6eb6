package app.cytelin.com.bluedanble.events;

/**
 * Signals that the request to change the Messreihen name was accepted.
 */
public class EventChangeMessreihenNameAccepted extends BaseTimedEvent {
}
