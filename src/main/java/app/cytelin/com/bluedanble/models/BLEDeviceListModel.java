package app.cytelin.com.bluedanble.models;

import app.cytelin.com.bluedanble.AmlogApplication;
import app.cytelin.com.bluedanble.datatypes.BLEDeviceInfoHolder;
import app.cytelin.com.bluedanble.datatypes.GUIBLEDeviceInfoList;
import app.cytelin.com.bluedanble.events.EventDeviceListChanged;

import org.joda.time.DateTime;

/**
 * Holds the devices found so far and the device being connected. Each change to a listed device's
 * state or alias posts EventDeviceListChanged on the application bus, but scanning and
 * alias-target changes post nothing.
 */
public class BLEDeviceListModel {
    private static final String TAG = BLEDeviceListModel.class.getSimpleName();

    private boolean serviceIsScanning = false;
    private BLEDeviceInfoHolder deviceWhichWeWantToConnectTo;

    private BLEDeviceInfoHolder deviceToChangeAliasName;

    private GUIBLEDeviceInfoList guiIBLEDeviceInfoList = new GUIBLEDeviceInfoList();

    private String deviceStateConnected;

    /**********************************************************************************************************************************
     *              BLE DEVICE LISTE
     **********************************************************************************************************************************/

    /**
     * @return Alle Infos der bisher gefundenen Sensoren.
     */
    public GUIBLEDeviceInfoList getBLEDeviceInfos() {
        return guiIBLEDeviceInfoList;
    }

    /**
     * Inkludiert einen BLE Sensor in die Liste der Sensoren.
     * @param bleDeviceInfo Info ueber den BLE Sensor.
     */
    public void includeBLEDeviceInfo(BLEDeviceInfoHolder bleDeviceInfo) {
        // The event is posted after the list has been updated, so listeners that re-read the list
        // see the new entry.
        guiIBLEDeviceInfoList.include(bleDeviceInfo);
        AmlogApplication.getBus().post(new EventDeviceListChanged());
    }

    /**
     * Liste der Sensoren
     * @param position Position der Sensoren in der Liste
     * @return Info ueber den BLE Sensor
     */
    public BLEDeviceInfoHolder getBLEDeviceInfo(int position) {
        return guiIBLEDeviceInfoList.getBLEDeviceInfo(position);
    }

    /**
     * Empties the list in place, so a view bound to getBLEDeviceInfos keeps the same list and
     * devices found later are listed again. Connecting, state and alias updates are then silently
     * skipped until their device is listed again. serviceIsScanning and deviceToChangeAliasName
     * keep their values.
     */
    public void deleteAllBLEDeviceInfos() {
        guiIBLEDeviceInfoList.getAll().clear();
        deviceWhichWeWantToConnectTo = null;
    }

    /**********************************************************************************************************************************
     *              CONNECTING to Devices
     **********************************************************************************************************************************/

    public void setDeviceStateConnecting(String serialNumber) {
        // An unknown serial number changes nothing and posts no event.
        // deviceWhichWeWantToConnectTo then keeps its previous value.
        if (guiIBLEDeviceInfoList != null) {
            // Select the working device with the given serial number and set its working state to CONNECTING.
            BLEDeviceInfoHolder workingDevice = guiIBLEDeviceInfoList.findDevice(serialNumber);
            if (workingDevice != null) {
                workingDevice.setWorkingState(BLEDeviceWorkingState.CONNECTING);
                // The start time is recorded at the moment CONNECTING is set, so a later check can
                // measure how long the attempt has taken.
                workingDevice.setConnectingStartTime(DateTime.now());
                this.deviceWhichWeWantToConnectTo = workingDevice;

                AmlogApplication.getBus().post(new EventDeviceListChanged());
            }
        }
    }

    public BLEDeviceInfoHolder getDeviceWhichWeWantToConnectTo() {
        return deviceWhichWeWantToConnectTo;
    }

    /**********************************************************************************************************************************
     *              CONNECTED to Devices
     **********************************************************************************************************************************/

    /**
     * Setzt den State des Devices auf CONNECTED.
     */
    public void setDeviceStateConnected(String serialNumber) {
        // Only the state changes. deviceWhichWeWantToConnectTo is left as it is, so
        // resetWorkingDeviceForConnecting can later set this device back to NONE.
        setWorkingStateOfDevice(serialNumber, BLEDeviceWorkingState.CONNECTED);
    }

    /**
     * Loescht Informationen ueber einen Device das wir verbinden wollen/wir verbunden haben.
     */
    public void resetWorkingDeviceForConnecting() {
        // This must run before the reference is cleared, because it reads the serial number from
        // deviceWhichWeWantToConnectTo.
        setCurrentWorkingDeviceToDisconnected();
        this.deviceWhichWeWantToConnectTo = null;
    }

    /**
     * Sets the working device to disconnected state.
     */
    private void setCurrentWorkingDeviceToDisconnected() {
        if (this.deviceWhichWeWantToConnectTo != null) {
            // The device is looked up again by serial number, so a device that is no longer in the
            // list is left unchanged.
            setWorkingStateOfDevice(this.deviceWhichWeWantToConnectTo.getSerialNumber(), BLEDeviceWorkingState.NONE);
        }
    }

    /**
     * Setzt den Working State eines Current Devices, sofern nicht null.
     */
    private void setWorkingStateOfDevice(String serialNumber, BLEDeviceWorkingState newWorkingState) {
        // A null list or an unknown serial number means no change and no event.
        if (guiIBLEDeviceInfoList != null) {
            BLEDeviceInfoHolder workingDevice = guiIBLEDeviceInfoList.findDevice(serialNumber);
            if (workingDevice != null) {

                workingDevice.setWorkingState(newWorkingState);

                AmlogApplication.getBus().post(new EventDeviceListChanged());
            }
        }
    }

    /**
     * Zeigt an ob ein Device-Scan aktiv ist.
     */
    public boolean isServiceIsScanning() {
        return serviceIsScanning;
    }

    /**
     * This plain flag posts no event, so views must read it themselves.
     */
    public void setServiceIsScanning(boolean serviceIsScanning) {
        this.serviceIsScanning = serviceIsScanning;
    }

    public BLEDeviceInfoHolder getDeviceToChangeAliasName() {
        return deviceToChangeAliasName;
    }

    public void setDeviceToChangeAliasName(BLEDeviceInfoHolder deviceToChangeAliasName) {
        this.deviceToChangeAliasName = deviceToChangeAliasName;
    }

    public void updateAliasName(String serialNumber, String newAliasName) {
        // Silently ignored when the list is gone or the serial number is not in it.
        if (guiIBLEDeviceInfoList != null) {
            BLEDeviceInfoHolder deviceInfoHolder = guiIBLEDeviceInfoList.findDevice(serialNumber);
            if (deviceInfoHolder != null) {
                deviceInfoHolder.setAliasName(newAliasName);
                AmlogApplication.getBus().post(new EventDeviceListChanged());
            }
        }
    }



}
