/*
 * Carries the identity of one logger: its name, hardware and firmware version strings, a protocol
 * version number and a foreign-key id. As a Parcelable it can be passed between Android
 * components. DynamicValuesMapper switches on the protocol version to pick slot tables, CSV
 * headers and units.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * this class encapsulates a given amlog version entity.
 */
public class AmlogVersion implements Parcelable {
    private final String name;
    private final String hardwareVersion;
    private final String firmwareVersion;
    private int protocolVersion;
    private long fkId;

    public AmlogVersion(String name, String hardwareVersion, String firmwareVersion, int protocolVersion, long fkId) {
        this.name = name;
        this.hardwareVersion = hardwareVersion;
        this.firmwareVersion = firmwareVersion;
        this.protocolVersion = protocolVersion;
        this.fkId = fkId;
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them: three strings, then the
     * int, then the long; reordering either side shifts every later value.
     */
    protected AmlogVersion(Parcel in) {
        name = in.readString();
        hardwareVersion = in.readString();
        firmwareVersion = in.readString();
        protocolVersion = in.readInt();
        fkId = in.readLong();
    }

    public int getProtocolVersion() { return protocolVersion; }

    public String getName() {
        return name;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(hardwareVersion);
        dest.writeString(firmwareVersion);
        dest.writeInt(protocolVersion);
        dest.writeLong(fkId);
    }

    public static final Creator<AmlogVersion> CREATOR = new Creator<AmlogVersion>() {
        @Override
        public AmlogVersion createFromParcel(Parcel in) {
            return new AmlogVersion(in);
        }

        @Override
        public AmlogVersion[] newArray(int size) {
            return new AmlogVersion[size];
        }
    };

    /**
     * The primitive long field is autoboxed here, so callers get a non-null Long.
     */
    public Long getFkId() {
        return fkId;
    }
}
