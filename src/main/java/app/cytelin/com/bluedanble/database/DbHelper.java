/*
 * Opens the app's SQLite database through SQLiteOpenHelper, creating all ten tables on first use
 * and adding the alarm table when upgrading from version 1. DataBaseAdapter holds an instance and
 * routes file import, export and transaction calls here. Import and export copy the database file
 * byte for byte and then call getWritableDatabase, so the helper opens the copied file and runs
 * its version check on it.
 */
package app.cytelin.com.bluedanble.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.cytelin.com.bluedanble.Utilities.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DbHelper extends SQLiteOpenHelper
{
    private static final String TAG = DbHelper.class.getSimpleName();

    public final static String  DATABASE_NAME = "bluedandb";
    /**
     * Fixed file location used only by the one-argument importDatabase; the two-argument form
     * takes its target path from the caller.
     */
    public static String DB_FILEPATH = "/data/data/app.cytelin.com.esys.bluedanble/databases/" + DATABASE_NAME;

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases with the stored and
     * the new version numbers.
     */
    private static final int DATABASE_VERSION = 2;

    public DbHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs on every open before onCreate or onUpgrade, so foreign keys are enforced on each
     * connection.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Log.d(TAG, "Create Database under: " + db.getPath());
        db.execSQL(BLEDeviceTable.getSQLCreateTableStatement());
        db.execSQL(OnlineValuesRawTable.getSQLCreateTableStatement());
        db.execSQL(OnlineValuesTable.getSQLCreateTableStatement());
        db.execSQL(MessReihenTable.getSQLCreateTableStatement());
        db.execSQL(LimitsTable.getSQLCreateTableStatement());
        db.execSQL(TimedValuesTable.getSQLCreateTableStatement());
        db.execSQL(DeviceExtrasTable.getSQLCreateTableStatement());
        db.execSQL(MessreihenZeilenTable.getSQLCreateTableStatement());
        db.execSQL(ValuesTable.getSQLCreateTableStatement());
        db.execSQL(AlarmTable.getSQLCreateTableStatement());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

        // Using <= lets this step run for any older version; a version 1 database gains the alarm
        // table, while a fresh install gets it from onCreate instead.
        if (oldVersion <= 1)
        {
            upgradeToVersion2(db);
        }
    }

    private void upgradeToVersion2(SQLiteDatabase db)
    {
        db.execSQL(AlarmTable.getSQLCreateTableStatement());
    }

    public boolean importDatabase(String dbPath) throws IOException
    {
        // Close the SQLiteOpenHelper so it will commit the created empty
        // database to internal storage.
        close();
        File newDb = new File(dbPath);
        File oldDb = new File(DB_FILEPATH);
        if (newDb.exists()) {
            FileUtils.copyFile(new FileInputStream(newDb), new FileOutputStream(oldDb));
            // Access the copied database so SQLiteHelper will cache it
            // and mark it as created.
            SQLiteDatabase dataBase = getWritableDatabase();
            if (dataBase != null)
            {
                dataBase.close();
            }
            return true;
        }
        return false;
    }

    public boolean importDatabase(String dataBasePath, String toDbPath) throws IOException
    {
        // Close the SQLiteOpenHelper so it will commit the created empty
        // database to internal storage.
        close();
        File newDb = new File(dataBasePath);
        File oldDb = new File(toDbPath);
        if (newDb.exists()) {
            // Overwrites the file at toDbPath with the source; DataBaseAdapter.importDBIfItExists
            // reaches this form with its own target path.
            FileUtils.copyFile(new FileInputStream(newDb), new FileOutputStream(oldDb));
            // Access the copied database so SQLiteHelper will cache it
            // and mark it as created.
            SQLiteDatabase dataBase = getWritableDatabase();
            if (dataBase != null)
            {
                dataBase.close();
            }
            return true;
        }
        return false;
    }

    public boolean exportDatabase(String currentPathDb, String toPath) throws IOException
    {
        File oldDb = new File(currentPathDb);
        File newDb = new File(toPath);
        if (oldDb.exists()) {
            FileUtils.copyFile(new FileInputStream(oldDb), new FileOutputStream(newDb));
            // Reopens the database after the copy so the helper again holds an open connection;
            // the returned object is not needed here.
            getWritableDatabase();
            return true;
        }
        return false;
    }

    public void beginTransaction()
    {
        // getWritableDatabase returns the helper's cached connection while it is open, so begin,
        // setTransactionSuccessful and end act on the same database; they must be called in that
        // order on one thread, with end called in every case.
        SQLiteDatabase dataBase = getWritableDatabase();
        if(dataBase != null)
        {
            dataBase.beginTransaction();
        }
    }

    public void endTransaction()
    {
        SQLiteDatabase dataBase = getWritableDatabase();
        if(dataBase != null)
        {
            dataBase.endTransaction();
        }
    }

    public void setTransactionSuccessful()
    {
        SQLiteDatabase dataBase = getWritableDatabase();
        if(dataBase != null)
        {
            dataBase.setTransactionSuccessful();
        }
    }
}
