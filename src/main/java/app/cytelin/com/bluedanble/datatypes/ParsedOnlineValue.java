/*
 * Holds one decoded reading as a number, its unit text and its SensorType, and carries it across
 * Android Parcels. writeToParcel and the Parcel constructor must keep the same field order:
 * double, then string, then the type's integer id.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

public class ParsedOnlineValue implements Parcelable
{
    private double value;
    private String unit;
    private SensorType type;

    public ParsedOnlineValue(double value, String unit, SensorType type)
    {
        this.value = value;
        this.unit = unit;
        this.type = type;
    }


    /**
     * Rebuilds the type from its id through SensorType.fromInt, so an id with no matching constant
     * comes back as NONE instead of failing.
     */
    protected ParsedOnlineValue(Parcel in)
    {
        value = in.readDouble();
        unit = in.readString();

        int valueOfEnum = in.readInt();
        type = SensorType.fromInt(valueOfEnum);
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(value);
        dest.writeString(unit);
        dest.writeInt(type.getID());
    }


    public double getValue() {
        return value;
    }

    public String getUnit()
    {
        return unit;
    }

    public SensorType getType()
    {
        return type;
    }

    /**
     * Formats the value, the unit and the type name in parentheses, for example 21.5 °C (TEMP).
     */
    @Override
    public String toString()
    {
        return value + " " + unit + " " + "(" + type.toString() + ")";
    }

    public static final Parcelable.Creator<ParsedOnlineValue> CREATOR = new Parcelable.Creator<ParsedOnlineValue>()
    {
        @Override
        public ParsedOnlineValue createFromParcel(Parcel in)
        {
            return new ParsedOnlineValue(in);
        }


        @Override
        public ParsedOnlineValue[] newArray(int size)
        {
            return new ParsedOnlineValue[size];
        }
    };
}
