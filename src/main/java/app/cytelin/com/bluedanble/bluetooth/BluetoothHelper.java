/*
 * Static Bluetooth helpers; getDeviceInfoText only takes the name and address out of the
 * BluetoothDevice and leaves the text itself to GUIBLEDevice.
 */
package app.cytelin.com.bluedanble.bluetooth;

import android.bluetooth.BluetoothDevice;

import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;

import java.util.UUID;

/**
 * Hilfen für Bluetooth: 16-Bit-UUIDs und der Info-Text eines gescannten Gerätes.
 */
public class BluetoothHelper {

    private BluetoothHelper() {

    }

    /**
     * Die 16-Bit-UUID in der Bluetooth Base UUID, 0x2220 wird zu 00002220-0000-1000-8000-00805f9b34fb.
     */
    public static UUID sixteenBitUuid(long shortUuid) {
        // The short UUID lands in bits 32 to 47 of the high half, so 0x2220 gives
        // 0x0000222000001000. The mask drops everything above 16 bits, so 0x12220 yields the same
        // UUID as 0x2220.
        return new UUID(((shortUuid & 0xFFFF) << 32) | 0x1000L, 0x800000805F9B34FBL);
    }

    /**
     * Der Text von GUIBLEDevice für ein gescanntes Gerät.
     */
    public static String getDeviceInfoText(BluetoothDevice device, int rssi, byte[] scanRecord) {
        return GUIBLEDevice.getDeviceInfoText(device.getName(), device.getAddress(), rssi, scanRecord);
    }
}
