package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

/**
 * Signals a denied alarm list request, with the error.
 */
public class EventDeniedRequestGetAlarmListe extends BaseTimedEvent {
    private final BLELoggingError missingData;

    public EventDeniedRequestGetAlarmListe(BLELoggingError missingData) {
        this.missingData = missingData;
    }

    public BLELoggingError getError() {
        return missingData;
    }
}
