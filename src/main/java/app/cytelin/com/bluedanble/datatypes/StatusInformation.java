/*
 * Holds a data logger's status snapshot (serial number, start time, start delay, sample rate, a
 * status byte, operating-mode flags and the next free EPROM address) and carries it between
 * Android components as a Parcelable. Setters fill the fields one at a time. The boolean getters
 * either decode the status byte with bit masks or delegate to the BetriebsModus object built from
 * a raw mode byte. Those delegating getters, setGrenzwertNutzenOn and toString need
 * setBetriebsModus, or unparcelling, to have run first. writeToParcel and the Parcel constructor
 * must keep the same field order.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import app.cytelin.com.bluedanble.Utilities.TimeUtils;

import org.joda.time.DateTime;

public class StatusInformation implements Parcelable {
    /**
     * Android uses this creator to rebuild instances from a Parcel through the protected
     * constructor, and to allocate typed arrays.
     */
    public static final Creator<StatusInformation> CREATOR = new Creator<StatusInformation>() {
        @Override
        public StatusInformation createFromParcel(Parcel in) {
            return new StatusInformation(in);
        }

        @Override
        public StatusInformation[] newArray(int size) {
            return new StatusInformation[size];
        }
    };
    private String serialNumber;
    private DateTime dataLoggerStartTime;
    private int startDelayTimeInSeconds;
    private int abtastRate;
    private byte statusBits;
    private BetriebsModus betriebsModus;
    private int epromAddress;

    public StatusInformation() {
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public DateTime getDataLoggerStartTime() {
        return dataLoggerStartTime;
    }

    public void setDataLoggerStartTime(DateTime dataLoggerStartTime) {
        this.dataLoggerStartTime = dataLoggerStartTime;
    }

    public int getVerzoegerungsTimeInSeconds() {
        return startDelayTimeInSeconds;
    }

    public void setVerzoegerungZeit(int verzoegerungZeit) {
        this.startDelayTimeInSeconds = verzoegerungZeit;
    }

    public int getAbtastRate() {
        return abtastRate;
    }

    public void setAbtastRate(int abtastRate) {
        this.abtastRate = abtastRate;
    }

    public byte getStatusBits() {
        return statusBits;
    }

    public void setStatusBits(byte statusBits) {
        this.statusBits = statusBits;
    }

    public BetriebsModus getBetriebsModus() {
        return betriebsModus;
    }

    /**
     * Builds a new BetriebsModus from the raw mode byte and replaces the held one, so a change
     * made earlier through setGrenzwertNutzenOn is dropped.
     */
    public void setBetriebsModus(byte betriebsModusBits) {
        this.betriebsModus = new BetriebsModus(betriebsModusBits);
    }

    public int getEpromAddress() {
        return epromAddress;
    }

    public void setEpromAddress(int epromAddress) {
        this.epromAddress = epromAddress;
    }

    /**
     * Tests bit 0 of the status byte. For statusBits 0x03 both this and the EEPROM-full check
     * return true; for 0x02 only the EEPROM-full check does.
     */
    public boolean getStatusBitsDeviceStarted() {
        return (statusBits & 0x01) != 0;
    }

    public boolean getStatusBitsIsEPPROMFull() {
        return (statusBits & 0x02) != 0;
    }

    /**
     * These delegating getters throw NullPointerException when no BetriebsModus has been set or
     * unparcelled.
     */
    public boolean getBetriebsmodusIsSavingForChannel1On() {
        return betriebsModus.isSavingChannel1On();
    }

    public boolean getBetriebsmodusIsSavingForChannel2On() {
        return betriebsModus.isSavingChannel2On();
    }

    public boolean isGrenzwertControllingOn() {
        return betriebsModus.isGrenzwertControllingOn();
    }

    public boolean getBetriebsmodusIsKennung1Zero() {
        return betriebsModus.getBetriebsModusIsKennung1Zero();
    }

    public boolean getBetriebsmodusIsKennung2Set() {
        return betriebsModus.getBetriebsModusIsKennung2Set();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor exactly. A null start time is written
     * as 0 and is read back as a DateTime at millisecond 0 of the epoch.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serialNumber);
        if (dataLoggerStartTime != null) {
            dest.writeLong(dataLoggerStartTime.getMillis());
        } else
            dest.writeLong(0);
        dest.writeInt(startDelayTimeInSeconds);
        dest.writeInt(abtastRate);
        dest.writeByte(statusBits);
        // The nested Parcelable is written with its class name, so readParcelable can find its
        // creator through BetriebsModus's class loader.
        dest.writeParcelable(betriebsModus, 0);
        dest.writeInt(epromAddress);
    }

    protected StatusInformation(Parcel in) {
        serialNumber = in.readString();
        dataLoggerStartTime = new DateTime(in.readLong());
        startDelayTimeInSeconds = in.readInt();
        abtastRate = in.readInt();
        statusBits = in.readByte();
        betriebsModus = in.readParcelable(BetriebsModus.class.getClassLoader());
        epromAddress = in.readInt();
    }

    /**
     * Dereferences both the start time and the BetriebsModus, so both must be non-null before
     * calling.
     */
    public String toString() {
        return "SN:" + serialNumber + " DataLogger Startzeit:" + TimeUtils.formatTimeForLogFile(dataLoggerStartTime.getMillis()) + "\n" +
                "VerzögerungsRate:" + startDelayTimeInSeconds + " s" + " Abtastrate:" + abtastRate + " s\n" +
                "Status: Datenlogger wurde gestartet: " + getStatusBitsDeviceStarted() + " EEPROM is voll: " + getStatusBitsIsEPPROMFull() + "\n" +
                "Betriebsmodus: Grenzwerte beachten: " + isGrenzwertControllingOn() + " Feuchte wird gesichert: " + getBetriebsmodusIsSavingForChannel1On() + " Temp wird gesichert: " + getBetriebsmodusIsSavingForChannel2On() + "\n" +
                "nächste freie EPROM Addresse:" + getEpromAddress() + "\n";
    }

    /**
     * Adds the delay to the logger start time. A start at millis 1000000 with a 60 s delay gives
     * 1000000 + 60000 = 1060000. A delay of zero or below returns the current time instead; a
     * positive delay needs a non-null start time.
     */
    public DateTime getDelayedStartTime() {
        return startDelayTimeInSeconds > 0 ? new DateTime(dataLoggerStartTime.getMillis() + startDelayTimeInSeconds * 1000) : DateTime.now();
    }

    public void setLoggerChannelSavingOn(LoggerType type, int channelNumber, boolean isSaving) {
    }

    /**
     * Changes the held BetriebsModus in place; the next setBetriebsModus call replaces it and
     * loses this setting.
     */
    public void setGrenzwertNutzenOn(boolean grenzwertNutzen) {
        betriebsModus.setGrenzwertNutzenOn(grenzwertNutzen);
    }
}
