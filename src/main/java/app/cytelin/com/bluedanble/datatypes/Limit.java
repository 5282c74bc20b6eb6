/*
 * Parcelable limit tied to a SensorType and a LimitType; after construction only the numeric value
 * can change. The sensor type is parcelled as its ID and the limit type as its name. The Parcel
 * constructor reads them back in the same order through SensorType.fromInt and LimitType.valueOf.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Ein oberes oder unteres Limit eines Sensortyps.
 */
public class Limit implements Parcelable {

    public enum LimitType {
        UPPER_LIMIT,
        LOWER_LIMIT
    }

    /**
     * Parcelable requires this so that Android can recreate Limit objects and arrays from a
     * Parcel.
     */
    public static final Creator<Limit> CREATOR = new Creator<Limit>() {
        @Override
        public Limit createFromParcel(Parcel in) {
            return new Limit(in);
        }

        @Override
        public Limit[] newArray(int size) {
            return new Limit[size];
        }
    };

    private SensorType sensorType;
    private double value;
    private LimitType limitType;

    public Limit(SensorType sensorType, double value, LimitType limitType) {
        this.sensorType = sensorType;
        this.value = value;
        this.limitType = limitType;
    }

    protected Limit(Parcel in) {
        sensorType = SensorType.fromInt(in.readInt());
        value = in.readDouble();
        // valueOf throws IllegalArgumentException for a string that matches no LimitType constant.
        limitType = LimitType.valueOf(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes int, double, String in the order Limit(Parcel) reads them; a null sensorType or
        // limitType throws NullPointerException here.
        dest.writeInt(sensorType.getID());
        dest.writeDouble(value);
        dest.writeString(limitType.name());
    }

    public SensorType getSensorType() {
        return sensorType;
    }

    public LimitType getLimitType() {
        return limitType;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
