package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

/**
 * Event derived from BaseTimedEvent that keeps a BLELoggingError in the field wrongDevice and
 * returns it through getError.
 */
public class EventBLERequestGetValuesForFirstMessreiheDenied extends BaseTimedEvent {
    private final BLELoggingError wrongDevice;

    public EventBLERequestGetValuesForFirstMessreiheDenied(BLELoggingError wrongDevice) {
        this.wrongDevice = wrongDevice;
    }

    public BLELoggingError getError() {
        return wrongDevice;
    }
}
