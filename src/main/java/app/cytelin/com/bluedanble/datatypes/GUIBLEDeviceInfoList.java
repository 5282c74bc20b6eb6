/*
 * Keeps the devices shown in the user interface, one entry per serial number, with entries whose
 * RSSI is negative placed before those whose RSSI is 0 or more. include either updates a stored
 * entry in place or adds a new one in the right block, and the other methods read the list by
 * position or by serial number.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Container in welchem die GUI-BLE geräte liegen.
 *
 */
public class GUIBLEDeviceInfoList {

    @SuppressWarnings({"unused", "UnusedDeclaration", "FieldCanBeLocal"})
    private final static String TAG = GUIBLEDeviceInfoList.class.getSimpleName();

    private List<BLEDeviceInfoHolder> bleDeviceInfos;

    public GUIBLEDeviceInfoList() {
        bleDeviceInfos = new ArrayList<>();
    }

    @SuppressWarnings("ForLoopReplaceableByForEach")
    public void include(BLEDeviceInfoHolder newDeviceInfo) {
        if (newDeviceInfo != null) {
            boolean includedAtKnownLocation = false;
            for (int i = 0; i < bleDeviceInfos.size(); i++) {
                if (bleDeviceInfos.get(i).getSerialNumber().equals(newDeviceInfo.getSerialNumber())) {
                    includedAtKnownLocation = true;
                    BLEDeviceInfoHolder knownInfo = bleDeviceInfos.get(i);
                    if (hasScanStateChanged(knownInfo, newDeviceInfo)) {
                        includeAtEndOfScannedDevices(knownInfo, i);
                    }
                    knownInfo.updateWith(newDeviceInfo);
                    break;
                }
            }
            if (!includedAtKnownLocation) {
                if (newDeviceInfo.getRSSI() >= 0) {
                    bleDeviceInfos.add(newDeviceInfo);
                }
                else {
                    includeAtEndOfScannedDevices(newDeviceInfo, -1);
                }
            }
        }
    }

    /**
     * Inserts before the first entry with RSSI 0 or more, or at the end if there is none. For a
     * move, the insert shifts the old copy one place to the right: A(-50), B(10), C(20) with C
     * moving gives A, C, B, C, and removing index 3 leaves A, C, B.
     */
    private void includeAtEndOfScannedDevices(BLEDeviceInfoHolder deviceInfo, int indexOfOldPlaceInList) {
        boolean added = false;
        for (int j = 0; j < bleDeviceInfos.size(); j++) {
            BLEDeviceInfoHolder tmpDevice = bleDeviceInfos.get(j);
            if (tmpDevice.getRSSI() >= 0) {
                bleDeviceInfos.add(j, deviceInfo);
                if (indexOfOldPlaceInList >= 0) {
                    if (j > indexOfOldPlaceInList) {
                        bleDeviceInfos.remove(indexOfOldPlaceInList);
                    }
                    else {
                        bleDeviceInfos.remove(indexOfOldPlaceInList + 1);
                    }
                }
                added = true;
                break;
            }
        }
        if (!added) {
            bleDeviceInfos.add(deviceInfo);
        }
    }

    /**
     * Only a change from 0 or more to negative counts; the reverse change leaves the entry where
     * it is.
     */
    private boolean hasScanStateChanged(BLEDeviceInfoHolder knownInfo, BLEDeviceInfoHolder newInfo) {
        return knownInfo.getRSSI() >= 0 && newInfo.getRSSI() < 0;
    }

    public int count() {
        return bleDeviceInfos.size();
    }

    /**
     * Returns the internal list itself, so changes made through it change this container.
     */
    public List<BLEDeviceInfoHolder> getAll() {
        return this.bleDeviceInfos;
    }

    /**
     * Gives null for a position outside the list.
     */
    public BLEDeviceInfoHolder getBLEDeviceInfo(int position) {
        BLEDeviceInfoHolder bleDeviceInfo = null;
        if (position >= 0 && position < bleDeviceInfos.size()) {
            bleDeviceInfo = bleDeviceInfos.get(position);
        }

        return bleDeviceInfo;
    }

    /**
     * Returns null, with a warning in the log, when the serial number is null; since the loop has
     * no break, the last matching entry wins.
     */
    public BLEDeviceInfoHolder findDevice(String serialNumberOfDevice) {
        BLEDeviceInfoHolder device = null;

        if (bleDeviceInfos == null) {
            Log.w(TAG, "bleDeviceInfos null");

        }
        else if (serialNumberOfDevice == null) {
            Log.w(TAG, "deviceWhichWeWantToConnecTo null");
        }
        else {
            for(BLEDeviceInfoHolder bleDevice : bleDeviceInfos) {

                if (bleDevice.getSerialNumber().equals(serialNumberOfDevice)) {
                    device = bleDevice;
                }
            }
        }
        return device;
    }

}
