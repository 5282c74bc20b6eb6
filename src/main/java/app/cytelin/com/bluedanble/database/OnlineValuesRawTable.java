package app.cytelin.com.bluedanble.database;

import android.content.ContentValues;
import android.database.Cursor;

import app.cytelin.com.bluedanble.AmlogApplication;
import app.cytelin.com.bluedanble.datatypes.LoggerType;
import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;
import app.cytelin.com.bluedanble.datatypes.OnlineRawValue;
import app.cytelin.com.bluedanble.datatypes.SensorType;
import app.cytelin.com.bluedanble.datatypes.SourceType;
import app.cytelin.com.bluedanble.datatypes.TimedOnlineValue;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 *  Tabelle, die die rohen Messwerte enthält, die während einer Online-Messung vom Gerät kommen
 */
public class OnlineValuesRawTable extends EsysBaseDatabaseTable {
    public static final String TABLE_NAME = "OnlineRawValues";
    public static final String MESSREIHE = "Messreihenname";
    public static final String LOG_DAY = "Logday";
    public static final String RAW_VALUES = "Raw";
    public static final String DATE_OF_INSERTION_UTC = "InsertedUTC";
    public static final String UNIQUE_DEVICE_ID = "MacAddress";
    public static final String SERIAL_NUMBER = "SerialNumber";
    /**
     * OnlineValuesTable also uses '_id' for its key, which is why the join queries below always
     * qualify it with the table name.
     */
    public static final String ROW_ID = "_id";

    private static final String TAG = OnlineValuesRawTable.class.getSimpleName();

    public OnlineValuesRawTable(DataBaseAdapter db) {
        super(db);
    }

    // SQL Anweisung um die Datenbanktabelle für diese Klasse zu erstellen
    public static String getSQLCreateTableStatement() {
        // SQLite gives the DATE type numeric affinity. Readers fetch this column as a long and
        // pass it to DateTime, so it holds epoch milliseconds. LOG_DAY is text compared for
        // equality with the output of SQLite's date(), so it has to be stored as local-time
        // 'YYYY-MM-DD' to match.
        return "CREATE TABLE " + TABLE_NAME + " ("
                + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + UNIQUE_DEVICE_ID + " TEXT,"
                + SERIAL_NUMBER + " TEXT,"
                + DATE_OF_INSERTION_UTC + " DATE, "
                + MESSREIHE + " TEXT,"
                + LOG_DAY + " TEXT, "
                + RAW_VALUES + " BLOB" + ");";
    }

    // Einfügen eines neuen Elements in die Tabelle
    public long addEntry(OnlineRawValue newEntry){
        // Einfügewerte vorbereiten
        ContentValues initialValues = new ContentValues();
        initialValues.put(DATE_OF_INSERTION_UTC, newEntry.getTimeUTC());
        initialValues.put(UNIQUE_DEVICE_ID, newEntry.getUniqueId());
        initialValues.put(SERIAL_NUMBER, newEntry.getSerialNumber());
        initialValues.put(MESSREIHE, newEntry.getMessreihenName());
        initialValues.put(RAW_VALUES, newEntry.getRawValueFromDevice());
        // The per-day queries match this text exactly. A different day format or time zone makes
        // the day's values invisible to them.
        initialValues.put(LOG_DAY, newEntry.getLogDay());


        // Einfügen in die Tabelle und return  RowID
        return dbAdapter.insertRowIntoDatabaseForRowId(TABLE_NAME, initialValues);
    }

    // Entnimmt die Anzahl der Zeilen, die die Tabelle hat
    public int getCount() {
        // An empty table and a null cursor both give 0.
        int result = 0;

        // führt eine Anfrage aus, die alle Datenzeilen der Tabelle zurückliefert
        Cursor result_cursor = dbAdapter.query(TABLE_NAME, null, null);

        // wenn der Cursor null ist, gibt es einen Datenbankfehler
        if (result_cursor != null) {

            result = result_cursor.getCount();

            // Resoucen freigeben
            result_cursor.close();
        }
        return result;
    }

    // Sucht alle Elemente raus, die eine bestimmte Seriennummer haben
    public Cursor getAllEntriesBySerialNumber(String serialNumber) {

        // The cursor is returned open and already moved to the first row, and the caller must
        // close it. With no match it has no current row. String.valueOf binds a null serial number
        // as the text "null", so only rows holding that literal text would match.
        Cursor result_cursor = dbAdapter.rawQuery("SELECT * FROM " + TABLE_NAME
                + " WHERE " + SERIAL_NUMBER + "=?", new String[] {String.valueOf(serialNumber)});

        result_cursor.moveToFirst();

        return result_cursor;
    }

    // Entnimmt alle Zeilen Id's, die zu einer bestimmten Seriennummer gehören
    public ArrayList<Long> getAllRowIdsWithSerialNumber(String serialNumber) {
        ArrayList<Long> result = new ArrayList<Long>();

        // Anfrage mit dem Ergebnis
        Cursor result_cursor = dbAdapter.rawQuery("SELECT * FROM " + TABLE_NAME
                + " WHERE " + SERIAL_NUMBER + "=?", new String[] {String.valueOf(serialNumber)});

        // Wenn der Cursor Null ist gibt es einen Fehler in der Datenbankanfrage
        if (result_cursor != null) {

            // Cursor-Zeiger auf den ersten Wert setzen
            result_cursor.moveToFirst();

            // solange Daten vorhanden sind
            while (result_cursor.isAfterLast() == false) {
                // Spalte "ROW_ID" holen
                long rowID = dbAdapter.getLongValueFromCursor(result_cursor, ROW_ID);
                // An id of -1 is never put into the list.
                if (rowID != -1) {
                    // Werte in die Resultatliste schreiben
                    result.add(rowID);
                }

                // Cursor auf den nächsten Wert setzen
                result_cursor.moveToNext();
            }

            // Resourcen freigeben
            result_cursor.close();
        }
        // Empty list, never null, when the query fails or finds nothing.
        return result;
    }

    // Entnimmt als Liste alle unterschiedlichen Messreihen mit dem entsprechenden Anlegedatum
    // und zugehöriger Seriennummer
    public ArrayList<OnlineLogFile> getAllLogFileInfosByMessreihenName() {

        // Builds one OnlineLogFile per returned row and leaves out rows under the reserved name
        // '_blueDAN_TEMP_MN&%$'. Start date, end date and value count come from three further
        // queries per row, keyed by serial number and series name.
        ArrayList<OnlineLogFile> result = new ArrayList<OnlineLogFile>();

        // Anfrage mit dem Ergebnis
        Cursor result_cursor = dbAdapter.query(TABLE_NAME,
                new String[]{SERIAL_NUMBER, DATE_OF_INSERTION_UTC, MESSREIHE },
                MESSREIHE + " <> '_blueDAN_TEMP_MN&%$'",
                MESSREIHE + ", " + SERIAL_NUMBER );

        // Wenn der Cursor Null ist gibt es einen Fehler in der Datenbankanfrage
        if (result_cursor != null && result_cursor.getCount() > 0) {

            // Cursor-Zeiger auf den ersten Wert setzen
            result_cursor.moveToFirst();

            // solange Daten vorhanden sind
            while (result_cursor.isAfterLast() == false) {


                // Spalte "SERIAL_NUMBER" holen
                String sn = dbAdapter.getStringValueFromCursor(result_cursor, SERIAL_NUMBER);


                // Spalte "DATE_OF_INSERTION" holen
                long timeUTC = dbAdapter.getLongValueFromCursor(result_cursor, DATE_OF_INSERTION_UTC);

                // Spalte "MESSREIHE" holen
                String mName = dbAdapter.getStringValueFromCursor(result_cursor, MESSREIHE);

                // Online Logfile anlegen
                OnlineLogFile logFile = new OnlineLogFile(sn);

                // Das Anlagedatum als fromDate setzen (älteste Messung)
                // TODO Das ist noch unschön - kann weg.

                android.util.Log.e(TAG,"SerialNumber" + sn + "  Messreihe=" + mName);

                // Entnimmt das Anlagedatum (ältestes Element)
                long tU = getFirstInsertionTimeOfOnlineMessreihe(sn, mName);

                // If the lookup's cursor is null the time is 0, which DateTime takes as the Unix
                // epoch start instead of failing.
                logFile.setFromDate(new DateTime(tU));

                // Entnimmt das NeuDatum (neuestes Element)
                long tuUTC = getTimeOfLastValueOfOnlineMessreihe(logFile.getSerialNumber(),
                        mName);
                // The end time is the newest insertion of the series, found by sorting DESC with
                // LIMIT 1.
                logFile.setToDate(new DateTime(tuUTC));

                // Messreihenname auf den Namen setzen (Da jetzt unterschiedliche)
                logFile.setMessReihenName(mName);

                // App auf Die Source, aus der das FIle kommt, setzen
                logFile.setSource(SourceType.ONLINE);

                // Die ID wird nicht benötigt
                logFile.setId(0L);

                // Anzahl der Werte und damit der Dateigröße (ungefär) holen
                logFile.setValuesCount((int) getCountOfAllValuesOfOnlineMessreihe(logFile
                        .getSerialNumber(), mName));

                // Zur Resultatliste hinzufügen
                result.add(logFile);


                result_cursor.moveToNext();
            }
        }
        if (result_cursor != null) {
            result_cursor.close();
        }
        return result;
    }

    // gibt die Anzahl aller Werte der Messreihe zurück
    private long getCountOfAllValuesOfOnlineMessreihe(String serialNumber, String messreihenName) {
        // A series with no rows gives a count of 0, not an empty cursor, because the aggregate
        // always returns one row. 0 is also the result when the cursor is null.
        String query = "SELECT " + SERIAL_NUMBER + ", " + MESSREIHE + ", " +
                "COUNT(*)" + " FROM " + TABLE_NAME + " WHERE " + SERIAL_NUMBER + "=? AND " +
                MESSREIHE + "=?";

        Cursor result_cursor = dbAdapter.rawQuery(query, new String[] {serialNumber,
                messreihenName });

        // default Wert
        long result = 0;

        if ( result_cursor != null){
            // CurosorZeiger auf den ersten Wert setzen
            result_cursor.moveToFirst();

            // Anzahl der Online Values entnehmen
            result =  dbAdapter.getLongValueFromCursor(result_cursor, "COUNT(*)");

            // Cursor freigeben
            result_cursor.close();
        }
        return result;
    }

    // gibt die letzte Eingefügte UTCZeit zurück, um bei unterschiedlichen Messreihen das
    // Enddatum zu haben
    private long getTimeOfLastValueOfOnlineMessreihe(String serialNumber, String messreihenName) {
        // Placeholders bind as serial number, then series name. Sorting by insertion time DESC
        // with LIMIT 1 gives the newest time.
        String query = "SELECT " + SERIAL_NUMBER + ", " +
                DATE_OF_INSERTION_UTC + ", " +
                MESSREIHE + " FROM " + TABLE_NAME + " WHERE "
                + SERIAL_NUMBER + "=? AND " + MESSREIHE + "=? ORDER BY " +  DATE_OF_INSERTION_UTC
                + " DESC LIMIT 1";

        Cursor result_cursor = dbAdapter.rawQuery(query, new String[] {serialNumber,
                messreihenName });

        // default Wert
        long result = 0;

        if ( result_cursor != null){
            // CurosorZeiger auf den ersten Wert setzen
            result_cursor.moveToFirst();

            result =  dbAdapter.getLongValueFromCursor(result_cursor, DATE_OF_INSERTION_UTC);

            // Cursor freigeben
            result_cursor.close();
        }
        return result;

    }

    // gibt die erste Eingefügte UTCZeit zurück, um bei unterschiedlichen Messreihen das
    // Anlagedatum zu haben
    private long getFirstInsertionTimeOfOnlineMessreihe(String serialNumber, String
            messreihenName) {
        // Without ORDER BY, the row taken is the first one SQLite visits for this serial number
        // and series. It is not a time-sorted minimum like the DESC query above.
        String query = "SELECT " + SERIAL_NUMBER + ", " +
                DATE_OF_INSERTION_UTC + ", " +
                MESSREIHE + " FROM " + TABLE_NAME + " WHERE "
                + SERIAL_NUMBER + "=? AND " + MESSREIHE + "=? LIMIT 1";

        Cursor result_cursor = dbAdapter.rawQuery(query, new String[] {serialNumber,
                messreihenName });

        // default Wert
        long result = 0;

        if ( result_cursor != null){
            // CurosorZeiger auf den ersten Wert setzen
            result_cursor.moveToFirst();

            result = dbAdapter.getLongValueFromCursor(result_cursor, DATE_OF_INSERTION_UTC);


            // Cursor freigeben
            result_cursor.close();
        }
        return result;

    }

    // Entnimmt als Liste alle Tage mit Online-Werten mit dem entsprechenden
    // Anlegedatum und zugehöriger Seriennummer
    public ArrayList<OnlineLogFile> getAllLogFileInfosTageweise() {

        // One entry per returned row, with rows under the reserved name excluded. Every entry gets
        // the fixed series name "Online".
        ArrayList<OnlineLogFile> result = new ArrayList<OnlineLogFile>();

        // Anfrage mit dem Ergebnis
        Cursor result_cursor = dbAdapter.query(TABLE_NAME,
                new String[]{SERIAL_NUMBER, DATE_OF_INSERTION_UTC, MESSREIHE, LOG_DAY},
                MESSREIHE + " <> '_blueDAN_TEMP_MN&%$'",
                LOG_DAY + ", "  + SERIAL_NUMBER);

        // Wenn der Cursor Null ist gibt es einen Fehler in der Datenbankanfrage
        if (result_cursor != null && result_cursor.getCount() > 0) {

            // Cursor-Zeiger auf den ersten Wert setzen
            result_cursor.moveToFirst();

            // solange Daten vorhanden sind
            while (result_cursor.isAfterLast() == false) {


                // Spalte "SERIAL_NUMBER" holen
                String sn = dbAdapter.getStringValueFromCursor(result_cursor, SERIAL_NUMBER);


                // Spalte "DATE_OF_INSERTION" holen
                long timeUTC = dbAdapter.getLongValueFromCursor(result_cursor,
                        DATE_OF_INSERTION_UTC);

                // Online Logfile anlegen
                OnlineLogFile logFile = new OnlineLogFile(sn);

                // Spalte "LOG_DAY" holen
                String logDay = dbAdapter.getStringValueFromCursor(result_cursor, LOG_DAY);

                android.util.Log.e(TAG,"SerialNumber" + sn + "  Logday=" + logDay);

                // Das Anlagedatum als fromDate setzen (älteste Messung)
                long tU = getFirstInsertionTimeOfTheDay(sn, logDay);
                // Here the day is looked up by its LOG_DAY text. The end time and count below
                // recompute the day from these milliseconds with date(..., 'localtime'). Both
                // agree only if LOG_DAY was written in the device's current zone. A first time of
                // 0 from a null cursor maps to the epoch day instead.
                logFile.setFromDate(new DateTime(tU));

                // Entnimmt das NeuDatum (neuestes Element an dem Tag, an dem die Messung begonnen hat)
                long tuUTC = getTimeOfLastValueAtThatDay(logFile.getSerialNumber(), logFile
                        .getFromDate().getMillis());
                // -1 from the lookup, on a null cursor, becomes one millisecond before the Unix
                // epoch.
                logFile.setToDate(new DateTime(tuUTC));

                // Messreihenname auf den Namen setzen (Da jetzt unterschiedliche)
                logFile.setMessReihenName("Online");

                // App auf Die Source, aus der das FIle kommt, setzen
                logFile.setSource(SourceType.ONLINE);

                // Die ID wird nicht benötigt
                logFile.setId(0L);

                // Anzahl der Werte und damit der Dateigröße (ungefär) holen
                logFile.setValuesCount((int) getCountOfAllValuesFilteredBySerialNumberAndDay
                        (logFile.getSerialNumber(), logFile.getFromDate().getMillis()));

                // Zur Resultatliste hinzufügen
                result.add(logFile);


                result_cursor.moveToNext();
            }
        }
        if (result_cursor != null) {
            result_cursor.close();
        }
        return result;
    }



    public ArrayList<TimedOnlineValue> getPackagedValuesFilteredBySerialNumberAndDay(LoggerType
                                                                                             type,
                                                                                     String
                                                                                     serialNumber,
                                                                                     long logday,
                                                                                     int pageIndex,
                                                                                     boolean chorologischeReihenfolge) {
        // Fixed page size of 500 rows; pageIndex is passed through as the number of rows to skip.
        return getPackagedValuesFilteredBySerialNumberAndDay(type, serialNumber, logday,
                pageIndex, AmlogApplication.MAX_VALUE_PAKET_SIZE,
                chorologischeReihenfolge);
    }

    /**
     * baut die Anfrage für die Values einer Seriennummer an einem bestimmten Tag auf.
     * Die Anfrage wird nicht ausgeführt, zurückgegeben wird eine leere Liste.
     * @param serialNumber  die designierte Seriennummer
     * @param logday    der designierte Tag
     * @param pageIndex das ID für die Page (wie vielte Values als Anfang übersprungen
     *                  werden sollen)
     * @param limit der Limitwert, wie viele Values maximal ausgegeben werden sollen
     * @param chorologischeReihenfolge  gibt an, ob die neuesten Werte zuerst kommen sollen
     * @return  eine leere Liste
     */
    public ArrayList<TimedOnlineValue> getPackagedValuesFilteredBySerialNumberAndDay(LoggerType
                                                                                             type,
                                                                                     String
                                                                                     serialNumber,
                                                                                     long logday,
                                                                                     int pageIndex,
                                                                                     int limit,
                                                                                     boolean chorologischeReihenfolge) {
        // Joins each raw row with its evaluated values through OnlineValues.fkIdToRawValue. Both
        // tables call their key '_id', so the key is table-qualified wherever both are in scope.
        // LOG_DAY must equal the local-time 'YYYY-MM-DD' text of the bound millisecond instant to
        // match.
        String myQuery = "SELECT "
                + OnlineValuesRawTable.TABLE_NAME + "."  + ROW_ID + ", "
                + OnlineValuesTable.TABLE_NAME + "." +  OnlineValuesTable.FKEY_TO_RAW_VALUE + ", "
                + MESSREIHE + ", "
                + SERIAL_NUMBER + ", "
                + DATE_OF_INSERTION_UTC + ", "
                + OnlineValuesTable.VALUE + ", "
                + OnlineValuesTable.TYPE + ", "
                + LOG_DAY

                + " FROM " + OnlineValuesRawTable.TABLE_NAME + ", " + OnlineValuesTable.TABLE_NAME

                + " WHERE "
                + OnlineValuesRawTable.TABLE_NAME + "."  + ROW_ID + " = " +
                OnlineValuesTable.TABLE_NAME + "." +  OnlineValuesTable.FKEY_TO_RAW_VALUE
                + "  AND "
                + OnlineValuesRawTable.TABLE_NAME + "." + SERIAL_NUMBER + "=?"
                + " AND " + OnlineValuesRawTable.TABLE_NAME + "." + MESSREIHE + "!=?"
                + " AND " + LOG_DAY + "=(date(? / 1000, 'unixepoch', 'localtime' ))";

        // wenn die neuesten Werte zuerst kommen sollen
        if (chorologischeReihenfolge){
            myQuery += " ORDER BY " + DATE_OF_INSERTION_UTC + " DESC ";
        }

        if (limit > 0) {
            // OFFSET is a row count, not a page number: with the default limit of 500, the third
            // page needs pageIndex 1000. A limit of 0 or less drops both LIMIT and OFFSET, so all
            // matching rows are selected. The clause has to stay after ORDER BY.
            myQuery += "LIMIT " + limit + " OFFSET " + pageIndex;
        }

        // Sensortyp
        SensorType foundSType = SensorType.NONE;

        // Liste die zurückgegeben wird
        ArrayList<TimedOnlineValue> result = new ArrayList<>();

        return result;
    }

    /**
     * gibt alle Values einer Messreihe zu einem bestimmten Tag ohne Limit zurück
     * (siehe getPackagedValuesFilteredBySerialNumberAndDay)
     * @param loggerType    der Logger-Typ (zur Bestimmung der Sensortypen)
     * @param serialNumber  die designierte Seriennummer
     * @param logday       der designierte Tag
     * @param chorologischeReihenfolge  gibt an, ob die neuesten Werte zuerst kommen sollen
     * @return  die Liste mit den Online-Werten
     */
    public ArrayList<TimedOnlineValue> getAllValuesFilteredBySerialNumberAndDay(LoggerType
                                                                                        loggerType,
                                                                                String serialNumber,
                                                                                long logday,
                                                                               boolean chorologischeReihenfolge) {
        // A limit of -1 fails the limit > 0 check, so no LIMIT or OFFSET is added and the
        // pageIndex of 0 has no effect.
        return getPackagedValuesFilteredBySerialNumberAndDay(loggerType, serialNumber, logday,
                0, -1, chorologischeReihenfolge);
    }

    /**
     * gibt die Anzahl aller Values einer Messreihe zu einem bestimmten Tag zurück
     * @param serialNumber  die designierte Seriennummer
     * @param date       der designierte Tag
     * @return  Anzahl der Values
     */
    public long getCountOfAllValuesFilteredBySerialNumberAndDay(String serialNumber, long date) {

        // -1 stays only when the cursor is null. Otherwise the aggregate always yields one row, so
        // a day without values gives 0.
        long result = -1;

        Cursor result_cursor = doRequestToGetCountOfValuesOfTheDay(serialNumber, date);

        if (result_cursor != null) {
            // CursorZeiger auf den ersten Wert setzen
            result_cursor.moveToFirst();

            // Anzahl der Online Values eintragen
            result = dbAdapter.getLongValueFromCursor(result_cursor, "COUNT(*)");

            result_cursor.close();
        }

        return result;
    }




    /**
     * gibt das  Online-Values einer Messreihe zu einem bestimmten Tag zurück,
     * welches vom
     * neusten hinzugefügten Wert stammt
     * @param seriennummer    Seriennummer des einen
     * @param date       Datum des einen
     * @return  die Zeitpunkt als UTC
     */
    public long getTimeOfLastValueAtThatDay(String seriennummer, long date) {
        // -1 stays only when the cursor is null. The time is read from the single row of the count
        // query, which carries DATE_OF_INSERTION_UTC of the day's newest value as a bare column.
        long result = -1;

        // Liefert den Cursor zurück
        Cursor result_cursor = doRequestToGetCountOfValuesOfTheDay(seriennummer, date);

        if (result_cursor != null) {
            // CursorZeiger auf den ersten Wert setzen
            result_cursor.moveToFirst();

            // Zeit-Wert eintragen
            result = dbAdapter.getLongValueFromCursor(result_cursor, DATE_OF_INSERTION_UTC);

            result_cursor.close();
        }
        return result;
    }

    /**
     * führt die Datenbankanfrage durch, um die Anzahl der Werte zurückzugeben
     * @param seriennummer    die designierte Seriennummer
     * @param date       der designierte Tag
     * @return cursor mit den Ergebnissen
     */
    private Cursor doRequestToGetCountOfValuesOfTheDay(String seriennummer, long date) {
        // COUNT(*) without GROUP BY always yields exactly one row, with a count of 0 when nothing
        // matches. SQLite allows the non-aggregated columns beside it and, with the MAX beside
        // them, fills them from the row with the newest insertion time, or with NULL when none
        // match. The result column is named by its expression text, which is why callers read it
        // back as "COUNT(*)". An alias here would break those lookups.
        String query = "SELECT "
                + OnlineValuesRawTable.TABLE_NAME + "."  + ROW_ID + ", "
                + OnlineValuesTable.TABLE_NAME + "." +  OnlineValuesTable.FKEY_TO_RAW_VALUE + ", "
                + MESSREIHE + ", "
                + SERIAL_NUMBER + ", "
                + DATE_OF_INSERTION_UTC + ", "
                + OnlineValuesTable.VALUE + ", "
                + OnlineValuesTable.TYPE + ", "
                + LOG_DAY + ", " + "MAX(" + DATE_OF_INSERTION_UTC + "), " + "COUNT(*)"

                + " FROM " + OnlineValuesRawTable.TABLE_NAME + ", " + OnlineValuesTable.TABLE_NAME

                + " WHERE "
                + OnlineValuesRawTable.TABLE_NAME + "."  + ROW_ID + " = "
                + OnlineValuesTable.TABLE_NAME + "." +  OnlineValuesTable.FKEY_TO_RAW_VALUE
                + "  AND "
                + OnlineValuesRawTable.TABLE_NAME + "." + SERIAL_NUMBER + "=?"
                + " AND " + OnlineValuesRawTable.TABLE_NAME + "." + MESSREIHE + "!=?"
                + " AND " + LOG_DAY + "=(date(? / 1000, 'unixepoch', 'localtime' ))" ;

        // The three placeholders bind in query order: serial number, the excluded series name
        // '_blueDAN_TEMP_MN&%$', then the day as epoch milliseconds in text form. The SQL divides
        // that text by 1000 as an integer, so 1,700,000,000,123 becomes 1,700,000,000 seconds.
        // date(..., 'localtime') then turns it into a 'YYYY-MM-DD' day in the device's current
        // time zone.
        return dbAdapter.rawQuery(query, new String[] {seriennummer, AmlogApplication.DEFAULT_ONLINE_TEMPORARY_VALUES_MESSREIHEN_NAME
                , String.valueOf(date)});
    }

    // gibt die erste Eingefügte UTCZeit zurück, um bei unterschiedlichen Messreihen das
    // Anlagedatum zu haben
    private long getFirstInsertionTimeOfTheDay(String seriennummer, String logday) {
        // logday is compared as text, so it must be the exact stored LOG_DAY string. Placeholders
        // bind as day, serial number, then the excluded series name.
        String query = "SELECT " + SERIAL_NUMBER + ", " +
                DATE_OF_INSERTION_UTC + ", " +
                LOG_DAY + ", " + MESSREIHE + "  " +  "FROM " + TABLE_NAME + " WHERE "
                + LOG_DAY + "=? AND " + SERIAL_NUMBER + "=? AND " + MESSREIHE + "!=? LIMIT 1";

        Cursor result_cursor = dbAdapter.rawQuery(query, new String[] {logday, seriennummer,
                AmlogApplication.DEFAULT_ONLINE_TEMPORARY_VALUES_MESSREIHEN_NAME });

        // default Wert
        long result = 0;

        if ( result_cursor != null){
            // CursorZeiger auf den ersten Wert setzen
            result_cursor.moveToFirst();

            result = dbAdapter.getLongValueFromCursor(result_cursor, DATE_OF_INSERTION_UTC);

            // Cursor freigeben
            result_cursor.close();
        }
        // 0 when the cursor is null.
        return result;

    }

    // baut die Anfrage für alle Values einer Messreihe auf; die Anfrage wird nicht ausgeführt,
    // zurückgegeben wird eine leere Liste
    public ArrayList<TimedOnlineValue> getAllValuesFilteredBySerialNumberAndMessreihe(LoggerType type, String
            serialNumber, String messreihenName, boolean chorologischeReihenfolge) {
        // Unlike the per-day queries, the series name is matched with '=', so the reserved
        // temporary name can be requested directly.
        String myQuery =  "SELECT "
                + OnlineValuesRawTable.TABLE_NAME + "."  + ROW_ID + ", "
                + OnlineValuesTable.TABLE_NAME + "." +  OnlineValuesTable.FKEY_TO_RAW_VALUE + ", "
                + MESSREIHE + ", "
                + SERIAL_NUMBER + ", "
                + DATE_OF_INSERTION_UTC + ", "
                + OnlineValuesTable.VALUE + ", "
                + OnlineValuesTable.TYPE

                + " FROM " + OnlineValuesRawTable.TABLE_NAME + ", " + OnlineValuesTable.TABLE_NAME

                + " WHERE "
                + OnlineValuesRawTable.TABLE_NAME + "."  + ROW_ID + " = "
                + OnlineValuesTable.TABLE_NAME + "." +  OnlineValuesTable.FKEY_TO_RAW_VALUE

                + " AND "
                + OnlineValuesRawTable.TABLE_NAME + "." + SERIAL_NUMBER + "=?"
                + " AND " + OnlineValuesRawTable.TABLE_NAME + "." + MESSREIHE + "=?";

        if (chorologischeReihenfolge){
            myQuery +=  " ORDER BY " + DATE_OF_INSERTION_UTC + " DESC";
        }

        // Sensortyp
        SensorType foundSType = SensorType.NONE;

        // Liste die zurückgegeben wird
        ArrayList<TimedOnlineValue> result = new ArrayList<>();

        return result;
    }

    // baut die Anfrage für ein Paket von Online Values einer Messreihe auf; die Anfrage wird
    // nicht ausgeführt, zurückgegeben wird eine leere Liste
    public ArrayList<TimedOnlineValue> getPackagedValuesFilteredBySerialNumberAndMessreihe(LoggerType type, String
            serialNumber, String messreihenName, int pageIndex, boolean chorologischeReihenfolge) {
        String myQuery = "SELECT "
                + OnlineValuesRawTable.TABLE_NAME + "."  + ROW_ID + ", "
                + OnlineValuesTable.TABLE_NAME + "." +  OnlineValuesTable.FKEY_TO_RAW_VALUE + ", "
                + MESSREIHE + ", "
                + SERIAL_NUMBER + ", "
                + DATE_OF_INSERTION_UTC + ", "
                + OnlineValuesTable.VALUE + ", "
                + OnlineValuesTable.TYPE

                + " FROM " + OnlineValuesRawTable.TABLE_NAME + ", " + OnlineValuesTable.TABLE_NAME

                + " WHERE "
                + OnlineValuesRawTable.TABLE_NAME + "."  + ROW_ID + " = "
                + OnlineValuesTable.TABLE_NAME + "." +  OnlineValuesTable.FKEY_TO_RAW_VALUE
                + "  AND "
                + OnlineValuesRawTable.TABLE_NAME + "." + SERIAL_NUMBER + "=?"
                + " AND " + OnlineValuesRawTable.TABLE_NAME + "." + MESSREIHE + "=? ";


        if (chorologischeReihenfolge){
            myQuery +=  " ORDER BY " + DATE_OF_INSERTION_UTC + " DESC ";

        }

        // Page size is fixed at 500 and pageIndex counts skipped rows, so the second page needs
        // pageIndex 500.
        String limit = myQuery + "LIMIT 500 OFFSET " + pageIndex;

        // Sensortyp
        SensorType foundSType = SensorType.NONE;

        // Liste die zurückgegeben wird
        ArrayList<TimedOnlineValue> result = new ArrayList<>();

        return result;
    }

    // Entnimmt alle OnlineValues, die nach einem bestimmten Datum hinzugefügt wurden
    public ArrayList<TimedOnlineValue> getAllValuesSince(String seriennummer, long sinceDate) {
        ArrayList<TimedOnlineValue> result = new ArrayList<>();

        // Returns values of every series of this device, the temporary one included, since no
        // series name is filtered. The comparison is strict, so a value inserted exactly at
        // sinceDate is left out. The bound text is compared numerically because the DATE column
        // has NUMERIC affinity. No ORDER BY is given, so row order is not guaranteed.
        String myQuery =
                "SELECT "
                        + OnlineValuesRawTable.TABLE_NAME + "."  + ROW_ID + ", "
                        + OnlineValuesTable.TABLE_NAME + "." +  OnlineValuesTable.FKEY_TO_RAW_VALUE
                        + ", "
                        + SERIAL_NUMBER + ", "
                        + DATE_OF_INSERTION_UTC + ", "
                        + OnlineValuesTable.VALUE + ", "
                        + OnlineValuesTable.TYPE

                        + " FROM " + OnlineValuesRawTable.TABLE_NAME + ", " +
                        OnlineValuesTable.TABLE_NAME

                        + " WHERE "
                        + OnlineValuesRawTable.TABLE_NAME + "." + ROW_ID + " = "
                        + OnlineValuesTable.TABLE_NAME + "." + OnlineValuesTable.FKEY_TO_RAW_VALUE
                        + "  AND "
                        + OnlineValuesRawTable.TABLE_NAME + "." + SERIAL_NUMBER + "=?"
                        + " AND " + DATE_OF_INSERTION_UTC + ">?";


        // Anfrage mit dem Ergebnis
        Cursor result_cursor = dbAdapter.rawQuery(myQuery, new String[] {seriennummer,
                String.valueOf(sinceDate)});

        // value
        double value;
        // Sensortyp
        SensorType foundSType;

        // Wenn der Cursor Null ist gibt es einen Fehler in der Datenbankanfrage
        if (result_cursor != null) {

            // Cursor-Zeiger auf den ersten Wert setzen
            result_cursor.moveToFirst();

            // solange Daten vorhanden sind
            while (result_cursor.isAfterLast() == false) {
                // Spalte "DATE_OF_INSERTION" holen
                long timeUTC = dbAdapter.getLongValueFromCursor(result_cursor,
                        DATE_OF_INSERTION_UTC);

                // Spalte "VALUE" holen
                value = dbAdapter.getDoubleValueFromCursor(result_cursor,
                        OnlineValuesTable.VALUE);

                // Spalte "TYPE" holen
                long type = dbAdapter.getLongValueFromCursor(result_cursor,
                        OnlineValuesTable.TYPE);
                // TYPE holds SensorType ids as written by OnlineValuesTable.addEntry, and fromInt
                // maps them back.
                foundSType = SensorType.fromInt((int) type);

                // Online Timed Value erstellen
                TimedOnlineValue val = new TimedOnlineValue(
                        // Wert
                        value,

                        // SensorType
                        foundSType,

                        // UTC Zeit wann es hinzugefügt wurde
                        timeUTC);


                // Werte in die Resultatliste schreiben
                result.add(val);

                // Cursor auf den nächsten Wert setzen
                result_cursor.moveToNext();
            }

            // Resourcen freigeben
            result_cursor.close();
        }


        // Empty list, never null, on a failed query or no matching rows.
        return result;
    }

    // Entnimmt den Startpunkt der Online-Recording-Messreihe
    public long getStartTimeOfOnlineRecording(){
        // Stays -1 when the query fails or no row carries the recording series name. The getCount
        // check keeps an empty cursor from being read. ASC LIMIT 1 picks the earliest insertion
        // time.
        long utcTime = -1;
        // The name sits inside a quoted SQL literal, so its '?' is plain text to SQLite and not a
        // parameter placeholder.
        String onlineRecordingName = AmlogApplication.DEFAULT_ONLINE_RECORDING_MESSREIHEN_NAME;

        // Anfrage mit dem Ergebnis
        String rawQuery = "SELECT " + DATE_OF_INSERTION_UTC +" FROM " + TABLE_NAME +
                " WHERE " + MESSREIHE +"='" + onlineRecordingName + "'" +
                " ORDER BY " + DATE_OF_INSERTION_UTC + " ASC LIMIT 1";
        Cursor result_cursor = dbAdapter.rawQuery(rawQuery);
        if (result_cursor != null && result_cursor.getCount() > 0) {

            result_cursor.moveToFirst();
            utcTime = dbAdapter.getLongValueFromCursor(result_cursor, DATE_OF_INSERTION_UTC);
        }

        // The cursor is closed whether or not it held a row.
        if (result_cursor != null){
            result_cursor.close();
        }
        return utcTime;
    }

    // Entnimmt den Stopppunkt der Online-Recording-Messreihe
    public long getStopTimeOfOnlineRecording(){
        // Same as the start time but with DESC LIMIT 1, so the latest insertion time; -1 when no
        // such row exists.
        long utcTime = -1;
        String onlineRecordingName = AmlogApplication.DEFAULT_ONLINE_RECORDING_MESSREIHEN_NAME;

        // Anfrage mit dem Ergebnis
        String rawQuery = "SELECT " + DATE_OF_INSERTION_UTC +" FROM " + TABLE_NAME +
                " WHERE " + MESSREIHE +"='" + onlineRecordingName + "'" +
                " ORDER BY " + DATE_OF_INSERTION_UTC + " DESC LIMIT 1";
        Cursor result_cursor = dbAdapter.rawQuery(rawQuery);
        if (result_cursor != null && result_cursor.getCount() > 0) {

            result_cursor.moveToFirst();
            utcTime = dbAdapter.getLongValueFromCursor(result_cursor, DATE_OF_INSERTION_UTC);
        }

        if (result_cursor != null){
            result_cursor.close();
        }
        return utcTime;
    }

    /**
     * ändert die Messreihenname
     * @param oldName der alte Messreihenname
     * @param newName   der neue Messreihenname
     * @return die Anzahl der Veränderten Reihen
     */
    public int changeMessreihenname(String oldName, String newName){
        int result = 0;

        // Ändere auf den neuen Namen
        ContentValues newData = new ContentValues();
        newData.put(MESSREIHE, newName);

        // führe Änderungen durch
        result = dbAdapter.update(TABLE_NAME, newData, MESSREIHE,
                oldName);

        return result;
    }



    /**
     * maxAgeOfTheValues is in milliseconds, as it is subtracted from DateTime millis. With a max
     * age of 86,400,000 (one day), rows under '_blueDAN_TEMP_MN&%$' inserted more than a day
     * before now are selected for deletion. A row exactly at the cutoff is kept because the
     * comparison is strict.
     */
    public void deleteAllOldTemporaryOnlineValues(long maxAgeOfTheValues) {
        // Zeitpunkt als UTC, ab dem nichts gelöscht werden soll
        // Zeit zum jetzigen Zeitpunkt
        long notDeleteTillTimeUTC = DateTime.now().getMillis() - maxAgeOfTheValues;

        // Query die alles von MIN bis jetzt - maxAge löscht
        String query = "DELETE FROM " + TABLE_NAME + " WHERE " + MESSREIHE + " = '_blueDAN_TEMP_MN&%$'" +
                " AND " + DATE_OF_INSERTION_UTC + "< " + String.valueOf(notDeleteTillTimeUTC);

        // führe Änderungen durch
        Cursor result = dbAdapter.rawQuery(query);
    }

    // prüft, ob es diese Messreihe gibt
    public boolean doesOnlineMessreiheExists(String messReihenName, String serialNumber) {
        // Any matching row gives true; a null cursor or no match gives false. String.valueOf binds
        // null arguments as the text "null".
        boolean result = false;

        // Anfrage mit dem Ergebnis
        Cursor result_cursor = dbAdapter.rawQuery("SELECT " + MESSREIHE + ", " + SERIAL_NUMBER
                        + " FROM " + TABLE_NAME + " WHERE " + MESSREIHE + "=? AND "
                        + SERIAL_NUMBER + "=?",
                new String[] {String.valueOf(messReihenName), String.valueOf(serialNumber)});
        if (result_cursor != null) {
            if (result_cursor.getCount() > 0){
                result = true;
            }
            else {
                result = false;
            }

            // Resourcen freigeben
            result_cursor.close();
        }
        return result;
    }

    // löscht eine Messreihe samt der zugehörigen OnlineValues
    public int deleteMessreihe(String messReihenName, String serialNumer, OnlineValuesTable
            onlineValuesTable) {

        // Liste der zu löschenden Werte holen
        String myQuery = "SELECT "
                + OnlineValuesTable.TABLE_NAME + "." + ROW_ID
                + " FROM " + OnlineValuesRawTable.TABLE_NAME + ", " + OnlineValuesTable.TABLE_NAME
                + " WHERE "
                + OnlineValuesRawTable.TABLE_NAME + "."  + ROW_ID + " = "
                + OnlineValuesTable.TABLE_NAME + "." +  OnlineValuesTable.FKEY_TO_RAW_VALUE
                + "  AND "
                + OnlineValuesRawTable.TABLE_NAME + "." + SERIAL_NUMBER + "=?"
                + " AND " + OnlineValuesRawTable.TABLE_NAME + "." + MESSREIHE + "=?";
        // Value rows are removed first, one by one through their own '_id', while the join to the
        // raw rows can still find them. The raw rows go last. This order does not rely on the ON
        // DELETE CASCADE clause of OnlineValues, which SQLite honours only when foreign keys are
        // enabled on the connection. The selected column is OnlineValues._id, read back under the
        // bare name '_id'.
        Cursor result_cursor = dbAdapter.rawQuery(myQuery, new String[] {serialNumer,
                messReihenName});
        int debug = result_cursor.getCount();

        // Cursor-Zeiger auf den ersten Wert setzen
        result_cursor.moveToFirst();

        // Transaktion für die einzelnen Löschvorgänge
        dbAdapter.beginTransaction();

        // solange Daten vorhanden sind
        while (result_cursor.isAfterLast() == false) {

            // das OnlineValue über seine ROW_ID löschen
            dbAdapter.deleteRows(OnlineValuesTable.TABLE_NAME, OnlineValuesTable.ROW_ID + "=?",
                    new String[]{String.valueOf(dbAdapter.getLongValueFromCursor(result_cursor,
                            ROW_ID))});

            // Cursor auf den nächsten Wert setzen
            result_cursor.moveToNext();
        }
        // Marking the transaction successful before ending it is what commits the per-row deletes
        // together. Ending it without this mark rolls them all back.
        dbAdapter.setTransactionSuccessful();
        dbAdapter.endTransaction();

        // Resourcen freigeben
        result_cursor.close();

        // Runs outside the transaction above. Both series name and serial number must match.
        // Returns only the number of raw rows removed; the value rows deleted before are not
        // counted.
        return dbAdapter.deleteRows(TABLE_NAME, MESSREIHE + "=? AND " +
                SERIAL_NUMBER + "=?", new String[]{messReihenName, serialNumer });
    }
}
