/*
 * Stores parsed log data lines, one row per line of a measurement series, and reads them back as
 * ValueDAO objects; each row holds the line's metadata plus up to 24 numeric slot columns.
 * addEntry writes a line as an update-or-insert, matched on series key, series number, version id
 * and line number, so a line that arrives again updates its earlier row. Reads go through the two
 * fillValueDAO variants. These resolve the stored version id through GlobalVersions and let a
 * DynamicValuesMapper decide how many slots to copy. updateMessReihenInfoAboutDownloadState
 * compares the highest stored line number of each series with its expected last line to mark
 * whether the download is complete.
 */
package app.cytelin.com.bluedanble.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import app.cytelin.com.bluedanble.bluetooth.commandparser.MessreihenType;
import app.cytelin.com.bluedanble.bluetooth.commandparser.ParsedDataLineResult;
import app.cytelin.com.bluedanble.datatypes.AmlogVersion;
import app.cytelin.com.bluedanble.datatypes.DynamicValuesMapper;
import app.cytelin.com.bluedanble.datatypes.DynamicValuesMapperType;
import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfo;
import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfoList;
import app.cytelin.com.bluedanble.datatypes.ValueDAO;
import app.cytelin.com.bluedanble.views.LogFileMetaInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class ValuesTable extends EsysBaseDatabaseTable
{
  public static final String TABLE_NAME = "ValueTable" ;
  public static final String ROW_ID = "_id";
  public static final String FKEY_TO_MESSREIHE = "fkIdToMessReihe";
  public static final String RAW_VALUES = "Raw";
  public static final String TIME_STAMP_UTC = "timeStamp" ;
  public static final String VERSION_ID = "HardcodedVersionNr" ;
  public static final String LINE_NUMBER = "ZeilenNummer" ;
  public static final String  MESSREIHEN_NUMBER = "Messreihennummer";
  public static final String  STATUS_IS_VALID = "StatusIsValid";
  public static final String  STATUS = "Status";
  public static final String  TYPE = "Type";
  public static final String  CRC = "CRC";
  public static final String  VALUE_SLOT_PREFIX = "Slot" ;
  private static final String TAG = ValuesTable.class.getSimpleName();
  /**
   * Sets how many slot columns the create statement makes: Slot1 through Slot24, the same 1-based
   * slots that readers and writers use, so a line fits at most 24 dynamic values.
   */
  public static final int MAX_VALUE_SLOTS = 24;

  public ValuesTable(DataBaseAdapter dbAdapter)
  {
    super(dbAdapter);

  }

  /**
   * Builds Slot1 through Slot24 as REAL columns between CRC and Raw. The comma after each slot
   * stays valid because the Raw column and the foreign key always follow. The foreign key points
   * at MessReihenZeilen(_id), not MessReihen.
   */
  public static String getSQLCreateTableStatement()
  {
    String statement = "CREATE TABLE " + TABLE_NAME + " (" +
        ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
        FKEY_TO_MESSREIHE + " INTEGER, " +
        TIME_STAMP_UTC + " DATE, " +
        VERSION_ID + " INTEGER, " +
        LINE_NUMBER + " INTEGER, " +
        MESSREIHEN_NUMBER + " INTEGER, " +
        STATUS_IS_VALID + " INTEGER, " +
        STATUS + " INTEGER, " +
        TYPE + " INTEGER, " +
        CRC + " TEXT, " ;

    for( int i = 1; i <= MAX_VALUE_SLOTS; i++ )
    {
      statement +=  VALUE_SLOT_PREFIX + i + " REAL, " ;

    }

    statement += RAW_VALUES + " BLOB, " +
    "FOREIGN KEY(" + FKEY_TO_MESSREIHE + ") REFERENCES MessReihenZeilen(_id)"
    + ");";
    return statement;
  }

  public long addEntry(long foreignKeyToMessReihenZeile, ParsedDataLineResult parsedDataLine)
  {
    ContentValues newEntryFashion = new ContentValues();
    newEntryFashion.put(FKEY_TO_MESSREIHE, foreignKeyToMessReihenZeile);

    // The version is stored as its foreign-key id, which lookupAmlogVersionByFkId turns back into
    // an AmlogVersion on read.
    newEntryFashion.put(VERSION_ID, parsedDataLine.getAmlogVersion().getFkId() );
    newEntryFashion.put(TIME_STAMP_UTC, parsedDataLine.getTimeStamp());
    newEntryFashion.put(LINE_NUMBER, parsedDataLine.getLineNumber() );
    newEntryFashion.put(MESSREIHEN_NUMBER, parsedDataLine.getMessreihenNummer());
    // Validity is stored as 1 or 0, and both readers treat only 1 as valid.
    newEntryFashion.put(STATUS_IS_VALID, parsedDataLine.isStatusValid() ? 1 : 0);
    newEntryFashion.put(STATUS, parsedDataLine.getStatus());
    // 10 = measured values, 20 = statistics
    newEntryFashion.put(TYPE,  parsedDataLine.getType() == MessreihenType.MESSWERTE ? 10 : 20);
    newEntryFashion.put(CRC, parsedDataLine.getCRC());

    // Only slots 1 to countOfUsedSlots are put. On insert the higher slots stay NULL; on update
    // they keep whatever an earlier write stored.
    int countOfUsedSlots = parsedDataLine.getCountOfDynamicValues();

    for( int i = 1; i <= countOfUsedSlots ; ++i )
    {
      String dynamicValueIdentifier = ValuesTable.VALUE_SLOT_PREFIX + i;
      newEntryFashion.put(dynamicValueIdentifier, parsedDataLine.getDynamicValueFor(dynamicValueIdentifier));
    }

    // These four column values, passed as strings, are what the adapter's update matches existing
    // rows against.
    HashMap<String, String> whereClause = new HashMap<>();
    whereClause.put(ValuesTable.FKEY_TO_MESSREIHE, ""+foreignKeyToMessReihenZeile);
    whereClause.put(ValuesTable.MESSREIHEN_NUMBER, "" + parsedDataLine.getMessreihenNummer());
    whereClause.put(ValuesTable.VERSION_ID, ""+ parsedDataLine.getAmlogVersion().getFkId() );
    whereClause.put(ValuesTable.LINE_NUMBER, ""+ parsedDataLine.getLineNumber() );

    // update an existing line first, insert only if none matched
    long aktualisiertRow = dbAdapter.update(ValuesTable.TABLE_NAME, newEntryFashion, whereClause) ;

    // A positive update result is returned unchanged; otherwise the adapter's id for the newly
    // inserted row is returned.
    return aktualisiertRow > 0 ? aktualisiertRow : dbAdapter.insertRowIntoDatabaseForRowId(ValuesTable.TABLE_NAME, newEntryFashion);

  }

  /**
   * Takes the first row matching series key and line number. Null is returned when no row
   * matches or the adapter returns no cursor.
   */
  public ValueDAO getValuesOfLine(long foreignKeyToMessReihe, int lineIndex)
  {
    ValueDAO resultValue = null;
    String where = new StringBuilder().append(ValuesTable.FKEY_TO_MESSREIHE ).append("='").append(foreignKeyToMessReihe).append("' AND ").append(ValuesTable.LINE_NUMBER).append("='").append(lineIndex).append("'").toString();
    Cursor result = dbAdapter.query(ValuesTable.TABLE_NAME, null, where);
    if (result != null)
    {
      result.moveToFirst();
      if (result.getCount() > 0)
      {
        resultValue = fillValueDAO(result);
      }
      result.close();
    }

    return resultValue;
  }

  @NonNull
  private ValueDAO fillValueDAO(Cursor result)
  {
    AmlogVersion version = lookupAmlogVersionByFkId(result);

    ValueDAO row = new ValueDAO(version);
    row.setStatusValid(dbAdapter.getLongValueFromCursor(result, ValuesTable.STATUS_IS_VALID) == 1);
    row.setStatus((int) dbAdapter.getLongValueFromCursor(result, ValuesTable.STATUS));
    row.setMessreihenType(dbAdapter.getLongValueFromCursor(result, ValuesTable.TYPE) == 10 ? MessreihenType.MESSWERTE : MessreihenType.STATISTIK);
    row.setLineNumber((int) dbAdapter.getLongValueFromCursor(result, ValuesTable.LINE_NUMBER));
    row.setMessreihenNummer((int) dbAdapter.getLongValueFromCursor(result, ValuesTable.MESSREIHEN_NUMBER));
    row.setTimeStamp(dbAdapter.getLongValueFromCursor(result, ValuesTable.TIME_STAMP_UTC));
    row.setCRC(dbAdapter.getStringValueFromCursor(result, ValuesTable.CRC));

    DynamicValuesMapperType valueMapperType = row.getType() == MessreihenType.MESSWERTE ? DynamicValuesMapperType.MESSREIHEN_DATA_LINE : DynamicValuesMapperType.MESSREIHEN_STATISTICS_LINE ;
    DynamicValuesMapper mapper = new DynamicValuesMapper(version, valueMapperType);

    int countOfValues = mapper.getCountOfElements();
    for( int i = 1; i <= countOfValues ; ++i )
    {
      double value = dbAdapter.getDoubleValueFromCursor(result, VALUE_SLOT_PREFIX + i);
      row.setDynamicValueOfSlot(i, value);
    }
    return row;
  }

  /**
   * Counts by fetching every column of every matching row and taking the cursor's row count, so
   * the cost grows with the size of the series.
   */
  public long getCountOfAllValues(long foreignId)
  {
    long resultValue = 0;
    String where = new StringBuilder().append(ValuesTable.FKEY_TO_MESSREIHE ).append("='").append(foreignId).append("'").toString();
    Cursor result = dbAdapter.query(ValuesTable.TABLE_NAME, null, where);
    if (result != null)
    {
      result.moveToFirst();
      resultValue = result.getCount();
      result.close();
    }

    return resultValue;
  }

  public long deleteAllValuesOf(long foreignKeyOfMessreihe)
  {
    return dbAdapter.deleteRows(TABLE_NAME, FKEY_TO_MESSREIHE + "=?", new String[]{String.valueOf(foreignKeyOfMessreihe)});
  }

  /**
   * The row with the highest line number counts as the last known line, whatever its time stamp.
   * Returns null when the series has no rows or no cursor comes back.
   */
  public ValueDAO getLastKnownLineOfMessreihe(long foreignKeyToMessReihe)
  {
    ValueDAO resultValue = null;
    String query = "SELECT * FROM " + ValuesTable.TABLE_NAME + " WHERE " + ValuesTable.FKEY_TO_MESSREIHE + " = ? ORDER BY " + ValuesTable.LINE_NUMBER + " DESC LIMIT 1";
    Cursor result = dbAdapter.rawQuery(query, new String[]{"" + foreignKeyToMessReihe});
    if (result != null)
    {
      result.moveToFirst();
      if (result.getCount() > 0)
      {
        resultValue = fillValueDAO(result);
      }
      result.close();
    }

    return resultValue;
  }

  /**
   * Pages by position in line-number order, not by line value: firstPaket 20 and maxCountOfValues
   * 10 return the 21st to 30th rows. One mapper, built from the log's version with the data-line
   * layout, is used for every row.
   */
  public ArrayList<ValueDAO> getAllValuesOfSpan(LogFileMetaInfo log, int firstPaket, int maxCountOfValues, boolean newestFirst)
  {
    ArrayList<ValueDAO> resultValue = new ArrayList<>();
    String query = "SELECT * FROM " + ValuesTable.TABLE_NAME + " WHERE " + ValuesTable.FKEY_TO_MESSREIHE + " = ? ";
    if (newestFirst)
    {
      query += "ORDER BY " + ValuesTable.LINE_NUMBER + " DESC ";
    } else
      query += "ORDER BY " + ValuesTable.LINE_NUMBER + " ASC ";

    // A negative maxCountOfValues makes SQLite return every row after the offset.
    query += "LIMIT " + maxCountOfValues + " OFFSET "+ firstPaket ;

    DynamicValuesMapper valuesMapper = new DynamicValuesMapper(log.getVersion(), DynamicValuesMapperType.MESSREIHEN_DATA_LINE);

    Cursor result = dbAdapter.rawQuery(query, new String[]{ "" + log.getMessreihenId() });
    if (result != null)
    {
      result.moveToFirst();
      while (result.isAfterLast() == false)
      {
        ValueDAO valueRow = fillValueDAO(result, valuesMapper);

        resultValue.add(valueRow);
        result.moveToNext();
      }

      result.close();
    }

    return resultValue;
  }

  @NonNull
  private ValueDAO fillValueDAO(Cursor result, DynamicValuesMapper mapper)
  {
    ValueDAO row = new ValueDAO(lookupAmlogVersionByFkId(result));
    row.setStatusValid(dbAdapter.getLongValueFromCursor(result, ValuesTable.STATUS_IS_VALID) == 1);
    row.setStatus((int) dbAdapter.getLongValueFromCursor(result, ValuesTable.STATUS));
    row.setMessreihenType(dbAdapter.getLongValueFromCursor(result, ValuesTable.TYPE) == 10 ? MessreihenType.MESSWERTE : MessreihenType.STATISTIK);
    row.setLineNumber((int) dbAdapter.getLongValueFromCursor(result, ValuesTable.LINE_NUMBER));
    row.setMessreihenNummer((int) dbAdapter.getLongValueFromCursor(result, ValuesTable.MESSREIHEN_NUMBER));
    row.setTimeStamp(dbAdapter.getLongValueFromCursor(result, ValuesTable.TIME_STAMP_UTC));
    row.setCRC(dbAdapter.getStringValueFromCursor(result, ValuesTable.CRC));

    if (row.getType() == MessreihenType.MESSWERTE)
    {
      int countOfValues = mapper.getCountOfElements();
      for (int i = 1; i <= countOfValues; ++i)
      {
        double value = dbAdapter.getDoubleValueFromCursor(result, VALUE_SLOT_PREFIX + i);
        row.setDynamicValueOfSlot(i, value);
      }
    }
    return row;
  }

  /**
   * Changes each MessreihenMetaInfo in place and returns the same list, running one query per
   * series to find its highest stored line. A series counts as complete only when that line equals
   * getLastLineNumber: 500 against 500 gives true, while 499 or no stored rows gives false.
   */
  public MessreihenMetaInfoList updateMessReihenInfoAboutDownloadState(MessreihenMetaInfoList metaInfoList)
  {
    int countOfMessreihen = metaInfoList.getCount();
    for( int i = 0 ; i < countOfMessreihen ; ++i )
    {
      MessreihenMetaInfo messreihenInfo = metaInfoList.getMessreihenInfoByIndex(i);
      messreihenInfo.getValuesCount();

      ValueDAO lastKnownDatalineOfMessreihe = getLastKnownLineOfMessreihe(messreihenInfo.getId());
      if( lastKnownDatalineOfMessreihe != null )
      {
        messreihenInfo.setCompletelyDownloaded(lastKnownDatalineOfMessreihe.getLineNumber() == messreihenInfo.getLastLineNumber());
      }
      else
      {
        messreihenInfo.setCompletelyDownloaded(false);


      }
    }
    return metaInfoList;
  }

  public ArrayList<ValueDAO> getAllValuesFromTo(LogFileMetaInfo log, int lineNumberFrom, int count, boolean newestFirst)
  {
    ArrayList<ValueDAO> resultValue = new ArrayList<>();
    String query = "SELECT * FROM " + ValuesTable.TABLE_NAME + " WHERE " + ValuesTable.FKEY_TO_MESSREIHE + " = ? AND " + ValuesTable.LINE_NUMBER + ">=? AND " + ValuesTable.LINE_NUMBER + "<=? ";
    if (newestFirst)
    {
      query += "ORDER BY " + ValuesTable.LINE_NUMBER + " DESC ";
    } else
      query += "ORDER BY " + ValuesTable.LINE_NUMBER + " ASC ";

    DynamicValuesMapper valuesMapper = new DynamicValuesMapper(log.getVersion(), DynamicValuesMapperType.MESSREIHEN_DATA_LINE);

    Cursor result = dbAdapter.rawQuery(query, new String[]{ "" + log.getMessreihenId(), ""+ lineNumberFrom, "" + (lineNumberFrom + count - 1)});
    if (result != null)
    {
      result.moveToFirst();
      while (result.isAfterLast() == false)
      {
        ValueDAO valueRow = fillValueDAO(result, valuesMapper);

        resultValue.add(valueRow);
        result.moveToNext();
      }

      result.close();
    }

    return resultValue;
  }

  /**
   * The stored VERSION_ID is narrowed to int and resolved through GlobalVersions. What comes back
   * for an unknown id depends on that lookup.
   */
  private AmlogVersion lookupAmlogVersionByFkId(Cursor result)
  {
    int fk = (int) dbAdapter.getLongValueFromCursor(result, ValuesTable.VERSION_ID);
    return GlobalVersions.getAmlogVersion(fk);

  }

}
