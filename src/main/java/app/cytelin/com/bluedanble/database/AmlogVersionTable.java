/*
 * Keeps a table of known logger version descriptions, seeded from three hardcoded entries every
 * time the class is constructed. Rows are matched by their full version name, so building the
 * object again updates those rows instead of adding duplicates. fetchAllVersions rebuilds
 * AmlogVersion objects from the table using each row id as their id, whereas the hardcoded list
 * carries -1 in that position.
 */
package app.cytelin.com.bluedanble.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.datatypes.AmlogVersion;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class AmlogVersionTable extends EsysBaseDatabaseTable {
    private static final String TAG = AmlogVersionTable.class.getSimpleName();

    public static final String TABLE_NAME = "AmlogVersions";

    public static final String ROW_ID = "_id";
    public static final String DATE_OF_INSERTION_UTC = "insertedUTC";
    public static final String FULL_VERSION_NAME = "FullName";
    /**
     * The firmware version is stored in the column named serialNumber, and the hardware version in
     * the column named updatedUTC. Queries must use these constants rather than the literal column
     * names.
     */
    public static final String FIRMWARE_VERSION = "serialNumber";
    public static final String HARDWARE_VERSION = "updatedUTC";
    public static final String PROTOCOL = "ProtokollNr";

    /**
     * In-memory seed list filled by populateKnownAmlogVersions and returned unchanged by
     * getHardCodedAmlogVersions.
     */
    private ArrayList<AmlogVersion> amlogVersions = new ArrayList<>();

    public static String getSQLCreateTableStatement() {
        return
                "CREATE TABLE " + TABLE_NAME + " (" +
                        ROW_ID +                                " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        DATE_OF_INSERTION_UTC +                 " DATE, " +
                        PROTOCOL +                              " INTEGER, " +
                        FIRMWARE_VERSION +                      " TEXT, " +
                        HARDWARE_VERSION +                      " TEXT, " +
                        FULL_VERSION_NAME +                     " TEXT" +
                        ");";
    }

    /**
     * Upserts the seed entries during construction, so creating this object writes to the
     * database.
     */
    public AmlogVersionTable(DataBaseAdapter dataBaseAdapter) {
        super(dataBaseAdapter);
        populateKnownAmlogVersions();
        for(AmlogVersion currentAmlogVersion : amlogVersions){
            addEntry(currentAmlogVersion);
        }
    }

    /**
     * Appends without clearing the list. The constructor and getHardCodedAmlogVersions call it
     * only while the list is empty, so the three entries appear once.
     */
    private void populateKnownAmlogVersions() {
        amlogVersions.add(new AmlogVersion("AMLOG-TRANSPORT-MONITORING-2 H:1.3.MSP430F149 F:1.08 ESYS GmbH Berlin 02. Juni 2016", "1.3.MSP430F149", "1.08", 1, -1));
        amlogVersions.add(new AmlogVersion("AMLOG-TRANSPORT-MONITORING-2 H:1.3.MSP430F149 F:1.09 ESYS GmbH Berlin 13. Juni 2016", "1.3.MSP430F149", "1.09", 1, -1));
        amlogVersions.add(new AmlogVersion("AMLOG-TRANSPORT-MONITORING-2 H:1.3.MSP430F149 F:1.09 ESYS GmbH Berlin -Unknown Date-", "1.3.MSP430F149", "1.10", 1, -1));
    }

    /**
     * Returns this table's own list object, so callers share and can change its contents.
     */
    public ArrayList<AmlogVersion> getHardCodedAmlogVersions(){
        if(amlogVersions.size() <= 0){
            populateKnownAmlogVersions();
        }
        return amlogVersions;
    }

    /**
     * Upsert keyed on the full version name: the update runs first, and a new row is inserted only
     * when it reports no changed rows. Returns the insert result, or -1 when an existing row was
     * updated or device is null.
     */
    public long addEntry(AmlogVersion device){
        long insertedId = -1;
        if(device != null) {
            ContentValues contentValues = new ContentValues();

            DateTime dateTime = DateTime.now();
            // The insertion time is stored as text through TimeUtils.formatTimeForDB, not as raw
            // milliseconds.
            contentValues.put(AmlogVersionTable.DATE_OF_INSERTION_UTC, TimeUtils.formatTimeForDB(dateTime.getMillis()));

            contentValues.put(AmlogVersionTable.PROTOCOL, device.getProtocolVersion());
            contentValues.put(AmlogVersionTable.FIRMWARE_VERSION, device.getFirmwareVersion());
            contentValues.put(AmlogVersionTable.HARDWARE_VERSION, device.getHardwareVersion());
            contentValues.put(AmlogVersionTable.FULL_VERSION_NAME, device.getName());

            if(dbAdapter.update(TABLE_NAME, contentValues, AmlogVersionTable.FULL_VERSION_NAME, device.getName()) <= 0) {
                insertedId = dbAdapter.insertRowIntoDatabaseForRowId(TABLE_NAME, contentValues);
            }
        } else {
            Log.w(TAG, "Add Entry called with null device");
        }
        return insertedId;
    }

    /**
     * Reads every row without a filter. An empty table gives an empty list, since isAfterLast is
     * then true at once.
     */
    public List<AmlogVersion> fetchAllVersions() {
        List<AmlogVersion> amlogVersionList = new ArrayList<>();

        Cursor cursor = dbAdapter.query(AmlogVersionTable.TABLE_NAME, null, null);
        if(cursor != null) {
            cursor.moveToFirst();

            while(cursor.isAfterLast() == false){
                long versionId = dbAdapter.getLongValueFromCursor(cursor, AmlogVersionTable.ROW_ID);
                int protocol = (int) dbAdapter.getLongValueFromCursor(cursor, AmlogVersionTable.PROTOCOL);
                String fullName = dbAdapter.getStringValueFromCursor(cursor, AmlogVersionTable.FULL_VERSION_NAME);
                String firmwareVersionName = dbAdapter.getStringValueFromCursor(cursor, AmlogVersionTable.FIRMWARE_VERSION);
                String hardwareVersionName = dbAdapter.getStringValueFromCursor(cursor, AmlogVersionTable.HARDWARE_VERSION);
                // The row id becomes the version id in the last argument, and hardware comes
                // before firmware, matching the seed entries' argument order.
                amlogVersionList.add(new AmlogVersion(fullName, hardwareVersionName, firmwareVersionName, protocol, versionId));

                cursor.moveToNext();
            }
            cursor.close();
        }
        return amlogVersionList;
    }
}
