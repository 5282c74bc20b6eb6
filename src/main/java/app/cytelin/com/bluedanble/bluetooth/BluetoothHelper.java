package app.cytelin.com.bluedanble.bluetooth;

import android.bluetooth.BluetoothDevice;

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
        return new UUID(((shortUuid & 0xFFFF) << 32) | 0x1000L, 0x800000805F9B34FBL);
    }

    /**
     * Mehrzeilige Beschreibung wie in GUIBLEDevice, ein fehlender Name oder eine fehlende MAC
     * erscheinen als "-".
     */
    public static String getDeviceInfoText(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String infoText = "";

        infoText = infoText + "Name: " + ((device.getName() == null) ? "-" : device.getName()) + "\n";
        infoText = infoText + "MAC: " + ((device.getAddress() == null) ? "-" : device.getAddress()) + "\n";
        infoText = infoText + "RSSI: " + rssi + "\n";

        if (scanRecord != null) {
            infoText = infoText + "Scan Record:" + BLEScanRecordParser.parse(scanRecord);
        } else {
            infoText = infoText + "Scan Record is null";
        }
        return infoText;
    }
}
