/*
 * Collects what a device answer parser extracts, from error and warning messages to status,
 * readout, limit and calibration data, for callers to query afterwards. Most status accessors
 * forward to a StatusInformation created with the object. The firmware and EPROM getters forward
 * to a SpecialStatusInformation that exists only once it has been set. Parsing counts as
 * successful purely by the absence of errors.
 */
package app.cytelin.com.bluedanble.bluetooth;

import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.datatypes.Calibration;
import app.cytelin.com.bluedanble.datatypes.DeviceExtras;
import app.cytelin.com.bluedanble.datatypes.LimitsHolder;
import app.cytelin.com.bluedanble.datatypes.LoggerData;
import app.cytelin.com.bluedanble.datatypes.SpecialStatusInformation;
import app.cytelin.com.bluedanble.datatypes.StatusInformation;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class BlueDANCommandGenericParserResult {

    /**
     * Errors decide wasParsingSuccessful. getErrors hands out this live list, so entries added
     * through it also count.
     */
    private ArrayList<String> errors = new ArrayList<String>();

    private ArrayList<String> warnings = new ArrayList<String>();

    /**
     * Created eagerly, so the delegating status getters below never find this field null; if no
     * status was parsed, they report whatever a fresh StatusInformation holds.
     */
    private StatusInformation statusInformation = new StatusInformation();

    /**
     * Stays null until setSpecialStatusInformation is called. getSizeOfEPROMinKBytes,
     * getVersionNumberOfFirmware, getLoeschByte and getTimeBase dereference it and throw
     * NullPointerException before that.
     */
    private SpecialStatusInformation specialStatusInformation;

    /**
     * Starts false, so a result whose parser never set it reports a failed CRC check.
     */
    private boolean wasCRCCheckOK = false;

    private String confirmation;

    private LoggerData completeDataLoggerReadout;

    private int batteryState;

    private LimitsHolder limits;

    private int extraSpaceIntegerValue;

    private String messreihenName;
    private Calibration calibration;

    /**
     * Only errors count here; warnings, a false CRC flag or missing data still allow a true
     * result.
     */
    public boolean wasParsingSuccessful()
    {
        return errors.size() == 0;
    }

    public void addError(String newError)
    {
        errors.add(newError);
    }

    public String getSerialNumber() {
        return statusInformation.getSerialNumber();
    }

    public void setSerialNumber(String serialNumber) {
        this.statusInformation.setSerialNumber(serialNumber);
    }

    public String getConfirmationValue() {
        return confirmation;
    }

    public void setConfirmationValue(String confirmation) {
        this.confirmation = confirmation;
    }

    /**
     * Returns null when no logger start time has been set; otherwise the time's milliseconds are
     * formatted by TimeUtils.formatTimeForLogFile.
     */
    public String getDateTimeAsString()
    {
        return (statusInformation.getDataLoggerStartTime() != null) ? TimeUtils.formatTimeForLogFile(statusInformation.getDataLoggerStartTime().getMillis()) : null;
    }

    public void setDateTime(DateTime dateTime) {
        this.statusInformation.setDataLoggerStartTime(dateTime);
    }

    public int getVerzoegerungsRate() {
        return statusInformation.getVerzoegerungsTimeInSeconds();
    }

    public void setVerzoegerungsRate(int verzoegerungsRate) {
        this.statusInformation.setVerzoegerungZeit(verzoegerungsRate);
    }

    public void setAbtastRate(int abtastRate) {
        this.statusInformation.setAbtastRate(abtastRate);
    }

    public int getAbtastRate()
    {
        return statusInformation.getAbtastRate();
    }

    /**
     * Status bits and operating mode are stored as single raw bytes in StatusInformation, and the
     * boolean getters that follow read their flags from those bytes there.
     */
    public byte getStatusBits() {
        return statusInformation.getStatusBits();
    }

    public void setStatusBits(byte statusBits) {
        this.statusInformation.setStatusBits(statusBits);
    }

    public boolean getStatusBitsDeviceStarted()
    {
        return statusInformation.getStatusBitsDeviceStarted();
    }

    public boolean getStatusBitsIsEPPROMFull()
    {
        return statusInformation.getStatusBitsIsEPPROMFull();
    }

    /**
     * This getter reads channel 1 and the next one reads channel 2 of the operating mode stored
     * through setBetriebsModus.
     */
    public boolean getBetriebsmodusIsSavingFeuchtOn()
    {
        return statusInformation.getBetriebsmodusIsSavingForChannel1On();
    }

    public boolean getBetriebsmodusIsSavingTempOn()
    {
        return statusInformation.getBetriebsmodusIsSavingForChannel2On();
    }

    public void setBetriebsModus(byte betriebsModus)
    {
        this.statusInformation.setBetriebsModus(betriebsModus);
    }

    public boolean getBetriebsmodusIsGrenzwertControllingOn()
    {
        return statusInformation.isGrenzwertControllingOn();
    }

    public boolean getBetriebsmodusIsKennung1Zero()
    {
        return statusInformation.getBetriebsmodusIsKennung1Zero();
    }

    public boolean getBetriebsmodusIsKennung2Set()
    {
        return statusInformation.getBetriebsmodusIsKennung2Set();
    }

    public int getEPROMAddress() {
        return statusInformation.getEpromAddress();
    }

    public void setEpromAddress(int epromAddress) {
        statusInformation.setEpromAddress(epromAddress);
    }

    public void addWarning(String warning) {
        this.warnings.add(warning);
    }

    public ArrayList<String> getWarnings() {
        return warnings;
    }

    /**
     * Only reports the flag a parser stored via setWasCRCCheckOK; this class computes no CRC
     * itself.
     */
    public boolean wasCRCCheckSuccessful()
    {
        return wasCRCCheckOK;
    }

    public void setWasCRCCheckOK(boolean wasCRCCheckOK)
    {
        this.wasCRCCheckOK = wasCRCCheckOK;
    }

    public ArrayList<String> getErrors()
    {
        return errors;
    }

    public StatusInformation getStatusInformations()
    {
        return statusInformation;
    }

    public SpecialStatusInformation getSpecialStatusInformations() {
        return specialStatusInformation;
    }

    public void setSpecialStatusInformation(SpecialStatusInformation specialStatusInformation) {
        this.specialStatusInformation = specialStatusInformation;
    }

    public int getSizeOfEPROMinKBytes() {
        return specialStatusInformation.getSizeOfEPROMinKBytes();
    }

    public String getVersionNumberOfFirmware() {
        return specialStatusInformation.getVersionNumberOfFirmware();
    }

    public int getLoeschByte() {
        return specialStatusInformation.getLoeschByte();
    }

    public int getTimeBase() {
        return specialStatusInformation.getTimeBase();
    }

    public LoggerData getCompleteDataLoggerReadout() {
        return completeDataLoggerReadout;
    }

    public void setCompleteDataLoggerReadout(
            LoggerData completeDataLoggerReadout) {
        this.completeDataLoggerReadout = completeDataLoggerReadout;
    }

    public int getBatteryState()
    {
        return batteryState;
    }

    public void setBatteryState(int batteryState)
    {
        this.batteryState = batteryState;
    }

    public LimitsHolder getLimits() {
        return limits;
    }

    public void setLimits(LimitsHolder limits) {
        this.limits = limits;
    }

    public void setMessreihenName(String messreihenName)
    {
        this.messreihenName = messreihenName;
    }

    public String getMessreihenName()
    {
        return this.messreihenName;
    }

    public void setCalibration(Calibration calibration)
    {
        this.calibration = calibration;
    }

    public Calibration getCalibration()
    {
        return calibration;
    }

    /**
     * Builds a new DeviceExtras on each call from the stored calibration, with -1L as its first
     * argument. Returns null when no calibration was set.
     */
    public DeviceExtras getDeviceExtras()
    {
        return calibration != null ? new DeviceExtras(-1L, calibration.getNachkommaStellen(), calibration.getUnit(), calibration.getMessBereichMin(),
                calibration.getMessBereichMax(), calibration.getAdcMin(), calibration.getAdcMax()) : null;
    }

    public int getExtraSpaceIntegerValue() {
        return extraSpaceIntegerValue;
    }

    public void setExtraSpaceIntegerValue(int extraSpaceIntegerValue) {
        this.extraSpaceIntegerValue = extraSpaceIntegerValue;
    }
}
