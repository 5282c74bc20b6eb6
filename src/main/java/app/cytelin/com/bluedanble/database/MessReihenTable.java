/*
 * Stores one row per device readout in the MessReihen table: device identifiers, series name,
 * timing and mode settings and the raw bytes, with timestamps in milliseconds. addEntry derives
 * the start and first-value times from a LoggerData readout. getAllLogFileInfos turns each row
 * into an OnlineLogFile and asks a TimedValuesTable for value counts and last-value times by row
 * id. deleteMessreihe removes the timed values and limits that point at a row before removing the
 * row itself.
 */
package app.cytelin.com.bluedanble.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import app.cytelin.com.bluedanble.datatypes.LoggerData;
import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;
import app.cytelin.com.bluedanble.datatypes.SourceType;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Class responsible for communicating with the database table MessReihenTable.TABLE_NAME
 * <p/>
 * Contains table entries of a MessReihe
 */
public class MessReihenTable extends EsysBaseDatabaseTable {


    private static final String TAG = MessReihenTable.class.getSimpleName();

    /*
     * Column names of our table, also used to read the results of a specific column from a Cursor.
     */

    public static final String ROW_ID = "_id";

    public static final String SERIAL_NUMBER = "SerialNumber";
    public static final String START_TIME = "UsersStartTime";
    /**
     * Time of the first stored value; addEntry leaves it NULL when none of its cases supplies a
     * time.
     */
    public static final String FIRST_VALUE_TIME = "FirstValueStartTime";
    public static final String MESS_REIHEN_NAME = "Name";
    public static final String UNIQUE_DEVICE_ID = "MacAddress";
    public static final String DELAY_TIME = "Verzoegerungszeit";
    public static final String MESS_PERIODE = "Abtastrate";
    public static final String BETRIEBSMODUS = "Betriebsmodus";   // steckt u.a. das Bit für den Grenzwertlogger drin.
    public static final String STATUSBITS = "Statusbits";
    /**
     * addEntry stores epoch milliseconds here, not formatted text, and the date() expression in
     * getAllLogFileInfos relies on that.
     */
    public static final String DATE_OF_INSERTION_UTC = "InsertedUTC";
    public static final String RAW_VALUES = "Raw";
    public static final String TABLE_NAME = "MessReihen";  // our mess reihen table


    /*
     * Public Method for CreateStatement
     */
    public static String getSQLCreateTableStatement() {
        // Declares columns only, with no foreign keys; other tables point here instead.
        StringBuilder createStatement = new StringBuilder();
        createStatement.append("CREATE ");
        createStatement.append("TABLE ");
        createStatement.append(TABLE_NAME);
        createStatement.append(" (");
        createStatement.append(ROW_ID);
        createStatement.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        createStatement.append(DATE_OF_INSERTION_UTC);
        createStatement.append(" DATE, ");
        createStatement.append(UNIQUE_DEVICE_ID);
        createStatement.append(" TEXT,");

        createStatement.append(SERIAL_NUMBER);
        createStatement.append(" TEXT,");

        createStatement.append(MESS_REIHEN_NAME);
        createStatement.append(" TEXT,");

        createStatement.append(START_TIME);
        createStatement.append(" DATE, ");

        createStatement.append(FIRST_VALUE_TIME);
        createStatement.append(" DATE, ");

        createStatement.append(DELAY_TIME);
        createStatement.append(" INTEGER, ");

        createStatement.append(MESS_PERIODE);
        createStatement.append(" INTEGER, ");

        createStatement.append(BETRIEBSMODUS);
        createStatement.append(" INTEGER, ");

        createStatement.append(STATUSBITS);
        createStatement.append(" INTEGER, ");

        createStatement.append(RAW_VALUES);
        createStatement.append(" BLOB);");


        return createStatement.toString();
    }


    public MessReihenTable(DataBaseAdapter dbAdapter) {
        super(dbAdapter);
    }


    /**
     * dateOfReceive, the readout, its start time and its Betriebsmodus must all be non-null. The
     * START_TIME put dereferences the start time before any null check.
     */
    public long addEntry(String macAddress, String serialNumber, DateTime dateOfReceive, byte[] raw, LoggerData completeDataLoggerReadout )
    {
        long rowId = 0;


        ContentValues initialValues = new ContentValues();

        initialValues.put(DATE_OF_INSERTION_UTC, dateOfReceive.getMillis());
        initialValues.put(UNIQUE_DEVICE_ID, macAddress);
        initialValues.put(SERIAL_NUMBER,serialNumber);
        initialValues.put(MESS_REIHEN_NAME, completeDataLoggerReadout.getMessReihenName());
        // A start time of 0 or less falls back to the readout's time at zero; for example, a start
        // time of 0 ms stores getTimeAtZero's millis instead.
        initialValues.put(START_TIME,(completeDataLoggerReadout.getStartTime().getMillis() >0 ? completeDataLoggerReadout.getStartTime().getMillis() : completeDataLoggerReadout.getTimeAtZero().getMillis()));

        // wenn der Grenzwertlogger aktiv ist, dann nutze die Zeit der ersten Grenzwertüberschreitung
        if(completeDataLoggerReadout.getBetriebsModus().isGrenzwertControllingOn()){
            // With the limit logger on and no limit fired yet, FIRST_VALUE_TIME is not put and the
            // column stays NULL.
            if(completeDataLoggerReadout.getFirstLimitsFiredStartTime() != null){
                initialValues.put(FIRST_VALUE_TIME, completeDataLoggerReadout.getFirstLimitsFiredStartTime().getMillis());
            }
        }else{
            // std logger
            if(completeDataLoggerReadout.getStartTime() != null) {
                // Example: zero channels and a delay of 30 gives start + 30 * 1000 = start + 30000
                // ms; the 1000L keeps the product in long arithmetic.
                if(completeDataLoggerReadout.getNumberOfChannels() == 0 && completeDataLoggerReadout.getVerzoegerungszeit() > 0 ){
                    // ohne Kanäle und mit Verzögerungszeit wird der erste Zeitstempel um die Verzögerungszeit verschoben
                    initialValues.put(FIRST_VALUE_TIME, completeDataLoggerReadout.getStartTime().getMillis() + completeDataLoggerReadout.getVerzoegerungszeit() * 1000L);
                }else{
                    // Every other case, including channels present with a delay, uses the start
                    // time unchanged.
                    initialValues.put(FIRST_VALUE_TIME, completeDataLoggerReadout.getStartTime().getMillis());
                }
            }
        }

        initialValues.put(DELAY_TIME,completeDataLoggerReadout.getVerzoegerungszeit());

        initialValues.put(MESS_PERIODE,completeDataLoggerReadout.getAbtastrate());

        // The mode is stored as the number from getValueAsByte, not as the mode object.
        initialValues.put(BETRIEBSMODUS,completeDataLoggerReadout.getBetriebsModus().getValueAsByte());
        initialValues.put(STATUSBITS,completeDataLoggerReadout.getStatusBits());

        initialValues.put(RAW_VALUES,raw);


        rowId = dbAdapter.insertRowIntoDatabaseForRowId(TABLE_NAME, initialValues);

        return rowId;
    }



    public ArrayList<OnlineLogFile> getAllLogFileInfos(TimedValuesTable timedValuesTable) {

        ArrayList<OnlineLogFile> logFiles = new ArrayList<OnlineLogFile>();

        // The last projection entry divides the millisecond insertion time by 1000 to get seconds,
        // has SQLite's date() turn that into a local calendar date string, and names it LogData.
        Cursor cursor = dbAdapter.query(TABLE_NAME,new String[] {ROW_ID ,SERIAL_NUMBER,DATE_OF_INSERTION_UTC,START_TIME,FIRST_VALUE_TIME,MESS_REIHEN_NAME,"(date(" + DATE_OF_INSERTION_UTC + "/ 1000, 'unixepoch', 'localtime')) AS LogData"} ,null,null);

       if(cursor != null && cursor.getCount() >0)
       {
           cursor.moveToFirst();
           // Walks every row once; each row costs two TimedValuesTable lookups when it has values
           // and one when it has none.
           while(!cursor.isAfterLast()){

               String deviceSerialNumber = dbAdapter.getStringValueFromCursor(cursor,SERIAL_NUMBER);
               String messReihenName = dbAdapter.getStringValueFromCursor(cursor,MESS_REIHEN_NAME);
               if(messReihenName == null)
               {
                   // A missing name is shown as "-", so every log file gets a name.
                   messReihenName = "-";
               }

               OnlineLogFile file = new OnlineLogFile(deviceSerialNumber);
               long messreihenRowId = dbAdapter.getLongValueFromCursor(cursor,ROW_ID);
               int valCount = (int)timedValuesTable.getCountOfAllValues(messreihenRowId);
               file.setValuesCount(valCount);
               // With stored values the range runs from FIRST_VALUE_TIME to the last value's time;
               // without values both ends are START_TIME, which gives an empty range.
               if(valCount > 0 ){
                   long startTimeL = dbAdapter.getLongValueFromCursor(cursor,FIRST_VALUE_TIME);
                   file.setFromDate(new DateTime(startTimeL));
                   file.setToDate(timedValuesTable.getDateTimeOfLastValue(messreihenRowId));
               }else{
                   file.setFromDate(new DateTime(dbAdapter.getLongValueFromCursor(cursor,START_TIME)));
                   file.setToDate(new DateTime(dbAdapter.getLongValueFromCursor(cursor,START_TIME)));
               }
               file.setMessReihenName(messReihenName);
               file.setSource(SourceType.DEVICE);
               // The id is the MessReihen row id, the same key the timed values and limits use, so
               // it can be passed to deleteMessreihe.
               file.setId(dbAdapter.getLongValueFromCursor(cursor,ROW_ID));
               logFiles.add(file);
               cursor.moveToNext();
           }

       }
       // The cursor is closed whether or not it had rows, and an empty list is returned when there
       // were none.
       if(cursor != null)
       {
           cursor.close();
       }
        return logFiles;
    }

    /**
     * Checks if an specific online-Messreihe is already in the database
     * @param remoteRowId  rowId in the database
     * @return true if a row with this id exists
     */
    public boolean doesOnlineMessreiheExists(long remoteRowId){

        boolean exist = false;

        // The id is quoted as text; SQLite applies the INTEGER affinity of _id to the literal, so
        // '5' still matches row 5.
        Cursor cursor = dbAdapter.query(TABLE_NAME, new String[] {ROW_ID} ,ROW_ID + "='" + remoteRowId + "'" );
        if (cursor != null)
        {
            if(cursor.getCount() >0){
                exist = true;
            }else{
                exist = false;
            }
            cursor.close();
        }
        return exist;

    }

    /**
     * Deletes an MessReihe including all relicts (values, references)
     * @param fkId                             the id that corresponds to the MessReihe
     * @param localAllValuesTable   values table
     * @param localLimitsTable      limits  table
     * @return number of deleted MessReihen rows
     */
    public int deleteMessreihe(long fkId, TimedValuesTable localAllValuesTable, LimitsTable localLimitsTable) {

        // Child rows are removed only for ids above 0, the range autoincrement ids take, and they
        // go first so no values or limits stay pointing at a removed series.
        if(fkId > 0){

            //delete all values
            if(localAllValuesTable != null){
                long deleteValues = localAllValuesTable.deleteAllValuesOf(fkId);
                // Counts what is left after the delete, so the log line shows 0 remaining when
                // every value was removed; it is logged at error level.
                long  restValues = localAllValuesTable.getCountOfAllValues(fkId);
                Log.e(TAG, "Deleted " + deleteValues + " rows left:" + restValues);
            }
            // delete all limits
            if(localLimitsTable != null){
                localLimitsTable.deletAllValuesOf(fkId);
            }
        }
        // The series row is deleted even for ids of 0 or less or when a table argument is null;
        // since _id is the primary key, the result is 0 or 1.
        return dbAdapter.deleteRows(TABLE_NAME, ROW_ID +"=?", new String[]{String.valueOf(fkId)});

    }

}
