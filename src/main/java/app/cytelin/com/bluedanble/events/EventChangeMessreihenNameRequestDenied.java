/*
 * Immutable event carrying the BLELoggingError of a refused Messreihen name change;
 * EventChangeMessreihenNameAccepted is its counterpart for the accepted case.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

/**
 * Signals that the request to change the Messreihen name was denied, with the error.
 */
public class EventChangeMessreihenNameRequestDenied extends BaseTimedEvent {

    private final BLELoggingError error;

    public EventChangeMessreihenNameRequestDenied(BLELoggingError error) {
        this.error = error;
    }

    public BLELoggingError getError() {
        return error;
    }
}
