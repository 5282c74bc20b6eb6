/*
 * Immutable event pairing the serial number with the moment the event was created, which it
 * inherits from BaseTimedEvent.
 */
package app.cytelin.com.bluedanble.events;

/**
 * Signals that the backend connected to the device with this serial number.
 */
public class EventBackendConnectedToDevice extends BaseTimedEvent {

    private final String serialNumber;

    public EventBackendConnectedToDevice(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
