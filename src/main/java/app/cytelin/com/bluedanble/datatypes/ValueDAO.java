/*
 * Holds one parsed measurement line from a logger: version, status and its validity flag,
 * measurement-series type and number, line number, time stamp, CRC text, the raw line and a map of
 * numbered slot values. Setters fill it, storing each slot value under the key "Slot" plus its
 * number; readers fetch values by that key. As a Parcelable, writeToParcel and the Parcel
 * constructor share one field order, ending with the map written as a count followed by key/value
 * pairs.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.bluetooth.commandparser.MessreihenType;

import java.util.HashMap;
import java.util.Map;

public class ValueDAO implements Parcelable {
    public static final Parcelable.Creator<ValueDAO> CREATOR = new Parcelable.Creator<ValueDAO>() {
        @Override
        public ValueDAO createFromParcel(Parcel in) {
            return new ValueDAO(in);
        }

        @Override
        public ValueDAO[] newArray(int size) {
            return new ValueDAO[size];
        }
    };
    /**
     * Final, so it is set only by a constructor and cannot change afterwards.
     */
    private final AmlogVersion version;
    private boolean isStatusValid;
    private int status;
    private MessreihenType messreihenType;
    private int lineNumber;
    private int messreihenNummer;
    private long timeStamp;
    private String CRC;
    private String line;
    /**
     * setDynamicValueOfSlot builds the keys, so slot 7 becomes "Slot7". Writing the same slot
     * again overwrites the earlier value.
     */
    private HashMap<String, Double> dynamicValues;

    public ValueDAO(AmlogVersion version) {
        this.version = version;
        this.dynamicValues = new HashMap<>();
    }

    protected ValueDAO(Parcel in) {
        this.version = in.readParcelable(AmlogVersion.class.getClassLoader());
        this.isStatusValid = in.readByte() != 0;
        this.status = in.readInt();
        this.messreihenType = MessreihenType.fromInt(in.readInt());
        this.lineNumber = in.readInt();
        this.messreihenNummer = in.readInt();
        this.timeStamp = in.readLong();
        this.CRC = in.readString();
        this.line = in.readString();
        // Rebuilds the map from the count and the key/value pairs that follow. Because each pair
        // is put by key, the order in which the pairs were written does not matter.
        this.dynamicValues = new HashMap<>();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            this.dynamicValues.put(in.readString(), in.readDouble());
        }
    }

    public boolean isStatusValid() {
        return isStatusValid;
    }

    public void setStatusValid(boolean statusValid) {
        isStatusValid = statusValid;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public MessreihenType getType() {
        return messreihenType;
    }

    public void setMessreihenType(MessreihenType type) {
        this.messreihenType = type;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setMessreihenNummer(int messreihenNummer) {
        this.messreihenNummer = messreihenNummer;
    }

    public int getMessreihenNummer() {
        return messreihenNummer;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public String getCRC() {
        return CRC;
    }

    public void setCRC(String CRC) {
        this.CRC = CRC;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public String getLine() {
        return line;
    }

    public String toString() {
        // Shows slot 7 as the humidity value; String.valueOf prints "null" when that slot was
        // never set.
        return "LineNumber: " + lineNumber + " Date:" + TimeUtils.convertToGermanFormat(timeStamp) + " Feuchte:" + String.valueOf(dynamicValues.get("Slot7"));
    }

    public void setDynamicValueOfSlot(int slot, double value) {
        this.dynamicValues.put("Slot" + slot, value);
    }

    /**
     * Unboxing the null returned for a missing key throws NullPointerException. The name must
     * therefore be a key that was set before, such as "Slot7".
     */
    public double getDynamicValueFor(String valueTypeName) {
        return dynamicValues.get(valueTypeName);
    }

    /**
     * Counts distinct slots, because a repeated slot overwrites its value rather than adding one.
     */
    public int getCountOfDynamicValues() {
        return dynamicValues.size();
    }

    public AmlogVersion getVersion() {
        return version;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.version, flags);
        dest.writeByte((byte) (this.isStatusValid ? 1 : 0));
        dest.writeInt(this.status);
        // Needs a non-null series type; MessreihenType.fromInt maps this ID back on read.
        dest.writeInt(this.messreihenType.getId());
        dest.writeInt(this.lineNumber);
        dest.writeInt(this.messreihenNummer);
        dest.writeLong(this.timeStamp);
        dest.writeString(this.CRC);
        dest.writeString(this.line);
        // The count comes first so the reader knows how many key/value pairs follow. HashMap
        // iteration order is not fixed, but the reader does not depend on it.
        dest.writeInt(this.dynamicValues.size());
        for (Map.Entry<String, Double> entry : this.dynamicValues.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeDouble(entry.getValue());
        }
    }
}
