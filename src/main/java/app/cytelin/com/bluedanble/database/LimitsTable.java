/*
 * Stores per-channel upper and lower limit settings for a measurement series in the Limits table,
 * with each row tied to a MessReihen row id by a foreign key. addEntry writes one row per call and
 * hasEntryFor tests whether a series has any rows. deletAllValuesOf removes them all, and
 * MessReihenTable.deleteMessreihe uses it when a series is deleted.
 */
package app.cytelin.com.bluedanble.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Class responsible for communicating with the database table LimitsTable
 */
public class LimitsTable extends EsysBaseDatabaseTable {



    private static final String TAG = LimitsTable.class.getSimpleName();


    public static final String ROW_ID = "_id";

        //Column Names
        /**
         * foreign key of the corresponding row in the MessReihen TABLE
         */
        public static final String FKEY_TO_RAW_VALUE = "fkIdToRawValue";
        public static final String CHANNEL_NUMBER = "ChannelId";
        // for the upper limit
        public static final String UPPER_LIMIT_ENABLED = "UpperValueEnabled";
        /**
         * Limit values are stored as text from Double.toString, not as numbers, and the enabled
         * flags are stored as 1 or 0.
         */
        public static final String UPPER_LIMIT = "UpperValue";
        //for the lower limit
        public static final String LOWER_LIMIT_ENABLED = "LowerValueEnabled";
        public static final String LOWER_LIMIT = "LowerValue";




        public static final String TABLE_NAME = "Limits";  // our Limits table



    //-----------------------------------------------------------------------------------------------------------------------------

    public LimitsTable(DataBaseAdapter dbAdapter)
    {
        super(dbAdapter);
    }

    //-----------------------------------------------------------------------------------------------------------------------------

    public static String getSQLCreateTableStatement()
    {
        // Column definitions come first, then a foreign key to MessReihen(_id) taken from
        // MessReihenTable's constants, so a rename there carries over.
        StringBuilder createStatement = new StringBuilder();
        createStatement.append("CREATE ");
        createStatement.append("TABLE ");
        createStatement.append(TABLE_NAME);
        createStatement.append(" (");
        createStatement.append(ROW_ID);
        createStatement.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        createStatement.append(FKEY_TO_RAW_VALUE);
        createStatement.append(" INTEGER, ");
        createStatement.append(CHANNEL_NUMBER);
        createStatement.append(" INTEGER, ");
        createStatement.append(UPPER_LIMIT_ENABLED);
        createStatement.append(" INTEGER, ");
        createStatement.append(UPPER_LIMIT);
        createStatement.append(" STRING, ");
        createStatement.append(LOWER_LIMIT_ENABLED);
        createStatement.append(" INTEGER, ");
        createStatement.append(LOWER_LIMIT);
        createStatement.append(" STRING, ");

        createStatement.append("FOREIGN KEY(");
        createStatement.append(FKEY_TO_RAW_VALUE);
        createStatement.append(") REFERENCES ");
        createStatement.append(MessReihenTable.TABLE_NAME);
        createStatement.append("(");
        createStatement.append(MessReihenTable.ROW_ID);
        createStatement.append("));");

        return createStatement.toString();
    }


    public long addEntry(long foreignKey, int channel, boolean upperLimitEnabled, double upperLimit, boolean lowerLimitEnabled, double lowerLimit) {

        long rowId = 0;


        // Each call inserts a new row without looking for one with the same key and channel, so
        // repeated calls add duplicates.
        ContentValues initialValues =    new ContentValues();

        initialValues.put(FKEY_TO_RAW_VALUE, foreignKey);
        initialValues.put(CHANNEL_NUMBER, channel);

        // Example: upperLimitEnabled true with upperLimit 12.5 gives UpperValueEnabled 1 and
        // UpperValue "12.5"; a disabled limit still stores its value.
        initialValues.put(UPPER_LIMIT_ENABLED, upperLimitEnabled ? 1:0 );
        initialValues.put(UPPER_LIMIT, Double.toString(upperLimit));

        initialValues.put(LOWER_LIMIT_ENABLED,lowerLimitEnabled ? 1:0);
        initialValues.put(LOWER_LIMIT, Double.toString(lowerLimit));

        // Returns the row id from insertRowIntoDatabaseForRowId, replacing the initial 0.
        rowId = dbAdapter.insertRowIntoDatabaseForRowId(TABLE_NAME, initialValues);

        return rowId;
    }

    public boolean hasEntryFor(long fkIdOfBleDevice)
    {

        boolean success= false;



        // Only the key column is fetched because just the row count is used; the result stays
        // false when the query returns no cursor.
        Cursor cursor = this.dbAdapter.query(TABLE_NAME, new String[]{FKEY_TO_RAW_VALUE},FKEY_TO_RAW_VALUE + "=" + String.valueOf(fkIdOfBleDevice) );
        if (cursor != null)
        {
            if(cursor.getCount() >0){
                success = true;
            }else{
                success = false;
            }
            cursor.close();
        }


        return success;
    }


    public long deletAllValuesOf(long fkId) {

        // Removes every limits row of the series in one bound-argument delete and returns how many
        // were removed, 0 if none.
        long deleteCount = dbAdapter.deleteRows(TABLE_NAME, FKEY_TO_RAW_VALUE +"= ? ", new String[]{String.valueOf(fkId)});

        return deleteCount;

    }

}
