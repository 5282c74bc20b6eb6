package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

/**
 * Event derived from BaseTimedEvent that carries the BLELoggingError given at construction.
 */
public class EventDeniedRequestGetMessreihenListe extends BaseTimedEvent {
    private final BLELoggingError error;

    public EventDeniedRequestGetMessreihenListe(BLELoggingError error) {
        this.error = error;
    }

    public BLELoggingError getError() {
        return error;
    }
}
