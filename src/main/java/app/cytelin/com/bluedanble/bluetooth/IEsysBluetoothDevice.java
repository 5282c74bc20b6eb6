/*
 * Contract for scanned devices held by the backend. Because it extends Parcelable, implementations
 * can travel in Intents and Bundles, and each one therefore needs writeToParcel and a CREATOR.
 * Both update overloads take the concrete EsysBluetoothDevice as their source, not this interface.
 */
package app.cytelin.com.bluedanble.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Parcelable;

import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;
import app.cytelin.com.bluedanble.datatypes.LoggerType;

/**
 * Ein beim Scannen gefundenes Gerät, wie es das Backend hält.
 */
public interface IEsysBluetoothDevice extends Parcelable {

    String getInfo();

    /**
     * Der vom Gerät angezeigte Name.
     */
    String getName();

    String getAliasName();

    void setAliasName(String aliasName);

    /**
     * Die MAC-Adresse des Gerätes.
     */
    String getDeviceID();

    byte[] getScanRecord();

    long getLastUpdateTime();

    int getRSSI();

    BluetoothDevice getDevice();

    String getSerialNumber();

    void setSerialNumber(String serialNumber);

    LoggerType getType();

    void update(EsysBluetoothDevice updateDevice);

    void update(EsysBluetoothDevice deviceToUpdateFrom, boolean overwriteAliasName);

    GUIBLEDevice getBLEDeviceInfoHolder();
}
