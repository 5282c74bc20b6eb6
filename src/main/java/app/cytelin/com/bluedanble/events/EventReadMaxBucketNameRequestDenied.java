/*
 * Denial counterpart of EventReadMaxBucketNameRequestAccepted, carrying the BLELoggingError given
 * at construction and the creation time.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

/**
 * Signals that the request to read the max bucket height was denied, with the error.
 */
public class EventReadMaxBucketNameRequestDenied extends BaseTimedEvent {

    private final BLELoggingError error;

    public EventReadMaxBucketNameRequestDenied(BLELoggingError error) {
        this.error = error;
    }

    public BLELoggingError getError() {
        return error;
    }
}
