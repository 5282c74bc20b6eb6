/*
 * Drives the simulated phone to read the logger's newest series and then checks the stored log
 * files: the list from the launcher menu, deletion from list and database, the text and graph
 * screens, and the e-mail export with its failure case. readSeries is the shared start;
 * readSeriesAndOpenLogFilesList adds disconnecting and opening the list. The @After method shuts
 * the phone down unconditionally, so every test must create one. Expected times and counts follow
 * from series 3 holding 15 lines, numbers 46 to 60, from 14:00:00 to 14:07:00.
 */
package app.cytelin.com.bluedanble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.TextView;

import app.cytelin.com.bluedanble.Utilities.FileUtils;
import app.cytelin.com.bluedanble.database.DataBaseAdapter;
import app.cytelin.com.bluedanble.database.MessreihenZeilenTable;
import app.cytelin.com.bluedanble.database.ValuesTable;
import app.cytelin.com.bluedanble.simulated.Phone;
import app.cytelin.com.bluedanble.views.LogFileMetaInfo;

import com.telerik.widget.chart.visualization.cartesianChart.RadCartesianChartView;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.LineSeries;
import com.telerik.widget.list.ListViewAdapter;
import com.telerik.widget.list.ListViewHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * Log files read from the simulated logger (series 3, lines 46-60): the list of stored files, deleting
 * one, and showing one as text, as graph and sending it by e-mail.
 */
@RunWith(RobolectricTestRunner.class)
public class LogFilesTest {

    private Phone phone;

    @After
    public void shutDownPhone() {
        // No null check: every test here assigns phone before it can fail.
        phone.shutDown();
    }

    /** Connects and reads the newest series with "Read logger": LogfileManagementActivity shows it. */
    private void readSeries() {
        // Taps the first device in the list, the simulated logger, to connect.
        phone = new Phone().start().run(3000).touchItem(R.id.ble_devicelist_listview, 0, false).run(20000);
        // "Read logger" downloads the series, and the app then switches to
        // LogfileManagementActivity.
        phone.front().findViewById(R.id.data_logger_controller_button_read_logger).performClick();
        phone.run(10000);
    }

    /**
     * Presses OK on the most recently shown AlertDialog, whichever activity opened it.
     */
    private static void confirmDialog() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Reads a series, goes back to the launcher (disconnecting) and opens the log files from its menu. */
    private RecyclerView readSeriesAndOpenLogFilesList() {
        readSeries();
        // The second back asks for a disconnect confirmation, which the next line accepts.
        phone.pressBack().pressBack();
        confirmDialog();
        phone.run(5000).pressBack().run(3000);
        ((Toolbar) phone.front().findViewById(R.id.main_activity_toolbar)).getMenu().performIdentifierAction(R.id.action_show_logfiles, 0);
        // The menu action starts the list activity, which loads the stored files.
        phone.run(5000);
        return (RecyclerView) phone.front().findViewById(R.id.activity_log_file_list_view_listview);
    }

    @Test
    public void theLauncherMenuListsTheSeriesReadBefore() {
        RecyclerView list = readSeriesAndOpenLogFilesList();
        assertTrue(phone.front() instanceof LogFilesListActivity);
        // Only series 3 is stored, so one entry.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(phone.screen(), phone.screen().contains("Measurement 3"));
        assertTrue(phone.screen().contains("09.03.17 14:07:00"));
    }

    @Test
    public void aSeriesRowReboundToAnAlarmShowsNoToDate() {
        phone = new Phone().start().run(3000).touchItem(R.id.ble_devicelist_listview, 0, false).run(20000);
        // Opening the alarm stores the series and its alarm, so the list later holds two entries.
        phone.touchItem(R.id.data_logger_controller_alarm_list_view, 0, false).run(10000).pressBack();
        ((Toolbar) phone.front().findViewById(R.id.data_logger_controller_toolbar)).getMenu().performIdentifierAction(R.id.action_show_logfiles, 0);
        phone.run(5000);
        RecyclerView list = (RecyclerView) phone.front().findViewById(R.id.activity_log_file_list_view_listview);
        // the list holds series 3 and its alarm; the series' row is recycled for the alarm
        ListViewHolder row = (ListViewHolder) list.findViewHolderForAdapterPosition(0);
        ((ListViewAdapter) list.getAdapter()).bindViewHolder(row, 1);
        // An alarm has no end time, so the field must be cleared rather than keep the series' stop
        // date.
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.activity_log_files_list_to_date)).getText().toString());
    }

    @Test
    public void deletingALogFileRemovesItAndItsValues() {
        RecyclerView list = readSeriesAndOpenLogFilesList();
        // The ID is read before deleting so the database can be checked afterwards.
        long messreihenId = ((LogFileMetaInfo) ((com.telerik.widget.list.ListViewAdapter) list.getAdapter()).getItem(0)).getMessreihenId();
        // Row 0 is the only entry, series 3.
        ViewGroup item = (ViewGroup) list.getLayoutManager().findViewByPosition(0);
        // the row's swipe content holds the delete button
        ((ViewGroup) item.getChildAt(1)).getChildAt(0).performClick();
        // Accepts the confirmation dialog that the delete button opens.
        confirmDialog();
        phone.run(3000);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.activity_log_file_list_item_successfully_removed), ShadowToast.getTextOfLatestToast());
        // The list shrinks from one entry to none.
        assertEquals(0, list.getAdapter().getItemCount());
        DataBaseAdapter database = new DataBaseAdapter(RuntimeEnvironment.getApplication()).open();
        // Both the series row and its values must be gone.
        assertFalse(new MessreihenZeilenTable(database).doesMessreiheExists(messreihenId));
        assertEquals(0, new ValuesTable(database).getCountOfAllValues(messreihenId));
    }

    @Test
    public void textShowsTheValues() {
        readSeries();
        phone.front().findViewById(R.id.logfile_management_button_show_text).performClick();
        phone.run(5000);
        assertTrue(phone.front() instanceof ShowTextLogActivity);
        // The text format: date, time, temperature and humidity separated by " | ".
        assertTrue(phone.screen(), phone.screen().contains("09.03.2017 14:00:00 | 18.00°C | 45.00%"));
        assertTrue(phone.screen().contains("09.03.2017 14:07:00 | 19.60°C | 45.00%"));
    }

    @Test
    public void graphDrawsTheValues() {
        readSeries();
        phone.front().findViewById(R.id.logfile_management_button_show_graph).performClick();
        phone.run(5000);
        assertTrue(phone.front() instanceof ShowGraphActivity);
        RadCartesianChartView chart = (RadCartesianChartView) phone.front().findViewById(R.id.show_graph_log_chart_view);
        // The chart holds three series.
        assertEquals(3, chart.getSeries().size());
        // 15 points, one per line from 46 to 60 inclusive.
        assertEquals(15, ((LineSeries) chart.getSeries().get(0)).getData().size());
    }

    @Test
    public void backFromTheGraphLeavesOneScreenOffReceiver() {
        readSeries();
        phone.front().findViewById(R.id.logfile_management_button_show_graph).performClick();
        phone.run(5000).pressBack();
        assertTrue(phone.front() instanceof LogfileManagementActivity);
        // Exactly one screen-off receiver is registered, so the graph screen leaves none extra
        // behind after back.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());
    }

    @Test
    public void eMailAttachesTheCsvFileForTheFixedAddress() throws Exception {
        readSeries();
        // The fixed address is written to the preferences before the click, so the export reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(phone.front()).edit()
                .putString("settings_key_fixed_email_address", "lab@example.com").commit();
        phone.front().findViewById(R.id.logfile_management_button_send_email).performClick();
        phone.run(5000);
        // The app starts a chooser, and the send intent travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(phone.front()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The recipient list holds only the fixed address from the preferences.
        assertArrayEquals(new String[]{"lab@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The attachment is read back from disk through the path of the stream Uri.
        File csv = new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        String text = new String(Files.readAllBytes(csv.toPath()), "UTF-8");
        assertTrue(csv.getName().endsWith(".csv"));
        // The attachment holds the last value's time stamp.
        assertTrue(text, text.contains("09.03.2017 14:07:00"));
    }

    @Test
    public void eMailOfAFileThatCannotBeWrittenShowsAnError() throws Exception {
        readSeries();
        // a file stands where the folder of the CSV file belongs
        assertTrue(new File(FileUtils.getStorageDirectoryPath("/amlog/LogFiles/"), "Temp").createNewFile());
        phone.front().findViewById(R.id.logfile_management_button_send_email).performClick();
        phone.run(5000);
        // No chooser starts when the CSV file cannot be written.
        assertNull(shadowOf(phone.front()).getNextStartedActivity());
        // Instead, an alert shows the invalid-log-file-info message.
        assertEquals(phone.front().getString(R.string.logfile_managment_internal_error_invalid_logfile_info),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }
}
