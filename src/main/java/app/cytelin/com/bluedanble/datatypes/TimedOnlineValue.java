/*
 * An immutable measurement value, with its sensor type and UTC time stamp, passed between Android
 * components as a Parcelable. The sensor type travels as its integer ID and is restored through
 * SensorType.fromInt. The write and read order (value, sensor ID, time) must stay the same.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

public class TimedOnlineValue implements Parcelable {
    public static final Creator<TimedOnlineValue> CREATOR = new Creator<TimedOnlineValue>() {
        @Override
        public TimedOnlineValue createFromParcel(Parcel in) {
            return new TimedOnlineValue(in);
        }

        @Override
        public TimedOnlineValue[] newArray(int size) {
            return new TimedOnlineValue[size];
        }
    };
    private double value;
    private SensorType sensorType;
    private long utcTime;

    public TimedOnlineValue(double value, SensorType sensorType, long utcTime) {
        this.value = value;
        this.sensorType = sensorType;
        this.utcTime = utcTime;
    }

    protected TimedOnlineValue(Parcel in) {
        value = in.readDouble();
        sensorType = SensorType.fromInt(in.readInt());
        utcTime = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(value);
        // Needs a non-null sensor type; the ID written here is what fromInt maps back on read.
        dest.writeInt(sensorType.getID());
        dest.writeLong(utcTime);
    }

    public long getUtcTime() {
        return utcTime;
    }

    public SensorType getSensorType() {
        return sensorType;
    }

    public double getValue() {
        return value;
    }

    public String toString() {
        return value + " " + getSensorType().toString() + " " + utcTime;
    }
}
