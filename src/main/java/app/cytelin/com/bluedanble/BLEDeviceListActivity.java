/*
 * Lists the BLE devices reported by the background service and drives connecting to one of them.
 * The base class binds to the service in onStart; the service's REGISTRATION_SUCCESS reply
 * triggers a scan request, and parseRecvMessage then fills the model from device messages and
 * tracks connect, reconnect and disconnect states. Clicking a device sends a connect request, and
 * while the service reports the connect in progress, a one-second counter posts ticks on the event
 * bus. On success the data logger screen opens after a short delay. The
 * userDisconnectRequestWhileReconnecting flag hides the disconnect box when the user cancelled,
 * and destroying this activity stops the service.
 */
package app.cytelin.com.bluedanble;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import app.cytelin.com.bluedanble.datatypes.BLEDeviceInfoHolder;
import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;
import app.cytelin.com.bluedanble.events.ConnectTimerChangedEvent;
import app.cytelin.com.bluedanble.events.EventConnectingToDevice;
import app.cytelin.com.bluedanble.models.BLEDeviceListModel;
import app.cytelin.com.bluedanble.remote_service.AmlogService;
import app.cytelin.com.bluedanble.remote_service.MessageGenerator;
import app.cytelin.com.bluedanble.remote_service.MessageKey;
import app.cytelin.com.bluedanble.remote_service.MessageType;
import app.cytelin.com.bluedanble.views.BLEDeviceListView;

import java.util.ArrayList;

/**
 * Shows the BLE devices found by the service as a list and connects to a selected device.
 */
public class BLEDeviceListActivity extends BaseServiceCommunicatorActivity {


    private static final String TAG = BLEDeviceListActivity.class.getSimpleName();


    /**
     * The view is handed this model in onCreate and reads the device list state from it. Both
     * fields stay null before onCreate, which is why onPause and requestStartScanning check the
     * model for null.
     */
    private BLEDeviceListView view;
    private BLEDeviceListModel model;


    //Wird wahr, wenn der Endbutzer über UI etwas an der Connection machen will.
    private boolean userDisconnectRequestWhileReconnecting = false;

    /**
     * Seconds since the service reported a connect in progress; it is reset to 0 each time the
     * counter starts.
     */
    private int connectTicker;
    /**
     * Handler and runnable of the running connect counter. Both are null when no counter runs, and
     * removeConnectingCounter uses the handler's null check to decide whether there is anything to
     * cancel.
     */
    private Handler connectingCounterHandler;
    private Runnable connectingCounterRunnable;


    /**
     * Turns UI actions from the view into screen navigation or into messages for the service.
     */
    private BLEDeviceListView.ViewListener viewListener = new BLEDeviceListView.ViewListener() {

        @Override
        public void onBLEDeviceClicked(int position) {
            BLEDeviceListActivity.this.onBLEDeviceClicked(position);
        }

        @Override
        public void onSettings() {
            Intent settingsIntent = new Intent(BLEDeviceListActivity.this, SettingsActivity.class);
            startActivity(settingsIntent);
        }

        @Override
        public void onShowLogFiles() {
            Intent logFilesViewIntent = new Intent(BLEDeviceListActivity.this, LogFilesListActivity.class);
            logFilesViewIntent.putExtra(MessageKey.SERVICE_IS_CONNECTED.toString(), false);
            startActivity(logFilesViewIntent);
        }

        @Override
        public void onStopConnectingToDevice() {
            // Marks the disconnect as the user's own, so the later BLE_DEVICE_DISCONNECTED reply
            // shows no disconnected message box. A new click, a connect success or the first
            // reconnect try clears the flag again.
            userDisconnectRequestWhileReconnecting = true;
            requestDisconnect();
        }

        @Override
        public void onUserCancelsReconnectTries() {
            // A cancel during reconnect tries is flagged the same way before the disconnect is
            // requested.
            userDisconnectRequestWhileReconnecting = true;
            requestDisconnect();
        }

        @Override
        public void onUserPressedChangeAliasName(int position) {
            // The model remembers the device being edited, so that onChangeAliasName, which the
            // dialog calls later, knows which serial number to send. A position that maps to no
            // device is ignored.
            GUIBLEDevice device = (GUIBLEDevice) model.getBLEDeviceInfo(position);
            if(device != null){
                model.setDeviceToChangeAliasName(device);
                view.showEditAliasNameDialog(model.getDeviceToChangeAliasName().getAliasName());
            }
        }

        @Override
        public void onChangeAliasName(String newAliasName) {
            // Only a request is sent here; the model's alias changes when the service answers
            // CLIENT_REQUEST_CHANGE_ALIAS_NAME_SUCCESSFUL.
            BLEDeviceInfoHolder deviceInfo = model.getDeviceToChangeAliasName();
            if(deviceInfo != null){
                sendRequestToChangeAliasName(deviceInfo.getSerialNumber(), newAliasName);
            }
        }

        @Override
        public void onCancelChangeAliasName() {
            // Clearing the remembered device makes a later onChangeAliasName send nothing.
            model.setDeviceToChangeAliasName(null);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The model is created before the view so that setModel receives a ready instance.
        model = new BLEDeviceListModel();

        // The layout's root is the custom list view itself; it is inflated without a parent and
        // used as the whole content view.
        view = (BLEDeviceListView) View.inflate(this,R.layout.activity_ble_device_list, null);
        view.setModel(model);
        view.setViewListener(viewListener);
        setContentView(view);

        //Das setzt die Default Werte für die SettingsActivity
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);

    }


    private void sendRequestToChangeAliasName(String serialNumber, String newAliasName){
        Bundle msg = MessageGenerator.createChangeAliasNameRequestMessage(serialNumber, newAliasName);
        sendMessageToService(msg);
    }

    private void requestDisconnect(){
        Bundle msg = MessageGenerator.createDisconnectRequestMessage();
        sendMessageToService(msg);
    }

    /**
     * The position is looked up in the model, and a null result does nothing. Otherwise the method
     * shows progress, asks the service to connect by MAC address and announces the device on the
     * bus.
     */
    private void onBLEDeviceClicked(int position){
        GUIBLEDevice device = (GUIBLEDevice) model.getBLEDeviceInfo(position);
        if(device != null){
            // A new connect ends any earlier user cancel.
            userDisconnectRequestWhileReconnecting = false;
            view.setStatusMessage(String.format(getString(R.string.activity_ble_device_list_status_connecting_with),
                    device.getAliasName()));
            view.showConnectProgressbar();
            // The service answers asynchronously with CONNECT_IN_PROGRESS, success or a denial,
            // and parseRecvMessage handles each of these.
            SendConnectRequestToService(device.getMacAddress());
            AmlogApplication.getBus().post(new EventConnectingToDevice(device));
        }
    }

    private void SendConnectRequestToService(String deviceAddress){
        Bundle msg = MessageGenerator.createConnectRequestToServiceMessageBundle(deviceAddress);
        sendMessageToService(msg);
    }


    /**
     * super.onStart binds to the service, first starting it if it is not running. The view
     * subscribes to bus events here and unsubscribes in onStop.
     */
    @Override
    public void onStart(){
        super.onStart();
        view.registerBusEvents();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the device chosen for connecting each time the screen returns to the foreground.
        model.resetWorkingDeviceForConnecting();
    }


    @Override
    public void onPause() {
        super.onPause();

        //when the Activity is not active anymore, stop the scanning
        if(model != null && model.isServiceIsScanning()){
            // Clearing the flag first lets requestStartScanning send again after the next
            // registration or disconnect.
            model.setServiceIsScanning(false);
            //Ask Amlog to also stop scanning
            Bundle msg = MessageGenerator.createRequestStopScanningForBLEDevices();
            sendMessageToService(msg);
            view.setStatusMessage(R.string.ble_device_list_status_stopped_scanning);
        }

    }

    /**
     * Results from the launched screens, including CHOOSE_WORKING_ACTIVITY, are ignored here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {

    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the connect counter so it does not keep posting ticks while the screen is
        // hidden; super.onStop has already unbound from the service.
        removeConnectingCounter();
        if(view != null){
            view.unRegisterFromBusEvents();
        }

    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // The service is stopped only when this list screen is destroyed; the other screens only
        // bind and unbind.
        Intent serviceIntent = new Intent( this, AmlogService.class );
        //deszilt den Service nur, wenn die Activity zerstört wird...
        stopService(serviceIntent);
    }



    /**
     * {@inheritDoc}
     *
     * @param data
     */
    @Override
    public void parseRecvMessage(Bundle data) {

        // Bundles without a message type are ignored.
        if(data.containsKey(MessageKey.MESSAGE_TYPE.toString())){

            MessageType msgType = MessageType.fromInt(data.getInt(MessageKey.MESSAGE_TYPE.toString()));
            Log.d(TAG, "got MessageType:" + msgType.toString() + "("+msgType.getID()+")");

            switch (msgType) {

                // Registration means the binding is ready, so scanning is requested now.
                case REGISTRATION_SUCCESS:

                    //nun da wir registriert sind, dürfen wir auch scannen starten und Geräte finden
                    requestStartScanning();
                    break;

                case START_SCANNING_REQUEST_OK:

                    //We know now, the Service will scan for devices, so we change the Views SATE to also scanning
                    model.setServiceIsScanning(true);
                    view.setStatusMessage(R.string.activity_ble_device_list_scanning_info);
                    // The service may send along devices it found earlier; each one is merged into
                    // the model, which updates entries it already holds.
                    ArrayList<GUIBLEDevice> oldKnownDevices = data.getParcelableArrayList(MessageKey.SCANNED_BLE_DEVICES_LIST.toString());
                    if(oldKnownDevices != null){
                        for(GUIBLEDevice device : oldKnownDevices) {
                            model.includeBLEDeviceInfo(device);
                        }
                        Log.v(TAG,"got "+ oldKnownDevices.size() + " old devices");
                    } else {
                        Log.v(TAG,"got null from old known devices");
                    }

                    break;


                // A denial schedules exactly one new request a second later, so retries repeat
                // every second for as long as the service keeps denying.
                case START_SCANNING_REQUEST_DENIED:

                    //falls der Request nicht akzeptiert wurde, wird es gleich nochmal versucht, bloß wird derzeit noch
                    //gewartet, bis der Service Request vielleicht handlen kann.
                    sendStartScanRequestDelayed();
                    break;

                case BLE_DEVICE_INFO:

                    //get Device Info
                    GUIBLEDevice device = data.getParcelable(MessageKey.SCANNED_BLE_DEVICE.toString());

                    //protokoll
                    Log.v(TAG,"Got device Info:" + ((device != null) ? device.getName() : "null" ) );

                    //include the Device to our Liste.(or update it)
                    model.includeBLEDeviceInfo(device);
                    break;


                // A reconnect success is handled like a first connect: the counter stops, the user
                // flag is cleared, the device is marked connected and the working screen opens.
                case BLE_RECONNECT_SUCCESS:
                case BLE_CONNECTED_TO_DEVICE_SUCCESSFUL:

                    //wir stoppen das Counter Handler.
                    final GUIBLEDevice modelToConnectTo = (GUIBLEDevice) model.getDeviceWhichWeWantToConnectTo();
                    removeConnectingCounter();
                    userDisconnectRequestWhileReconnecting = false;


                    // The message names the device under the serial-number key, and the model
                    // marks the matching entry connected.
                    String connectedSuccessMAC = data.getString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString());
                    Log.v(TAG, "Got (Re)Connect Success for:" + ((connectedSuccessMAC != null) ? connectedSuccessMAC : "null"));
                    model.setDeviceStateConnected(connectedSuccessMAC);


                    //auf den WorkingScreen wechseln.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            Intent chooseWorkScreenIntent = new Intent(BLEDeviceListActivity.this, DataLoggerControllerActivity.class);

                            //Send Info of the connected Device to next
                            chooseWorkScreenIntent.putExtra(AmlogApplication.EXTRAS_INFO_CONNECTED_BLE_DEVICE, modelToConnectTo);
                            // Started for a result under CHOOSE_WORKING_ACTIVITY, whose result
                            // onActivityResult does not handle.
                            startActivityForResult(chooseWorkScreenIntent, ActivityRequestCodes.CHOOSE_WORKING_ACTIVITY);

                        }
                    }, 500);


                    view.hideProgressDialog();
                    view.dismissOpenDialogs();

                    break;


                case BLE_DEVICE_DISCONNECTED:

                    Log.v(TAG, "Got Disconnect ");
                    // Stops the counter and clears the chosen device. The message box appears only
                    // when the user did not request the disconnect, and scanning is requested
                    // again shortly afterwards.
                    removeConnectingCounter();
                    model.resetWorkingDeviceForConnecting();

                    //zeiten wir eine Box an
                    if(!userDisconnectRequestWhileReconnecting) {
                        view.showDisconnectedMessageBox();
                    }
                    //fangen wir das Scanning asynchron wieder an
                    asyncCallStartScanning();
                    break;


                case BLE_DEVICE_DISCONNECTED_INFO_RECONNECT:

                    // The counts come from the service. The first try (count 1 or less) clears any
                    // earlier user cancel so that the new reconnect run can show its disconnected
                    // box. For example, with try 1 of 3 the flag becomes false; with try 2 of 3, a
                    // cancel made during try 1 is kept.
                    int tryCount = data.getInt(MessageKey.RECONNECT_RETRY_COUNT.toString());
                    int maxTryCount = data.getInt(MessageKey.RECONNECT_MAX_RETRY_COUNT.toString());

                    if(tryCount <= 1){
                        userDisconnectRequestWhileReconnecting = false;
                    }
                    //Reconnect Running, show Dialog wit Button and (maxRetry) Counter
                    view.showReconnectMessageBox(tryCount, maxTryCount);
                    break;


                // Only logged; nothing on screen changes here.
                case BLE_DEVICE_CONNECT_REQUEST_DENIED_INVALID_TARGET:

                    Log.v(TAG, "Got Connect Request denied ");
                    break;


                // The request was denied because a connection is already running, so the status
                // line tells the user to stop it first.
                case BLE_DEVICE_CONNECT_REQUEST_DENIED_BLOCKED:

                    Log.v(TAG, "Got Connect Request blocke ");
                    view.setStatusMessage(R.string.ble_device_list_status_info_stop_running_connection_before_connecting_to_other_device);
                    break;


                // Marks the device as connecting and starts the one-second counter; a repeated
                // message restarts the count from zero.
                case BLE_DEVICE_CONNECT_IN_PROGRESS:

                    String connectingMac = data.getString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString());
                    Log.v(TAG, "Got Message: BLE_DEVICE_CONNECT_IN_PROGRESS" +
                            ((connectingMac != null) ? connectingMac : "null") );
                    model.setDeviceStateConnecting(connectingMac);
                    startConnectingCounterHandler();

                    break;


                // Only the flag changes here, which lets the next requestStartScanning call send
                // again.
                case INFO_SCANNING_FOR_DEVICES_STOPPED:
                    //the Service stopped scanning, so change the GUI state
                    model.setServiceIsScanning(false);
                    break;


                // Success closes the alias dialog and applies the name the service sends back for
                // that serial number.
                case CLIENT_REQUEST_CHANGE_ALIAS_NAME_SUCCESSFUL:

                    view.dismissOpenDialogs();
                    String changedSerialNumber = data.getString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString());
                    String newAliasName = data.getString(MessageKey.NEW_ALIAS_NAME.toString());
                    model.updateAliasName(changedSerialNumber, newAliasName);
                    break;


                // A denial is only logged, and no dialog is closed.
                case CLIENT_REQUEST_CHANGE_ALIAS_NAME_DENIED:

                    String denyReason = data.getString(MessageKey.CHANGE_ALIAS_NAME_ERROR.toString());
                    Log.e(TAG, "Request to Change alias name denied. Reason: " + denyReason);
                    break;

                default:
                    break;
            }
        }
    }


    /**
     * Posts the scan request through a Handler so it runs 10 ms later instead of inside the
     * current message handling.
     */
    private void asyncCallStartScanning(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestStartScanning();
            }
        }, 10);
    }


    /**
     * Counts the seconds while connecting and posts them on the bus, up to 30 seconds.
     */
    private void startConnectingCounterHandler(){
        // Any earlier counter is cancelled first, so only one runnable posts ticks at a time.
        removeConnectingCounter();
        connectTicker = 0;
        connectingCounterHandler = new Handler();
        connectingCounterRunnable = new Runnable() {
            @Override
            public void run() {
                // The first tick posts 1 after one second. Rescheduling continues while
                // connectTicker is at most 30, so the tick with 31 is posted at about 31 s; after
                // that only the log line runs and no further tick follows.
                connectTicker++;
                AmlogApplication.getBus().post(new ConnectTimerChangedEvent(connectTicker));
                if(connectTicker <= 30){
                    connectingCounterHandler.postDelayed(connectingCounterRunnable, 1000);
                } else {
                    Log.e(TAG, "Connecting time out! TODO Reconnect, stop connect etc. Sicherstellen, dass der Service das auch so...");
                }
            }
        };
        connectingCounterHandler.postDelayed(connectingCounterRunnable, 1000);
    }


    /**
     * Cancels pending ticks and drops both references; with no counter running it does nothing.
     */
    private void removeConnectingCounter(){
        if(connectingCounterHandler != null){
            connectingCounterHandler.removeCallbacks(connectingCounterRunnable);
            connectingCounterRunnable = null;
            connectingCounterHandler = null;
        }
    }


    /**
     * Waits one second before repeating a scan request the service denied.
     */
    private void sendStartScanRequestDelayed(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                requestStartScanning();
            }
        }, 1000);
    }


    /**
     * Sends nothing while the model says the service is already scanning, so registration,
     * disconnect and retries do not stack duplicate requests.
     */
    private void requestStartScanning(){
        if(model != null && !model.isServiceIsScanning()){
            Bundle msg = MessageGenerator.createRequestStartScanningForBLEDevices();
            sendMessageToService(msg);
        }
    }


    /**
     * Clears the chosen device 100 ms later, on the Handler of the calling thread.
     */
    private void asyncInformModelAboutDisconnect(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                model.resetWorkingDeviceForConnecting();
            }
        }, 100);
    }


    /**
     * Builds a calibration request for one device address and sends it over the bound service
     * connection.
     */
    private void sendRequestForCalibrationData(String macAddress){
        Bundle msg = MessageGenerator.createCalibrationRequest(macAddress);
        sendMessageToService(msg);
    }

}
