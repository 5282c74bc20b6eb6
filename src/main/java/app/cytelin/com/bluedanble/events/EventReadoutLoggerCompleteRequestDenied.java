/*
 * Denial counterpart of EventReadoutLoggerCompleteRequestAccepted, carrying the BLELoggingError of
 * the refused readout plus the creation time.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

/**
 * Signals that the request to read out the whole logger was denied, with the error.
 */
public class EventReadoutLoggerCompleteRequestDenied extends BaseTimedEvent {

    private final BLELoggingError error;

    public EventReadoutLoggerCompleteRequestDenied(BLELoggingError error) {
        this.error = error;
    }

    public BLELoggingError getError() {
        return error;
    }
}
