/*
 * Immutable event carrying the BLELoggingError of a refused Betriebsmodus change;
 * EventRequestChangeBetriebsmodusAccepted is its counterpart for the accepted case.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

/**
 * Signals that the request to change the Betriebsmodus was denied, with the error.
 */
public class EventChangeBetriebsmodusRequestDenied extends BaseTimedEvent {

    private final BLELoggingError error;

    public EventChangeBetriebsmodusRequestDenied(BLELoggingError error) {
        this.error = error;
    }

    public BLELoggingError getError() {
        return error;
    }
}
