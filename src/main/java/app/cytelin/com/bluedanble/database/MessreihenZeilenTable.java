package app.cytelin.com.bluedanble.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.support.annotation.NonNull;

import app.cytelin.com.bluedanble.datatypes.AmlogVersion;
import app.cytelin.com.bluedanble.datatypes.DynamicValuesMapper;
import app.cytelin.com.bluedanble.datatypes.DynamicValuesMapperType;
import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfo;
import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfoList;
import app.cytelin.com.bluedanble.datatypes.ValueDAO;
import app.cytelin.com.bluedanble.views.LogFileMetaInfo;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * One row per Messreihe of a device, with its line range, start and stop time, alarm limits, the
 * raw statistic bytes and up to MAX_STATISTIC_SLOTS numeric slots.
 */
public class MessreihenZeilenTable extends EsysBaseDatabaseTable {

    private static final String TAG = MessReihenTable.class.getSimpleName();

    // Table and column names
    public static final String TABLE_NAME = "MessReihenZeilen";
    public static final String ROW_ID = "_id";
    public static final String UNIQUE_DEVICE_ID = "MacAddress";
    public static final String SERIAL_NUMBER = "SerialNumber";
    public static final String DATE_OF_INSERTION_UTC = "InsertedUTC";
    public static final String VERSION_FKID = "HardcodedVersionNr";
    public static final String ZEILEN_NUMMER = "ZeilenNummer";
    public static final String FIRST_LINE_NUMBER = "FirstLine";
    public static final String LAST_LINE_NUMBER = "LastLine";
    public static final String START_TIME_UTC = "Startzeit";
    public static final String STOP_TIME_UTC = "Stoppzeit";
    public static final String MESS_REIHEN_NAME = "Name";
    public static final String STATISTIC_SLOT_PREFIX = "ValSlot";
    public static final String ALARM_BITS_LOWER_LIMIT = "AlarmBitsLowerLimit";
    public static final String ALARM_BITS_UPPER_LIMIT = "AlarmBitsUpperLimit";
    public static final String HAS_STATISTICS = "HasStatistics";
    public static final String RAW_VALUES = "Raw";

    public static final int MAX_STATISTIC_SLOTS = 12;

    public MessreihenZeilenTable(DataBaseAdapter dataBaseAdapter) {
        super(dataBaseAdapter);
    }

    /**
     * Builds the CREATE statement with one REAL column per statistic slot. With 12 slots this adds
     * ValSlot1 to ValSlot12 before the Raw BLOB column.
     */
    public static String getSQLCreateTableStatement() {
        String sqlStatement = "CREATE TABLE " + TABLE_NAME + " (" +
                ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                DATE_OF_INSERTION_UTC + " DATE, " +
                UNIQUE_DEVICE_ID + " TEXT," +
                SERIAL_NUMBER + " TEXT," +
                MESS_REIHEN_NAME + " TEXT," +
                VERSION_FKID + " INTEGER," +
                ZEILEN_NUMMER + " INTEGER," +
                FIRST_LINE_NUMBER + " INTEGER," +
                LAST_LINE_NUMBER + " INTEGER," +
                START_TIME_UTC + " DATE, " +
                STOP_TIME_UTC + " DATE, " +
                ALARM_BITS_LOWER_LIMIT + " INTEGER, " +
                ALARM_BITS_UPPER_LIMIT + " INTEGER, " +
                HAS_STATISTICS + " INTEGER, ";

        for (int i = 1; i <= MAX_STATISTIC_SLOTS; i++) {
            sqlStatement += STATISTIC_SLOT_PREFIX + i + " REAL, ";
        }

        sqlStatement += RAW_VALUES + " BLOB);";
        return sqlStatement;
    }

    // Quotes a text value as an SQL string literal
    private static String quote(String value) {
        // String.valueOf turns a null serial number into the text "null", so a null serial matches
        // rows stored with that literal text rather than rows with a NULL column.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Create and add a new Messreihen-Entry to the database
     * This method checks, whether an entry for the Messreihe already exists. So this method
     * can be also used to update the entry, too
     *
     * @param uniqueDeviceId    MAC address of the connected device
     * @param serialNumber      Serial number of the connected amlog amog
     * @param insertionDate     Date of inserting the value into database
     * @param rawBytes          Raw values of the statistic bytes received
     * @param metaInfo          The actual MessreihenMetaInfo
     * @return the result of the update if the entry already existed, otherwise the row id of the new entry
     */
    public long addEntry( String uniqueDeviceId,
                          String serialNumber,
                          DateTime insertionDate,
                          byte[] rawBytes,
                          MessreihenMetaInfo metaInfo) {

        ContentValues initialValues = new ContentValues();
        // The insertion time is stored as epoch milliseconds in a DATE column.
        initialValues.put(DATE_OF_INSERTION_UTC, insertionDate.getMillis() );
        initialValues.put(UNIQUE_DEVICE_ID, uniqueDeviceId);
        initialValues.put(ZEILEN_NUMMER, metaInfo.getMessreihenNummer());
        initialValues.put(FIRST_LINE_NUMBER, metaInfo.getFirstLineNumber());
        initialValues.put(LAST_LINE_NUMBER, metaInfo.getLastLineNumber());
        initialValues.put(SERIAL_NUMBER, serialNumber);
        // The name is reset to an empty string on every call, so an update also overwrites any
        // name stored earlier.
        initialValues.put(MESS_REIHEN_NAME, "");
        initialValues.put(START_TIME_UTC, metaInfo.getStartDateUTC());
        initialValues.put(STOP_TIME_UTC, metaInfo.getStopDateUTC());
        initialValues.put(VERSION_FKID, metaInfo.getVersion().getFkId());
        initialValues.put(ALARM_BITS_LOWER_LIMIT, metaInfo.getAlarmBitsLowerLimit());
        initialValues.put(ALARM_BITS_UPPER_LIMIT, metaInfo.getAlarmBitsUpperLimit());
        // Stored as 1 or 0. On reading, only exactly 1 is taken as true.
        initialValues.put(HAS_STATISTICS, metaInfo.hasStatistics() ? 1 : 0);
        initialValues.put(RAW_VALUES, metaInfo.getRaw());

        int countOfUsedSlots = metaInfo.getCountOfDynamicValues();
        // Dynamic slot numbers start at 1, so slot i is written to column ValSlot i. The count
        // comes from the meta info, not from MAX_STATISTIC_SLOTS.
        for (int i = 1; i <= countOfUsedSlots; i++) {
            initialValues.put(STATISTIC_SLOT_PREFIX + i, metaInfo.getDynamicValueOfSlot(i));
        }
        initialValues.put(RAW_VALUES, metaInfo.getRaw());

        long result;

        // first of all, check, wether a entry already exists in database
        Cursor cursor = dbAdapter.query(TABLE_NAME, null,
                SERIAL_NUMBER + "=" + quote(serialNumber) + " AND " +
                        START_TIME_UTC + "='" + metaInfo.getStartDateUTC() + "' AND " +
                        ZEILEN_NUMMER + "='" + metaInfo.getMessreihenNummer() + "'" + " AND " +
                        VERSION_FKID + "='" + metaInfo.getVersion().getFkId() + "'");

        // Rows with the same serial number, start time, Zeilennummer and version fk id count as
        // the same entry. If several rows match, only the row the cursor is on is updated.
        if ((cursor != null) && (cursor.getCount() > 0)) {
            // entry already exists, so just update the existing
            long rowId = dbAdapter.getLongValueFromCursor(cursor, ROW_ID);
            // The update is keyed by row id only, so every column in initialValues replaces the
            // stored value.
            result = dbAdapter.update(TABLE_NAME, initialValues, ROW_ID,  rowId  + "");
        } else {
            // We have to add a new entry
            result = dbAdapter.insertRowIntoDatabaseForRowId(TABLE_NAME, initialValues);
        }
        if (cursor != null) {
            cursor.close();
        }

        return result;
    }
    /**
     * Returns every Messreihe stored for the serial number, each tagged with the given names. The
     * list is empty when nothing is stored or the query returns no cursor.
     */
    public MessreihenMetaInfoList getAllMessreihenZeilenMetaInfoForDevice(String serialNumber, String liveName, String aliasName) {

        MessreihenMetaInfoList messreihenMetaInfoList = new MessreihenMetaInfoList();
        Cursor cursor = dbAdapter.query(TABLE_NAME, null, SERIAL_NUMBER + "=" + quote(serialNumber));

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MessreihenMetaInfo metaInfo = readMessreihenDataFromCursor(liveName, aliasName, cursor);
                messreihenMetaInfoList.addMessreihenInfo(metaInfo);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return messreihenMetaInfoList;
    }

    /**
     * Returns false both when no row has this id and when the query returns no cursor.
     */
    public boolean doesMessreiheExists(long rowId) {
        boolean result = false;
        Cursor cursor = dbAdapter.query(TABLE_NAME, new String[] {ROW_ID}, ROW_ID + "='" + rowId + "'");

        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                result = true;
            } else {
                result = false;
            }
            cursor.close();
        }
        return result;
    }

    public int deleteMessreihe(long rowId) {
        // The row id is passed as a bound argument. The result is whatever deleteRows reports for
        // the removed rows.
        return dbAdapter.deleteRows(TABLE_NAME,  ROW_ID + "=?",  new String[]{String.valueOf(rowId)});
    }

    /**
     * Get the Messreihen Info from DB
     *
     * @param messreihenId RowId in database to identify the TABLE_NAME-table row.
     *                     This function is querying this messreihe in table TABLE_NAME
     * @param deviceName   Name of the connected device to attach to MessreihenMetaInfo
     * @param deviceAliasName Alias name of the connected device to attach to MessreihenMetaInfo
     * @return null in case no messreihe data was found in database
     */
    public MessreihenMetaInfo getMessreihenInfo(long messreihenId, String deviceName, String deviceAliasName) {
        // Returns null when the id is unknown or the query returns no cursor.
        Cursor cursor = dbAdapter.query( TABLE_NAME, null, ROW_ID + "='" + messreihenId + "'");
        MessreihenMetaInfo metaInfo = null;

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                metaInfo = readMessreihenDataFromCursor(deviceName, deviceAliasName, cursor);
            }
            cursor.close();
        }
        return metaInfo;
    }

    /**
     * Get a list of logFiles (a list of LogFileMetaInfo)
     * This method fetches the list of all Messreihen stored in database that have at least one value,
     * together with an info if it is completely downloaded
     */
    public ArrayList<LogFileMetaInfo> getAllLogFileInfosByMessreihenName(BLEDeviceTable bleDeviceTable, ValuesTable valuesTable) {
        Cursor cursor;

        ArrayList<LogFileMetaInfo> logFileMetaInfoList = new ArrayList<LogFileMetaInfo>();

        // AUTOINCREMENT ids start at 1, so this condition matches every row in the table.
        cursor = dbAdapter.query(TABLE_NAME, null, ROW_ID + "> 0");

        if (cursor != null) {
            cursor.moveToFirst();
            while( !cursor.isAfterLast() ) {
                // Names are left empty here and filled from the device table only for rows that
                // are kept.
                MessreihenMetaInfo metaInfo = readMessreihenDataFromCursor("", "", cursor);

                // check, wether, for this line some data does exists
                long countOfValues = valuesTable.getCountOfAllValues(metaInfo.getId());

                // Rows without any stored value are left out. This costs one count query per row
                // of the table.
                if (countOfValues > 0) {
                    // There is at least one value to this messreihe
                    // -> append this as known to the returning list with detail info

                    // get the name of the device from the device table
                    String deviceName = bleDeviceTable.getNameForSerialNumber(metaInfo.getSerialNumber());
                    metaInfo.setDeviceName(deviceName);

                    String deviceAliasName = bleDeviceTable.getAliasForSerialNumber(metaInfo.getSerialNumber());
                    metaInfo.setAliasName(deviceAliasName);
                    // check, wether this messreihe is already 100% downloaded
                    determineDownloadStatus(valuesTable, metaInfo);

                    logFileMetaInfoList.add(new LogFileMetaInfo(metaInfo));
                }
                cursor.moveToNext();
            }
            cursor.close();
        }

        return logFileMetaInfoList;
    }

    /**
     * Get a list of all known Messreihen of the device with the given serial number
     */
    public ArrayList<LogFileMetaInfo> getAllLogFileInfosOfConnectedDevice(BLEDeviceTable bleDeviceTable,
                                                                          ValuesTable valuesTable,
                                                                          String serialNumber) {

        Cursor cursor;
        ArrayList<LogFileMetaInfo> logFileMetaInfoList = new ArrayList<LogFileMetaInfo>();

        cursor = dbAdapter.query( TABLE_NAME, null, SERIAL_NUMBER + "=" + quote(serialNumber));

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Unlike the list over all devices, this keeps Messreihen even when no values have
                // been stored for them yet.
                MessreihenMetaInfo metaInfo = readMessreihenDataFromCursor("", "", cursor);

                // get the name of the device from the device table
                String deviceName = bleDeviceTable.getNameForSerialNumber(metaInfo.getSerialNumber());
                metaInfo.setDeviceName(deviceName);

                String deviceAliasName = bleDeviceTable.getAliasForSerialNumber(metaInfo.getSerialNumber());
                metaInfo.setAliasName(deviceAliasName);
                // check, wether this messreihe is already downloaded
                determineDownloadStatus(valuesTable, metaInfo);

                logFileMetaInfoList.add(new LogFileMetaInfo(metaInfo));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return logFileMetaInfoList;
    }

    /**
     * Check, if the current messreihe is completely downloaded
     */
    private void determineDownloadStatus(ValuesTable valuesTable, MessreihenMetaInfo metaInfo) {
        if(valuesTable != null) {
            // The last known line is looked up by the row id of the Messreihe, so metaInfo must
            // already carry its id.
            ValueDAO valueDao = valuesTable.getLastKnownLineOfMessreihe(metaInfo.getId());
            if(valueDao != null) {
                // A Messreihe counts as complete only when the highest stored line equals its
                // LastLine. With no stored value, or without a values table, it is always reported
                // as incomplete.
                metaInfo.setCompletelyDownloaded( valueDao.getLineNumber() == metaInfo.getLastLineNumber() );
            } else {
                metaInfo.setCompletelyDownloaded( false );
            }
        } else {
            metaInfo.setCompletelyDownloaded( false );
        }
    }

    /**
     * Reads a MessreihenMetaInfo from the current cursor row
     *
     * @param deviceName    Name of the device to attach this MessreihenMetaInfo
     * @param deviceAliasName Alias name of the device to attach this MessreihenMetaInfo
     * @param cursor        The Cursor which holds the actual result value
     * @return The MessreihenMetaInfo with the values according the current db element
     */
    @NonNull
    private MessreihenMetaInfo readMessreihenDataFromCursor(String deviceName, String deviceAliasName, Cursor cursor) {
        // Get Proper device specific version
        AmlogVersion version = GlobalVersions.getAmlogVersion((int) dbAdapter.getLongValueFromCursor(cursor, VERSION_FKID));

        // The version is resolved from the stored fk id first, because it decides how many dynamic
        // slots are read below.
        MessreihenMetaInfo metaInfo = new MessreihenMetaInfo(version, deviceName, deviceAliasName);

        metaInfo.setId(dbAdapter.getLongValueFromCursor(cursor, ROW_ID));
        metaInfo.setSerialNumber(dbAdapter.getStringValueFromCursor(cursor, SERIAL_NUMBER));
        metaInfo.setStartDateUTC(dbAdapter.getLongValueFromCursor(cursor, START_TIME_UTC));
        metaInfo.setStopDateUTC(dbAdapter.getLongValueFromCursor(cursor, STOP_TIME_UTC));
        // The (int) cast truncates stored values outside the int range.
        metaInfo.setMessreihenNummer((int)dbAdapter.getLongValueFromCursor(cursor, ZEILEN_NUMMER));
        metaInfo.setFirstLineNumber((int)dbAdapter.getLongValueFromCursor(cursor, FIRST_LINE_NUMBER));
        metaInfo.setLastLineNumber((int)dbAdapter.getLongValueFromCursor(cursor, LAST_LINE_NUMBER));
        metaInfo.setMessreihenName(dbAdapter.getStringValueFromCursor(cursor, MESS_REIHEN_NAME));
        metaInfo.setAlarmBitsLowerLimit(dbAdapter.getStringValueFromCursor(cursor, ALARM_BITS_LOWER_LIMIT));
        metaInfo.setAlarmBitsUpperLimit(dbAdapter.getStringValueFromCursor(cursor, ALARM_BITS_UPPER_LIMIT));
        // Any stored value other than 1 reads back as false.
        metaInfo.setHasStatistics(dbAdapter.getLongValueFromCursor(cursor, HAS_STATISTICS) == 1);
        metaInfo.setRaw(dbAdapter.getBlobValueFromCursor(cursor, RAW_VALUES));

        // Finally get the dynamic values coded within this version
        DynamicValuesMapper dynamicValuesMapper = new DynamicValuesMapper(version, DynamicValuesMapperType.MESSREIHEN_META_INFO);

        int elementCounter = dynamicValuesMapper.getCountOfElements();

        // Which slot columns are read depends on the mapper for the stored version, not on
        // HasStatistics. Slots run from 1 to the mapper's element count.
        for (int i = 1; i <= elementCounter; i++) {
            double value = dbAdapter.getDoubleValueFromCursor(cursor, STATISTIC_SLOT_PREFIX + i);
            metaInfo.setDynamicValueOfSlot(i, value);
        }

        return metaInfo;
    }
}
