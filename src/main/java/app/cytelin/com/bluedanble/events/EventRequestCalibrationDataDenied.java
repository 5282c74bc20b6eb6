/*
 * Denial counterpart of EventRequestCalibrationDataAccepted, carrying the BLELoggingError of the
 * refused request plus the creation time.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

/**
 * Signals that the request for the calibration data was denied, with the error.
 */
public class EventRequestCalibrationDataDenied extends BaseTimedEvent {

    private final BLELoggingError error;

    public EventRequestCalibrationDataDenied(BLELoggingError error) {
        this.error = error;
    }

    public BLELoggingError getError() {
        return error;
    }
}
