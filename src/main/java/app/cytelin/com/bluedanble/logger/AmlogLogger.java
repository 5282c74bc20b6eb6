/*
 * LoggerType implementation tagged Type.AMLOG. It supplies an icon resource, a name resource and a
 * one-second default online logging interval, while the range, sensor and channel queries return 0
 * or null. It holds no fields, so writeToParcel writes nothing and the Parcel constructor reads
 * nothing. As a result, CREATOR rebuilds an equivalent instance from any parcel.
 */
package app.cytelin.com.bluedanble.logger;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import app.cytelin.com.bluedanble.R;
import app.cytelin.com.bluedanble.datatypes.DeviceExtras;
import app.cytelin.com.bluedanble.datatypes.LoggerType;
import app.cytelin.com.bluedanble.datatypes.SensorType;

import java.util.ArrayList;

public class AmlogLogger implements LoggerType {

    public AmlogLogger(){}

    @Override
    public int getIconResource() {
        return R.drawable.amlog_icon_48x48;
    }

    @Override
    public int getSmallIconResource() {
        // Uses the same drawable as getIconResource.
        return R.drawable.amlog_icon_48x48;
    }

    @Override
    public int getGUIMessbreicheText() {
        return 0;
    }

    @Override
    public ArrayList<SensorType> getSensorTypes() {
        // Returns null rather than a list, so callers that iterate the result need a null check
        // first.
        return null;
    }

    @Override
    public int getGUINameResource() {
        return R.string.loggertype_name_amlog;
    }

    @Override
    public double getMinValue(SensorType sensorType) {
        return 0;
    }

    @Override
    public double getMaxValue(SensorType sensorType) {
        // Min and max both return 0, so the reported range is the single value 0 for every sensor
        // type.
        return 0;
    }

    @Override
    public String getHeaderLineForCSV(ArrayList<String> unitTexts) {
        return "TODO HeaderLineForCSV";
    }

    @Override
    public ArrayList<String> getChannelsNames(Resources resources, DeviceExtras deviceExtras) {
        // Also null rather than an empty list, unlike UnknownLogger, which returns an empty list
        // here.
        return null;
    }

    @Override
    public long getDefaultOnlineLoggingInterval(){
        return 1000; // 1 second.
    }

    @Override
    public LoggerType.Type getType() {
        return Type.AMLOG;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public static final Parcelable.Creator<AmlogLogger> CREATOR = new Parcelable.Creator<AmlogLogger>() {
        public AmlogLogger createFromParcel(Parcel in) {
            // Delegates to the Parcel constructor, which reads nothing, matching the empty
            // writeToParcel.
            return new AmlogLogger(in);
        }

        public AmlogLogger[] newArray(int size) {
            return new AmlogLogger[size];
        }
    };

    public AmlogLogger(Parcel in) {

    }
}
