package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

/**
 * Event, wenn die Anfrage wegen falschem Device gecancelt wurde.
 */
public class EventMessreihenNameRequestDenied extends BaseTimedEvent {
    /**
     * Holds the error passed to the constructor, and getError returns it unchanged.
     */
    private final BLELoggingError wrongDevice;

    public EventMessreihenNameRequestDenied(BLELoggingError error) {
        wrongDevice = error;
    }

    public BLELoggingError getError() {
        return wrongDevice;
    }
}
