package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

/**
 * Event derived from BaseTimedEvent that carries a BLELoggingError given at construction and
 * returned by getError.
 */
public class EventInitialisationFailed extends BaseTimedEvent {

    private final BLELoggingError error;

    public EventInitialisationFailed(BLELoggingError error) {
        this.error = error;
    }

    public BLELoggingError getError() {
        return error;
    }
}
