/*
 * Stores per-device display and scaling settings in the DeviceExtras table, keyed by a BLEDevices
 * row id. Calibration objects come in through addEntry, which stamps the current time, and through
 * updateEntry, which stamps a time the caller gives. getDeviceExtras reads a row back as a
 * DeviceExtras. Neither write path checks for an existing row, so doesEntryExistsFor is how a
 * caller chooses between adding and updating.
 */
package app.cytelin.com.bluedanble.database;

import android.content.ContentValues;
import android.database.Cursor;

import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.datatypes.Calibration;
import app.cytelin.com.bluedanble.datatypes.DeviceExtras;

import org.joda.time.DateTime;

public class DeviceExtrasTable extends EsysBaseDatabaseTable
{
    /* Variables for our DeviceExtras database table and its columns. */
    public static final String TABLE_NAME     = "DeviceExtras";  // our DeviceExtras table name

    public static final String ROW_ID                           = "_id";

    /**
     * Holds the BLEDevices _id this row belongs to, as the create statement's foreign key
     * declares; every read, update and delete selects rows by this column.
     */
    public final static String FKEY_TO_BLEDEVICE_ID    = "fkIdToRawValue";

    public static final String NACH_KOMMA_STELLEN    = "Nachkommastellen";
    public static final String UNIT                   = "Unit";
    /**
     * The two range columns and the two ADC columns are written from Calibration getters and read
     * back as long values that getDeviceExtras narrows to int.
     */
    public static final String MESSBEREICH_MIN        = "MessbereichMin";
    public static final String MESSBEREICH_MAX        = "MessbereichMax";
    public static final String ADC_MIN        = "AdcMin";
    public static final String ADC_MAX                = "AdcMax";

    /**
     * Written as the String from TimeUtils.formatTimeForDB, not as epoch millis, even though the
     * column is declared DATE.
     */
    public static final String DATE_OF_INSERTION_UTC  = "insertedUTC";


    private static String TAG = DeviceExtrasTable.class.getSimpleName();

    /*
     * Public Method for CreateStatement
     */
    public static String getSQLCreateTableStatement()
    {
        // Builds the DDL by plain concatenation of the column constants into one CREATE TABLE
        // statement ending in a semicolon, with _id as an autoincrementing integer key.
        StringBuilder createStatement = new StringBuilder();
        createStatement.append("CREATE ");
        createStatement.append("TABLE ");
        createStatement.append(TABLE_NAME);
        createStatement.append(" (");
        createStatement.append(ROW_ID);
        createStatement.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");

        createStatement.append(FKEY_TO_BLEDEVICE_ID);
        createStatement.append(" INTEGER, ");
        createStatement.append(NACH_KOMMA_STELLEN);
        createStatement.append(" INTEGER, ");
        createStatement.append(UNIT);
        createStatement.append(" STRING, ");
        createStatement.append(MESSBEREICH_MAX);
        createStatement.append(" INTEGER, ");
        createStatement.append(MESSBEREICH_MIN);
        createStatement.append(" INTEGER, ");
        createStatement.append(ADC_MIN);
        createStatement.append(" INTEGER, ");
        createStatement.append(ADC_MAX);
        createStatement.append(" INTEGER, ");
        createStatement.append(DATE_OF_INSERTION_UTC);
        createStatement.append(" DATE, ");
        // The foreign key clause has to follow every column definition, so it is appended last;
        // the referenced table and column are literal text here, not constants.
        createStatement.append("FOREIGN KEY(");
        createStatement.append(FKEY_TO_BLEDEVICE_ID);
        createStatement.append(") REFERENCES ");
        createStatement.append("BLEDevices");
        createStatement.append("(");
        createStatement.append("_id");
        createStatement.append("));");

        return createStatement.toString();
    }

    //-----------------------------------------------------------------------------------------------------------------------------

    public DeviceExtrasTable(DataBaseAdapter dbAdapter)
    {
        super(dbAdapter);
    }

    //-----------------------------------------------------------------------------------------------------------------------------

    public long getCount()
    {
        // Fetches every row and takes the cursor's row count; with a null cursor the result stays
        // 0.
        long count=0;

        Cursor cursor = dbAdapter.query(TABLE_NAME, null, null);

        if (null != cursor)
        {
            cursor.moveToFirst();
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    //-----------------------------------------------------------------------------------------------------------------------------

    public DeviceExtras getDeviceExtras(long fkIdOfBleDevice)
    {
        // Stays null when no row matches or the query yields no cursor.
        DeviceExtras extras = null;

        // The id is a long, so concatenating it into the selection gives only digits and an
        // optional minus sign.
        Cursor cursor = this.dbAdapter.query(TABLE_NAME, null,FKEY_TO_BLEDEVICE_ID + " = " + fkIdOfBleDevice );
        if(null != cursor && cursor.getCount() > 0)
        {
            // Only the first matching row is read; any further rows for the same device are
            // ignored.
            cursor.moveToFirst();
            // es gibt (nur) einen Eintrag ?
            int nkStellen   = (int) this.dbAdapter.getLongValueFromCursor(cursor, NACH_KOMMA_STELLEN);
            String unit     = this.dbAdapter.getStringValueFromCursor(cursor, UNIT);

            // Each value is read as a long and cast to int, which keeps only its low 32 bits.
            int messbereichMin     = (int) this.dbAdapter.getLongValueFromCursor(cursor, MESSBEREICH_MIN);
            int messbereichMax     = (int) this.dbAdapter.getLongValueFromCursor(cursor, MESSBEREICH_MAX);
            int adcMin             = (int) this.dbAdapter.getLongValueFromCursor(cursor, ADC_MIN );
            int adcMax             = (int) this.dbAdapter.getLongValueFromCursor(cursor, ADC_MAX );

            // The device id in the result is the caller's argument, not a value re-read from the
            // row.
            extras = new DeviceExtras(fkIdOfBleDevice,nkStellen,unit,messbereichMin,messbereichMax,adcMin,adcMax);
        }
        if(null != cursor)
        {
            cursor.close();
        }

        return extras;
    }

    //-----------------------------------------------------------------------------------------------------------------------------

    public boolean doesEntryExistsFor( long fkIdOfBleDevice )
    {
        boolean entryExists = false;

        // Uses the same selection as getDeviceExtras and is true as soon as at least one row
        // matches, so duplicates still count as existing.
        Cursor cursor = this.dbAdapter.query(TABLE_NAME, null,FKEY_TO_BLEDEVICE_ID + " = " + fkIdOfBleDevice );
        if(null != cursor && cursor.getCount() > 0)
        {
             entryExists = true;
        }
        if(null != cursor)
        {
            cursor.close(); // cursor nicht vergessen, auch bei leerer Abfrage
        }

        return entryExists;
    }


    //-----------------------------------------------------------------------------------------------------------------------------

    public int deleteEntryFor(int fkIdOfBleDevice)
    {
        // Unlike the reads, the id goes in as a bound ? argument; the result is the number of rows
        // removed, 0 when none matched.
        return dbAdapter.deleteRows(TABLE_NAME, FKEY_TO_BLEDEVICE_ID +"= ? ", new String[]{String.valueOf(fkIdOfBleDevice)});
    }

    //-----------------------------------------------------------------------------------------------------------------------------

    public boolean updateEntry(long fkIdOfBleDevice, Calibration update, DateTime receivedDate)
    {
        // Stays false for a null Calibration or when no row was changed.
        boolean success = false;

        if( null != update )
        {
            // The device column is not put, so an update never moves a row to another device.
            ContentValues contentValues = new ContentValues();

            contentValues.put(NACH_KOMMA_STELLEN,update.getNachkommaStellen());
            contentValues.put(UNIT,update.getUnit());

            // receivedDate must be non-null, because getMillis is called on it without a check.
            String timeStampUTC = TimeUtils.formatTimeForDB(receivedDate.getMillis());
            contentValues.put(DATE_OF_INSERTION_UTC, timeStampUTC);

            contentValues.put(MESSBEREICH_MIN,update.getMessBereichMin());
            contentValues.put(MESSBEREICH_MAX,update.getMessBereichMax());

            contentValues.put(ADC_MIN,update.getAdcMin());
            contentValues.put(ADC_MAX,update.getAdcMax());

            // The key column name and the id as text are passed separately, and the adapter builds
            // the row match from them.
            long updatedRows = dbAdapter.update(TABLE_NAME, contentValues, FKEY_TO_BLEDEVICE_ID,fkIdOfBleDevice + "");

            if( updatedRows > 0)
            {
                success = true;
            }
        }
        return success;
    }

    //-----------------------------------------------------------------------------------------------------------------------------

    public boolean addEntry(long fkRowIdOfDevice, Calibration calibration)
    {
        // No row is written for a null calibration; otherwise the result is whatever
        // insertRowIntoDatabase reports.
        boolean success = false;

        if( null != calibration )
        {
            ContentValues contentValues = new ContentValues();

            contentValues.put(FKEY_TO_BLEDEVICE_ID,fkRowIdOfDevice);

            contentValues.put(NACH_KOMMA_STELLEN,calibration.getNachkommaStellen());
            contentValues.put(UNIT,calibration.getUnit());

            // The insertion time is the moment of this call, unlike updateEntry, which uses the
            // caller's received time.
            String timeStampUTC = TimeUtils.formatTimeForDB(DateTime.now().getMillis());
            contentValues.put(DATE_OF_INSERTION_UTC, timeStampUTC);

            contentValues.put(MESSBEREICH_MIN,calibration.getMessBereichMin());
            contentValues.put(MESSBEREICH_MAX,calibration.getMessBereichMax());

            contentValues.put(ADC_MIN,calibration.getAdcMin());
            contentValues.put(ADC_MAX,calibration.getAdcMax());

            success = dbAdapter.insertRowIntoDatabase(TABLE_NAME, contentValues);
        }
        return success;
    }

}
