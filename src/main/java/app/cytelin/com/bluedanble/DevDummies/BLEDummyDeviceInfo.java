/*
 * Supplies a fixed, in-memory BLEDeviceInfoHolder built only from a name, for use where a device
 * record is needed without a scanned device. Every getter other than getName returns a constant,
 * null or an empty array, and the three setters ignore their argument, so no call changes the
 * object's state.
 */
package app.cytelin.com.bluedanble.DevDummies;

import app.cytelin.com.bluedanble.datatypes.BLEDeviceInfoHolder;
import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;
import app.cytelin.com.bluedanble.datatypes.LoggerType;
import app.cytelin.com.bluedanble.models.BLEDeviceWorkingState;

import org.joda.time.DateTime;

public class BLEDummyDeviceInfo implements BLEDeviceInfoHolder {
    /**
     * Set once by the constructor and the only per-instance value; getName and toString read it.
     */
    private String name;

    public BLEDummyDeviceInfo(String name) {

        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAliasName() {
        return "aliasname";
    }

    @Override
    public int getRSSI() {
        return 0;
    }

    @Override
    public String getSerialNumber() {
        return "Fa:ke:Ma:ca:dd:re:ss";
    }

    @Override
    public long getLastUpdateTime() {
        return 0;
    }

    @Override
    public LoggerType getLoggerType() {
        return null;
    }

    @Override
    public GUIBLEDevice updateWith(BLEDeviceInfoHolder newDeviceInfo) {
        return null;
    }

    @Override
    public byte[] getScanRecord() {
        return new byte[0];
    }

    @Override
    public String getInfoText() {
        return null;
    }

    @Override
    public void setWorkingState(BLEDeviceWorkingState state) {

    }

    @Override
    public void setConnectingStartTime(DateTime now) {

    }

    @Override
    public void setAliasName(String newAliasName) {

    }

    @Override
    public String getOriginalDeviceName() {
        return null;
    }

    @Override
    public String toString() {

        // Example: name "Test" gives "Test Fa:ke:Ma:ca:dd:re:ss(0)", since the serial number and
        // RSSI are constants.
        return name+" "+getSerialNumber()+"("+getRSSI()+")";
    }
}
