package app.cytelin.com.bluedanble.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.provider.BaseColumns;
import android.util.Log;

import app.cytelin.com.bluedanble.Utilities.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Wraps one SQLiteDatabase handle. open() must run before any read, write or isOpen call, because
 * the handle and helper stay null until then.
 */
public class DataBaseAdapter
{
    private static final String TAG = DataBaseAdapter.class.getSimpleName();
    public static final String BLUEDAN_BACKEND_TEST_INJECTION_SQLITE_FILE_NAME = "/BlueDAN/TestInjection.sqlite";
    private SQLiteDatabase mDBAdapter;
    private DbHelper mDbHelper;
    private Context mContext;

    /**
     * Constructor, hält nur den Context
     *
     * @param context Context der Activity
     */
    public DataBaseAdapter(Context context)
    {
        mContext = context;
    }

    /**
     * Öffnet die Datenbank und stellt so sicher, dass Lese- und Schreibzugriffe
     * stattfinden können.
     *
     * @return <code>this</code>
     * @throws SQLException wenn die Datenbank geschlossen ist oder nicht geöffnet werden kann.
     */
    public DataBaseAdapter open() throws SQLException
    {
        Log.i(TAG, "Open()");
        mDbHelper = new DbHelper(mContext);
        mDBAdapter = mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Öffnet die Verbindung auf die Datenbank
     *
     * @param dbAdapter
     * @return <code>true</code> wenn Datenbankzugriff geöffnet, <code>false<code> sonst.
     */
    public static boolean getDbAccess(DataBaseAdapter dbAdapter)
    {
        // Datenbank öffen wenn sie nicht schon offen ist
        if (dbAdapter == null)
        {
            Log.d(TAG, "getDBAccess failed: mDBAdapter == null");
            return false;
        }

        if (dbAdapter.isOpen() == false)
        {
            try
            {
                dbAdapter.open();
            }
            catch (SQLException e)
            {
                Log.e(TAG, "Datenbank konnte nicht erstellt oder geöffnet werden.");
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

	/*
     * Importieren der Datenbank wenn vorhanden
	 */

    public void importDBIfItExists(String source, String target)
    {
        File dbFile;
        dbFile = FileUtils.getTarget(mContext, source);

        if (dbFile != null && dbFile.exists())
        {
            try
            {
                mDbHelper.importDatabase(dbFile.getAbsolutePath(), target);
                Log.e(TAG, "Import Database erfolgreich (" + dbFile.getAbsolutePath() + ")");
            }
            catch (IOException e)
            {
                Log.e(TAG, "Import Database fehlgeschlagen (" + dbFile.getAbsolutePath() + ") Exception:" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Schließt die Datenbankverbindung.
     */
    public void close()
    {
        Log.i(TAG, "Close()");
        mDbHelper.close();
    }

    public void deleteCompleteDatabase()
    {
        if (mContext.deleteDatabase(DbHelper.DATABASE_NAME))
        {
            Log.d(TAG, "Datenbank: " + DbHelper.DATABASE_NAME + " erfolgreich gelöscht.");
        }
        else
        {
            Log.d(TAG, "Datenbank: " + DbHelper.DATABASE_NAME + " konnte nicht gelöscht werden.");
        }
    }

    /**
     * Löscht den Inhalt einer Tabelle
     *
     * @param table Name der Tabelle, die gelöscht werden soll
     */
    public void deleteTable(String table)
    {
        Log.d(TAG, "Lösche Tabelle:" + table);
        mDBAdapter.delete(table, null, null);
    }

    /**
     * L&ouml;scht Datens&auml;tze aus der angegebenen Tabelle
     *
     * @param table       Name der Tabelle, in der die Daten gelöscht werden sollen
     * @param whereCaluse Where-Klausel
     * @param whereArgs   Attribute für die Where-Klausel
     * @return Anzahl von gelöschten Rows
     */
    public int deleteRows(String table, String whereCaluse, String[] whereArgs)
    {
        return mDBAdapter.delete(table, whereCaluse, whereArgs);
    }

    /**
     * Removes rows whose _id is less than or equal to id, so the row with that id is removed too.
     */
    public int deleteAllRowsWithIdSmallerThan(String table, long id)
    {
        return mDBAdapter.delete(table, BaseColumns._ID + "<=?", new String[]{String.valueOf(id)});
    }

    public boolean deleteAllRows(String tableName)
    {
        // The where clause "1" makes SQLite report the deleted row count. An empty table gives
        // false.
        return mDBAdapter.delete(tableName, "1", null) > 0;
    }

    /**
     * Holt einen Wert aus dem Cursor
     *
     * @param cursor     Cursor, auf dessen Position die Daten geholt werden sollen
     * @param columnName Name der Spalte, die ausgelesen werden soll
     * @return Value aus dem Cursor oder <code>-1</code> wenn kein Value gefunden wurde
     */
    public long getLongValueFromCursor(Cursor cursor, String columnName)
    {
        // -1 means the column is missing. A stored -1 looks the same. The cursor must sit on a
        // valid row.
        long dbValue = -1;
        int rowColumnIndex = -1;

        // Check ob es einen Value an der entsprechenden Stelle vorhanden ist
        try
        {
            rowColumnIndex = cursor.getColumnIndexOrThrow(columnName);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }

        // Wenn dieser Wert existiert, wird er ausgelesen
        if (rowColumnIndex != -1)
        {
            dbValue = cursor.getLong(rowColumnIndex);
        }
        return dbValue;
    }

    /**
     * Holt einen Wert aus dem Cursor
     *
     * @param cursor     Cursor, auf dessen Position die Daten geholt werden sollen
     * @param columnName Name der Spalte, die ausgelesen werden soll
     * @return Wert aus dem Cursor oder <code>0</code> wenn kein Wert gefunden wurde
     */
    public float getFloatValueFromCursor(Cursor cursor, String columnName)
    {
        // 0 is returned for a missing column and cannot be told apart from a stored 0.
        float dbValue = 0;
        int rowColumnIndex = -1;

        // Check ob es einen Value an der entsprechenden Stelle vorhanden ist
        try
        {
            rowColumnIndex = cursor.getColumnIndexOrThrow(columnName);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        // Wenn dieser Wert existiert, wird er ausgelesen
        if (rowColumnIndex != -1)
        {
            dbValue = cursor.getFloat(rowColumnIndex);
        }
        return dbValue;
    }

    /**
     * Holt einen Wert aus dem Cursor
     *
     * @param cursor     Cursor, auf dessen Position die Daten geholt werden sollen
     * @param columnName Name der Spalte, die ausgelesen werden soll
     * @return Wert aus dem Cursor oder <code>0</code> wenn kein Wert gefunden wurde
     */
    public double getDoubleValueFromCursor(Cursor cursor, String columnName)
    {
        // 0 is returned for a missing column and cannot be told apart from a stored 0.
        double dbValue = 0;
        int rowColumnIndex = -1;

        // Check ob es einen Value an der entsprechenden Stelle vorhanden ist
        try
        {
            rowColumnIndex = cursor.getColumnIndexOrThrow(columnName);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        // Wenn dieser Wert existiert, wird er ausgelesen
        if (rowColumnIndex != -1)
        {
            dbValue = cursor.getDouble(rowColumnIndex);
        }
        return dbValue;
    }

    /**
     * Holt einen Wert aus dem Cursor
     *
     * @param cursor     Cursor, auf dessen Position die Daten geholt werden sollen
     * @param columnName Name der Spalte, die ausgelesen werden soll
     * @return Wert aus dem Cursor oder <code>null</code> wenn kein Wert gefunden wurde
     */
    public byte[] getBlobValueFromCursor(Cursor cursor, String columnName)
    {
        // Null is returned both for a missing column and for a NULL blob.
        byte[] dbValue = null;
        int rowColumnIndex = -1;

        // Check ob es einen Value an der entsprechenden Stelle vorhanden ist
        try
        {
            rowColumnIndex = cursor.getColumnIndexOrThrow(columnName);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        // Wenn dieser Wert existiert, wird er ausgelesen
        if (rowColumnIndex != -1)
        {
            dbValue = cursor.getBlob(rowColumnIndex);
        }
        return dbValue;
    }

    /**
     * Holt einen String Wert aus dem Cursor
     *
     * @param cursor     Cursor, auf dessen Position die Daten gehoat werden sollen
     * @param columnName Name der Spalte, die ausgelesen werden soll
     * @return String aus dem Cursor oder "XXXUnsetYYY" wenn die Spalte fehlt
     */
    public String getStringValueFromCursor(Cursor cursor, String columnName)
    {
        // A missing column yields "XXXUnsetYYY". A NULL value yields null, not "".
        String value = "";
        int rowColumnIndex = -1;

        // Check ob es einen Value an der entsprechenden Stelle vorhanden ist
        try
        {
            rowColumnIndex = cursor.getColumnIndexOrThrow(columnName);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }

        // Wenn dieser Wert existiert, wird er ausgelesen
        if (rowColumnIndex != -1)
        {
            value = cursor.getString(rowColumnIndex);
        }
        else
        {
            // if rowColumnIndex == -1, means cursor doesn't contain value by columnName
            value = "XXXUnsetYYY";
        }
        return value;
    }

    public String getStringValueFromCursor(Cursor cursor, String columnName, String defaultValue)
    {
        // The default covers NULL and the literal text "null". A missing column still yields
        // "XXXUnsetYYY", not the default.
        String value = defaultValue;

        int rowColumnIndex = -1;
        // Check ob es einen Value an der entsprechenden Stelle vorhanden ist
        try
        {
            rowColumnIndex = cursor.getColumnIndexOrThrow(columnName);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        if (rowColumnIndex != -1)
        {
            if (!cursor.isNull(rowColumnIndex))
            {
                value = cursor.getString(rowColumnIndex);
                if (value == null || value.equals("null"))
                {
                    value = defaultValue;
                }
            }
        }else
        {
            // if rowColumnIndex == -1, means cursor doesn't contain value by columnName
            value = "XXXUnsetYYY";
        }

        return value;
    }

    /**
     * Überprüft, ob die erwarteten Tabellen in der DB vorhanden sind
     *
     * @param expectedTablesNames Namen der erwarteten Tables
     * @return alle nicht gefundenen (inkl. deren leeren) Tables
     */

    public ArrayList<String> checkForValidTables(String[] expectedTablesNames)
    {
        ArrayList<String> erroneousTables = new ArrayList<String>();
        Cursor checkcursor;

        for (String curTabname : expectedTablesNames)
        {
            try
            {
                // Reads at most one row id, only to probe the table. A missing table throws and an
                // empty one returns no rows. Both end up in the result.
                checkcursor = mDBAdapter.query(true, curTabname, new String[]{"_ROWID_"}, null, null, null, null, null, "1");
            }
            catch (SQLiteException sqe)
            {
                erroneousTables.add(curTabname);
                continue;
            }

            if (checkcursor.getCount() <= 0)
            {
                erroneousTables.add(curTabname);
            }

            checkcursor.close();
        }

        return erroneousTables;
    }

    /**
     * Fügt einen Datensatz in die DB ein
     *
     * @param table  Tabellenname als String
     * @param values
     * @return <code>true</code> wenn der Datensatz eingefügt wurde
     **/
    public boolean insertRowIntoDatabase(String table, ContentValues values)
    {
        // SQLiteDatabase.insert returns -1 on failure.
        return mDBAdapter.insert(table, null, values) != -1;
    }

    public long insertRowIntoDatabaseForRowId(String table, ContentValues values)
    {
        return mDBAdapter.insert(table, null, values);
    }

    public int update(String tableName, ContentValues values, String key, String id)
    {
        // key is placed into the clause as a column name. Only id is bound as an argument.
        return mDBAdapter.update(tableName, values, key + "=?", new String[]{id});
    }

    public int update(String table, ContentValues values, HashMap<String, String> where)
    {
        // A null or empty map leaves the clause empty, which updates every row. The clause and the
        // argument array are filled in the same loop, so they stay aligned whatever order the map
        // iterates in.
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("");

        String[] whereArgs = null;

        if (where != null && where.size() > 0)
        {
            int curIndex = 0;
            whereArgs = new String[where.size()];

            Set<String> keys = where.keySet();
            for (String colName : keys)
            {
                if (curIndex > 0)
                {
                    whereClause.append(" AND ");
                }

                whereClause.append("\"").append(colName).append("\"").append("=?");
                whereArgs[curIndex++] = where.get(colName);
            }


        }

        return mDBAdapter.update(table, values, whereClause.toString(), whereArgs);
    }

    /**
     * Update aller Rows.
     *
     * @param tableName
     * @param values
     * @return
     */
    public int updateAll(String tableName, ContentValues values) {
        return mDBAdapter.update(tableName, values, null, null);
    }

    public Cursor query(String tableName, String[] columnNames, String selection)
    {
        return query(tableName, columnNames, selection, null);
    }

    public Cursor query(String tableName, String[] columnNames, String selection, String groupBy)
    {
        return query(tableName, columnNames, selection, groupBy, null, null);
    }

    /**
     * gibt einen Cursor zurück, der synchroniseriert auf der ersten Position steht
     *
     * @param tableName
     * @param columnNames
     * @param selection
     * @param groupBy
     * @param having
     * @param orderBy
     * @return
     */
    public Cursor query(String tableName, String[] columnNames, String selection, String groupBy, String having, String orderBy)
    {
        // distinct is true, so identical rows collapse. The cursor is moved to its first row, so
        // callers read without calling moveToFirst. The caller closes it.
        Cursor cursor = mDBAdapter.query(true, tableName, columnNames, selection, null, groupBy, having, orderBy, null);
        if (cursor != null)
        {
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Überprüft, ob Verbindung zur Datenbank besteht und diese offen ist.
     *
     * @return <code>true</codeif> Datenbank offen, <code> false<code/> sonst
     */
    public boolean isOpen()
    {
        return mDBAdapter.isOpen();
    }

    public Cursor rawQuery(String sqlQuery)
    {
        return rawQuery(sqlQuery, null);
    }

    public Cursor rawQuery(String sqlQuery, String[] selectionArgs)
    {
        // Same as query: the cursor starts on its first row.
        Cursor cursor = mDBAdapter.rawQuery(sqlQuery, selectionArgs);
        if (cursor != null)
        {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public void exportDatabase(String filename)
    {
        try
        {
            // The target is the external storage root plus filename. An IOException is only
            // printed.
            mDbHelper.exportDatabase(mContext.getDatabasePath(DbHelper.DATABASE_NAME).getAbsolutePath(),Environment.getExternalStorageDirectory() + "/" +  filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void beginTransaction()
    {
        // Goes through the helper's getWritableDatabase, which hands out its cached open database.
        mDbHelper.beginTransaction();
    }

    public void endTransaction()
    {
        mDbHelper.endTransaction();
    }

    public void setTransactionSuccessful()
    {
        mDbHelper.setTransactionSuccessful();
    }

    public SQLiteDatabase getDatabase()
    {
        return mDBAdapter;
    }

    public void addArrayOfContentValues(String tableName, ArrayList<ContentValues> contentValuesArray)
    {
        if (contentValuesArray != null)
        {
            // A null list does nothing. insert returns -1 instead of throwing on a failed row, so
            // such rows are skipped and the rest still commit. Only an exception rolls the batch
            // back.
            mDBAdapter.beginTransaction();

            try
            {
                for (ContentValues values : contentValuesArray)
                {
                    mDBAdapter.insert(tableName, null, values);
                }

                mDBAdapter.setTransactionSuccessful();
            }
            catch (Exception e)
            {
                Log.e(TAG, "DB Error in addArrayOfContentValues in table: " + tableName, e);
            }
            finally
            {
                mDBAdapter.endTransaction();

            }
        }
    }

}
