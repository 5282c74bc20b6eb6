/*
 * Holds a list of limit values, each keyed by sensor type and limit type, and sends it through a
 * Parcel as a typed list that is read back with Limit.CREATOR.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class LimitsHolder implements Parcelable {

    private ArrayList<Limit> limits;

    public LimitsHolder() {
        limits = new ArrayList<>();
    }

    protected LimitsHolder(Parcel in) {
        limits = in.createTypedArrayList(Limit.CREATOR);
    }

    public static final Creator<LimitsHolder> CREATOR = new Creator<LimitsHolder>() {
        @Override
        public LimitsHolder createFromParcel(Parcel in) {
            return new LimitsHolder(in);
        }

        @Override
        public LimitsHolder[] newArray(int size) {
            return new LimitsHolder[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(limits);
    }

    /**
     * Returns the value of the first matching limit, or NaN when none matches; callers test for it
     * with Double.isNaN.
     */
    public double getValueOf(SensorType sensorType, Limit.LimitType limitType) {
        double result = Double.NaN;
        for (Limit limit : limits) {
            if (limit.getSensorType() == sensorType && limit.getLimitType() == limitType) {
                result = limit.getValue();
                break;
            }
        }
        return result;
    }

    /**
     * Always appends, so adding the same sensor and limit type twice keeps both entries, and
     * getValueOf then sees only the first.
     */
    public void addValue(SensorType sensorType, double value, Limit.LimitType limitType) {
        Limit limit = new Limit(sensorType, value, limitType);
        limits.add(limit);
    }

    /**
     * Sets every matching limit, not just the first; with no match nothing is added.
     */
    public void changeValue(SensorType sensorType, Limit.LimitType limitType, double newValue) {
        for (Limit limit : limits) {
            if (limit.getSensorType() == sensorType && limit.getLimitType() == limitType) {
                limit.setValue(newValue);
            }
        }
    }
}
