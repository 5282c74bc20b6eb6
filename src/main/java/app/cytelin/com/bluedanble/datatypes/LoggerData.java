/*
 * Gathers what is read from a logger for display: its type, operating mode, status bits, timing
 * settings, series name, timed values and rows of ContentValues. After construction the fields are
 * filled one by one through setters and add methods, so any field but the logger type may still be
 * unset when read. The value list and the content list are each created on their first add.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.content.ContentValues;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Hält alle Daten, welche zur Darstellung der Amlog-Werte nötig sind.
 */
public class LoggerData {

    private LoggerType loggerType;

    private BetriebsModus betriebsModus;

    private boolean wasContentOfAllAddressesReceived;

    private ArrayList<TimedOnlineValue> values;
    private ArrayList<ContentValues> contentValues;

    private DateTime startTime;

    private DateTime firstLimitsFiredStartTime;
    private DateTime timeAtZero;

    private int verzoegerungszeit;
    private int abtastrate;
    private String messReihenName;
    private byte statusBits;

    public LoggerData(LoggerType loggerType) {
        this.loggerType = loggerType;
    }

    public LoggerType getLoggerType() {
        return loggerType;
    }

    public BetriebsModus getBetriebsModus() {
        return betriebsModus;
    }

    public void setBetriebsModus(BetriebsModus betriebsModus) {
        this.betriebsModus = betriebsModus;
    }

    public boolean wasContentOfAllAddressesReceived() {
        return wasContentOfAllAddressesReceived;
    }

    public void setWasContentOfAllAddressesReceived(boolean wasReceivedLiveMessreiheneContentObjekte) {
        wasContentOfAllAddressesReceived = wasReceivedLiveMessreiheneContentObjekte;
    }

    /**
     * Counts the saving channels switched on in the operating mode, giving 0, 1 or 2; the mode
     * must be set first.
     */
    public int getNumberOfChannels() {
        int channels = 0;
        if (betriebsModus.isSavingChannel1On()) {
            channels++;
        }
        if (betriebsModus.isSavingChannel2On()) {
            channels++;
        }
        return channels;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(DateTime startTime) {
        this.startTime = startTime;
    }

    public int getVerzoegerungszeit() {
        return verzoegerungszeit;
    }

    public void setVerzoegerungszeit(int verzoegerungszeit) {
        this.verzoegerungszeit = verzoegerungszeit;
    }

    public int getAbtastrate() {
        return abtastrate;
    }

    public void setAbtastrate(int abtastrate) {
        this.abtastrate = abtastrate;
    }

    public void setStatusBits(byte statusBits) {
        this.statusBits = statusBits;
    }

    public byte getStatusBits() {
        return statusBits;
    }

    /**
     * Tests bit 0 of the status byte: 0x03 gives true here and in isEEPROMFull, while 0x02 gives
     * false here but true there.
     */
    public boolean isDeviceStarted() {
        return (statusBits & 0x01) != 0;
    }

    /**
     * Tests bit 1 of the status byte.
     */
    public boolean isEEPROMFull() {
        return (statusBits & 0x02) != 0;
    }

    public String getMessReihenName() {
        return messReihenName;
    }

    public void setMessReihenName(String messReihenName) {
        this.messReihenName = messReihenName;
    }

    public ArrayList<TimedOnlineValue> getValues() {
        return values;
    }

    /**
     * Replaces the whole list with the one given, storing that list object itself.
     */
    public void setValues(ArrayList<TimedOnlineValue> channels) {
        this.values = channels;
    }

    /**
     * Creates the list on first use and ignores null, so after one call with null the list exists
     * but stays empty.
     */
    public void addValue(TimedOnlineValue channel) {
        if (values == null) {
            values = new ArrayList<>();
        }
        if (channel != null) {
            values.add(channel);
        }
    }

    /**
     * Requires values to have been added or set first, because the list is null before that.
     */
    public TimedOnlineValue getValue(int position) {
        return values.get(position);
    }

    /**
     * Uses the same lazy creation and null skipping as addValue, here for the ContentValues rows.
     */
    public void addContentValues(ContentValues newContentValues) {
        if (contentValues == null) {
            contentValues = new ArrayList<>();
        }
        if (newContentValues != null) {
            contentValues.add(newContentValues);
        }
    }

    public ArrayList<ContentValues> getContentValues() {
        return contentValues;
    }

    public void setFirstLimitFiredStartTime(DateTime connectTime) {
        this.firstLimitsFiredStartTime = connectTime;
    }

    public DateTime getFirstLimitsFiredStartTime() {
        return firstLimitsFiredStartTime;
    }

    public void setTimeAtZero(DateTime timeAtZero) {
        this.timeAtZero = timeAtZero;
    }

    public DateTime getTimeAtZero() {
        return this.timeAtZero;
    }

    /**
     * Counts the ContentValues rows, giving 0 before any were added.
     */
    public int getMaxValueCount() {
        return contentValues==null? 0 : contentValues.size() ;
    }
}
