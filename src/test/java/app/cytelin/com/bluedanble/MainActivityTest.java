/*
 * Robolectric tests that start MainActivity with a shadowed package manager that reports Bluetooth
 * LE support and a granted fine-location permission. Each test sets the default adapter's enabled
 * state before the activity is built. It then runs the activity through its whole start-up and
 * advances the main looper's clock by one second, so that posted, delayed work runs. With
 * Bluetooth on, the device list must be started for a result, and only once the clock has moved.
 * With it off, the enable-Bluetooth dialog must be the newest dialog and nothing may be started.
 */
package app.cytelin.com.bluedanble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * The launcher: with Bluetooth LE present and on and the location permission granted it opens the
 * device list after its delay; with Bluetooth off it asks the user to switch it on.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // Both grants must be in place before any activity is built, because setup() runs
        // onCreate, onStart and onResume at once and the checks happen there.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void opensDeviceListAfterDelayWhenBluetoothIsOn() {
        // The adapter state is set before buildActivity, since the activity reads it during
        // setup().
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadowActivity = shadowOf(activity);
        // Nothing has started yet, which proves the device list is opened by delayed work and not
        // directly in the lifecycle calls.
        assertNull(shadowActivity.peekNextStartedActivityForResult());

        // idleFor runs every task due within 1000 ms of simulated time, so the activity's delay
        // must be no longer than that for the next assertions to pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        ShadowActivity.IntentForResult started = shadowActivity.getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(BLEDeviceListActivity.class.getName(), started.intent.getComponent().getClassName());
        // The request code the activity uses when it starts the device list.
        assertEquals(3000, started.requestCode);
    }

    @Test
    public void asksToSwitchBluetoothOnWhenItIsOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The clock is advanced here too, so the test would see the device list if it were opened
        // after the delay despite Bluetooth being off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.dialog_ask_user_enabling_ble_title), shadowOf(dialog).getTitle().toString());
        // get rather than peek consumes the entry, and it must be null: the dialog replaces the
        // navigation.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
