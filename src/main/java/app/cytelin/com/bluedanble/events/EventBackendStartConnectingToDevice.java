/*
 * Immutable event holding only the target serial number and, from BaseTimedEvent, the time when
 * the connect attempt began.
 */
package app.cytelin.com.bluedanble.events;

/**
 * Signals that the backend starts connecting to the device with this serial number.
 */
public class EventBackendStartConnectingToDevice extends BaseTimedEvent {

    private final String targetDeviceSerialNumber;

    public EventBackendStartConnectingToDevice(String targetDeviceSerialNumber) {
        this.targetDeviceSerialNumber = targetDeviceSerialNumber;
    }

    public String getTargetDeviceSerialNumber() {
        return targetDeviceSerialNumber;
    }
}
