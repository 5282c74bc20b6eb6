/*
 * Holds one alarm record belonging to a Messreihe and passes it between Android components as a
 * Parcelable. The Parcel constructor and writeToParcel must handle the same fields in the same
 * order, with the slot map written as a count followed by key/double pairs. Readings such as
 * temperature are looked up in two steps: a GUI mapper built from the version turns a name into a
 * slot, and valueDao then supplies that slot's value. Alarm checks parse two decimal bitfield
 * strings and test the alarm type's bit, first in the upper-limit field and then in the
 * lower-limit field.
 */
package app.cytelin.com.bluedanble.database;

import android.os.Parcel;
import android.os.Parcelable;

import app.cytelin.com.bluedanble.datatypes.AlarmType;
import app.cytelin.com.bluedanble.datatypes.AmlogVersion;
import app.cytelin.com.bluedanble.datatypes.DynamicValuesMapper;
import app.cytelin.com.bluedanble.datatypes.DynamicValuesMapperType;
import app.cytelin.com.bluedanble.datatypes.GUIDynamicValuesMapper;
import app.cytelin.com.bluedanble.datatypes.ValueDAO;

import java.util.HashMap;
import java.util.Map;

public class AlarmMetaInfo implements Parcelable {
    private long id;
    private long fkIdToMessreihe;
    private long messReihenZeilenNummer;
    private long insertedUTC;
    private long timeStampUTC;
    private int lineNumber;
    private String alarmBitsLowerLimit;
    private String alarmBitsUpperLimit;
    private AmlogVersion version;
    private String serialNumber;
    private String deviceName;
    private String aliasDeviceName;
    private String messreihenName;
    private String CRC;
    private boolean isCRCOK;
    /**
     * Starts false and changes only through setWasDownloaded; it travels through the parcel as a
     * single byte.
     */
    private boolean isCompletelyDownloaded = false;

    /**
     * setDynamicValueOfSlot fills it under keys of the form "ValSlot" plus an index. The getter
     * returns this same map, so changes a caller makes to it also appear in the next
     * writeToParcel.
     */
    private HashMap<String,Double> dynamicValueSlots = new HashMap<String, Double>();

    private ValueDAO valueDao;
    /**
     * Created lazily on the first value lookup and never parcelled, so each unparcelled copy
     * builds its own mapper again.
     */
    private GUIDynamicValuesMapper guiDynamicValuesMapper;
    private DynamicValuesMapper dynamicValuesMapper;
    private byte[] raw;

    public AlarmMetaInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A field added to one method
     * must go in at the same position in the other, or every later read picks up the wrong bytes.
     */
    protected AlarmMetaInfo(Parcel in) {
        id = in.readLong();
        fkIdToMessreihe = in.readLong();
        messReihenZeilenNummer = in.readLong();
        insertedUTC = in.readLong();
        timeStampUTC = in.readLong();
        lineNumber = in.readInt();
        alarmBitsLowerLimit = in.readString();
        alarmBitsUpperLimit = in.readString();
        // AmlogVersion's class loader is needed to rebuild the nested Parcelable. A null written
        // by writeParcelable comes back as null here.
        version = in.readParcelable(AmlogVersion.class.getClassLoader());
        serialNumber = in.readString();
        deviceName = in.readString();
        aliasDeviceName = in.readString();
        messreihenName = in.readString();
        CRC = in.readString();
        isCRCOK = in.readByte() != 0;
        isCompletelyDownloaded = in.readByte() != 0;

        // TODO it is important to keep this method consistent with the writeToParcel method
        dynamicValueSlots = new HashMap<String,Double>();
        // The count written first tells the loop how many key/value pairs follow. Entries are
        // restored with put, so it does not matter what order the HashMap iterated them in when
        // writing.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            Double value = in.readDouble();
            dynamicValueSlots.put(key, value);
        }

        valueDao = in.readParcelable(ValueDAO.class.getClassLoader());
    }

    public static final Creator<AlarmMetaInfo> CREATOR = new Creator<AlarmMetaInfo>() {
        @Override
        public AlarmMetaInfo createFromParcel(Parcel in) {
            return new AlarmMetaInfo(in);
        }

        @Override
        public AlarmMetaInfo[] newArray(int size) {
            return new AlarmMetaInfo[size];
        }
    };

    public int getLineNumber() {
        return lineNumber;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getMessReihenZeilenNummer() {
        return messReihenZeilenNummer;
    }

    public void setMessReihenZeilenNummer(long messReihenZeilenNummer) {
        this.messReihenZeilenNummer = messReihenZeilenNummer;
    }

    public long getInsertedUTC() {
        return insertedUTC;
    }

    public void setInsertedUTC(long insertedUTC) {
        this.insertedUTC = insertedUTC;
    }

    public long getTimeStampUTC() { return timeStampUTC; }

    public void setTimeStampUTC(long timeStampUTC) { this.timeStampUTC = timeStampUTC; }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public String getAlarmBitsLowerLimit() {
        return alarmBitsLowerLimit;
    }

    public void setAlarmBitsLowerLimit(String alarmBitsLowerLimit) {
        this.alarmBitsLowerLimit = alarmBitsLowerLimit;
    }

    public String getAlarmBitsUpperLimit() {
        return alarmBitsUpperLimit;
    }

    public void setAlarmBitsUpperLimit(String alarmBitsUpperLimit) {
        this.alarmBitsUpperLimit = alarmBitsUpperLimit;
    }

    public AmlogVersion getVersion() {
        return version;
    }

    public void setVersion(AmlogVersion version) {
        this.version = version;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getAliasDeviceName() {
        return aliasDeviceName;
    }

    public void setAliasDeviceName(String aliasDeviceName) {
        this.aliasDeviceName = aliasDeviceName;
    }

    public String getMessreihenName() {
        return messreihenName;
    }

    public void setMessreihenName(String messreihenName) {
        this.messreihenName = messreihenName;
    }

    public String getCRC() {
        return CRC;
    }

    public void setCRC(String CRC) {
        this.CRC = CRC;
    }

    public boolean isCRCOK() {
        return isCRCOK;
    }

    public void setCRCOK(boolean CRCOK) {
        isCRCOK = CRCOK;
    }

    public HashMap<String, Double> getDynamicValueSlots() {
        return this.dynamicValueSlots;
    }

    /**
     * For example, slotIndex 3 stores the value under "ValSlot3" and replaces any value already
     * held for that index.
     */
    public void setDynamicValueOfSlot(int slotIndex, double value) {
        this.dynamicValueSlots.put("ValSlot" + slotIndex, value);
    }

    public ValueDAO getValueDao() {
        return valueDao;
    }

    public void setValueDao(ValueDAO valueDao) {
        this.valueDao = valueDao;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(fkIdToMessreihe);
        dest.writeLong(messReihenZeilenNummer);
        dest.writeLong(insertedUTC);
        dest.writeLong(timeStampUTC);
        dest.writeInt(lineNumber);
        dest.writeString(alarmBitsLowerLimit);
        dest.writeString(alarmBitsUpperLimit);
        dest.writeParcelable(version, flags);
        dest.writeString(serialNumber);
        dest.writeString(deviceName);
        dest.writeString(aliasDeviceName);
        dest.writeString(messreihenName);
        dest.writeString(CRC);
        dest.writeByte((byte) (isCRCOK ? 1 : 0));
        dest.writeByte((byte) (isCompletelyDownloaded ? 1 : 0));

        // TODO it is important that this method is consistent with the parceable constructor
        dest.writeInt(dynamicValueSlots.size());
        for(Map.Entry<String, Double> entry : dynamicValueSlots.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeDouble(entry.getValue());
        }

        // Written last, which matches the final read in the Parcel constructor.
        dest.writeParcelable(valueDao, flags);
    }


    /**
     * Temperature, Humidity and Shock are names that the version-specific GUI mapper resolves to a
     * slot key, and valueDao supplies the value for that key.
     */
    public Double getTemperature() {
        return getValueFor("Temperature");
    }

    public Double getHumidity() {
        return getValueFor("Humidity");
    }

    public Double getShock() {
        return getValueFor("Shock");
    }

    /**
     * The mapper is captured on the first call, so version should be set before any reading is
     * requested; calling setVersion later does not rebuild it. If valueDao is null, the lookup
     * throws NullPointerException.
     */
    private Double getValueFor(String slotValueName) {
        if (this.guiDynamicValuesMapper == null) {
            initGuiDynamicValuesMapper();
        }
        String slot = this.guiDynamicValuesMapper.getSlotFor(slotValueName);
        return this.valueDao.getDynamicValueFor(slot);
    }

    private void initGuiDynamicValuesMapper() {
        // Both mappers use the current version and the MESSREIHEN_DATA_LINE type, so lookups
        // follow the layout of a data line for that version.
        this.guiDynamicValuesMapper = new GUIDynamicValuesMapper(
                this.version,
                DynamicValuesMapperType.MESSREIHEN_DATA_LINE,
                new DynamicValuesMapper(this.version,DynamicValuesMapperType.MESSREIHEN_DATA_LINE)
        );
    }

    /**
     * If the upper-limit string is null or not a decimal integer, Integer.parseInt throws
     * NumberFormatException and the result is false without looking at the lower limits. For
     * example, upper "4" (binary 100) with bit position 2 gives true.
     */
    public boolean hasAlarm(AlarmType alarmType) {
        int bitfieldAlarmsUpperLimits, bitfieldAlarmsLowerLimits;
        try {
            bitfieldAlarmsUpperLimits = Integer.parseInt(alarmBitsUpperLimit);
        } catch (NumberFormatException ex) {
            return false;
        }

        boolean hasAlarmOfType = isBitSet(alarmType.getBitPosition(), bitfieldAlarmsUpperLimits);
        // The lower-limit field is parsed only when the upper one lacks the bit, so an unparsable
        // lower string matters only in that case.
        if (!hasAlarmOfType) {
            // check if lower limits have the alarm as well
            try {
                bitfieldAlarmsLowerLimits = Integer.parseInt(alarmBitsLowerLimit);
            } catch (NumberFormatException ex) {
                return false;
            }

            hasAlarmOfType = isBitSet(alarmType.getBitPosition(), bitfieldAlarmsLowerLimits);
        }

        return hasAlarmOfType;
    }

    /**
     * Java masks the shift distance to its low five bits, so pos 33 acts like pos 1. Comparing for
     * equality still works for pos 31, where the mask is negative. Example: pos 3 with field 10
     * (binary 1010) gives mask 8, 8 & 10 equals 8, so true.
     */
    public static boolean isBitSet(int pos, int statusBitfield) {
        int bit = 1 << pos;
        return ((bit & statusBitfield) == bit);
    }

    public void setFkIdToMessreihe(long fkIdToMessreihe) {
        // _id of the Messreihe this AlarmMetaInfo belongs to
        this.fkIdToMessreihe = fkIdToMessreihe;
    }

    public long getFkIdToMessreihe() {
        return this.fkIdToMessreihe;
    }

    public void setWasDownloaded(boolean wasDownloaded) {
        this.isCompletelyDownloaded = wasDownloaded;
    }

    public boolean wasDownloaded() {
        return isCompletelyDownloaded;
    }

    /**
     * The result has no file extension; getEmailMessreihenName produces the same text with ".csv"
     * appended.
     */
    public String getMessreihenNameForGUI(String defaultMessreihenNamePrefix) {
        return createMessreihenNameRepresentations(defaultMessreihenNamePrefix, false);
    }

    public String getEmailMessreihenName(String defaultPrefix) {
        return createMessreihenNameRepresentations(defaultPrefix, true);
    }

    /**
     * A non-empty messreihenName is preferred; otherwise messReihenZeilenNummer is used. For
     * example, prefix "Series" with an empty name and number 7 gives "Series 7", or "Series 7.csv"
     * when forFileName is true. A null prefix becomes the text "null" through string
     * concatenation.
     */
    private String createMessreihenNameRepresentations(String defaultPrefix, boolean forFileName) {
        String name;
        if (this.messreihenName != null && this.messreihenName.length() > 0) {
            name = defaultPrefix + " " + this.messreihenName;
        }
        else {
            name = defaultPrefix + " " + this.messReihenZeilenNummer;
        }
        if (forFileName) {
            name = name + ".csv";
        }
        return name;
    }
}
