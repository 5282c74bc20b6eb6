/*
 * Holds a small set of status values, three integers and a firmware version string, with getters
 * and setters, and passes them between Android components as a Parcelable. The values are filled
 * through setters after the empty constructor, which leaves the numbers at zero and the version
 * null.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import app.cytelin.com.bluedanble.Utilities.HexAsciiHelper;

public class SpecialStatusInformation implements Parcelable
{
    private int sizeOfEPROMinKBytes;
    private String versionNumberOfFirmware;
    private int loeschByte;
    private int timeBase;


    public SpecialStatusInformation()
    {
    }


    /**
     * Reads in the exact order writeToParcel writes: int, string, int, int. Changing one side
     * without the other shifts every later field.
     */
    protected SpecialStatusInformation(Parcel in)
    {
        sizeOfEPROMinKBytes = in.readInt();
        versionNumberOfFirmware = in.readString();
        loeschByte = in.readInt();
        timeBase = in.readInt();
    }

    public static final Creator<SpecialStatusInformation> CREATOR = new Creator<SpecialStatusInformation>()
    {
        @Override
        public SpecialStatusInformation createFromParcel(Parcel in)
        {
            return new SpecialStatusInformation(in);
        }


        @Override
        public SpecialStatusInformation[] newArray(int size)
        {
            return new SpecialStatusInformation[size];
        }
    };


    public int getSizeOfEPROMinKBytes() {
        return sizeOfEPROMinKBytes;
    }


    public void setSizeOfEPROMinKBytes(int sizeOfEPROMinKBytes) {
        this.sizeOfEPROMinKBytes = sizeOfEPROMinKBytes;
    }


    public String getVersionNumberOfFirmware() {
        return versionNumberOfFirmware;
    }


    public void setVersionNumberOfFirmware(String versionNumberOfFirmware) {
        this.versionNumberOfFirmware = versionNumberOfFirmware;
    }


    public int getLoeschByte() {
        return loeschByte;
    }


    public void setLoeschByte(int loeschByte) {
        this.loeschByte = loeschByte;
    }


    public int getTimeBase() {
        return timeBase;
    }


    public void setTimeBase(int timeBase) {
        this.timeBase = timeBase;
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(sizeOfEPROMinKBytes);
        dest.writeString(versionNumberOfFirmware);
        dest.writeInt(loeschByte);
        dest.writeInt(timeBase);
    }


    @Override
    public String toString() {
        // Produces one labelled line per field, each ending in a newline. loeschByte is converted
        // by HexAsciiHelper.convertIntToHexRep instead of being printed as a decimal number.
        return "EPROM size in KB: " + sizeOfEPROMinKBytes + "\n" +
                "Firmware VersionNumber: " + versionNumberOfFirmware + "\n" +
                "Löschbyte: " + HexAsciiHelper
                .convertIntToHexRep(loeschByte) + "\n" +
                "Zeitbasis: " + timeBase + "\n";
    }
}
