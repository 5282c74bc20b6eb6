/*
 * Immutable event handing the DeviceExtras read from the device to listeners by reference, along
 * with the creation time.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.DeviceExtras;

/**
 * Carries the calibration read from the device.
 */
public class EventReadCalibrationDone extends BaseTimedEvent {

    private final DeviceExtras calibration;

    public EventReadCalibrationDone(DeviceExtras calibration) {
        this.calibration = calibration;
    }

    public DeviceExtras getCalibration() {
        return calibration;
    }
}
