package app.cytelin.com.bluedanble.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import app.cytelin.com.bluedanble.datatypes.OnlineValue;
import app.cytelin.com.bluedanble.datatypes.SensorType;

import java.util.ArrayList;

/**
 *  Tabelle, die die ausgewerteten Messwerte enhält, die eben von einer Online-Messung vom Gerät kommen
 */
public class OnlineValuesTable extends EsysBaseDatabaseTable {
    /**
     * Child table of OnlineRawValues: each row holds one evaluated value and, in fkIdToRawValue,
     * the '_id' of its raw row.
     */
    public static final String TABLE_NAME = "OnlineValues";
    public static final String FKEY_TO_RAW_VALUE = "fkIdToRawValue";
    public static final String VALUE = "value";
    public static final String EXTRA = "extra";
    public static final String TYPE = "type";
    public static final String ROW_ID = "_id";

    private static final String TAG = OnlineValuesTable.class.getSimpleName();

    public OnlineValuesTable(DataBaseAdapter db) {
        super(db);
    }

    // SQL Anweisung um die Datenbanktabelle für diese Klasse zu erstellen
    public static String getSQLCreateTableStatement() {
        // VALUE has TEXT affinity, so numbers put into it are stored as text and converted back by
        // getDouble on read. The ON DELETE CASCADE clause removes rows only when the connection
        // has foreign keys enabled.
        return "CREATE TABLE " + TABLE_NAME + " ("
                + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + FKEY_TO_RAW_VALUE + " INTEGER, "
                + VALUE + " TEXT, "
                + TYPE + " INTEGER, "
                + EXTRA + " TEXT,"

                + " FOREIGN KEY(" + FKEY_TO_RAW_VALUE + ") REFERENCES " + OnlineValuesRawTable
                .TABLE_NAME + "(" + ROW_ID + ")" + " ON DELETE" +
                " CASCADE" + ");";
    }


    /**
     * Einen neuen Wert hinzufügen, der von einer Online-Messung stammt.
     *
     * @param values    Der Wert, der hinzugefügt werden soll
     */
    public void addEntry(OnlineValue values){

        // Einfügewerte vorbereiten
        ContentValues initialValues = new ContentValues();
        // Must be the row id returned by OnlineValuesRawTable.addEntry, or the joins there will
        // not find this value.
        initialValues.put(FKEY_TO_RAW_VALUE, values.getForeignKey());
        initialValues.put(VALUE, values.getValue());
        // TYPE stores the SensorType id, and readers map it back with SensorType.fromInt.
        initialValues.put(TYPE, values.getSensorType().getID());

        // Einfügen in die Tabelle
        if (dbAdapter.insertRowIntoDatabase(TABLE_NAME, initialValues) == false){
            // Fehlermeldung
            Log.v(TAG, "insert failed");
        }
        else {
            // The outcome is only logged; the caller gets nothing back to check.
            Log.v(TAG, "inserted");
        }
    }

    // Entnimmt die Anzahl der Zeilen, die die Tabelle hat
    public int getCount() {
        // An empty table and a null cursor both give 0.
        int result = 0;

        // führt eine Anfrage aus, die alle Datenzeilen der Tabelle zurückliefert
        Cursor result_cursor =  dbAdapter.query(TABLE_NAME, null, null);

        // wenn der Cursor null ist, gibt es einen Datenbankfehler
        if (result_cursor != null) {

            result = result_cursor.getCount();

            // Resoucen freigeben
            result_cursor.close();
        }
        return result;
    }

    // TODO DRIED_UP
    // Entnimmt Online Values eines Sensortyps aus der Tabelle
    // !ACHTUNG! Sie werden mit der rawID zur RawTabelle versehen und
    // nicht in der Tabelle selbst hinterlegt!
    public ArrayList<OnlineValue> getValueOfSensorType(int rawID, SensorType type) {
        // TODO Assert if rawtable id not -1?

        // Resultlist vorbereiten
        ArrayList<OnlineValue> result = new ArrayList<OnlineValue>();

        // Anfrage mit dem Ergebnis
        Cursor result_cursor = dbAdapter.query(TABLE_NAME,
                null,
                TYPE + "=\"" + type.getID() + "\"");
        // falls wir key noch brauchen: rawID

        // Wenn der Cursor nicht null ist
        if (result_cursor != null) {

            // Wenn ein Wert vorhanden ist
            if (result_cursor.moveToFirst()) {
                // Online Value erzeugen
                OnlineValue val = new OnlineValue(
                        // extra Full ID als fkey
                        rawID,

                        // Spalte "VALUE" holen
                        dbAdapter.getDoubleValueFromCursor(result_cursor, VALUE),

                        // Spalte "TYPE" holen
                        SensorType.fromInt((int) dbAdapter.getLongValueFromCursor(result_cursor,
                                TYPE)));


                // Werte in die Resultatliste schreiben
                result.add(val);
            }

            // Resourcen freigeben
            result_cursor.close();
        }
        // Holds at most one value, since only the first matching row is read. Empty when no row
        // has this type or the cursor is null.
        return result;
    }

    // Entnimmt Online Values über den RawTable-FKey raus
    public ArrayList<OnlineValue> getValue(Long extraFullIDFromRawTable) {

        // Resultlist vorbereiten
        ArrayList<OnlineValue> result = new ArrayList<OnlineValue>();

        // Anfrage mit dem Ergebnis
        Cursor result_cursor = dbAdapter.query(TABLE_NAME,
                null,
                FKEY_TO_RAW_VALUE + "=\"" + extraFullIDFromRawTable + "\"");


        // Wenn der Cursor nicht null ist
        if (result_cursor != null) {

            // A false result from moveToFirst means no rows, so the loop is skipped and the list
            // stays empty. Otherwise every row with this foreign key is read.
            if (result_cursor.moveToFirst()) {
                // solange Werte vorhanden sind
                while (result_cursor.isAfterLast() == false) {

                    // TODO Bei mehr als einem im result Cursor noch kein sichtbarer Unterschied
                    // nur Problem beim hinzufügen


                    // Online Value erzeugen
                    OnlineValue val = new OnlineValue(
                            // extra Full ID als fkey
                            extraFullIDFromRawTable,

                            // Spalte "VALUE" holen
                            dbAdapter.getDoubleValueFromCursor(result_cursor, VALUE),

                            // Spalte "TYPE" holen
                            SensorType.fromInt((int) dbAdapter.getLongValueFromCursor
                                    (result_cursor, TYPE)));


                    // Werte in die Resultatliste schreiben
                    result.add(val);
                    // Curosr auf den nächsten Wert setzen
                    result_cursor.moveToNext();
                }
            }

            // Resourcen freigeben
            result_cursor.close();
        }


        // Never null; empty when nothing matches.
        return result;
    }
}
