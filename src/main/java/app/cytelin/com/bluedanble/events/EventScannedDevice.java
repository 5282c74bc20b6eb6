/*
 * Immutable event holding the concrete EsysBluetoothDevice rather than the IEsysBluetoothDevice
 * interface, so listeners get the class's full API.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.bluetooth.EsysBluetoothDevice;

/**
 * Carries a device found while scanning.
 */
public class EventScannedDevice extends BaseTimedEvent {

    private final EsysBluetoothDevice device;

    public EventScannedDevice(EsysBluetoothDevice device) {
        this.device = device;
    }

    public EsysBluetoothDevice getDevice() {
        return device;
    }
}
