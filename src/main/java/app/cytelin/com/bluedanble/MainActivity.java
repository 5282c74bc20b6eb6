/*
 * Entry screen that checks for Bluetooth LE hardware, asks the user to switch Bluetooth on if it
 * is off, and requests fine-location permission on Android 6.0 and later. Once those checks pass,
 * it opens the device list screen after a one-second delay. onResume runs the checks each time the
 * screen becomes visible, and the view listener handles the user's dialog answers, taking the same
 * launch path once Bluetooth has been switched on. A pending launch is held as a Handler/Runnable
 * pair that onPause cancels. activityToStart is cleared when the launched screen returns, so
 * coming back does not launch it again.
 */
package app.cytelin.com.bluedanble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import app.cytelin.com.bluedanble.remote_service.MessageKey;
import app.cytelin.com.bluedanble.views.MainView;

public class MainActivity extends AppCompatActivity {

    private final static String TAG = MainActivity.class.getSimpleName();
    /*Check for permissions at runtim constant int*/
    private final static int REQUEST_CODE_MY_PERMISSIONS_ACCESS_FINE_LOCATION = 10;

    private MainView view;
    /**
     * The Runnable is kept beside its Handler so resetStartNextActivityHandler can remove exactly
     * the pending launch.
     */
    private Handler startNextActivityHandler;
    private Runnable startNextActivityRunnable;
    /**
     * This Handler delays the launch after Bluetooth is switched on. onPause clears every callback
     * posted to it.
     */
    private Handler scanBLEAfterTurningItOnHandler;
    /**
     * A null value stops the automatic launch, both in onResume and after Bluetooth is enabled.
     * onActivityResult clears it, and a recreated activity sets it again in onCreate.
     */
    private Class<?> activityToStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = (MainView)View.inflate(this, R.layout.activity_main, null);
        view.setViewListener(viewListener);
        setContentView(view);
        // With readAgain false, the defaults from the settings XML are written only if they were
        // never applied before, so other screens can read these values before the settings screen
        // is ever opened.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);

        activityToStart = BLEDeviceListActivity.class;
    }

    /**
     * Used only on the Android 6.0+ paths. When the permission is missing, the launch is scheduled
     * later in onRequestPermissionsResult. Resetting before scheduling keeps a repeated call from
     * leaving two launches pending.
     */
    private void checkForDangerousPermissions() {
        /*check if we need for user control for PERMISSION_GRANTED
        * need PERMISSION to scan for BLE devices
        * */
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_CODE_MY_PERMISSIONS_ACCESS_FINE_LOCATION);
        }
        else {
            /*got permission so start next activity*/
            resetStartNextActivityHandler();
            initStartNextActivityHandler();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // A denied or cancelled request, which gives an empty grantResults, closes the app
            // screen because BLE scanning here needs this permission.
            case REQUEST_CODE_MY_PERMISSIONS_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    /*got permission so start next activity*/
                    resetStartNextActivityHandler();
                    initStartNextActivityHandler();

                }
                else {
                    finish();
                }
                return;
            }
        }
    }

    /**
     * Changes the adapter state only when it differs from the requested one, and returns the
     * result of enable() or disable(). A true result only means the switch has started. When no
     * change is needed it returns false, which onUserAllowsUsToActivateBLE treats as a failure to
     * enable.
     */
    private boolean setBluetooth(boolean enable) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = bluetoothAdapter.isEnabled();
        if (enable && !isEnabled) {
            return bluetoothAdapter.enable();
        }
        else if(!enable && isEnabled) {
            return bluetoothAdapter.disable();
        }
        // No need to change bluetooth state
        return false;
    }
    @Override
    public void onResume() {
        super.onResume();

        boolean haveBLE;

        /*first off - check if device has BLE at all - hardware feature*/
        haveBLE = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if(!haveBLE) {
            view.showNoBLEFeatureOnDeviceInfo();
        }
        else {
            // haveBLE is reused here. It is true only if the manager and adapter exist and the
            // adapter is already on. If either is null, nothing is shown and nothing launches.
            haveBLE = false;
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if(bluetoothManager != null){
                BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                if(mBluetoothAdapter != null) {
                    if(!mBluetoothAdapter.isEnabled()) {
                        /*query user*/
                        view.showAskUserToLetUsEnableBLE();
                    }
                    else {
                        haveBLE = true;
                    }
                }
            }

            if(haveBLE) {
                if(activityToStart != null) {

                    // Before Android 6.0, location permission is granted at install time, so the
                    // launch can be scheduled directly.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                        /*no runtime permissions*/
                        /*BLE is enabled so start next activity*/
                        resetStartNextActivityHandler();
                        initStartNextActivityHandler();
                    }
                    else {
                        checkForDangerousPermissions();
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling both kinds of delayed work keeps a launch or toast from firing after the
        // screen has left the foreground.
        resetStartNextActivityHandler();
        if(scanBLEAfterTurningItOnHandler != null) {
            scanBLEAfterTurningItOnHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * May be called when nothing is pending; then it only clears the runnable field.
     */
    private void resetStartNextActivityHandler() {
        if(startNextActivityHandler != null) {
            startNextActivityHandler.removeCallbacks(startNextActivityRunnable);
            startNextActivityHandler = null;
            startNextActivityRunnable = null;
        }
        startNextActivityRunnable = null;
    }

    private void initStartNextActivityHandler() {
        // The Handler binds to the calling thread's looper, the main thread here, and the launch
        // runs 1000 ms later. The request code lets onActivityResult recognise the return from the
        // launched screen.
        startNextActivityHandler = new Handler();
        startNextActivityRunnable = new Runnable() {
            @Override
            public void run() {
                Intent nextActivityToStart = new Intent(MainActivity.this, activityToStart);
                startActivityForResult(nextActivityToStart, ActivityRequestCodes.MAIN_ACTIVITY_STOP_AUTO_START);
            }
        };
        startNextActivityHandler.postDelayed(startNextActivityRunnable, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any return from the auto-launched screen clears activityToStart, whatever its
        // resultCode. onActivityResult runs before the following onResume, so the user stays on
        // this screen instead of being sent forward again.
        switch (requestCode) {
            case ActivityRequestCodes.MAIN_ACTIVITY_STOP_AUTO_START:
                activityToStart = null;
                break;
            default:
                break;
        }
    }




    /**
     * Handles button presses and dialog answers from MainView. onStart opens the device list
     * directly and does not touch the automatic-launch state.
     */
    private MainView.ViewListener viewListener = new MainView.ViewListener() {

        @Override
        public void onSettings() {
            Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
            startActivity(settingsIntent);
        }

        @Override
        public void onStart() {
            Intent bleScanIntent = new Intent(MainActivity.this, BLEDeviceListActivity.class);
            startActivity(bleScanIntent);
        }

        @Override
        public void onShowLogFiles() {

            Intent logFilesViewIntent = new Intent(MainActivity.this, LogFilesListActivity.class);
            // false tells the log file list that no service connection exists when it is opened
            // from this screen.
            logFilesViewIntent.putExtra(MessageKey.SERVICE_IS_CONNECTED.toString(), false);
            startActivityForResult(logFilesViewIntent, ActivityRequestCodes.LOG_FILES_LIST_ACTIVITY);

        }

        @Override
        public void onNoBLEFeatureDialogConfirmed() {
            finish();
        }

        @Override
        public void onUserAllowsUsToActivateBLE() {
            /*is Bluetooth turned on ?*/
            boolean gotEnabled = setBluetooth(true);
            if(gotEnabled == false) {
                view.showBLECouldNotBeEnabledInfo();
            }
            else {
                /*wait a bit - give the system a chance for bluetooth to get fully enabled - even if the
                 * system reported success*/

                scanBLEAfterTurningItOnHandler = new Handler();
                // onPause cancels this delayed runnable. It follows the same launch path as
                // onResume, which takes that path again.
                scanBLEAfterTurningItOnHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        /*tell user about new state*/
                        Toast toast = Toast.makeText(MainActivity.this, getString(R.string.toast_ble_activated_info), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        // Applies the same check as onResume, so nothing launches once the
                        // auto-started screen has already returned.
                        if(activityToStart != null) {
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                                /*no runtime permissions*/
                                /*BLE is enabled so start next activity*/
                                resetStartNextActivityHandler();
                                initStartNextActivityHandler();
                            }
                            else {
                                checkForDangerousPermissions();
                            }
                        }
                    }
                }, 1000);
            }
        }

        @Override
        public void onUserFinishsApp() {
            finish();
        }

        // Leaves the user on this screen with no launch, because onResume never set haveBLE to
        // true.
        @Override
        public void onUserWantsToContinueWithoutBLEActivated() {

        }

        @Override
        public void onBLECouldNotBeEnabledInfoConfirmed() {
            finish();
        }

    };



}
