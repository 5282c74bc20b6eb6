/*
 * Holds the metadata of one recorded measurement series: the line range, the start and stop times,
 * the alarm bit strings, the CRC state and a map of statistic values stored under slot keys of the
 * form "ValSlot<n>". The series version builds a DynamicValuesMapper and a GUIDynamicValuesMapper.
 * GUI getters such as getMinTemp ask the GUI mapper for a slot key and then read that key from the
 * map. Instances travel as Parcelables, so writeToParcel and the Parcel constructor must keep the
 * same field order. The mappers are not parceled but are rebuilt from the restored version.
 * Sorting puts the newest stop date first.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import app.cytelin.com.bluedanble.Utilities.TimeUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Container fuer einen MessreihenMetaInfo.
 * Ein Messreihenmetainfo enthält Informationen zu einer einzelnen Aufzeichnung also zu Start, Endzeit des Log´s, wieviele Werte enthalten sind, statistische Werte etc.
 */
public class MessreihenMetaInfo implements Parcelable, Comparable<MessreihenMetaInfo> {

    /**
     * Decides which mappers are built, and therefore which slot key each GUI statistic getter
     * reads; equals compares it by reference.
     */
    private    AmlogVersion          version;
    private             DynamicValuesMapper dynamicValuesMapper;
    private             GUIDynamicValuesMapper guiDynamicValuesMapper;
    /**
     * Raw bytes of the record; they are neither parceled nor compared in equals.
     */
    private             byte[]              raw;


    private             long                id;
    private             String              serialNumber;
    private             String              deviceName;      // Name des Erfassungsgeräts
    private             String              aliasName;     // Ein vom Nutzer vergebener Aliasname für das Erfassungsgerät
    /**
     * Serves as the fallback display name, and as part of the default file name, when
     * messreihenName is empty.
     */
    private int messreihenNummer;
    /**
     * First and last line numbers bound the series; getValuesCount counts both ends inclusively.
     */
    private int firstLineNumber;
    private int lastLineNumber;
    private long startDateUTC;
    private long stopDateUTC;
    private String alarmBitsLowerLimit;
    private String alarmBitsUpperLimit;
    private String                  CRC;
    private boolean isCRCOK;
    private boolean hasStatistics;
    /**
     * Statistic values keyed "ValSlot" plus the slot number. toString expects the keys to run from
     * 1 up to the map size.
     */
    private HashMap<String,Double>  dynamicValueSlots;
    private String              messreihenName;          // Kann vom user vergeben werden, "" wenn keiner vergeben wurde
    private boolean isCompletelyDownloaded;

    public MessreihenMetaInfo(AmlogVersion pVersion, String deviceName, String deviceAliasName ) {
        this.version = pVersion;
        this.id = 0;
        this.messreihenName = "";
        this.dynamicValueSlots = new HashMap<String, Double>();
        this.dynamicValuesMapper =  new DynamicValuesMapper( pVersion, DynamicValuesMapperType.MESSREIHEN_META_INFO );
        // The GUI mapper takes the plain mapper as an argument, so the plain mapper has to be
        // created first.
        this.guiDynamicValuesMapper = new GUIDynamicValuesMapper( pVersion, DynamicValuesMapperType.MESSREIHEN_META_INFO, dynamicValuesMapper );
        this.deviceName = deviceName;
        this.aliasName = deviceAliasName;
        isCompletelyDownloaded = false;
    }


    /**
     * Reads the fields in exactly the order writeToParcel writes them; any change on one side must
     * be mirrored on the other, or the fields that follow will be misread.
     */
    protected MessreihenMetaInfo(Parcel in) {
        id = in.readLong();
        serialNumber = in.readString();
        messreihenNummer = in.readInt();
        firstLineNumber = in.readInt();
        lastLineNumber = in.readInt();
        alarmBitsLowerLimit = in.readString();
        alarmBitsUpperLimit = in.readString();
        startDateUTC = in.readLong();
        stopDateUTC = in.readLong();
        // The slot map is written as a count followed by that many key/value pairs, so an empty
        // map reads back as a count of 0 and no loop passes.
        dynamicValueSlots = new HashMap<String, Double>();
        int count = in.readInt();
        for ( int i=0 ; i < count; i++ ) {
            String key = in.readString();
            Double value = in.readDouble();
            dynamicValueSlots.put(key,value);
        }
        CRC = in.readString();
        isCRCOK = in.readInt() == 1;
        version = in.readParcelable(AmlogVersion.class.getClassLoader());
        messreihenName = in.readString();
        deviceName = in.readString();
        aliasName = in.readString();
        isCompletelyDownloaded = in.readInt() == 1;
        // The mappers depend only on the version, so they are recreated here once the version has
        // been read.
        this.dynamicValuesMapper =  new DynamicValuesMapper( version, DynamicValuesMapperType.MESSREIHEN_META_INFO );
        this.guiDynamicValuesMapper = new GUIDynamicValuesMapper( version, DynamicValuesMapperType.MESSREIHEN_META_INFO, dynamicValuesMapper);
    }


    public int getMessreihenNummer() {
        return messreihenNummer;
    }

    public void setMessreihenNummer(int zeilenNummer) {
        this.messreihenNummer = zeilenNummer;
    }

    public Integer getFirstLineNumber() {
        return firstLineNumber;
    }

    public void setFirstLineNumber(Integer firstLineNumber) {
        this.firstLineNumber = firstLineNumber;
    }

    public Integer getLastLineNumber() {
        return lastLineNumber;
    }

    public void setLastLineNumber(Integer lastLineNumber) {
        this.lastLineNumber = lastLineNumber;
    }

    public long getStartDateUTC() {
        return startDateUTC;
    }

    public void setStartDateUTC(long startDateUTC) {
        this.startDateUTC = startDateUTC;
    }

    public long getStopDateUTC() {
        return stopDateUTC;
    }

    public void setStopDateUTC(long stopDateUTC) {
        this.stopDateUTC = stopDateUTC;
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

    public Double getMinFeuchte() {
        // The GUI mapper turns the statistic into the slot key used by this version. The result is
        // null when that slot has never been stored, so callers must handle a missing value.
        String slotId = guiDynamicValuesMapper.getSlotFor( GUIDynamicValuesMapper.GUI_VALUE_MIN_HUMIDITY);
        return this.dynamicValueSlots.get(slotId);
    }

    public Double getMaxFeuchte() {
        String slotId = guiDynamicValuesMapper.getSlotFor( GUIDynamicValuesMapper.GUI_VALUE_MAX_HUMIDITY);
        return this.dynamicValueSlots.get(slotId);
    }

    public Double getMinTemp() {
        String slotId = guiDynamicValuesMapper.getSlotFor( GUIDynamicValuesMapper.GUI_VALUE_MIN_TEMPERATURE);
        return this.dynamicValueSlots.get(slotId);
    }

    public Double getMaxTemp() {
        String slotId = guiDynamicValuesMapper.getSlotFor( GUIDynamicValuesMapper.GUI_VALUE_MAX_TEMPERATURE);
        return this.dynamicValueSlots.get(slotId);
    }

    public Double getMaxAxel() {
        String slotId = guiDynamicValuesMapper.getSlotFor( GUIDynamicValuesMapper.GUI_VALUE_MAX_AXEL);
        return this.dynamicValueSlots.get(slotId);
    }

    public String getCRC() {
        return CRC;
    }

    public void setCRC(String CRC) {
        this.CRC = CRC;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(serialNumber);
        dest.writeInt(messreihenNummer);
        dest.writeInt( firstLineNumber );
        dest.writeInt( lastLineNumber );
        dest.writeString(alarmBitsLowerLimit);
        dest.writeString(alarmBitsUpperLimit);
        dest.writeLong(startDateUTC);
        dest.writeLong(stopDateUTC);
        // Writes the size first so the reader knows how many key/value pairs follow.
        dest.writeInt( dynamicValueSlots.size());
        for (Map.Entry<String,Double> entry : dynamicValueSlots.entrySet()) {
            dest.writeString( entry.getKey());
            // Unboxes the stored Double, so each map value has to be non-null when the object is
            // parceled.
            dest.writeDouble( entry.getValue());
        }
        dest.writeString( CRC ) ;
        dest.writeInt(this.isCRCOK ? 1 : 0);
        // The version is written as a nested Parcelable and read back with its own class loader.
        dest.writeParcelable(version, flags);
        dest.writeString(messreihenName);
        dest.writeString(deviceName);
        dest.writeString(aliasName);
        dest.writeInt( isCompletelyDownloaded ? 1 : 0);
    }

    public void setHasStatistics(boolean hasStatistics) {
        this.hasStatistics = hasStatistics;
    }

    public boolean hasStatistics() {
        return hasStatistics;
    }

    public boolean isCRCOK() {
        return isCRCOK;
    }

    public void setCRCOK(boolean CRCOK) {
        isCRCOK = CRCOK;
    }

    public AmlogVersion getVersion() {
        return version;
    }

    public byte[] getRaw() {
        return raw;
    }

    public void setRaw(byte[] raw) {
        this.raw = raw;
    }

    /**
     * Keys have the form "ValSlot" plus the number, e.g. slot 3 is "ValSlot3"; toString and the
     * setter use the same scheme. A slot that has not been stored gives null.
     */
    public Double getDynamicValueOfSlot( int slot ) {
        return dynamicValueSlots.get("ValSlot" + slot );
    }

    public void setDynamicValueOfSlot( int slot, double value) {
        dynamicValueSlots.put("ValSlot" + slot, Double.valueOf(value));
    }

    public int getCountOfDynamicValues() {
        return dynamicValueSlots.size();
    }

    public void setMessreihenName(String messreihenName) {
        this.messreihenName = messreihenName;
    }

    public String getMessreihenName() {
        // Falls back to the series number as text, so a series numbered 7 with no user name shows
        // "7".
        return messreihenName != null && messreihenName.length() > 0  ? messreihenName : "" + messreihenNummer;
    }

    @Override
    public int hashCode() {
        // The start date is cast to int before the remainder is taken, so only its low 32 bits
        // count. All four inputs are also compared in equals, so equal objects give equal hashes.
        return this.messreihenNummer*3 + this.firstLineNumber*5 + this.lastLineNumber*2 + (int)this.startDateUTC % 1000;
    }

    /**
     * Vergleicht zwei MetaInfoMessreihen
     */
    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        if ( o instanceof  MessreihenMetaInfo ) {
            // Version is compared by reference. The id, serial number, device and alias names, CRC
            // fields, download flag and raw bytes do not take part.
            if ( this.version == ((MessreihenMetaInfo ) o).version &&
                 this.messreihenName.equals(((MessreihenMetaInfo) o).messreihenName) &&
                 this.messreihenNummer == ((MessreihenMetaInfo) o).messreihenNummer &&
                 this.firstLineNumber == ((MessreihenMetaInfo) o).firstLineNumber &&
                 this.lastLineNumber == ((MessreihenMetaInfo) o).lastLineNumber &&
                 this.startDateUTC == ((MessreihenMetaInfo) o).startDateUTC &&
                 this.stopDateUTC == ((MessreihenMetaInfo) o).stopDateUTC &&
                 TextUtils.equals(this.alarmBitsLowerLimit, ((MessreihenMetaInfo) o).alarmBitsLowerLimit) &&
                 TextUtils.equals(this.alarmBitsUpperLimit, ((MessreihenMetaInfo) o).alarmBitsUpperLimit ) &&
                 this.hasStatistics == ((MessreihenMetaInfo) o).hasStatistics &&
                 this.dynamicValueSlots.equals( ((MessreihenMetaInfo) o).dynamicValueSlots)
              ) {
                isEqual = true;
            }
        }
        return isEqual;
    }



    public static final Creator<MessreihenMetaInfo> CREATOR = new Creator<MessreihenMetaInfo>() {
        @Override
        public MessreihenMetaInfo createFromParcel(Parcel in) {
            return new MessreihenMetaInfo(in);
        }

        @Override
        public MessreihenMetaInfo[] newArray(int size) {
            return new MessreihenMetaInfo[size];
        }
    };

    @Override
    public String toString() {
        String sRep = this.version.getName() + " Name: " + messreihenName + " " + messreihenNummer + " " + firstLineNumber + "-" + lastLineNumber + " " +
                TimeUtils.convertToGermanFormat(startDateUTC) + "(" + startDateUTC + ")" + "-" +
                TimeUtils.convertToGermanFormat(stopDateUTC) + "(" + stopDateUTC + ")" + "Alarm: " +
                alarmBitsLowerLimit + " " + alarmBitsUpperLimit + "HasStatistics: " + hasStatistics;

        int countDynamyValues = this.dynamicValueSlots.size();
        String sRepDynamic = "";
        String delimiter = ", ";
        // Walks the slot keys "ValSlot1" up to "ValSlot<size>" by number, not by map iteration.
        // With three stored slots 1, 2 and 3 this appends "v1, v2, v3", and any key outside that
        // range prints as "null".
        for ( int i=1; i<=countDynamyValues; i++) {
            sRepDynamic += String.valueOf(this.dynamicValueSlots.get("ValSlot" + i));
            if (i != countDynamyValues ) {
                sRepDynamic += delimiter;
            }
        }
        return sRep + sRepDynamic;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public long getDurationInSeconds() {
        long duration = 0;
        // Both times are truncated to whole seconds before the subtraction. A start of 1500 ms and
        // a stop of 4200 ms give 4 - 1 = 3 seconds, and a negative time on either side gives 0.
        if ( startDateUTC >= 0 && stopDateUTC >= 0 ) {
            long stopInSeconds = stopDateUTC / 1000;
            long startInSeconds = startDateUTC / 1000;
            duration = stopInSeconds - startInSeconds;
        }
        return duration;
    }

    public String getDurationAsString()
    {
        // The duration in seconds is narrowed to int before it is formatted.
        return TimeUtils.generateTimeRepForAbtastRate( (int)getDurationInSeconds() );
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }


    // Ermittelt die Anzahl der Werte innerhalb der Messreihe
    public String getValuesCountAsString() {
        return "" + getValuesCount();
    }

    /**
     * Both line numbers count, and their order does not matter, e.g. 10 and 25 give 16.
     */
    public int getValuesCount( ) {
        return Math.abs(lastLineNumber - firstLineNumber) + 1;
    }

    /////////////////// zusammenfassende Informationen ////////////////////

    /**
     * Liefert den Text für den Mailversand
     */
    public String getEmailMessreihenName( String defaultDNameForLogFile ) {
        return createMessreihenNameRepresentations( defaultDNameForLogFile, true );
    }

    /**
     * Liefert den Text für die Listendarstellung in der GUI
     */
    public String getMessreihenNameForGUI( String defaultDNameForLogFile ) {
        return createMessreihenNameRepresentations( defaultDNameForLogFile, false );
    }

    /**
     * Uses the user-given name when it is set, otherwise the caller's default plus the series
     * number. With default "Logger" and number 7, the file variant gives "Logger 7.csv" and the
     * GUI variant gives "Logger 7".
     */
    private String createMessreihenNameRepresentations( String defaultDNameForLogFile, boolean forFileName ) {
        String filename;
        if ( messreihenName != null && messreihenName.length() > 0) {
            filename = messreihenName;
        }
        else {
            filename = defaultDNameForLogFile + " " + messreihenNummer;
        }
        if ( forFileName ) {
            filename += ".csv";
        }
        return filename;
    }

    /**
     * Sorts newest stop date first. A stop date of 0 or less sorts after all others. Equal stop
     * dates, or two stop dates of 0 or less, return 0.
     */
    @Override
    public int compareTo(@NonNull MessreihenMetaInfo another) {
        int comparing = -1;
        if ( stopDateUTC <= 0 ) {
            comparing = another.stopDateUTC <= 0 ? 0 : 1;
        }
        else if ( another.stopDateUTC > 0 ){
            // With both stop dates positive, a later own stop date leaves the result at -1 so it
            // sorts first. For example, 5000 against 3000 gives delta 2000, which returns -1,
            // while 3000 against 5000 returns 1.
            long delta = this.stopDateUTC - another.stopDateUTC;
            if (delta <= 0  ) {
                comparing = delta < 0 ? 1 : 0;
            }
        }
        return comparing;
    }

    public boolean isCompletelyDownloaded() {
        return isCompletelyDownloaded;
    }

    public void setCompletelyDownloaded(boolean completelyDownloaded) {
        isCompletelyDownloaded = completelyDownloaded;
    }

    /**
     * Ermittelt ob überhaupt ein Alarm eingetragen wurde, unabhaengig davon wie die Alarme definiert sind
     * @return true, Alarm gesetzt irgendeiner Art
     */
    public boolean hasAlarm( ) {
        boolean hasAlarm = false;
        // Both alarm strings must be present; one null string means no alarm at all.
        if ( alarmBitsUpperLimit != null && alarmBitsLowerLimit != null ) {
            // Counts as an alarm unless both strings are exactly "0". For example, lower "0" and
            // upper "4" gives true, and "00" counts as set because the comparison is on the text.
            if ( !(alarmBitsLowerLimit.equals("0") && alarmBitsUpperLimit.equals("0")) ) {
                hasAlarm = true;
            }
        }
        return hasAlarm;
    }

    /**
     * Ermittelt ob ein Alarm des angegebenen Typs im oberen oder unteren Limit eingetragen wurde
     * @param alarm Alarmtyp, dessen Bitposition geprueft wird
     * @return true, wenn das Bit des Alarmtyps gesetzt ist
     */
    public boolean hasAlarm( AlarmType alarm ) {
        boolean hasAlarm = false;
        int alarmBits;
        // When the upper value is not a decimal integer, the method ends with false before the
        // lower value is looked at.
        try {
            alarmBits = Integer.parseInt(alarmBitsUpperLimit);
        }
        catch ( NumberFormatException e) {
            return hasAlarm;
        }
        // oberer Limit
        hasAlarm = isBitSet( alarm.getBitPosition(), alarmBits);
        // untere Limit
        if ( !hasAlarm ) {
            try {
                alarmBits = Integer.parseInt(alarmBitsLowerLimit);
            }
            catch ( NumberFormatException e) {
                return hasAlarm;
            }
            hasAlarm = isBitSet( alarm.getBitPosition(), alarmBits);
        }
    return hasAlarm;
    }

    public static boolean isBitSet(int pos, int value)
    {
        // Masks one bit and tests it. Position 2 with value 6 (binary 110) gives 4 & 6 = 4, which
        // is true. Java uses only the low five bits of pos for the shift.
        return ((1 << pos) & value) == (1 << pos);
    }
}
