/*
 * Wraps one GUIBLEDevice, fixed at construction, so subscribers receive the scanned or updated
 * device's info along with the event.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;

/**
 * Carries the GUI info of a scanned or updated device.
 */
public class EventUpdateEsysBluetoothDevice extends BaseTimedEvent {

    private final GUIBLEDevice deviceInfo;

    public EventUpdateEsysBluetoothDevice(GUIBLEDevice deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public GUIBLEDevice getDeviceInfo() {
        return deviceInfo;
    }
}
