/*
 * Describes one logged series for display, holding its names, serial number, logger type, time
 * range, source, packet number and value count. It is parceled with a fixed field order, and a
 * null end date travels as -1. Identity depends on the source: device entries are equal by id, and
 * all other entries are equal by series name, with hashCode following the same rule. Sorting puts
 * the latest end date first and entries without an end date last. For non-device entries, the GUI
 * name is the series name cut at its last underscore.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import app.cytelin.com.bluedanble.Utilities.TimeUtils;

import org.joda.time.DateTime;

/**
 * Container für Informationen für die GUI Message Reihennamen und die Anzahl der Messreihen Werte
 */
public class OnlineLogFile implements Parcelable,Comparable<OnlineLogFile>
{
    private long id;
    private String name;
    private String alias;
    private String serialNumber;
    private LoggerType loggerType;
    private DateTime fromDate;
    private DateTime toDate;
    private SourceType source;
    private int packetNumber;
    private int valuesCount;
    private String messReihenName;

    /**
     * Only the serial number is given here. The source starts as UNKNOWN and the packet number as
     * 0, while the dates and names stay null until they are set.
     */
    public OnlineLogFile( String serialNumber ) {
        this.serialNumber = serialNumber;
        this.source = SourceType.UNKNOWN;
        this.packetNumber = 0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    private void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }


    public LoggerType getLoggerType() {
        return loggerType;
    }

    public void setLoggerType(LoggerType loggerType) {
        this.loggerType = loggerType;
    }

    public DateTime getFromDate() {
        return fromDate;
    }

    public void setFromDate(DateTime fromDate) {
        this.fromDate = fromDate;
    }

    public DateTime getToDate() {
        return toDate;
    }

    public void setToDate(DateTime toDate) {
        this.toDate = toDate;
    }

    public SourceType getSourceType() {
        return source;
    }

    public void setSource(SourceType source) {
        this.source = source;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(alias);
        dest.writeString(serialNumber);
        dest.writeParcelable(loggerType, 0);
        // fromDate is read without a null check, so it must be set before parceling. The source
        // must also be set, because its text form is written a few steps below.
        dest.writeLong(fromDate.getMillis());
        // A missing end date is written as -1 and restored as null; an end date of exactly -1 ms
        // also comes back as null.
        dest.writeLong(toDate!=null ? toDate.getMillis() : -1 );
        // The enum is carried by its text form and restored with valueOf, so renaming a constant
        // changes what older parcels can restore.
        dest.writeString(source.toString());
        dest.writeInt(packetNumber);
        dest.writeInt(valuesCount);
        dest.writeString(messReihenName);
    }

    public static final Creator<OnlineLogFile> CREATOR = new Creator<OnlineLogFile>() {
        @Override
        public OnlineLogFile createFromParcel(Parcel in) {
            return new OnlineLogFile(in);
        }

        @Override
        public OnlineLogFile[] newArray(int size) {
            return new OnlineLogFile[size];
        }
    };


    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected OnlineLogFile(Parcel in) {
        id = in.readLong();
        name = in.readString();
        alias = in.readString();
        serialNumber = in.readString();
        loggerType = in.readParcelable(LoggerType.class.getClassLoader());
        fromDate = new DateTime(in.readLong());
        long toDataAsLong = in.readLong();
        toDate = (toDataAsLong != -1 ? new DateTime(toDataAsLong) : null);
        source = SourceType.valueOf(in.readString());
        packetNumber =in.readInt();
        valuesCount = in.readInt();
        messReihenName = in.readString();
    }

    @Override
    public String toString() {
        String outString = "ID: " + this.id + "Name: " + this.name + " / Alias: " + this.alias + " Source: " + this.source.toString() + "\n";
        outString += "Type: " + this.loggerType + " SerialNumber: " + this.serialNumber + "\n";
        outString += "From: " + this.fromDate + " to: " + this.toDate + " Count:" + this.valuesCount + " MessReihenname:" + this.messReihenName +  "\n";
        outString += "Dauer: " + getDurationInSeconds();
        return outString;
    }

    public int getPacketNumber() {
        return packetNumber;
    }

    public void setPacketNumber(int packetNumber) {
        this.packetNumber = packetNumber;
    }

    public int getValuesCount() {
        return valuesCount;
    }

    public void setValuesCount(int valuesCount) {
        this.valuesCount = valuesCount;
    }

    public void setMessReihenName(String name) {
        this.messReihenName = name;
    }

    public String getMessReihenName() {
        return messReihenName;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    private long getDurationInSeconds() {
        long duration = 0;
        if ( toDate != null && fromDate != null ) {
            // Both ends are truncated to whole seconds before the subtraction, and the duration is
            // 0 when either date is missing.
            long stopInSeconds = toDate.getMillis() / 1000;
            long startInSeconds = fromDate.getMillis() / 1000;
            duration = stopInSeconds - startInSeconds;
        }
        return duration;
    }

    public String getDurationAsString()
    {
        return TimeUtils.generateTimeRepForAbtastRate( (int)getDurationInSeconds() );
    }

    /**
     * Sortiert die Messreihen nach dem Enddatum.
     */
    @Override
    public int compareTo(@NonNull OnlineLogFile another) {
        // A later end date sorts first and a null end date sorts last. For example, ends at 9000
        // and 4000 ms give delta 5000, which returns -1, and two null end dates compare as 0.
        int comparing = -1;
        if ( toDate == null) {
            comparing = another.toDate == null ? 0 : 1;
        }
        else if ( another.toDate != null ){
            long delta = this.toDate.getMillis() - another.toDate.getMillis();
            if (delta <= 0  ) {
                comparing = delta < 0 ? 1 : 0;
            }
        }
        return comparing;


    }

    @Override
    public int hashCode() {
        int result=17;
        // Hashes what equals compares: the id of a device entry, the series name of any other.
        if ( this.getSourceType() == SourceType.DEVICE ) {
            result = 31 * result + (int) (id ^ (id >>> 32));
        }
        else {
            result = 31 * result + messReihenName.hashCode();
        }
        return result;
    }


    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if ( o instanceof  OnlineLogFile ) {
            OnlineLogFile other = (OnlineLogFile) o;
            // Only this object's source type picks the rule, so a device entry compared with a
            // non-device entry is still compared by id.
            if ( this.getSourceType() == SourceType.DEVICE ) {
                equals = this.id == other.id;
            }
            else {
                // Im Falle das die DisplayZeile mit Date erscheint
                equals = this.messReihenName.equals( other.messReihenName);
            }
        }
        return equals;
    }

    /**
     * Liefert den Messreihennamen für die GUI
     */
    public String getGUIMessreihenName() {
        String name;
        if ( this.getSourceType() == SourceType.DEVICE) {
            name = this.getMessReihenName();
        }
        else {
            // Non-device series names must contain an underscore, because the text is cut before
            // the last one. For example, "Halle_A_12345" becomes "Halle_A", and a name without an
            // underscore makes substring throw on index -1.
            String nameWithUTCDate = this.getMessReihenName();
            int indexLastSeperation = nameWithUTCDate.lastIndexOf('_');
            name = nameWithUTCDate.substring(0, indexLastSeperation);
        }
        return name;
    }

}
