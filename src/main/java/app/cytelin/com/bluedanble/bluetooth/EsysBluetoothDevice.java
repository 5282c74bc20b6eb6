/*
 * Wraps one scanned Bluetooth device with its signal strength, raw scan record and the time it was
 * last seen. It also holds values derived from the advertised name: info text, alias, serial
 * number and logger type. As a Parcelable it can be passed between components through CREATOR and
 * writeToParcel, which must handle the same fields in the same order. Fresh scan results are
 * merged in through update, and getBLEDeviceInfoHolder copies the current state into a
 * GUIBLEDevice for display.
 */
package app.cytelin.com.bluedanble.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import app.cytelin.com.bluedanble.Utilities.BlueDANTypeParser;
import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;
import app.cytelin.com.bluedanble.datatypes.LoggerType;

public class EsysBluetoothDevice implements Parcelable,IEsysBluetoothDevice {

    private static final String TAG = EsysBluetoothDevice.class.getSimpleName();
    /**
     * Declared with the interface type, so parcels are read back as IEsysBluetoothDevice instances
     * and arrays.
     */
    public static final Creator<IEsysBluetoothDevice> CREATOR = new Creator<IEsysBluetoothDevice>() {
        @Override
        public IEsysBluetoothDevice createFromParcel(Parcel in) {
            return new EsysBluetoothDevice(in);
        }

        @Override
        public IEsysBluetoothDevice[] newArray(int size) {
            return new IEsysBluetoothDevice[size];
        }
    };
    private int rssi;
    private byte[] scanRecord;
    private String aliasName;
    private String serialNumber;

    private String infoText;

    private long lastUpdateTime;
    private LoggerType type;
    private BluetoothDevice device;

    /**
     * The alias starts out as the advertised name, and the serial number and logger type are
     * parsed from that same name. lastUpdateTime records the moment of construction.
     */
    public EsysBluetoothDevice(BluetoothDevice device,int rssi, byte[] scanRecord){


        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;

        this.infoText = BluetoothHelper.getDeviceInfoText(device,rssi,scanRecord);
        this.aliasName = device.getName();
        this.serialNumber = SerialNumberParser.parse(device.getName());

        this.lastUpdateTime = TimeUtils.getTimeStampInMillis();
        this.type = BlueDANTypeParser.parseType(device.getName());

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any mismatch shifts every later
     * read.
     */
    public EsysBluetoothDevice(Parcel in){

         device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        rssi = in.readInt();

        infoText= in.readString();
        aliasName = in.readString();
        // The length written ahead of the bytes sizes the array first, because readByteArray fills
        // an existing array whose size must match what was written.
        scanRecord = new byte[in.readInt()];
        in.readByteArray(scanRecord);
        lastUpdateTime = in.readLong();
        serialNumber = in.readString();
        type = in.readParcelable(LoggerType.class.getClassLoader());


    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, 0);
        dest.writeInt(rssi);

        dest.writeString(infoText);
        dest.writeString(aliasName);
        // scanRecord must be non-null here. Its length is written separately so that the reading
        // constructor can allocate the array before filling it.
        dest.writeInt(scanRecord.length);
        dest.writeByteArray(scanRecord);
        dest.writeLong(lastUpdateTime);

        dest.writeString(serialNumber);
        dest.writeParcelable(type,0);


    }
    @Override
    public String getInfo(){

        return infoText;
    }

    /**
     * Reads the name from the device at call time, so it can differ from aliasName once an alias
     * is set.
     */
    @Override
    public String getName() {
        return device.getName();
    }

    @Override
    public String getAliasName(){
        return aliasName;
    }

    @Override
    public String getDeviceID() {
        return device.getAddress();
    }

    @Override
    public byte[] getScanRecord(){
        return scanRecord;
    }

    @Override
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    @Override
    public int getRSSI(){
        return rssi;
    }

    @Override
    public BluetoothDevice getDevice(){
        return device;
    }

    @Override
    public String getSerialNumber(){
        return serialNumber;
    }

    @Override
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public LoggerType getType() {
        return type;
    }

    @Override
    public void update(EsysBluetoothDevice updateDevice) {

        update(updateDevice, true);

    }

    /**
     * Copies the scan data from the other instance but keeps this instance's logger type. It
     * stamps the current time instead of copying the other's timestamp. With overwriteAliasName
     * false, a locally set alias survives the refresh.
     */
    @Override
    public void update(EsysBluetoothDevice deviceToUpdateFrom, boolean overwriteAliasName) {

        this.device = deviceToUpdateFrom.device;
        this.rssi = deviceToUpdateFrom.rssi;
        this.scanRecord = deviceToUpdateFrom.scanRecord;
        this.infoText = deviceToUpdateFrom.infoText;
        if (overwriteAliasName)
            this.aliasName = deviceToUpdateFrom.aliasName;

        this.lastUpdateTime = TimeUtils.getTimeStampInMillis();
        this.serialNumber = deviceToUpdateFrom.serialNumber;

    }

    @Override
    public void setAliasName(String aliasName){
        this.aliasName = aliasName;
    }

    /**
     * Builds a new GUIBLEDevice on each call from the serial number and device address, keeping
     * the advertised name as the original name next to the alias.
     */
    @Override
    public GUIBLEDevice getBLEDeviceInfoHolder() {
        GUIBLEDevice guiBleDevice = new GUIBLEDevice(getSerialNumber(), device.getAddress(), rssi, scanRecord);


        guiBleDevice.setAliasName(this.aliasName);
        guiBleDevice.setLoggerType(type);
        guiBleDevice.setLastUpdateTime(lastUpdateTime);
        guiBleDevice.setOriginalName(this.getName());

        return guiBleDevice;

    }
}
