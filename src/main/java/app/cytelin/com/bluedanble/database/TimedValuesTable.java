/*
 * Stores time-stamped sensor readings, each row tied to a measurement series through a foreign key
 * to MessReihen. Single readings go in through addEntry, and batches go in through
 * addArrayOfContentValues, which stamps the series key onto every row first. Reads count rows,
 * page through them or pick the latest row for one series key, and deleteAllValuesOf clears them.
 * All SQL and cursor work goes through the dbAdapter handed to the base class in the constructor.
 */
package app.cytelin.com.bluedanble.database;

import android.content.ContentValues;
import android.database.Cursor;

import app.cytelin.com.bluedanble.datatypes.SensorType;
import app.cytelin.com.bluedanble.datatypes.TimedOnlineValue;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class TimedValuesTable extends EsysBaseDatabaseTable
{
  public static final String TABLE_NAME = "TimedValues";
  public static final String ROW_ID = "_id";
  public static final String FKEY_TO_MESSREIHE = "fkIdToMessReihe";
  public static final String TIME_STAMP_UTC = "TimeUtc" ;
  public static final String VALUE = "value" ;
  public static final String TYPE = "type" ;
  public static final String EXTRA = "extra" ;
  private static final String TAG = TimedValuesTable.class.getSimpleName();

  public TimedValuesTable(DataBaseAdapter dbAdapter)
  {
    super(dbAdapter);

  }

  /**
   * Rows link to MessReihen(_id) through FKEY_TO_MESSREIHE. VALUE is declared TEXT in the schema
   * but is read back with getDoubleValueFromCursor.
   */
  public static String getSQLCreateTableStatement()
  {
    return "CREATE TABLE " + TABLE_NAME + " (" +
        ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
        FKEY_TO_MESSREIHE + " INTEGER, " +
        TIME_STAMP_UTC + " DATE, " +
        VALUE + " TEXT, " +
        TYPE + " INTEGER, " +
        EXTRA + " TEXT, " +
        "FOREIGN KEY(" + FKEY_TO_MESSREIHE + ") REFERENCES MessReihen(_id)"
        + ");";
  }

  /**
   * Returns the row id the adapter reports for the insert. EXTRA is not put here, so it stays NULL
   * in rows added this way.
   */
  public long addEntry(long foreignKeyToMessReihe,
                       TimedOnlineValue timedValueToAdd)
  {
    ContentValues dbRow = new ContentValues();
    dbRow.put(FKEY_TO_MESSREIHE, foreignKeyToMessReihe);
    dbRow.put(TIME_STAMP_UTC, timedValueToAdd.getUtcTime());
    dbRow.put(VALUE, timedValueToAdd.getValue());
    dbRow.put(TYPE, timedValueToAdd.getSensorType().getID());
    long newRowId = dbAdapter.insertRowIntoDatabaseForRowId(TABLE_NAME, dbRow);
    return newRowId;
  }

  /**
   * Each ContentValues in the caller's list is changed in place so that its FKEY_TO_MESSREIHE
   * becomes fKeym, replacing any key it already held. A null list skips the loop and is still
   * passed on to the adapter.
   */
  public void addArrayOfContentValues(ArrayList<ContentValues> contentValues, long fKeym)
  {
    if (contentValues != null)
    {
      for( ContentValues pack : contentValues)
      {
        pack.put(FKEY_TO_MESSREIHE, fKeym);
      }
    }
    dbAdapter.addArrayOfContentValues(TABLE_NAME, contentValues);
  }

  public long getCountOfAllValues(long foreignKeyToMessReihe)
  {
    long resultValue = 0;

    // Count over a constant string literal counts every matching row. SQLite names the result
    // column after the expression text, which is why that same text is used to read the value
    // back.
    String query = "SELECT Count('" + TABLE_NAME + "') FROM " + TABLE_NAME + " WHERE " + FKEY_TO_MESSREIHE + "=?";
    Cursor result = dbAdapter.rawQuery(query, new String[]{String.valueOf(foreignKeyToMessReihe)});
    if (result != null)
    {
      result.moveToFirst();
      resultValue = dbAdapter.getLongValueFromCursor(result, "Count('" + TABLE_NAME + "')");
      result.close();
    }

    return resultValue;
  }

  /**
   * Without newestFirst no ORDER BY is added, so row order is left to the database. LIMIT and
   * OFFSET are appended only when bisLimitieren is above zero: 50 and 100 give matching rows 101
   * to 150. A limit of 0 returns every row and ignores anzahlVonNull.
   */
  public ArrayList<TimedOnlineValue> getPackagedValuesFromMessReihe(long foreignId, int anzahlVonNull, int bisLimitieren, boolean newestFirst)
  {
    ArrayList<TimedOnlineValue> result = new ArrayList<>();
    String query = "SELECT " + ROW_ID + ", " +
        FKEY_TO_MESSREIHE + ", " +
        TIME_STAMP_UTC + ", " +
        VALUE + ", " +
        TYPE + " FROM " + TABLE_NAME + " WHERE " + FKEY_TO_MESSREIHE + " =?";

    if (newestFirst)
      query = query + " ORDER BY " + TIME_STAMP_UTC + " DESC ";

    if (bisLimitieren > 0)
      query = query + " LIMIT " + bisLimitieren + " OFFSET " + anzahlVonNull;

    Cursor resultCursor = dbAdapter.rawQuery(query, new String[]{String.valueOf(foreignId)});
    if (resultCursor != null && resultCursor.getCount() > 0)
    {
      resultCursor.moveToFirst();
      while (resultCursor.isAfterLast() == false)
      {
        long utcTime = dbAdapter.getLongValueFromCursor(resultCursor, TimedValuesTable.TIME_STAMP_UTC);
        double value = dbAdapter.getDoubleValueFromCursor(resultCursor, TimedValuesTable.VALUE);
        long sensorTypeID = dbAdapter.getLongValueFromCursor(resultCursor, TimedValuesTable.TYPE);
        // The stored type number is narrowed to int and mapped back through SensorType.fromInt.
        SensorType st = SensorType.fromInt((int) sensorTypeID);

        result.add(new TimedOnlineValue(value, st, utcTime));
        resultCursor.moveToNext();
      }

    }
    if (resultCursor != null)
    {
      resultCursor.close();
    }

    return result;
  }

  /**
   * With no row for the key, value stays 0 and the result is DateTime(0), the Unix epoch. The
   * stored time is passed to Joda as milliseconds.
   */
  public DateTime getDateTimeOfLastValue(long foreignId)
  {
    long value = 0;
    String query = "SELECT " + ROW_ID + ", " +
        FKEY_TO_MESSREIHE + ", " +
        TIME_STAMP_UTC + ", " +
        VALUE + ", " +
        TYPE + " FROM " + TABLE_NAME + " WHERE " + FKEY_TO_MESSREIHE + " =? ORDER BY " + TIME_STAMP_UTC + " DESC LIMIT 1";

    Cursor resultCursor = dbAdapter.rawQuery(query, new String[]{String.valueOf(foreignId)});
    if (resultCursor != null && resultCursor.getCount() > 0)
    {
      resultCursor.moveToFirst();
      value = dbAdapter.getLongValueFromCursor(resultCursor, TimedValuesTable.TIME_STAMP_UTC);
    }
    if (resultCursor != null)
    {
      resultCursor.close();
    }

    return new DateTime(value);

  }

  /**
   * Returns whatever count the adapter reports for the delete.
   */
  public long deleteAllValuesOf(long foreignKeyOfMessreihe)
  {
    return dbAdapter.deleteRows(TABLE_NAME, FKEY_TO_MESSREIHE + "=?", new String[]{String.valueOf(foreignKeyOfMessreihe)});
  }

}
