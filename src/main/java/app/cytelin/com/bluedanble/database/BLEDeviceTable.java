/*
 * Stores one row per Bluetooth LE logger in the BLEDevices SQLite table and reads it back by MAC
 * address or serial number. Every method goes through the dbAdapter field from the base class. Its
 * query method places the returned cursor on the first row, so single-value lookups read that row
 * directly and then close the cursor. addOrUpdateEntry writes scan results,
 * setAliasForSerialNumber changes only the alias, and getAllDevices rebuilds GUIBLEDevice objects
 * for rows updated within a given number of days. The creation SQL is exposed statically so
 * DbHelper can run it when the database is first created.
 */
package app.cytelin.com.bluedanble.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import app.cytelin.com.bluedanble.AmlogApplication;
import app.cytelin.com.bluedanble.Utilities.BlueDANTypeParser;
import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.bluetooth.IEsysBluetoothDevice;
import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;
import app.cytelin.com.bluedanble.datatypes.LoggerType;
import app.cytelin.com.bluedanble.logger.UnknownLogger;
import app.cytelin.com.bluedanble.models.BLEDeviceWorkingState;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class BLEDeviceTable extends EsysBaseDatabaseTable
{
    private static final String TAG = BLEDeviceTable.class.getSimpleName();
    public static final String TABLE_NAME = "BLEDevices";

    /* Standartspaltennamen
     * ROW_ID sollte unique, automatisch erhöhend & primary key sein */
    public static final String ROW_ID = "_id";
    /**
     * Rows are matched on this column when updating, but the schema sets no UNIQUE constraint; one
     * row per device holds only because addOrUpdateEntry tries an update before it inserts.
     */
    public static final String UNIQUE_DEVICE_ID = "deviceId";
    public static final String NAME = "name";
    public static final String LOGGER_TYPE = "type";
    public static final String SERIAL_NUMBER = "serialNumber";
    public static final String ALIAS_NAME = "alias";
    public static final String DATE_OF_INSERTION_UTC = "insertedUTC";
    public static final String DATE_OF_UPDATE_UTC = "updatedUTC";
    /**
     * Raw scan record bytes from the latest scan, stored as a BLOB and handed to GUIBLEDevice in
     * getAllDevices.
     */
    public static final String LAST_SCAN_RECORDING = "ExtrasOnScan";


    /**
     * Builds CREATE TABLE BLEDevices (_id INTEGER PRIMARY KEY AUTOINCREMENT, deviceId
     * TEXT,serialNumber TEXT,insertedUTC DATE, ... ExtrasOnScan BLOB); DbHelper runs it only when
     * the database is created, so a column added here reaches existing installs only through a
     * version bump and onUpgrade.
     */
    public static String getSQLCreateTableStatement()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append(TABLE_NAME);
        sb.append(" (");

        //Standardfelder
        sb.append(ROW_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,").append(" ");
        sb.append(UNIQUE_DEVICE_ID).append(" TEXT,");

        //Extratable fields
        sb.append(SERIAL_NUMBER).append(" TEXT,");

        //Spezifische Spalten
        sb.append(DATE_OF_INSERTION_UTC).append(" DATE").append(", ");
        sb.append(DATE_OF_UPDATE_UTC).append(" DATE").append(", ");
        sb.append(ALIAS_NAME).append(" TEXT").append(", ");
        sb.append(NAME).append(" TEXT").append(",");
        sb.append(LOGGER_TYPE).append(" TEXT").append(", ");
        sb.append(LAST_SCAN_RECORDING).append(" BLOB");
        sb.append(");");
        return sb.toString();
    }

    /***
     * Constructor
     * @param dataBaseAdapter: open dataBaseAdapter
     */
    public BLEDeviceTable(DataBaseAdapter dataBaseAdapter)
    {
        super(dataBaseAdapter);
    }

    // Escapes a value as SQL string literal
    private static String toSqlLiteral(String value)
    {
        // String.valueOf turns a null argument into the text null, so a null lookup searches for
        // that word rather than throwing; sqlEscapeString quotes the value and doubles embedded
        // quotes, e.g. AB'1 becomes 'AB''1'.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /***
     * Save or updates entry in database
     * @param bleDevice
     */
    public void addOrUpdateEntry(IEsysBluetoothDevice bleDevice)
    {
        if(bleDevice != null)
        {
            ContentValues rows = new ContentValues();

            //unique MAC ID
            rows.put(UNIQUE_DEVICE_ID, bleDevice.getDeviceID());
            //SerienNummer
            rows.put(SERIAL_NUMBER, bleDevice.getSerialNumber());
            //Originalname
            rows.put(NAME, bleDevice.getName());
            //Extras
            rows.put(LAST_SCAN_RECORDING, bleDevice.getScanRecord());
            //LOGGER TYPE
            rows.put(LOGGER_TYPE, bleDevice.getType().getType().toString());
            //Last Updated time

            String updatedAtUTC = TimeUtils.formatTimeForDB(bleDevice.getLastUpdateTime());
            // The same formatted time is used as the update time here and, on insert, as the
            // insertion time.
            rows.put(DATE_OF_UPDATE_UTC, updatedAtUTC);

            //UPDATE if existing
            int update = dbAdapter.update(TABLE_NAME, rows, UNIQUE_DEVICE_ID, bleDevice.getDeviceID());
            if(update > 0)
            {
                Log.v(TAG, "Updated");
            }
            else
            {
                //Inserted User Defined Name
                rows.put(ALIAS_NAME, bleDevice.getAliasName());
                //Insertion date time
                rows.put(DATE_OF_INSERTION_UTC, updatedAtUTC);
                rows.put(DATE_OF_UPDATE_UTC, updatedAtUTC);
                if(dbAdapter.insertRowIntoDatabase(TABLE_NAME, rows))
                {
                    Log.v(TAG, "Inserted");
                }
            }
        }
        else
        {
            Log.w(TAG, "Add Entry called with null device");
        }
    }

    /**
     * Exports only when the application context exists and resolves a path for the database file;
     * DataBaseAdapter.exportDatabase writes the copy under external storage with the given file
     * name.
     */
    private void exportDBIfPossible(String fileName)
    {
        Context appCtx = AmlogApplication.getContext();
        if (appCtx != null)
        {
            if (appCtx.getDatabasePath(DbHelper.DATABASE_NAME) != null)
            {
                dbAdapter.exportDatabase(fileName);
            }
        }
    }

    /***
     * Returns true if the MAC address is known in the db
     * @param deviceAddress: MAC Address of the Device
     * @return true or false
     */
    public boolean isKnownDeviceAddress(String deviceAddress)
    {
        boolean deviceKnown = false;
        // Only the row count is used; any count above zero means the address is known.
        Cursor cursorDevice = dbAdapter.query(TABLE_NAME, new String[] { UNIQUE_DEVICE_ID}, UNIQUE_DEVICE_ID + "=" + toSqlLiteral(deviceAddress));
       
        if (cursorDevice != null)
        {
            if (cursorDevice.getCount() > 0)
            {
                deviceKnown = true;
            }
            cursorDevice.close();
        }
        return deviceKnown;
    }

    /***
     * Returns the serial number of a device for the given mac address or null if a device could not be found
     * @param deviceMacAdress: MAC address to look for
     * @return: Serial Number or null
     */
    public String getSerialNumberForMacAddress(String deviceMacAdress)
    {
        String deviceSerial = null;
        Cursor cursorDevice = dbAdapter.query(TABLE_NAME, new String[] { UNIQUE_DEVICE_ID, SERIAL_NUMBER}, UNIQUE_DEVICE_ID + "=" + toSqlLiteral(deviceMacAdress));

        if (cursorDevice != null)
        {
            if (cursorDevice.getCount() > 0)
            {
                // Reads the first matching row, where query has already placed the cursor; if
                // several rows share the MAC address, the others are ignored.
                deviceSerial = dbAdapter.getStringValueFromCursor(cursorDevice, SERIAL_NUMBER);
            }
        }

        if(cursorDevice != null)
        {
            cursorDevice.close();
        }
        return deviceSerial;
    }

    public LoggerType getLoggerTypeForSerialNumber(String serialNumber)
    {
        // Starts as UnknownLogger so a missing row or a null cursor still yields a usable type.
        LoggerType type = new UnknownLogger();
        Cursor loggerTypeCursor = dbAdapter.query(TABLE_NAME, new String[] {SERIAL_NUMBER, LOGGER_TYPE}, SERIAL_NUMBER + "=" + toSqlLiteral(serialNumber));

        if (loggerTypeCursor != null)
        {
            if (loggerTypeCursor.getCount() > 0)
            {
                String loggerType = dbAdapter.getStringValueFromCursor(loggerTypeCursor, LOGGER_TYPE);
                type = BlueDANTypeParser.parseType(loggerType);
            }
        }

        if(loggerTypeCursor != null)
        {
            loggerTypeCursor.close();
        }
        return type;
    }

    public String getNameForSerialNumber(String serialNumber)
    {
        // Returns an empty string, not null, when no row has this serial number; the alias lookup
        // below follows the same rule.
        String originalName = "";
        Cursor originalNameCursor = dbAdapter.query(TABLE_NAME, new String[] {SERIAL_NUMBER, NAME}, SERIAL_NUMBER + "=" + toSqlLiteral(serialNumber));

        if (originalNameCursor != null)
        {
            if (originalNameCursor.getCount() > 0)
            {
                originalName = dbAdapter.getStringValueFromCursor(originalNameCursor, NAME);
            }
        }

        if(originalNameCursor != null)
        {
            originalNameCursor.close();
        }
        return originalName;
    }

    public String getAliasForSerialNumber(String serialNumber)
    {
        String aliasName = "";
        Cursor aliasCursor = dbAdapter.query(TABLE_NAME, new String[] {SERIAL_NUMBER, ALIAS_NAME}, SERIAL_NUMBER + "=" + toSqlLiteral(serialNumber));

        if (aliasCursor != null)
        {
            if (aliasCursor.getCount() > 0)
            {
                aliasName = dbAdapter.getStringValueFromCursor(aliasCursor, ALIAS_NAME);
            }
        }

        if(aliasCursor != null)
        {
            aliasCursor.close();
        }
        return aliasName;
    }

    public ArrayList<GUIBLEDevice> getAllDevices(long maxAgeInDays, DeviceExtrasTable deviceExtrasTable)
    {
        ArrayList<GUIBLEDevice> devices = new ArrayList<GUIBLEDevice>();
        DateTime now = DateTime.now();
        // maxAgeInDays is a long, so the product is computed in long arithmetic; 7 days gives 7 *
        // 86,400,000 = 604,800,000 ms before now.
        DateTime oldestDateForDevice = new DateTime(now.getMillis() - (maxAgeInDays * 24 * 3600 * 1000));
        String timeFormated = TimeUtils.formatTimeForDB(oldestDateForDevice.getMillis());
        Log.e(TAG, "Time formatted: " + timeFormated);

        Cursor devicesCursors = null;

        // The cutoff is compared as text with the stored update time, which orders correctly only
        // while both use the same fixed-width layout, the yyyy-MM-dd HH:mm:ss pattern parsed
        // below.
        devicesCursors = dbAdapter.query(TABLE_NAME, null, DATE_OF_UPDATE_UTC + ">\"" + timeFormated + "\"");

        // On an empty result isAfterLast is true at once, so the loop is skipped and an empty list
        // is returned.
        devicesCursors.moveToFirst();
        while (!devicesCursors.isAfterLast())
        {
            String serial = dbAdapter.getStringValueFromCursor(devicesCursors, SERIAL_NUMBER);
            String mac = dbAdapter.getStringValueFromCursor(devicesCursors, UNIQUE_DEVICE_ID);
            // Signal strength is not stored, so every read-back device starts at 0.
            int rssi = 0;
            byte[] lastScanBytes = dbAdapter.getBlobValueFromCursor(devicesCursors, LAST_SCAN_RECORDING);
            String aliasName = dbAdapter.getStringValueFromCursor(devicesCursors, ALIAS_NAME);
            DateTime dateOfLastUpdate = TimeUtils.getDateTime(dbAdapter.getStringValueFromCursor(devicesCursors, DATE_OF_UPDATE_UTC), "yyyy-MM-dd HH:mm:ss");
            LoggerType type = BlueDANTypeParser.parseType(dbAdapter.getStringValueFromCursor(devicesCursors, LOGGER_TYPE));

            GUIBLEDevice readbackDevice = new GUIBLEDevice(serial, mac, rssi, lastScanBytes);
            readbackDevice.setAliasName(aliasName);
            readbackDevice.setOriginalName(dbAdapter.getStringValueFromCursor(devicesCursors, NAME));
            // Connection start time and working state are not persisted, so each read-back device
            // gets epoch 0 and NONE.
            readbackDevice.setConnectingStartTime(new DateTime(0L));
            readbackDevice.setLastUpdateTime(dateOfLastUpdate.getMillis());
            readbackDevice.setLoggerType(type);
            readbackDevice.setWorkingState(BLEDeviceWorkingState.NONE);
            devices.add(readbackDevice);
            devicesCursors.moveToNext();
        }
        devicesCursors.close();
        return devices;
    }

    /**
     * Returns the number of rows changed: 0 when the serial number is unknown, more than 1 if
     * several rows share it.
     */
    public int setAliasForSerialNumber(String serialNumber, String myAliasName)
    {
        ContentValues rowValues = new ContentValues();
        rowValues.put(ALIAS_NAME, myAliasName);
        return dbAdapter.update(TABLE_NAME, rowValues, SERIAL_NUMBER, serialNumber);
    }

    public long getRowIdOfDevice(String serialNumber)
    {
        // Stays -1 when no row has this serial number or the query returns no cursor.
        long rowID =-1;
        Cursor cursor = dbAdapter.query(TABLE_NAME, new String[]{BLEDeviceTable.ROW_ID, SERIAL_NUMBER}, SERIAL_NUMBER + "=" + toSqlLiteral(serialNumber));

        if(cursor != null && cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            rowID = dbAdapter.getLongValueFromCursor(cursor, ROW_ID);
        }
        if(cursor != null)
        {
            cursor.close();
        }
        return rowID;
    }

    public long getCount()
    {
        long Count = 0;
        // Counts by fetching every row ID and taking the cursor's size; returns 0 if the query
        // gives no cursor.
        Cursor cursor = dbAdapter.query(TABLE_NAME, new String[]{BLEDeviceTable.ROW_ID}, null);

        if(cursor != null)
        {
            Count = cursor.getCount();
            cursor.close();
        }

        return Count;
    }

}
