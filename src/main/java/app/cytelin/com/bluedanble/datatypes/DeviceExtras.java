/*
 * Holds per-device display settings tied to a stored device row: decimal places, unit, measuring
 * range and ADC range. All of them are fixed at construction and read through getters. It is
 * Parcelable so it can pass between Android components, and getDivider turns the decimal places
 * into a power of ten.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceExtras implements Parcelable {
    private long rowIdOfBleDevice;
    private int nachkommaStellen;
    private String unit;
    private int messBereichMin;
    private int messBereichMax;
    private int adcMin;
    private int adcMax;

    public DeviceExtras(long rowIdOfBleDevice, int nachkommaStellen, String unit, int messBereichMin, int messBereichMax, int adcMin, int adcMax) {
        this.rowIdOfBleDevice = rowIdOfBleDevice;
        this.nachkommaStellen = nachkommaStellen;
        this.unit = unit;
        this.messBereichMin = messBereichMin;
        this.messBereichMax = messBereichMax;
        this.adcMin = adcMin;
        this.adcMax = adcMax;
    }

    /**
     * Must read in the order writeToParcel writes: the long row id, then the decimal places, the
     * unit, and the four range ints.
     */
    protected DeviceExtras(Parcel in) {
        rowIdOfBleDevice = in.readLong();
        nachkommaStellen = in.readInt();
        unit = in.readString();
        messBereichMin = in.readInt();
        messBereichMax = in.readInt();
        adcMin = in.readInt();
        adcMax = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rowIdOfBleDevice);
        dest.writeInt(nachkommaStellen);
        dest.writeString(unit);
        dest.writeInt(messBereichMin);
        dest.writeInt(messBereichMax);
        dest.writeInt(adcMin);
        dest.writeInt(adcMax);
    }

    public static final Creator<DeviceExtras> CREATOR = new Creator<DeviceExtras>() {
        @Override
        public DeviceExtras createFromParcel(Parcel in) {
            return new DeviceExtras(in);
        }

        @Override
        public DeviceExtras[] newArray(int size) {
            return new DeviceExtras[size];
        }
    };

    public long getRowIdOfBleDevice() {
        return rowIdOfBleDevice;
    }

    public int getNachkommaStellen() {
        return nachkommaStellen;
    }

    public String getUnit() {
        return unit;
    }

    public int getMessBereichMin() {
        return messBereichMin;
    }

    public int getMessBereichMax() {
        return messBereichMax;
    }

    public int getAdcMin() {
        return adcMin;
    }

    public int getAdcMax() {
        return adcMax;
    }

    public int getDivider() {
        // Computes 10 to the power of the decimal places through double math: 0 gives 1 and 2
        // gives 100; a negative count truncates to 0, and a count above 9 exceeds the int range
        // and clamps to Integer.MAX_VALUE.
        return (int)Math.pow(10,nachkommaStellen);
    }
}
