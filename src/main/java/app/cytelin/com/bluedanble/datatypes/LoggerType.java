/*
 * Describes a kind of logger: icon, name and range-text resources, default online logging
 * interval, sensor types, channel names, CSV header and per-sensor minimum and maximum values;
 * being Parcelable, it travels with a device.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.content.res.Resources;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Beschreibung für den Typ des Gerätes.
 */
public interface LoggerType extends Parcelable {

    Type getType();

    int getIconResource();
    int getSmallIconResource();

    int getGUINameResource();

    int getGUIMessbreicheText();

    long getDefaultOnlineLoggingInterval();

    ArrayList<SensorType> getSensorTypes();

    ArrayList<String> getChannelsNames(Resources resources, DeviceExtras deviceExtras);

    String getHeaderLineForCSV(ArrayList<String> channelNames);

    double getMinValue(SensorType sensorType);

    double getMaxValue(SensorType sensorType);

    enum Type {
        NONE,
        AMLOG
    }
}
