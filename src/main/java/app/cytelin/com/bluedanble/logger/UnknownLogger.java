/*
 * Placeholder LoggerType tagged Type.NONE. It reports no sensors or channels and NaN ranges, and
 * its name comes from a resource string. Its CSV header holds only a date column. Like AmlogLogger
 * it has no state, so parceling writes and reads nothing and CREATOR always yields an equivalent
 * instance.
 */
package app.cytelin.com.bluedanble.logger;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import app.cytelin.com.bluedanble.AmlogApplication;
import app.cytelin.com.bluedanble.R;
import app.cytelin.com.bluedanble.datatypes.DeviceExtras;
import app.cytelin.com.bluedanble.datatypes.LoggerType;
import app.cytelin.com.bluedanble.datatypes.SensorType;

import java.util.ArrayList;

/**
 * A non existing logger. No functionallity no nothing.
 */
public class UnknownLogger implements LoggerType {

    public UnknownLogger(){}

    @Override
    public int getIconResource() {
        // Returns resource id 0 here, while getSmallIconResource returns a real drawable.
        return 0;
    }

    @Override
    public int getSmallIconResource() {
        return R.drawable.amlog_icon_48x48;
    }

    @Override
    public int getGUIMessbreicheText() {
        // Returns -1, where AmlogLogger returns 0.
        return -1;
    }

    @Override
    public ArrayList<SensorType> getSensorTypes() {
        // Each call returns a new empty list, so a caller that adds to it changes no state here.
        return new ArrayList<>();
    }

    @Override
    public int getGUINameResource() {
        return R.string.loggertype_name_unknown;
    }

    @Override
    public double getMinValue(SensorType sensorType) {
        // NaN compares false with every number, so any check such as value < min or value > max
        // never triggers.
        return Double.NaN;
    }

    @Override
    public double getMaxValue(SensorType sensorType) {
        return Double.NaN;
    }

    @Override
    public String getHeaderLineForCSV(ArrayList<String> unitTexts) {
        // Reads the string through the application-wide context, so AmlogApplication.getContext()
        // must already be set when this runs.
        Resources res = AmlogApplication.getContext().getResources();
        StringBuilder sb = new StringBuilder();
        // unitTexts is ignored. The header is the date label, then ";", then a newline, giving one
        // column with a trailing separator.
        sb.append(res.getString(R.string.log_file_column_date));
        sb.append(";");
        sb.append("\n");
        return sb.toString();
    }

    @Override
    public ArrayList<String> getChannelsNames(Resources resources, DeviceExtras deviceExtras) {
        // An unknown logger has no channels.
        return new ArrayList<>();
    }

    @Override
    public long getDefaultOnlineLoggingInterval(){
        return 1000; // 1 second.
    }

    @Override
    public Type getType() {
        // Type.NONE marks this as no real logger, in contrast to AmlogLogger's Type.AMLOG.
        return Type.NONE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Do nothing.
    }

    public static final Parcelable.Creator<UnknownLogger> CREATOR = new Parcelable.Creator<UnknownLogger>() {
        public UnknownLogger createFromParcel(Parcel in) {
            return new UnknownLogger(in);
        }

        public UnknownLogger[] newArray(int size) {
            return new UnknownLogger[size];
        }
    };

    /**
     * Reads nothing because writeToParcel writes nothing, which keeps the parcel round trip in
     * step.
     */
    public UnknownLogger(Parcel in) {

    }
}
