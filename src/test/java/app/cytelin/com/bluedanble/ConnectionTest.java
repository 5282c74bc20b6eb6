/*
 * Drives a simulated Phone and its simulated logger through the real activities and service with
 * Robolectric, and checks what reaches the screen, the logger and the log. Most tests start the
 * phone, tap the first row of the device list and then inspect phone.front() and phone.screen().
 * Each test keeps its Phone in a field so the @After method can shut it down even after a failed
 * assertion. The last two tests check GUIBLEDevice parcelling and BLEDeviceListModel directly,
 * without a Phone.
 */
package app.cytelin.com.bluedanble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.cytelin.com.bluedanble.database.GlobalVersions;
import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;
import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfo;
import app.cytelin.com.bluedanble.events.GUIEventChangedMessreihenMetaInfos;
import app.cytelin.com.bluedanble.models.BLEDeviceListModel;
import app.cytelin.com.bluedanble.remote_service.AmlogService;
import app.cytelin.com.bluedanble.remote_service.MessageGenerator;
import app.cytelin.com.bluedanble.simulated.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Scanning, connecting and the start-up exchange against the simulated logger, through the real
 * activities and services.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private Phone phone;

    /**
     * The null check is needed because the last two tests never create a Phone.
     */
    @After
    public void endTheAppsProcess() {
        if (phone != null) {
            phone.shutDown();
        }
    }

    private static int itemCount(Phone phone, int listId) {
        // The list ID must name a RecyclerView in the front activity that already has an adapter,
        // or this throws.
        return ((RecyclerView) phone.front().findViewById(listId)).getAdapter().getItemCount();
    }

    @Test
    public void scanningListsTheSimulatedLogger() {
        phone = new Phone().start().run(3000);
        assertTrue(phone.front() instanceof BLEDeviceListActivity);
        // Exactly one row, for the single simulated logger.
        assertEquals(1, itemCount(phone, R.id.ble_devicelist_listview));
        assertTrue(phone.screen().contains(phone.getLogger().getName()));
    }

    @Test
    public void theStatusTextStopsBlinkingOnceTheDeviceListIsClosed() {
        phone = new Phone().start().run(3000);
        View status = phone.front().findViewById(R.id.ble_devicelist_activity_status_info_view);
        // The view reference is kept from the device list, so it can be checked after that
        // activity has closed.
        phone.pressBack().run(3000);
        float alpha = status.getAlpha();
        phone.run(1000);
        // Delta 0 demands an unchanged alpha between the two samples, so any remaining animation
        // fails the test.
        assertEquals(alpha, status.getAlpha(), 0f);
    }

    @Test
    public void aTapConnectsAndShowsTheNewestSeriesWithItsAlarms() {
        phone = new Phone().start().run(3000).touchItem(R.id.ble_devicelist_listview, 0, false).run(20000);
        assertTrue(phone.front() instanceof DataLoggerControllerActivity);
        // dt and zt reached the logger, B37 gave the newest series (3) and B39 its one alarm
        assertTrue(phone.getLogger().getDatum() != null && phone.getLogger().getUhrzeit() != null);
        assertTrue(phone.screen(), phone.screen().contains("09.03.17 14:00:00"));
        // One row, for the single alarm of series 3.
        assertEquals(1, itemCount(phone, R.id.data_logger_controller_alarm_list_view));
    }

    @Test
    public void aSeriesUpdateWithoutAlarmsHidesTheAlarmIcon() {
        phone = new Phone().start().run(3000).touchItem(R.id.ble_devicelist_listview, 0, false).run(20000);
        View slot = phone.front().findViewById(R.id.data_logger_controller_alarm_icon_slot_1);
        // Checked first, so the later GONE shows a change made by the event rather than a hidden
        // slot from the start.
        assertEquals(View.VISIBLE, slot.getVisibility());
        MessreihenMetaInfo withoutAlarm = new MessreihenMetaInfo(GlobalVersions.getAmlogVersion(4), "amlog-123456", "amlog-123456");
        // "0" in both alarm bit strings gives a series with no limit alarm.
        withoutAlarm.setAlarmBitsLowerLimit("0");
        withoutAlarm.setAlarmBitsUpperLimit("0");
        // Posted straight on the bus, bypassing the service; Otto delivers synchronously, so the
        // next line already sees the result.
        AmlogApplication.getBus().post(new GUIEventChangedMessreihenMetaInfos(withoutAlarm));
        assertEquals(View.GONE, slot.getVisibility());
    }

    @Test
    public void aServiceTheSystemDestroyedHearsNoMoreOfTheConnection() {
        phone = new Phone();
        // the system ended an earlier AmlogService, after its clients had unbound, without a shutdown request
        Robolectric.buildService(AmlogService.class).create().destroy();
        // The new connection must not reach the destroyed service's processor.
        phone.start().run(3000).touchItem(R.id.ble_devicelist_listview, 0, false).run(20000);
        assertTrue(phone.front() instanceof DataLoggerControllerActivity);
        // its processor, never connected, would answer the start-up exchange with "not connected"
        assertTrue(ShadowLog.getLogsForTag("DataLoggerControllerActivity").stream()
                .noneMatch(log -> log.msg.contains("INFO_INITIALISATION_FAILED")));
    }

    @Test
    public void connectingToAnUnknownAddressIsRefused() {
        phone = new Phone().start().run(3000);
        ((BLEDeviceListActivity) phone.front()).sendMessageToService(
                MessageGenerator.createConnectRequestToServiceMessageBundle("00:11:22:33:44:55"));
        // The address belongs to no scanned device, so the service refuses the request.
        phone.run(3000);
        assertTrue(phone.front() instanceof BLEDeviceListActivity);
        // The refusal shows only in the log under this tag, while the device list stays in front.
        assertTrue(ShadowLog.getLogsForTag("BLEDeviceListActivity").stream()
                .anyMatch(log -> log.msg.contains("Connect Request denied")));
    }

    @Test
    public void aDeviceWithoutScanRecordTravelsAsParcel() {
        // The last argument, the scan record, is null, the case the parcel code must handle.
        GUIBLEDevice device = new GUIBLEDevice("123456", "00:11:22:33:44:55", -60, null);
        Parcel parcel = Parcel.obtain();
        device.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first written byte.
        parcel.setDataPosition(0);
        GUIBLEDevice copy = GUIBLEDevice.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertNull(copy.getScanRecord());
        assertEquals(device.getInfoText(), copy.getInfoText());
    }

    @Test
    public void aClearedDeviceListListsTheNextDeviceFound() {
        BLEDeviceListModel model = new BLEDeviceListModel();
        // The list is cleared before anything is added, to check that clearing leaves the model
        // able to take new devices.
        model.deleteAllBLEDeviceInfos();
        GUIBLEDevice device = new GUIBLEDevice("123456", "00:11:22:33:44:55", -60, null);
        model.includeBLEDeviceInfo(device);
        // assertSame requires the model to hold the very object passed in, not a copy.
        assertSame(device, model.getBLEDeviceInfo(0));
    }
}
