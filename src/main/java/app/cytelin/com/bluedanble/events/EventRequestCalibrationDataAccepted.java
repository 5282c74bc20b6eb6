package app.cytelin.com.bluedanble.events;

/**
 * Signals that the request for the calibration data was accepted.
 */
public class EventRequestCalibrationDataAccepted extends BaseTimedEvent {
}
