/*
 * Holds the state of one Bluetooth LE device as shown in the user interface: serial number, MAC
 * address, alias and original names, signal strength, raw scan record, descriptive text, logger
 * type and connection state. An instance is built from a backend device, from raw scan values or
 * from a Parcel, and updateWith later refreshes it in place from newer data. writeToParcel and the
 * Parcel constructor must handle the same fields in the same order. The working state and the
 * connecting start time are not parceled, so a copy read back has state NONE and no start time.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import app.cytelin.com.bluedanble.Utilities.BlueDANTypeParser;
import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.bluetooth.BLEScanRecordParser;
import app.cytelin.com.bluedanble.bluetooth.IEsysBluetoothDevice;
import app.cytelin.com.bluedanble.models.BLEDeviceWorkingState;

import java.util.Arrays;

import org.joda.time.DateTime;

@SuppressWarnings({"StringConcatenationMissingWhitespace", "StringConcatenationInsideStringBufferAppend"})
public class GUIBLEDevice implements BLEDeviceInfoHolder, Parcelable {

    @SuppressWarnings({"UnusedDeclaration", "unused"})
    private final static String TAG = GUIBLEDevice.class.getSimpleName();

    private String serialNumber;
    private String macAddress;
    private String aliasName;
    private String originalName;
    private String infoText;
    private int rssi;
    private byte[] scanRecord;
    private long lastUpdateTime;
    private LoggerType loggerType;
    private DeviceExtras deviceExtras;
    // Starts as NONE and changes only through setWorkingState; isInConnectionRelatedState and
    // isConnecting read it.
    private BLEDeviceWorkingState workingState = BLEDeviceWorkingState.NONE;
    private DateTime connectingStartTime;

    public static final Creator<GUIBLEDevice> CREATOR = new Creator<GUIBLEDevice>() {
        @Override
        public GUIBLEDevice createFromParcel(Parcel in) {
            return new GUIBLEDevice(in);
        }

        @Override
        public GUIBLEDevice[] newArray(int size) {
            return new GUIBLEDevice[size];
        }
    };

    // Reads the fields in exactly the order writeToParcel writes them; adding, removing or
    // reordering a field on one side only shifts every later read.
    public GUIBLEDevice(Parcel in) {
        serialNumber = in.readString();
        macAddress = in.readString();
        aliasName = in.readString();
        rssi = in.readInt();
        // createByteArray reads the length that writeByteArray put ahead of the bytes; a missing
        // scan record comes back as null.
        scanRecord = in.createByteArray();
        infoText = in.readString();
        lastUpdateTime = in.readLong();

        // Logger type and extras are nested Parcelables, so their class loaders are passed in to
        // find the concrete classes.
        loggerType = in.readParcelable(LoggerType.class.getClassLoader());

        originalName = in.readString();

        deviceExtras = in.readParcelable(DeviceExtras.class.getClassLoader());
    }

    // Copies the values reported by the backend device, while the original name and extras stay
    // null until they are set; a null argument is rejected with IllegalArgumentException.
    public GUIBLEDevice(IEsysBluetoothDevice backendDeviceInfo) throws IllegalArgumentException {
        if (backendDeviceInfo == null) {
            throw new IllegalArgumentException();
        }
        serialNumber = backendDeviceInfo.getDeviceID();
        macAddress = backendDeviceInfo.getDevice().getAddress();
        rssi = backendDeviceInfo.getRSSI();
        scanRecord = backendDeviceInfo.getScanRecord();
        infoText = backendDeviceInfo.getInfo();
        aliasName = backendDeviceInfo.getAliasName();
        lastUpdateTime = backendDeviceInfo.getLastUpdateTime();
        loggerType = backendDeviceInfo.getType();
    }

    // Builds a device from raw scan values: the info text is composed from them and the logger
    // type is parsed from that text, while the alias name stays null and the update time stays 0.
    public GUIBLEDevice(String deviceIdent, String macAddress, int rssi, byte[] scanRecord) {
        this.macAddress = macAddress;
        serialNumber = deviceIdent;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        infoText = getDeviceInfoText(deviceIdent, macAddress, rssi, scanRecord);
        loggerType = BlueDANTypeParser.parseType(infoText);
    }

    public String getInfo() {
        return this.infoText;
    }


    // Composes a multi-line description with '-' for a null name or address; for example name A1,
    // no MAC, RSSI -60 and no scan record give the lines "Name: A1", "MAC: -", "RSSI: -60" and
    // then "Scan Record is null".
    public static String getDeviceInfoText(String originalDeviceName, String macAddress, int rssi, byte[] scanRecord) {
        String infoText = "";

        infoText = infoText + "Name: " + ((originalDeviceName == null) ? "-" : originalDeviceName) + "\n";
        infoText = infoText + "MAC: " + ((macAddress == null) ? "-" : macAddress) + "\n";
        infoText = infoText + "RSSI: " + rssi + "\n";

        if (scanRecord != null) {
            // The parsed record follows the colon directly, with no space and no trailing newline.
            infoText = infoText + "Scan Record:" + BLEScanRecordParser.parse(scanRecord);
        } else {
            infoText = infoText + "Scan Record is null";
        }
        return infoText;
    }

    // Returns the alias, not the original device name.
    @Override
    public String getName() {
        return aliasName;
    }

    @Override
    public String getAliasName() {
        return aliasName;
    }

    @Override
    public int getRSSI() {
        return rssi;
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    @Override
    public LoggerType getLoggerType() {
        return this.loggerType;
    }

    // Overwrites the changeable fields with the newer info and returns this same object. MAC
    // address, original name, extras, working state and connecting start time are kept, so the
    // device keeps its identity and connection state across scan updates.
    @Override
    public GUIBLEDevice updateWith(BLEDeviceInfoHolder newDeviceInfo) {
        rssi = newDeviceInfo.getRSSI();
        aliasName = newDeviceInfo.getAliasName();
        lastUpdateTime = newDeviceInfo.getLastUpdateTime();
        scanRecord = newDeviceInfo.getScanRecord();
        infoText = newDeviceInfo.getInfoText();
        serialNumber = newDeviceInfo.getSerialNumber();
        loggerType = newDeviceInfo.getLoggerType();
        return this;
    }

    @Override
    public byte[] getScanRecord() {
        return scanRecord;
    }

    @Override
    public String getInfoText() {
        return infoText;
    }

    @Override
    public void setWorkingState(BLEDeviceWorkingState state) {
        workingState = state;
    }

    @Override
    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    @Override
    public String getOriginalDeviceName() {
        return originalName;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serialNumber);
        dest.writeString(macAddress);
        dest.writeString(aliasName);

        dest.writeInt(rssi);
        // writeByteArray puts the length ahead of the bytes, -1 for a missing scan record.
        dest.writeByteArray(scanRecord);

        dest.writeString(infoText);
        dest.writeLong(lastUpdateTime);
        dest.writeParcelable(loggerType, 0);
        dest.writeString(originalName);
        dest.writeParcelable(deviceExtras, 0);
    }

    // Combines every field into one text, formatting the update time with
    // TimeUtils.formatTimeForDB.
    @Override
    public String toString() {
        return "SN: " + serialNumber + "OriginalName: " + originalName + " AliasName: " + aliasName
                + "\nRssi: " + rssi + " Mac: " + macAddress
                + "\nExtraText: " + infoText + "\nUpdateDatum: " + TimeUtils.formatTimeForDB(lastUpdateTime) + "\nScanRecord: " + Arrays.toString(scanRecord) + " Status:" + workingState.toString() + " Type:" + loggerType.toString();
    }

    public void setLoggerType(LoggerType loggerType) {
        this.loggerType = loggerType;
    }

    // True while connecting or connected; NONE and any other state give false.
    public boolean isInConnectionRelatedState() {
        return workingState == BLEDeviceWorkingState.CONNECTED || workingState == BLEDeviceWorkingState.CONNECTING;
    }

    public boolean isConnecting() {
        return workingState == BLEDeviceWorkingState.CONNECTING;
    }

    public DateTime getConnectingStartTime() {
        return connectingStartTime;
    }

    @Override
    public void setConnectingStartTime(DateTime connectingStartTime) {
        this.connectingStartTime = connectingStartTime;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    // Delegates to the logger type, which must be set.
    public int getIconResource() {
        return loggerType.getIconResource();
    }

    public DeviceExtras getDeviceExtras() {
        return deviceExtras;
    }

    public void setDeviceExtras(DeviceExtras deviceExtras) {
        this.deviceExtras = deviceExtras;
    }
}
