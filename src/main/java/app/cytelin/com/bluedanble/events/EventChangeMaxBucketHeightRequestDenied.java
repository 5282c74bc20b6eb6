/*
 * Immutable event carrying the BLELoggingError of a refused max bucket height change;
 * EventChangeMaxBucketHeightRequestAccepted is its counterpart for the accepted case.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

/**
 * Signals that the request to change the max bucket height was denied, with the error.
 */
public class EventChangeMaxBucketHeightRequestDenied extends BaseTimedEvent {

    private final BLELoggingError error;

    public EventChangeMaxBucketHeightRequestDenied(BLELoggingError error) {
        this.error = error;
    }

    public BLELoggingError getError() {
        return error;
    }
}
