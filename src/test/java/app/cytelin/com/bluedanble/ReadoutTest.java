/*
 * End-to-end tests that drive the simulated Phone through the real screens. The Phone starts the
 * app, runs the simulated clock, touches list rows and clicks buttons. The service and the
 * simulated logger exchange commands, and the results are checked in three places. These are the
 * logger's command log, the app's SQLite file, which is opened separately and read-only, and the
 * activity in front. The phone field is shared with the @After hook, which shuts the app's process
 * down, so every test must assign it before it does anything that can fail.
 */
package app.cytelin.com.bluedanble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.cytelin.com.bluedanble.database.BLEDeviceTable;
import app.cytelin.com.bluedanble.database.DbHelper;
import app.cytelin.com.bluedanble.database.ValuesTable;
import app.cytelin.com.bluedanble.simulated.Phone;

import com.telerik.widget.list.ListViewAdapter;
import com.telerik.widget.list.ListViewHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Renaming a logger and reading out its series and alarms, from the screens through the service to
 * the simulated logger, the database and LogfileManagementActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadoutTest {

    /**
     * Assigned by every test, since endTheAppsProcess calls shutDown on it after each one.
     */
    private Phone phone;

    @After
    public void endTheAppsProcess() {
        phone.shutDown();
    }

    /** Connected: DataLoggerControllerActivity shows series 3 and its shock alarm. */
    private Phone connected() {
        // Starting the app gets 3000 ms, then a short tap on row 0 connects to the first logger.
        // The next 20000 ms let the connection and its opening reads finish, so the controller
        // screen is in front.
        phone = new Phone().start().run(3000).touchItem(R.id.ble_devicelist_listview, 0, false).run(20000);
        return phone;
    }

    private String lastCommand() {
        // The logger appends each command it receives, so the last entry is the one that the
        // preceding click or tap caused.
        return phone.getLogger().getCommands().get(phone.getLogger().getCommands().size() - 1);
    }

    private static String query(String sql, String... arguments) {
        // Opens the app's database file directly, beside the app's own connection, so the tests
        // see only what was really written.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath(DbHelper.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery(sql, arguments)) {
            // Returns column 0 of the first row, which suits single-column selects. COUNT(*)
            // always yields a row, but the alias lookup needs the logger's row to exist or
            // getString fails.
            cursor.moveToFirst();
            return cursor.getString(0);
        } finally {
            db.close();
        }
    }

    private static String countOfStoredValues(long messreihenId) {
        // rawQuery binds only strings, so the series id is passed as text.
        return query("SELECT COUNT(*) FROM " + ValuesTable.TABLE_NAME + " WHERE " + ValuesTable.FKEY_TO_MESSREIHE + " = ?", "" + messreihenId);
    }

    @Test
    public void aLongPressRenamesTheLogger() {
        // A long press (true) on row 0 opens the rename dialog instead of connecting.
        phone = new Phone().start().run(3000).touchItem(R.id.ble_devicelist_listview, 0, true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_change_alias_name_new_name)).setText("Kühlraum 2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 500 ms let the new alias reach both the visible list and the device table.
        phone.run(500);
        assertTrue(phone.screen(), phone.screen().contains("Kühlraum 2"));
        // 123456 is the simulated logger's serial number, so the alias must be stored on that
        // logger's row.
        assertEquals("Kühlraum 2", query("SELECT " + BLEDeviceTable.ALIAS_NAME + " FROM " + BLEDeviceTable.TABLE_NAME
                + " WHERE " + BLEDeviceTable.SERIAL_NUMBER + " = ?", "123456"));
    }

    @Test
    public void readLoggerReadsTheNewestSeriesAndShowsIt() {
        connected().front().findViewById(R.id.data_logger_controller_button_read_logger).performClick();
        phone.run(10000);
        assertEquals("B28 46,60", lastCommand());
        assertEquals("15", countOfStoredValues(3));
        assertTrue(phone.front() instanceof LogfileManagementActivity);
        assertEquals("15", ((TextView) phone.front().findViewById(R.id.activity_log_files_list_count_of_items)).getText().toString());
        String screen = phone.screen();
        // These texts come from the simulated logger's series 3 and its version answer. They must
        // all appear on the log-file screen.
        for (String shown : new String[]{"Measurement 3", "09.03.17 14:00:00 - 09.03.17 14:07:00", "1.3.MSP430F149", "1.11"}) {
            assertTrue(screen, screen.contains(shown));
        }
    }

    @Test
    public void aSeriesBeyondLine9999IsAskedForOnce() {
        phone = new Phone();
        // Added before start() so the logger already has this series when the app connects. Its
        // line numbers are above 9999, which makes the command longer, and it becomes the newest
        // series, stored as row 4.
        phone.getLogger().addMessreihe(10001, 10015);
        phone.start().run(3000).touchItem(R.id.ble_devicelist_listview, 0, false).run(20000);
        phone.front().findViewById(R.id.data_logger_controller_button_read_logger).performClick();
        phone.run(10000);
        // the 19-byte frame goes out as 18 bytes and 1 byte, each written once
        assertTrue(phone.getLogger().getWrittenBytes().endsWith("\n\n\nB28 10001,10015\r"));
        // 10001..10015 inclusive is 15 lines, all stored under series row 4.
        assertEquals("15", countOfStoredValues(4));
    }

    @Test
    public void aTapOnAnAlarmReadsItsValuesAndShowsIt() {
        connected().touchItem(R.id.data_logger_controller_alarm_list_view, 0, false).run(10000);
        // Alarm 0 of series 3 has the range 46..57, 12 lines, so exactly 12 values are stored.
        assertEquals("B28 46,57", lastCommand());
        assertEquals("12", countOfStoredValues(3));
        assertTrue(phone.front() instanceof LogfileManagementActivity);
        // The alarm's own time must be shown, not only the series range.
        assertTrue(phone.screen(), phone.screen().contains("09.03.17 14:02:30"));
    }

    @Test
    public void theCompleteListShowsAllSeriesAndATapReadsOneOut() {
        connected().front().findViewById(R.id.data_logger_controller_button_show_complete_messreihenliste).performClick();
        phone.run(3000);
        assertTrue(phone.front() instanceof ShowAllMeasurementsActivity);
        // The simulated logger holds three series, and each gets one row in the complete list.
        assertEquals(3, ((RecyclerView) phone.front().findViewById(R.id.activity_log_file_list_view_listview)).getAdapter().getItemCount());
        // Row 1 is series 2; a short tap reads it out.
        phone.touchItem(R.id.activity_log_file_list_view_listview, 1, false).run(10000);
        assertEquals("B28 21,45", lastCommand());
        assertEquals("25", countOfStoredValues(2));
        assertTrue(phone.front() instanceof LogfileManagementActivity);
        assertTrue(phone.screen(), phone.screen().contains("Measurement 2"));
    }

    @Test
    public void aRowReboundToTheSeriesWithoutAlarmShowsNoAlarmIcon() {
        connected().front().findViewById(R.id.data_logger_controller_button_show_complete_messreihenliste).performClick();
        phone.run(3000);
        RecyclerView list = (RecyclerView) phone.front().findViewById(R.id.activity_log_file_list_view_listview);
        // row 1 shows series 2 with its temperature alarm, row 2 series 1 without alarm
        ListViewHolder row = (ListViewHolder) list.findViewHolderForAdapterPosition(1);
        View slot = row.itemView.findViewById(R.id.activity_show_measurement_alarm_slot_1);
        assertEquals(View.VISIBLE, slot.getVisibility());
        ((ListViewAdapter) list.getAdapter()).bindViewHolder(row, 2);
        assertEquals(View.GONE, slot.getVisibility());
    }
}
