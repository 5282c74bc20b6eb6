/*
 * Stores alarm lines of a measurement series in one SQLite table. Each row copies the series
 * header (serial number, series number, name, alarm-bit limits, statistic slots) next to the
 * line's own status, timestamp and value slots. addEntries writes rows, updating an existing row
 * when serial number, timestamp, series number, version id and line number all match. The two read
 * methods rebuild AlarmMetaInfo objects, resolving the stored version id through GlobalVersions
 * and sizing their slot loops with DynamicValuesMapper. updateDownloadedValue sets the flag that
 * getAllDownloadedAlarms filters on, and deleteAllAlarmsOf removes rows by their parent series id.
 */
package app.cytelin.com.bluedanble.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import app.cytelin.com.bluedanble.bluetooth.commandparser.MessreihenType;
import app.cytelin.com.bluedanble.bluetooth.commandparser.ParsedDataLineResult;
import app.cytelin.com.bluedanble.datatypes.AmlogVersion;
import app.cytelin.com.bluedanble.datatypes.DynamicValuesMapper;
import app.cytelin.com.bluedanble.datatypes.DynamicValuesMapperType;
import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfo;
import app.cytelin.com.bluedanble.datatypes.ValueDAO;
import app.cytelin.com.bluedanble.views.LogFileMetaInfo;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * All queries and writes go through the dbAdapter handed to the base class constructor.
 */
public class AlarmTable extends EsysBaseDatabaseTable {
    private static final String TAG = AlarmTable.class.getSimpleName();

    public static final String TABLE_NAME = "AlarmTable";
    public static final String ROW_ID = "_id";
    /**
     * Row id of the parent series. addEntries writes it from MessreihenMetaInfo.getId(), and
     * deleteAllAlarmsOf and getAllAlarmMetaInfoForDevice filter on it.
     */
    public static final String FKEY_TO_MESSREIHE = "fkIdToMessReihe";
    /**
     * Epoch milliseconds in UTC taken when addEntries ran, not the time of the alarm itself.
     */
    public static final String DATE_OF_INSERTION_UTC = "insertedTimeUTC";
    /**
     * Stored as an integer. getAllDownloadedAlarms selects rows where it equals 1, while the
     * readers treat any value above 0 as true.
     */
    public static final String WAS_DOWNLOADED = "wasDownloaded";

    // MessreihenHeader
    public static final String UNIQUE_DEVICE_ID = "MacAddress";
    public static final String SERIAL_NUMBER = "SerialNumber";
    public static final String MESSREIHEN_NUMMER = "Messreihennummer";
    public static final String MESS_REIHEN_NAME = "Name";
    public static final String ALARM_BITS_LOWER_LIMIT = "AlarmBitsLowerLimit";
    public static final String ALARM_BITS_UPPER_LIMIT = "AlarmBitsUpperLimit";
    /**
     * Holds AmlogVersion.getFkId(); on reading, lookupAmlogVersionByFkId turns it back into a
     * version object.
     */
    public static final String VERSION_FKID = "HardcodedVersionNr";
    /**
     * Slot columns hold the alarm line's own values, while ValSlot columns hold the series
     * header's statistic values.
     */
    public static final String VALUE_SLOT_PREFIX = "Slot";
    public static final String STATISTIC_SLOT_PREFIX = "ValSlot";
    public static final String CRC = "CRC";

    // DataLine
    public static final String TIME_STAMP_UTC = "timeStamp";
    public static final String LINE_NUMBER = "ZeilenNummer";
    public static final String STATUS_IS_VALID = "StatusIsValid";
    public static final String STATUS = "Status";
    public static final String RAW_VALUES = "Raw";

    /**
     * These are the fixed column counts of the schema. The read and write loops take their counts
     * from DynamicValuesMapper and the data objects, so those counts must stay within 24 and 12.
     */
    public static final int MAX_VALUE_SLOTS = 24;
    public static final int MAX_STATISTIC_SLOTS = 12;

    /**
     * Builds the schema in three parts because the slot columns are generated. The result is 12
     * statistic columns ValSlot1..ValSlot12, then 24 value columns Slot1..Slot24, then Raw.
     */
    public static String getSQLCreateTableStatement() {
        // INTEGER PRIMARY KEY AUTOINCREMENT = ID wird inkrementiert
        String  sqlCreateFirstPartOfTable =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        ROW_ID +                            " INTEGER PRIMARY KEY AUTOINCREMENT, " +

                        FKEY_TO_MESSREIHE +                 " INTEGER, " +
                        DATE_OF_INSERTION_UTC +             " DATE, " +
                        WAS_DOWNLOADED +                    " INTEGER, " +

                        UNIQUE_DEVICE_ID +                  " TEXT," +
                        SERIAL_NUMBER +                     " TEXT," +
                        MESSREIHEN_NUMMER +                 " INTEGER, " +
                        MESS_REIHEN_NAME +                  " TEXT," +
                        VERSION_FKID +                      " INTEGER, " +
                        TIME_STAMP_UTC +                    " DATE, " +

                        LINE_NUMBER +                       " INTEGER, " +
                        ALARM_BITS_LOWER_LIMIT +            " INTEGER, " +
                        ALARM_BITS_UPPER_LIMIT +            " INTEGER, " +
                        STATUS_IS_VALID +                   " INTEGER, " +
                        STATUS +                            " INTEGER, " +
                        CRC +                               " TEXT, " ;

        // Each generated column ends with ", " so that the fixed Raw column appended afterwards
        // can close the column list.
        String  sqlCreateSecondPartOfTable = "";
        for (int i = 1; i <= MAX_STATISTIC_SLOTS; i++) {
            sqlCreateSecondPartOfTable += STATISTIC_SLOT_PREFIX + i + " REAL, ";
        }
        for (int i = 1; i <= MAX_VALUE_SLOTS; i++) {
            sqlCreateSecondPartOfTable += VALUE_SLOT_PREFIX + i + " REAL, ";
        }
        String  sqlCreateFinishPartOfTable =
                        RAW_VALUES + " BLOB)" +
                        ";";

        return sqlCreateFirstPartOfTable + sqlCreateSecondPartOfTable + sqlCreateFinishPartOfTable;
    }

    public AlarmTable(DataBaseAdapter dataBaseAdapter) {
        super(dataBaseAdapter);
    }

    /**
     * Returns every row matching the parent series id, serial number, series number and version
     * id. Each row becomes an AlarmMetaInfo with its header data, statistic slots and a ValueDAO
     * holding the line's status and value slots. Device name and alias are not stored in the
     * table, so they are copied from the arguments onto every result. The list is empty when
     * nothing matches or the query returns null, and the cursor is closed either way.
     */
    public ArrayList<AlarmMetaInfo> getAllAlarmMetaInfoForDevice(long dbId, String serialNumber, int messreihenNummer, AmlogVersion version, String deviceName, String deviceAliasName){
        // Only the serial number is escaped. String.valueOf turns a null serial into the text
        // "null", which then matches only rows stored with that text. The numeric values are
        // quoted, and SQLite's INTEGER affinity compares them as numbers.
        String whereClause =      FKEY_TO_MESSREIHE + "='" + dbId + "' AND "
                                + SERIAL_NUMBER + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(serialNumber)) + " AND "
                                + MESSREIHEN_NUMMER + "='" + messreihenNummer + "' AND "
                                + VERSION_FKID + "='" + version.getFkId() + "'";

        Cursor cursor = dbAdapter.query(TABLE_NAME, null, whereClause);

        ArrayList<AlarmMetaInfo> alarmMetaInfoList = new ArrayList<>();
        // moveToFirst is called only on a non-empty cursor, and the loop then walks forward until
        // isAfterLast.
        if((cursor != null) && (cursor.getCount() > 0)){
            cursor.moveToFirst();

            while(cursor.isAfterLast() == false){
                AlarmMetaInfo alarmMetaInfo = new AlarmMetaInfo();
                alarmMetaInfo.setFkIdToMessreihe(dbAdapter.getLongValueFromCursor(cursor, FKEY_TO_MESSREIHE));
                alarmMetaInfo.setCRC(dbAdapter.getStringValueFromCursor(cursor, CRC));
                alarmMetaInfo.setAlarmBitsLowerLimit(dbAdapter.getStringValueFromCursor(cursor, ALARM_BITS_LOWER_LIMIT));
                alarmMetaInfo.setAlarmBitsUpperLimit(dbAdapter.getStringValueFromCursor(cursor, ALARM_BITS_UPPER_LIMIT));
                alarmMetaInfo.setId(dbAdapter.getLongValueFromCursor(cursor, ROW_ID));
                alarmMetaInfo.setInsertedUTC(dbAdapter.getLongValueFromCursor(cursor, DATE_OF_INSERTION_UTC));
                alarmMetaInfo.setLineNumber((int) dbAdapter.getLongValueFromCursor(cursor, LINE_NUMBER));
                alarmMetaInfo.setMessreihenName(dbAdapter.getStringValueFromCursor(cursor, MESS_REIHEN_NAME));
                alarmMetaInfo.setMessReihenZeilenNummer(dbAdapter.getLongValueFromCursor(cursor, MESSREIHEN_NUMMER));
                alarmMetaInfo.setTimeStampUTC(dbAdapter.getLongValueFromCursor(cursor, TIME_STAMP_UTC));
                alarmMetaInfo.setSerialNumber(dbAdapter.getStringValueFromCursor(cursor, SERIAL_NUMBER));
                // The version must be set before the mappers and ValueDAO below, because all of
                // them are built from alarmMetaInfo.getVersion().
                alarmMetaInfo.setVersion(lookupAmlogVersionByFkId(cursor));
                alarmMetaInfo.setWasDownloaded(dbAdapter.getLongValueFromCursor(cursor, WAS_DOWNLOADED) > 0);

                // The META_INFO mapper of the row's version decides how many ValSlot columns are
                // read. For example, a count of 4 copies ValSlot1..ValSlot4 into slots 1..4 and
                // leaves the rest unread.
                DynamicValuesMapper dynamicValuesMapper = new DynamicValuesMapper(alarmMetaInfo.getVersion(), DynamicValuesMapperType.MESSREIHEN_META_INFO);
                int countOfElementsInDatabase = dynamicValuesMapper.getCountOfElements();
                for (int i = 1; i <= countOfElementsInDatabase; i++) {
                    String column = STATISTIC_SLOT_PREFIX + i;
                    double value = dbAdapter.getDoubleValueFromCursor(cursor, column);
                    alarmMetaInfo.setDynamicValueOfSlot(i, value);
                }

                ValueDAO dataLineValueDao = new ValueDAO(alarmMetaInfo.getVersion());

                // Valid only for a stored 1, which matches addEntries writing 1 or 0.
                dataLineValueDao.setStatusValid(dbAdapter.getLongValueFromCursor(cursor, STATUS_IS_VALID) == 1);
                dataLineValueDao.setStatus((int) dbAdapter.getLongValueFromCursor(cursor, STATUS));
                // The line type is not stored in the table, so every row is rebuilt as a MESSWERTE
                // line.
                dataLineValueDao.setMessreihenType(MessreihenType.MESSWERTE);
                dataLineValueDao.setLineNumber((int) dbAdapter.getLongValueFromCursor(cursor, LINE_NUMBER));
                dataLineValueDao.setMessreihenNummer((int) dbAdapter.getLongValueFromCursor(cursor, MESSREIHEN_NUMMER));
                dataLineValueDao.setTimeStamp(dbAdapter.getLongValueFromCursor(cursor, TIME_STAMP_UTC));
                dataLineValueDao.setCRC(dbAdapter.getStringValueFromCursor(cursor, CRC));

                // The mapper that sizes the value-slot loop depends on the type the DAO reports:
                // MESSWERTE uses the data-line layout, and any other type uses the statistics-line
                // layout.
                DynamicValuesMapperType type = DynamicValuesMapperType.MESSREIHEN_DATA_LINE;
                if(dataLineValueDao.getType() != MessreihenType.MESSWERTE){
                    type = DynamicValuesMapperType.MESSREIHEN_STATISTICS_LINE;
                }
                dynamicValuesMapper = new DynamicValuesMapper(alarmMetaInfo.getVersion(), type);
                countOfElementsInDatabase = dynamicValuesMapper.getCountOfElements();
                for (int i = 1; i <= countOfElementsInDatabase; i++) {
                    String column = VALUE_SLOT_PREFIX + i;
                    double value = dbAdapter.getDoubleValueFromCursor(cursor, column);
                    dataLineValueDao.setDynamicValueOfSlot(i, value);
                }
                alarmMetaInfo.setValueDao(dataLineValueDao);

                // Name and alias come from the caller, not from the row, so every result in this
                // list gets the same pair.
                alarmMetaInfo.setDeviceName(deviceName);
                alarmMetaInfo.setAliasDeviceName(deviceAliasName);
                alarmMetaInfoList.add(alarmMetaInfo);
                cursor.moveToNext();
            }
        }
        // A cursor that is non-null but empty is also closed here.
        if(cursor != null){
            cursor.close();
        }
        return alarmMetaInfoList;
    }

    /**
     * Reads the stored version id from the cursor's current row and resolves it through
     * GlobalVersions. The cursor must already be positioned on a row.
     */
    private AmlogVersion lookupAmlogVersionByFkId(Cursor cursor) {
        int fkIdVersion = (int) dbAdapter.getLongValueFromCursor(cursor, VERSION_FKID);
        return GlobalVersions.getAmlogVersion(fkIdVersion);
    }

    /**
     * For each parsed alarm line, builds one row that repeats the series header from
     * messreihenMetaInfo and adds the line's own fields. It then updates the matching stored row
     * or inserts a new one. DateTime.now() is called inside the loop, so each line gets its own
     * insertion time.
     */
    public void addEntries(MessreihenMetaInfo messreihenMetaInfo, ArrayList<ParsedDataLineResult> parsedDataLineResult) {
        for(ParsedDataLineResult currentAlarm : parsedDataLineResult) {
            ContentValues contentValues = new ContentValues();
            DateTime dateTime = DateTime.now();
            // Changing the zone to UTC leaves the epoch millis unchanged, so the stored value is
            // the current instant.
            long insertionTimeUTC = dateTime.toDateTime(DateTimeZone.UTC).getMillis();
            contentValues.put(DATE_OF_INSERTION_UTC, insertionTimeUTC);
            contentValues.put(SERIAL_NUMBER, messreihenMetaInfo.getSerialNumber());
            contentValues.put(LINE_NUMBER, currentAlarm.getLineNumber());
            contentValues.put(MESSREIHEN_NUMMER, messreihenMetaInfo.getMessreihenNummer());
            contentValues.put(TIME_STAMP_UTC, currentAlarm.getTimeStamp());
            contentValues.put(VERSION_FKID, currentAlarm.getAmlogVersion().getFkId());
            contentValues.put(UNIQUE_DEVICE_ID, messreihenMetaInfo.getDeviceName());
            contentValues.put(MESS_REIHEN_NAME, messreihenMetaInfo.getMessreihenName());
            contentValues.put(ALARM_BITS_LOWER_LIMIT, messreihenMetaInfo.getAlarmBitsLowerLimit());
            contentValues.put(ALARM_BITS_UPPER_LIMIT, messreihenMetaInfo.getAlarmBitsUpperLimit());
            contentValues.put(CRC, currentAlarm.getCRC());

            // The statistic slots come from the series header, so every alarm row of one series
            // carries the same ValSlot values. Only the first getCountOfDynamicValues columns are
            // filled.
            int countOfUsedSlots = messreihenMetaInfo.getCountOfDynamicValues();
            for(int i = 1; i <= countOfUsedSlots; i++){
                contentValues.put(STATISTIC_SLOT_PREFIX + i, messreihenMetaInfo.getDynamicValueOfSlot(i));
            }


            long currentParentId = messreihenMetaInfo.getId();
            contentValues.put(FKEY_TO_MESSREIHE, currentParentId);

            // The boolean is stored as 1 or 0, which the readers compare against 1.
            contentValues.put(STATUS_IS_VALID, currentAlarm.isStatusValid() ? 1 : 0);
            contentValues.put(STATUS, currentAlarm.getStatus());

            // Value slots are fetched by their column name, for example "Slot3", rather than by
            // index.
            int countOfUsedValueSlots = currentAlarm.getCountOfDynamicValues();
            for(int i = 1; i <= countOfUsedValueSlots; i++){
                contentValues.put(VALUE_SLOT_PREFIX + i, currentAlarm.getDynamicValueFor(VALUE_SLOT_PREFIX + i));
            }

            // update an already stored alarm line, otherwise insert a new row
            String whereClause =  SERIAL_NUMBER + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(messreihenMetaInfo.getSerialNumber())) +
                        " AND " + TIME_STAMP_UTC + "='" + currentAlarm.getTimeStamp() +
                        "' AND " + MESSREIHEN_NUMMER + "='" + messreihenMetaInfo.getMessreihenNummer() +
                        "' AND " + VERSION_FKID + "='" + currentAlarm.getAmlogVersion().getFkId() +
                        "' AND " + LINE_NUMBER + "='" + currentAlarm.getLineNumber() + "'";
            // WAS_DOWNLOADED is never put into contentValues. An update therefore keeps the row's
            // existing downloaded flag, and a freshly inserted row starts without one.
            Cursor cursor = dbAdapter.query(TABLE_NAME, null, whereClause);
            if (cursor != null && cursor.getCount() > 0) {
                long existingId = dbAdapter.getLongValueFromCursor(cursor, ROW_ID);
                // The existing row is overwritten in place by its _id, so it keeps its id and any
                // downloaded flag.
                dbAdapter.update(TABLE_NAME, contentValues, ROW_ID, "" + existingId);
            } else {
                dbAdapter.insertRowIntoDatabaseForRowId(TABLE_NAME, contentValues);
            }
            if(cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Deletes every alarm row of the given parent series and returns what deleteRows reports. The
     * id is passed as a bound argument rather than concatenated into the clause.
     */
    public int deleteAllAlarmsOf(long fkIdToMessreihe) {
        return dbAdapter.deleteRows(TABLE_NAME, FKEY_TO_MESSREIHE + "=?", new String[]{String.valueOf(fkIdToMessreihe)});
    }

    /**
     * Writes only the downloaded flag of the row whose _id is alarmMetaInfo.getId(). The stored
     * value must come out as 1 for getAllDownloadedAlarms to find the row.
     */
    public void updateDownloadedValue(AlarmMetaInfo alarmMetaInfo) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(WAS_DOWNLOADED, alarmMetaInfo.wasDownloaded());

        dbAdapter.update(TABLE_NAME, contentValues, ROW_ID, alarmMetaInfo.getId() + "");
    }

    /**
     * Collects every row flagged as downloaded, across all series and devices, and wraps each one
     * in a LogFileMetaInfo. Unlike getAllAlarmMetaInfoForDevice, the device name and alias are
     * looked up per row from bleDeviceTable by the stored serial number.
     */
    public ArrayList<LogFileMetaInfo> getAllDownloadedAlarms(BLEDeviceTable bleDeviceTable, MessreihenZeilenTable messreihenZeilenTable) {
        ArrayList<LogFileMetaInfo> listOfDownloadedLogFiles = new ArrayList<>();

        String whereClause =    WAS_DOWNLOADED + "='1'";
        Cursor cursor = dbAdapter.query(TABLE_NAME, null, whereClause);
        if(cursor != null) {
            // On an empty cursor, isAfterLast is already true, so the loop body does not run and
            // an empty list is returned.
            cursor.moveToFirst();

            while(cursor.isAfterLast() == false){
                AlarmMetaInfo alarmMetaInfo = new AlarmMetaInfo();
                alarmMetaInfo.setFkIdToMessreihe(dbAdapter.getLongValueFromCursor(cursor, FKEY_TO_MESSREIHE));
                alarmMetaInfo.setCRC(dbAdapter.getStringValueFromCursor(cursor, CRC));
                alarmMetaInfo.setAlarmBitsLowerLimit(dbAdapter.getStringValueFromCursor(cursor, ALARM_BITS_LOWER_LIMIT));
                alarmMetaInfo.setAlarmBitsUpperLimit(dbAdapter.getStringValueFromCursor(cursor, ALARM_BITS_UPPER_LIMIT));
                alarmMetaInfo.setId(dbAdapter.getLongValueFromCursor(cursor, ROW_ID));
                alarmMetaInfo.setInsertedUTC(dbAdapter.getLongValueFromCursor(cursor, DATE_OF_INSERTION_UTC));
                alarmMetaInfo.setLineNumber((int) dbAdapter.getLongValueFromCursor(cursor, LINE_NUMBER));
                alarmMetaInfo.setMessreihenName(dbAdapter.getStringValueFromCursor(cursor, MESS_REIHEN_NAME));
                alarmMetaInfo.setMessReihenZeilenNummer(dbAdapter.getLongValueFromCursor(cursor, MESSREIHEN_NUMMER));
                alarmMetaInfo.setTimeStampUTC(dbAdapter.getLongValueFromCursor(cursor, TIME_STAMP_UTC));
                String serialNumber = dbAdapter.getStringValueFromCursor(cursor, SERIAL_NUMBER);
                alarmMetaInfo.setSerialNumber(serialNumber);
                alarmMetaInfo.setVersion(lookupAmlogVersionByFkId(cursor));
                alarmMetaInfo.setWasDownloaded(dbAdapter.getLongValueFromCursor(cursor, WAS_DOWNLOADED) > 0);

                DynamicValuesMapper dynamicValuesMapper = new DynamicValuesMapper(alarmMetaInfo.getVersion(), DynamicValuesMapperType.MESSREIHEN_META_INFO);
                int countOfElementsInDatabase = dynamicValuesMapper.getCountOfElements();
                for (int i = 1; i <= countOfElementsInDatabase; i++) {
                    String column = STATISTIC_SLOT_PREFIX + i;
                    double value = dbAdapter.getDoubleValueFromCursor(cursor, column);
                    alarmMetaInfo.setDynamicValueOfSlot(i, value);
                }

                ValueDAO dataLineValueDao = new ValueDAO(alarmMetaInfo.getVersion());

                dataLineValueDao.setStatusValid(dbAdapter.getLongValueFromCursor(cursor, STATUS_IS_VALID) == 1);
                dataLineValueDao.setStatus((int) dbAdapter.getLongValueFromCursor(cursor, STATUS));
                dataLineValueDao.setMessreihenType(MessreihenType.MESSWERTE);
                dataLineValueDao.setLineNumber((int) dbAdapter.getLongValueFromCursor(cursor, LINE_NUMBER));
                dataLineValueDao.setMessreihenNummer((int) dbAdapter.getLongValueFromCursor(cursor, MESSREIHEN_NUMMER));
                dataLineValueDao.setTimeStamp(dbAdapter.getLongValueFromCursor(cursor, TIME_STAMP_UTC));
                dataLineValueDao.setCRC(dbAdapter.getStringValueFromCursor(cursor, CRC));

                DynamicValuesMapperType type = DynamicValuesMapperType.MESSREIHEN_DATA_LINE;
                if(dataLineValueDao.getType() != MessreihenType.MESSWERTE){
                    type = DynamicValuesMapperType.MESSREIHEN_STATISTICS_LINE;
                }
                dynamicValuesMapper = new DynamicValuesMapper(alarmMetaInfo.getVersion(), type);
                countOfElementsInDatabase = dynamicValuesMapper.getCountOfElements();
                for (int i = 1; i <= countOfElementsInDatabase; i++) {
                    String column = VALUE_SLOT_PREFIX + i;
                    double value = dbAdapter.getDoubleValueFromCursor(cursor, column);
                    dataLineValueDao.setDynamicValueOfSlot(i, value);
                }
                alarmMetaInfo.setValueDao(dataLineValueDao);

                // Two lookups per row, keyed by the serial number read from that same row.
                String deviceName = bleDeviceTable.getNameForSerialNumber(serialNumber);
                String deviceAliasName = bleDeviceTable.getAliasForSerialNumber(serialNumber);
                alarmMetaInfo.setDeviceName(deviceName);
                alarmMetaInfo.setAliasDeviceName(deviceAliasName);

                // Each alarm is wrapped so that it can sit in the same list type as downloaded log
                // files.
                listOfDownloadedLogFiles.add(new LogFileMetaInfo(alarmMetaInfo));

                cursor.moveToNext();
            }
            cursor.close();
        }
        return listOfDownloadedLogFiles;
    }
}
