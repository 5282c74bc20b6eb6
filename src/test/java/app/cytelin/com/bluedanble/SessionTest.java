/*
 * Session tests on the controller screen against the simulated logger, through the real activities
 * and services. Each test connects first, then cancels a running readout and confirms the stop,
 * presses Back and confirms, or lets the logger drop the link. The helpers always act on
 * ShadowDialog's latest dialog, so each step depends on the dialog it needs being the newest one
 * shown when it runs. phone is shared with the @After hook and must be set by connect() in every
 * test.
 */
package app.cytelin.com.bluedanble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import app.cytelin.com.bluedanble.simulated.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A session on the controller screen against the simulated logger: stopping a readout, leaving
 * with Back and a dropped connection, through the real activities and services.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private Phone phone;

    private void connect() {
        // 3000 ms to start, a short tap on the first logger, then 20000 ms to connect and reach
        // the controller screen.
        phone = new Phone().start().run(3000).touchItem(R.id.ble_devicelist_listview, 0, false).run(20000);
    }

    @After
    public void endTheAppsProcess() {
        phone.shutDown();
    }

    private void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 100 ms let the click's effect show, such as the next dialog.
        phone.run(100);
    }

    /** Starts "Read logger" with the logger's notifications notificationIntervalMs apart and stops it 500 ms later. */
    private Dialog stopARunningReadout(long notificationIntervalMs) {
        connect();
        // Set before the click, so the B28 answer comes in at this pace from the first
        // notification on.
        phone.getLogger().setNotificationInterval(notificationIntervalMs);
        phone.front().findViewById(R.id.data_logger_controller_button_read_logger).performClick();
        phone.run(500);
        // the B28 answer is still coming in
        ShadowDialog.getLatestDialog().cancel();
        phone.run(100);
        clickOk();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void cancellingARunningReadoutStopsItOnTheControllerScreen() {
        // With 50 ms between notifications, the answer is still streaming when the stop is
        // confirmed.
        Dialog stopping = stopARunningReadout(50);
        assertEquals(phone.front().getString(R.string.stop_command_by_user_progressbar_title), shadowOf(stopping).getTitle());
        // 10000 ms let the stop finish and the logger go idle.
        phone.run(10000);
        // the idle message after the stop closed the dialog; no readout result opened the log file screen
        assertFalse(stopping.isShowing());
        assertTrue(phone.front() instanceof DataLoggerControllerActivity);
    }

    @Test
    public void stoppingAReadoutWhileTheLoggerPausesEndsIt() {
        // no notification comes in after the stop
        Dialog stopping = stopARunningReadout(10000);
        // Only 5000 ms pass, less than the 10000 ms interval, so the stop dialog must close
        // without a further notification from the logger.
        phone.run(5000);
        assertFalse(stopping.isShowing());
    }

    @Test
    public void backDisconnectsAndReturnsToTheDeviceList() {
        connect();
        // Back only asks first; the disconnect happens after clickOk confirms it.
        phone.front().onBackPressed();
        clickOk();
        // 3000 ms let the service disconnect and the device list come back to the front.
        phone.run(3000);
        assertFalse(phone.getLogger().isConnected());
        assertTrue(phone.front() instanceof BLEDeviceListActivity);
    }

    @Test
    public void aDroppedConnectionIsRestored() {
        connect();
        // The logger drops the link on its side, which the app sees as a lost connection.
        phone.getLogger().dropConnection();
        phone.run(20000);
        // The message text for the first reconnect attempt, filled with attempt 1 and the maximum
        // attempt count.
        String firstTry = String.format(phone.front().getString(R.string.reconnect_try_count_message), 1, AmlogApplication.MAX_RECONNECT_COUNT);
        // getShownDialogs keeps every dialog shown, so the first attempt is found even though
        // later dialogs followed it.
        assertTrue(ShadowDialog.getShownDialogs().stream()
                .anyMatch(dialog -> firstTry.equals(String.valueOf(((ShadowAlertDialog) shadowOf(dialog)).getMessage()))));
        // A successful reconnect ends with this toast, and the session stays on the controller
        // screen.
        assertEquals(phone.front().getString(R.string.data_logger_activity_reconnect_successful_info), ShadowToast.getTextOfLatestToast());
        assertTrue(phone.getLogger().isConnected());
        assertTrue(phone.front() instanceof DataLoggerControllerActivity);
    }
}
