/*
 * Denial counterpart of EventOnlineLoggingRequestAccepted, holding the BLELoggingError passed at
 * construction.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

/**
 * Signals that the online logging request was denied, with the error.
 */
public class EventOnlineLoggingRequestDenied extends BaseTimedEvent {

    private final BLELoggingError error;

    public EventOnlineLoggingRequestDenied(BLELoggingError error) {
        this.error = error;
    }

    public BLELoggingError getError() {
        return error;
    }
}
