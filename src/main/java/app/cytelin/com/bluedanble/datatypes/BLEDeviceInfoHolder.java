/*
 * Declares what the app needs from a discovered Bluetooth LE device: scan data, signal strength,
 * serial number, naming, logger type, and setters for connection state.
 */
package app.cytelin.com.bluedanble.datatypes;

import app.cytelin.com.bluedanble.models.BLEDeviceWorkingState;

import org.joda.time.DateTime;

public interface BLEDeviceInfoHolder {
	public abstract String getName();
	public abstract byte[] getScanRecord();
	public abstract int getRSSI();
	public abstract String getSerialNumber();
	public abstract long getLastUpdateTime();
	public void setWorkingState(BLEDeviceWorkingState workingState);
	public void setConnectingStartTime(DateTime startTime);
	public String getAliasName();
	public void setAliasName(String aliasName);
	public String getOriginalDeviceName();

	/**
	 * Returns a GUIBLEDevice built from this holder and the given one; implementations decide how
	 * the two are combined.
	 */
	public GUIBLEDevice updateWith(BLEDeviceInfoHolder apiBLEDeviceInfoHolder);

	public String getInfoText();

	LoggerType getLoggerType();
}
