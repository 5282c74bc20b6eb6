/*
 * Runs the screen for one connected BLE data logger. User actions arrive through the view's
 * listener and become request bundles sent to the background service; parseRecvMessage turns the
 * service's reply bundles into model updates, progress dialogs, alerts and child screens. The
 * model holds the shared state: working device, newest measurement series, alarm list, and flags
 * for initialisation, readout, stop-by-user and cancel-while-reconnecting. It is parcelled into
 * the saved-instance bundle so it survives recreation. The first ready-and-idle reply starts a
 * chain: the series list is requested, and its answer triggers the alarm list request for the
 * newest series. Child log-file screens report a failed reconnect through a finish-reason extra,
 * which is passed up the same way, while a screen-off broadcast or a confirmed back press sends a
 * disconnect request and closes the screen.
 */
package app.cytelin.com.bluedanble;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import app.cytelin.com.bluedanble.database.AlarmMetaInfo;
import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;
import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfo;
import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfoList;
import app.cytelin.com.bluedanble.models.DataLoggerControllerModel;
import app.cytelin.com.bluedanble.remote_service.MessageGenerator;
import app.cytelin.com.bluedanble.remote_service.MessageKey;
import app.cytelin.com.bluedanble.remote_service.MessageType;
import app.cytelin.com.bluedanble.views.DataLoggerControllerView;
import app.cytelin.com.bluedanble.views.LogFileMetaInfo;

import java.util.ArrayList;

/**
 * The base class supplies sendMessageToService; parseRecvMessage overrides its hook and is the
 * single entry point for every bundle coming back from the service.
 */
public class DataLoggerControllerActivity extends BaseServiceCommunicatorActivity  {

    private final static String TAG = DataLoggerControllerActivity.class.getSimpleName();



    /**
     * Inflated in onCreate from the layout and cast, so the layout's root must be a
     * DataLoggerControllerView.
     */
    private DataLoggerControllerView view;

    /**
     * Holds all screen state; after recreation it comes from the saved bundle, so flags such as
     * isInitialised keep onStart from showing the init progress dialog again.
     */
    private DataLoggerControllerModel model;

    /**
     * Non-null exactly while the receiver is registered; onStop and onDestroy null it after
     * unregistering so onResume knows to register a fresh one.
     */
    private BroadcastReceiver screenOffBroadcastReceiver;

    // Set once the user confirmed the disconnect dialog, so the back press finishes the activity.
    private boolean onBackPressed=false;

    /**
     * Bundle key under which onSaveInstanceState parcels the model and onCreate looks for it.
     */
    private static final String SAVE_BUNDLE_KEY_MODEL = "SaveBundleKeyModel";


    /**
     * Callbacks from the view; each one either opens a child screen, shows a dialog or sends a
     * request whose answer is handled later in parseRecvMessage.
     */
    private DataLoggerControllerView.ViewListener viewListener = new DataLoggerControllerView.ViewListener() {

        @Override
        public void onSettings() {
            Intent settingsIntent = new Intent(DataLoggerControllerActivity.this, SettingsActivity.class);
            startActivity(settingsIntent);
        }

        @Override
        public void onLoggerAuslesen() {
            // The wait estimate counts one minute per full 1500 values plus one, using integer
            // division: 4000 values gives 4000/1500 + 1 = 3 minutes, and a missing series gives 0
            // values and 1 minute.
            MessreihenMetaInfo currentInfos = model.getMessreihenInfos();
            int countOfValues = (currentInfos != null) ? currentInfos.getValuesCount() : 0;
            int expectedWaitTimeInMinutes = countOfValues / 1500 + 1;
            String waitString = String.format(getString(R.string.readout_logger_count_and_wait_time_info),
                    countOfValues, expectedWaitTimeInMinutes);
            view.showInfiniteProgressDialog(R.string.data_logger_progressbar_text_for_request_firstmessreihe,
                    waitString, true);
            // If the model holds no series at this point, the send method shows a toast and
            // disconnects instead of sending.
            sendRequestForMessreihenValues();
        }

        @Override
        public void onShowLoggings() {
            gotoLogfileListActivity();
        }

        @Override
        public void onUserCancelsReconnectTries() {
            // The flag is set before the disconnect goes out so that the later
            // BLE_DEVICE_DISCONNECTED message finishes the screen directly instead of showing the
            // disconnected message box.
            model.setUserRequestedDisconnectWhileReconnecting(true);
            requestDisconnect();
        }

        @Override
        public void onUserConfirmedDisconnect() {
            finish();
        }

        @Override
        public void onMessreihenListeAuslesen() {
           // The progress dialog stays up until CLIENT_REQUEST_ANSWER_GET_MESSREIHENLISTE_DONE
           // swaps it for the alarm retrieval dialog, or a denial or failure dismisses it.
           view.showInfiniteProgressDialog(R.string.data_logger_activity_progressbar_title_readout_messreihenliste,
                   getString(R.string.data_logger_activity_progressbar_text_readout_messreihenliste_complete), true);
            sendRequestMessreihenListe();
        }

        @Override
        public void onGotoShowAllMeasurements() {
            gotoShowAllMeasurements();
        }

        @Override
        public void onCancelProgressDialogbyUser() {
            // Cancelling a progress dialog only asks for confirmation; the actual stop request is
            // sent from onStopCurrentRetrievalCommand.
            view.showReallyStopActionDialog();
        }

        @Override
        public void onStopCurrentRetrievalCommand() {
            view.showInfiniteProgressDialog(R.string.stop_command_by_user_progressbar_title,
                    getString(R.string.please_wait), false);
            // With this flag set, the next ready-and-idle message only clears it instead of
            // starting a new series list request.
            model.setWaitingForCommandStopByUserAnswerMessage(true);
            sendStopCurrentCommandRequest();
        }

        @Override
        public void onAlarmClickedEvent(int position) {
            onAlarmClicked(position);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if((savedInstanceState!=null) && savedInstanceState.containsKey(SAVE_BUNDLE_KEY_MODEL)){
            // Restoring the parcelled model keeps the alarm list, the series info and all flags
            // across a configuration change.
            model = savedInstanceState.getParcelable(SAVE_BUNDLE_KEY_MODEL);
        }else {
            // A fresh model starts with every flag false, so the first ready-and-idle message from
            // the service triggers the series list request.
            model = new DataLoggerControllerModel();
            model.setIsInitialised(false);
            model.setWaitingForCommandStopByUserAnswerMessage(false);
            model.gotServiceIsReadyForCommunicationInfo(false);
        }

        Log.e(TAG,"IsInitialised = " + model.isInitialised());
        // The view must get its listener and model before setContentView so its first drawing
        // already reflects the model.
        view = (DataLoggerControllerView) View.inflate(this, R.layout.activity_data_logger_controller, null);
        view.setViewListener(viewListener);
        view.setModel(model);
        setContentView(view);

        Intent myIntent = getIntent();
        // The device is only checked when the intent carries extras; in that case a missing device
        // ends the screen with a toast.
        if(myIntent.getExtras() != null) {
            GUIBLEDevice workingDevice =
                    myIntent.getExtras().getParcelable(AmlogApplication.EXTRAS_INFO_CONNECTED_BLE_DEVICE);
            if (workingDevice != null) {
                Log.e(TAG, "WorkingDevice = " + workingDevice.getName() + " " + workingDevice.getSerialNumber());
                model.setWorkingDevice(workingDevice);
            }else{
                Log.w(TAG,"WorkingDevice is empty");
                Toast t = Toast.makeText(this,R.string.internal_error_no_device_received,Toast.LENGTH_LONG);
                t.setGravity(Gravity.CENTER,0,0);
                t.show();
                // finish() does not stop onCreate from returning normally, so the remaining
                // lifecycle steps may still run before the activity goes away.
                finish();
            }
        }

    }


    /**
     * Registers for the system screen-off broadcast; onResume calls this only while no receiver is
     * registered, so each receiver is registered at most once.
     */
    private void startScreenOffBroadcastReceiver(){
        final IntentFilter theFilter = new IntentFilter();
        /** System Defined Broadcast */
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);


       screenOffBroadcastReceiver = new BroadcastReceiver() {

            @Override

            public void onReceive(Context context, Intent intent) {

                String strAction = intent.getAction();

             // The filter holds just this one action, so the check only guards against any other
             // intent reaching the receiver.
             if(strAction.equals(Intent.ACTION_SCREEN_OFF))
                {
                    // Screen turned off: disconnect from the logger and close this screen
                    requestDisconnect();
                    finish();
                }
            }
        };

        registerReceiver(screenOffBroadcastReceiver, theFilter);




    }

    private void sendStopCurrentCommandRequest(){
        // Asks the service to stop its running command; the reply is
        // CLIENT_REQUEST_STOP_COMMAND_BY_USER_ALREADY_STOPPED or a ready-and-idle message.
        Bundle requestStopCurrentCommandByUserMessage = MessageGenerator.createdStopCommandbyUserMessage();
        sendMessageToService(requestStopCurrentCommandByUserMessage);
    }

    private void gotoShowAllMeasurements(){
        // Open dialogs are closed before the child starts so none stays attached to this window
        // while the child runs.
        view.dismissProgressDialogs();
        view.cancelAlertDialog();
        Intent myIntent = new Intent(DataLoggerControllerActivity.this, ShowAllMeasurementsActivity.class);
        // The request code lets onActivityResult tell which child returned.
        startActivityForResult(myIntent, ActivityRequestCodes.SHOW_ALL_MEASUREMENTS_ACTIVITY);
    }

    private void requestDisconnect() {
        // The service answers a disconnect with BLE_DEVICE_DISCONNECTED, which parseRecvMessage
        // turns into either the disconnected box or a direct finish.
        Bundle disconnectRequestMessage = MessageGenerator.createDisconnectRequestMessage();
        sendMessageToService(disconnectRequestMessage);
    }

    private void gotoLogfileListActivity(){
        view.dismissProgressDialogs();
        view.cancelAlertDialog();
        Intent myIntent = new Intent(DataLoggerControllerActivity.this, LogFilesListActivity.class);
        // Tells the child screen that a device connection is up.
        myIntent.putExtra(MessageKey.SERVICE_IS_CONNECTED.toString(), true);
        startActivityForResult(myIntent, ActivityRequestCodes.LOG_FILES_LIST_ACTIVITY);
    }

    @Override
    public void parseRecvMessage(Bundle data) {
        // Bundles without a message type are ignored, and types with no case fall through to the
        // default branch.
        if(data.containsKey(MessageKey.MESSAGE_TYPE.toString()) ){
            MessageType messageType = MessageType.fromInt(data.getInt(MessageKey.MESSAGE_TYPE.toString()));
            Log.v(TAG, "got MessageType:" + messageType.getID() + " " + messageType.toString() );
            switch (messageType){

                // The branch chosen depends on the flags. With a fresh model, it shows a progress
                // dialog, requests the series list and marks the ready info as received. Right
                // after a user stop, it only clears the stop flag. Later idle messages only
                // dismiss dialogs. In every case the model is marked initialised.
                case INFO_BLE_COMMUNICATION_IS_READY_AND_IDLE:
                            view.dismissProgressDialogs();
                            if(model.isWaitingForCommandStopByUserAnswerMessage()){
                                model.setWaitingForCommandStopByUserAnswerMessage(false);
                            }else if(!model.didWeGotServiceIsReadyForCommunicationInfo()){
                                view.showInfiniteProgressDialog(R.string.data_logger_progressbar_text_for_request_firstmessreihe,
                                        getString(R.string.please_wait), false);
                                sendRequestMessreihenListe();
                                model.gotServiceIsReadyForCommunicationInfo(true);
                            }

                            model.setIsInitialised(true);
                        break;


                case CLIENT_REQUEST_STOP_COMMAND_BY_USER_ALREADY_STOPPED:
                        view.dismissProgressDialogs();
                        Toast.makeText(this, R.string.toast_command_stopped_by_user, Toast.LENGTH_SHORT).show();
                        model.setWaitingForCommandStopByUserAnswerMessage(false);
                        break;

                case META_DATA_FOR_FIRST_MESSREIHE:

                        // A null parcel is still stored, replacing any earlier series info in the
                        // model.
                        MessreihenMetaInfo infos = data.getParcelable(MessageKey.META_DATA_MESSREIHE.toString());
                        if (infos != null) {
                            Log.e(TAG, "Infos" + infos.getFirstLineNumber());
                        }
                        model.setMessreihenInfos(infos);
                        break;


                case CLIENT_REQUEST_GET_META_DATA_FOR_FIRST_MESSREIHE_DENIED:

                        // Only the reason is logged; the screen stays open with dialogs dismissed.
                        Log.e(TAG,"ClientRequestGetMetaDataForFirstMessreiheDenied reason:" + data.get(MessageKey.SIMPLE_ERROR.toString()));
                        view.dismissProgressDialogs();
                        break;

                case CLIENT_REQUEST_DATEN_AUSLESEN_OF_MESSREIHE_DENIED:
                    // Readout of the measurement series was denied, so leave this screen
                    Toast.makeText(this, R.string.finish_with_disconnect, Toast.LENGTH_SHORT).show();
                    finish();
                    break;

                case CLIENT_REQUEST_ANSWER_DATEN_AUSLESEN_RESULT_SUCCESS:

                        // The reply's command and line fields are read, but the follow-up screen
                        // is built from the series info already held in the model.
                        String completeCommandLine = data.getString(MessageKey.COMPLETE_COMMAND_LINE.toString());
                        String exactCommand = data.getString(MessageKey.EXACT_COMMAND.toString());
                        int lineFrom = data.getInt(MessageKey.LINE_FROM.toString());
                        int lineTo = data.getInt(MessageKey.LINE_TO.toString());

                        view.dismissProgressDialogs();
                        // The management screen is started 500 ms later on a new Handler bound to
                        // the current thread's looper; it does nothing if the model has no series
                        // by then.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                startLogFileManagementActivityForMessreihe();
                            }
                        }, 500);

                    break;

                case CLIENT_REQUEST_ANSWER_GET_MESSREIHENLISTE_DONE:
                        Log.e(TAG,"Got CLIENT_REQUEST_ANSWER_GET_MESSREIHENLISTE_DONE ");
                        MessreihenMetaInfoList messreihenMetaInfoList = data.getParcelable(MessageKey.MESSREIHEN_META_INFO_LIST.toString());
                        if (messreihenMetaInfoList != null) {

                            // The newest measurement series will be shown in the view, so store it into the model
                            MessreihenMetaInfo info = messreihenMetaInfoList.getNewestInfo();
                            model.setMessreihenInfos(info);

                       }else{
                            Toast.makeText(this,
                                    R.string.data_logger_activity_messreihenliste_could_not_be_read_reconnect,
                                    Toast.LENGTH_LONG).show();
                        }

                            // The alarm request goes out in both branches and uses whatever series
                            // the model holds at this point.
                            view.showInfiniteProgressDialog(R.string.data_logger_progressbar_text_for_alarm_retrieval, getString(R.string.please_wait), false);
                            sendRequestForAlarmOfCurrentMessreihe();

                        break;

                case CLIENT_REQUEST_GET_MESSREIHEN_LISTE_DENIED:

                        view.dismissProgressDialogs();
                        break;


                case CLIENT_REQUEST_GET_MESSREIHEN_LISTE_FAILED:
                        view.dismissProgressDialogs();
                        break;

                case CLIENT_REQUEST_GET_ALARM_LISTE_ACCEPTED:
                        // The alarm state line moves from accepted to retrieving; the final state
                        // comes with the done or denied message.
                        view.updateAlarmRetrievalState(R.string.data_logger_activity_alarm_retrieval_state_retrieve);
                    break;

                case CLIENT_REQUEST_GET_ALARM_LISTE_DENIED:
                        view.dismissProgressDialogs();
                        view.updateAlarmRetrievalState(R.string.data_logger_activity_alarm_retrieval_state_unknown);
                    break;

                case CLIENT_REQUEST_GET_ALARM_LIST_DONE_SUCCESSFULLY:
                        // The state is set to got-info first, then replaced by the alarm title
                        // only when a list actually arrived, so a missing list leaves the got-info
                        // text.
                        view.updateAlarmRetrievalState(R.string.data_logger_activity_alarm_retrieval_state_got_info);
                        ArrayList<AlarmMetaInfo> alarmMetaInfoList = data.getParcelableArrayList(MessageKey.ALARM_META_INFO_LISTE.toString());

                        if(alarmMetaInfoList != null){
                            view.updateAlarmRetrievalState(R.string.data_logger_activitiy_alarms_title);
                            model.setAlarmList(alarmMetaInfoList);
                        }
                        view.dismissProgressDialogs();
                        view.cancelAlertDialog();

                    break;

                case CLIENT_REQUEST_DATEN_AUSLESEN_OF_ALARM_DONE:

                        view.dismissProgressDialogs();
                        // Captured as final so the delayed runnable can pass it on; a null alarm
                        // makes the later start a no-op.
                        final AlarmMetaInfo alarmMetaInfo = data.getParcelable(MessageKey.ALARM_META_INFO.toString());

                        new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {

                                    startLogFileManagementActivityForAlarmMessreihe(alarmMetaInfo);

                                 }
                        }, 500);
                        break;

                case CLIENT_REQUEST_DATEN_AUSLESEN_OF_ALARM_DENIED:
                        view.dismissProgressDialogs();
                        Log.e(TAG,MessageType.CLIENT_REQUEST_DATEN_AUSLESEN_OF_ALARM_DENIED.toString() + "Error: " +
                                data.getString(MessageKey.SIMPLE_ERROR.toString()));
                    break;

                case REQUEST_READOUT_LOGGER_COMPLETE_ACCEPTED:
                        // The readout flag decides in BLE_RECONNECT_SUCCESS whether a reconnect
                        // shows a toast or the readout-failed alert.
                        model.setReadoutInProgress(true);
                    break;

                case REQUEST_READOUT_LOGGER_COMPLETE_DENIED:

                        Handler handlerRequestReadoutLoggerDenied = new Handler();
                        // The UI work is posted to the current thread's looper, so it runs after
                        // parseRecvMessage has returned.
                        handlerRequestReadoutLoggerDenied.post(new Runnable() {

                            @Override
                            public void run() {

                                model.setReadoutInProgress(false);
                                view.dismissProgressDialogs();
                                view.showDefaultAlertDialog(R.string.data_logger_activity_alter_title_readout_logger_failed,
                                        R.string.data_logger_alert_title_text_readout_logger_failed);
                            }
                        });
                    break;

                // A readout that finds no values still counts as a successful end: the readout
                // flag is cleared and the screen is marked initialised.
                case DATA_LOGGER_READOUT_COMPLETE_WITH_NO_VALUES:

                        view.dismissProgressDialogs();
                        model.setReadoutInProgress(false);
                        view.showDefaultAlertDialog(R.string.data_logger_activity_alter_title_readout_logger_success,
                                R.string.data_logger_alert_title_text_readout_logger_factory_state_no_data);
                        model.setIsInitialised(true);

                    break;

                case REQUEST_READOUT_LOGGER_COMPLETED:
                        view.dismissProgressDialogs();
                        model.setReadoutInProgress(false);
                        // Bundle.getInt returns 0 when the key is missing, so a reply without a
                        // count shows the success-with-no-data message.
                        final int countOfData = data.getInt(MessageKey.MAX_COUNT_OF_VALUES.toString());

                        Handler handlerReadoutCompleted = new Handler();
                        handlerReadoutCompleted.post(new Runnable() {

                            @Override
                            public void run() {

                                // countOfData is final and captured, so the posted runnable picks
                                // the alert text from the value read here.
                                if (countOfData > 0) {
                                    view.showDefaultAlertDialog(R.string.data_logger_activity_alter_title_readout_logger_success,
                                            R.string.data_logger_alert_title_text_readout_logger_success);
                                } else {
                                    view.showDefaultAlertDialog(R.string.data_logger_activity_alter_title_readout_logger_success,
                                            R.string.data_logger_alert_title_text_readout_logger_success_with_no_data);
                                }
                            }
                        });

                        model.setIsInitialised(true);

                    break;

                case BATTERY_STATE_INFO:
                        // Reading with a default of -1 skips replies that have no battery key,
                        // while a real level of 0 is still accepted.
                        if(data.getInt(MessageKey.BATTERY_STATE.toString(),-1)>=0){
                            model.updateBatteryInfo(data.getInt(MessageKey.BATTERY_STATE.toString()));
                        }
                    break;

                case REQUEST_FOR_BATTERY_STATE_DENIED:
                    view.dismissProgressDialogs();
                    view.showDefaultAlertDialog(R.string.data_logger_activity_alert_title_battery_status_failed,
                            R.string.data_logger_activity_alert_text_battery_status_failed);
                    break;

                case REQUEST_CHANGE_OF_MESSREIHEN_NAME_DENIED:
                    view.dismissProgressDialogs();
                    view.showDefaultAlertDialog(R.string.data_logger_activity_alert_title_change_messreihenname_failed,
                            R.string.data_logger_activity_alert_text_change_messreihenname_failed);
                    break;

                case CLIENT_REQUEST_FOR_CALIBRATION_DATA_DENIED:
                        view.dismissProgressDialogs();

                        Handler handlerFailed = new Handler();
                        handlerFailed.post(new Runnable() {

                            @Override
                            public void run() {

                                view.showDefaultAlertDialog(R.string.data_logger_activity_alert_title_get_calibration_failed,
                                        R.string.data_logger_alert_text_get_calibration_failed);
                            }
                        });

                      break;


                case UNANSWERED_REQUEST_MESSAGE_INFO:
                    // The dialogs are left as they are here, and this alert is only added on top
                    // of them.
                    view.showDefaultAlertDialog(R.string.data_logger_activity_alert_title_problem_unanswered_ble_message,
                                                 R.string.data_logger_activity_alert_text_unannswered_ble_message);

                    break;

                case BLE_DEVICE_DISCONNECTED_INFO_RECONNECT:

                    // Both counts come from the service; they are only forwarded to the reconnect
                    // message box.
                    int tryCount = data.getInt(MessageKey.RECONNECT_RETRY_COUNT.toString());
                    int maxTryCount = data.getInt(MessageKey.RECONNECT_MAX_RETRY_COUNT.toString());
                    // A try count of 0 or 1 marks the start of a new reconnect series and clears
                    // any earlier user cancel. A cancel made during try 1 of 3 is therefore kept
                    // for tries 2 and 3.
                    if(tryCount<=1){
                        model.setUserRequestedDisconnectWhileReconnecting(false);
                    }

                    view.cancelAlertDialog();
                    view.dismissProgressDialogs();
                    view.showReconnectMessageBox(tryCount,maxTryCount);
                break;

                case BLE_RECONNECT_SUCCESS:
                            Log.v(TAG,"Got BLE_RECONNECT_SUCCESS");
                            view.cancelAlertDialog();
                            view.dismissProgressDialogs();
                            // A successful reconnect ends the series, so an earlier user cancel no
                            // longer applies.
                            model.setUserRequestedDisconnectWhileReconnecting(false);

                            if(!model.isReadoutInProgress()) {
                                Toast t = Toast.makeText(this, R.string.data_logger_activity_reconnect_successful_info, Toast.LENGTH_LONG);
                                t.setGravity(Gravity.CENTER, 0, 0);
                                t.show();
                            }else{
                                //Reconnect when readout is in progress: give the
                                //user some advice what he can do
                                    view.showDefaultAlertDialog(R.string.data_logger_activity_alert_title_readout_logger_failed_disconnect,
                                    R.string.data_logger_activity_alert_message_readout_logger_failed_disconnect );
                            }
                            // Requesting the series list again restarts the list-then-alarm chain
                            // so the view reflects the logger after the reconnect.
                            sendRequestMessreihenListe();
                    break;

                case BLE_DEVICE_DISCONNECTED:
                        view.dismissProgressDialogs();
                        // The failed-reconnect result is set before either branch, so the caller
                        // sees the reason whether the screen finishes now or after the message
                        // box.
                        setDisconnectedActivityResult();

                        if(!model.hasUserSendADisconnectRequestedWhileReconnecting()) {
                           //Here we have to show an dialog and activitie we be finished in OK button
                           //of the alert dialog
                             view.showDisconnectedMessageBox();
                        }else{
                             //else we close this.
                             finish();//Closes this activity and passes back the result
                       }

                    break;

                default:
                    break;

            }
        }

    }

    /**
     * Opens the management screen for the model's current series; without series info nothing
     * happens, leaving the user on this screen.
     */
    private void startLogFileManagementActivityForMessreihe(){
        if((model!=null) && (model.getMessreihenInfos() != null)){

            view.dismissProgressDialogs();
            view.cancelAlertDialog();

            Intent myIntent = new Intent(DataLoggerControllerActivity.this, LogfileManagementActivity.class);
            // The series info is passed under the list screen's extra key, so the management
            // screen reads it the same way as when opened from the list.
            myIntent.putExtra(LogFilesListActivity.EXTRA_LOG_FILE_META_INFO, model.getMessreihenInfos());
            // The caller's simple class name is passed along so the management screen can tell
            // where it was opened from.
            myIntent.putExtra(MessageKey.CALLING_ACTIVITY.toString(), DataLoggerControllerActivity.class.getSimpleName());
            myIntent.putExtra(MessageKey.SERVICE_IS_CONNECTED.toString(), true);
            startActivityForResult(myIntent, ActivityRequestCodes.LOG_FILE_MANAGEMENT_ACTIVITY);
        }
    }

    /**
     * Same as the series variant but passes the clicked alarm under the alarm extra key; a null
     * alarm is ignored.
     */
    private void startLogFileManagementActivityForAlarmMessreihe(final AlarmMetaInfo alarmMetaInfo){
        if((model!=null) && (alarmMetaInfo != null)){

            view.dismissProgressDialogs();
            view.cancelAlertDialog();

            Intent myIntent = new Intent(DataLoggerControllerActivity.this, LogfileManagementActivity.class);
            myIntent.putExtra(LogFilesListActivity.EXTRA_ALARM_META_INFO, alarmMetaInfo);
            myIntent.putExtra(MessageKey.CALLING_ACTIVITY.toString(), DataLoggerControllerActivity.class.getSimpleName());
            myIntent.putExtra(MessageKey.SERVICE_IS_CONNECTED.toString(), true);
            startActivityForResult(myIntent, ActivityRequestCodes.LOG_FILE_MANAGEMENT_ACTIVITY);
        }
    }


    /**
     * Sent from onAlarmClicked; the reply is CLIENT_REQUEST_DATEN_AUSLESEN_OF_ALARM_DONE or
     * DENIED.
     */
    private void sendRequestForAlarmMessreihe(AlarmMetaInfo alarmMetaInfo){
        if (alarmMetaInfo != null) {
            Bundle requestAlarmMeasurement = MessageGenerator.createRequestGetAlarmMeasurement(alarmMetaInfo);
            sendMessageToService(requestAlarmMeasurement);
        }
    }

    private void sendRequestForMessreihenValues(){
        if((model != null) && (model.getMessreihenInfos() != null)) {
            // The request names the device by MAC address and the series by its id, so both the
            // working device and the series info must be set.
            Bundle requestFirstMessreihenValues = MessageGenerator.createRequestGetMessreihenValues(
                                                                        model.getWorkingDevice().getMacAddress(),
                                                                        model.getMessreihenInfos().getId());

            sendMessageToService(requestFirstMessreihenValues);
        }else{

            // Without a current series there is nothing to read out, so the user is told and the
            // connection is dropped.
            Toast.makeText(this,
                    R.string.data_logger_activity_no_current_messreihe_disconnect,
                    Toast.LENGTH_LONG).show();

            Handler handlerDisconnect = new Handler();
            // The disconnect is delayed by 500 ms after the toast is posted.
            handlerDisconnect.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestDisconnect();
                }
            }, 500);
        }
    }

    private void sendRequestMessreihenName(){
        // Advances the step-based progress dialog to step 2 before the request is sent.
        view.updateProgressDialog(2,getString(R.string.data_logger_progressbar_text_wait_for_messreihe));
        Bundle requestMessreihenName = MessageGenerator.createMessreihenNameRequest(model.getWorkingDevice().getMacAddress());
        sendMessageToService(requestMessreihenName);
    }

    /**
     * onActivityResult checks the same reason string from child screens and passes it up the
     * same way, so a failed reconnect unwinds every screen in the chain.
     */
    private void setDisconnectedActivityResult(){
        // The launching intent itself carries the reason back, together with any extras it already
        // held.
        Intent myIntent = getIntent();
        myIntent.putExtra(AmlogApplication.FINISH_REASON_FOR_ACTIVITY,
                AmlogApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT);
        setResult(RESULT_OK, myIntent);
    }


    @Override
    public void onStart() {
        super.onStart();
        // The model is read here, so it must have been set in onCreate.
        Log.e(TAG,"OnStart:: IsInitialised = " + model.isInitialised());
        // Bus registration here pairs with unregistering in onStop.
        view.registerBusEvents();
        view.updateWorkingDeviceInfos(model.getWorkingDevice());
        // The step-1 init dialog stays up until a ready-and-idle or readout-complete message marks
        // the model initialised and dismisses dialogs.
        if((model != null) && (!model.isInitialised())) {
            view.showProgressDialog(R.string.data_logger_progressbar_title_wait_init_data_transfer,
                                                        R.string.please_wait, 1, false);
        }
    }

    @Override
    public void onResume(){
        Log.e(TAG,"onResume:: IsInitialised = " + model.isInitialised());
        super.onResume();
        // A pause without a stop leaves the receiver registered.
        if (screenOffBroadcastReceiver == null) {
            startScreenOffBroadcastReceiver();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle saveInstanceBundle) {
        super.onSaveInstanceState(saveInstanceBundle);
        // The model is parcelled whole, so everything it holds must survive parcelling for a
        // restore in onCreate.
        saveInstanceBundle.putParcelable(SAVE_BUNDLE_KEY_MODEL, model);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dialogs are closed when the screen stops so none stays attached to a window that is no
        // longer visible.
        if (view != null){
            view.cancelAlertDialog();
            view.dismissProgressDialogs();
        }
        if (view != null){
            view.unRegisterFromBusEvents();
        }
        // Unregistering and nulling here makes the next onResume register a fresh receiver.
        if(screenOffBroadcastReceiver != null) {
            unregisterReceiver(screenOffBroadcastReceiver);
            screenOffBroadcastReceiver = null;
        }

    }


    @Override
    public void onDestroy(){

        // The receiver is unregistered only if it is still registered at this point; onStop
        // normally has already done this.
        if (screenOffBroadcastReceiver != null) {
            unregisterReceiver(screenOffBroadcastReceiver);
            screenOffBroadcastReceiver = null;
        }
        super.onDestroy();
    }

    private void sendRequestBatteryState(){
        // Step 3 of the step-based progress dialog, shown while waiting for the battery level.
        view.updateProgressDialog(3,getString(R.string.data_logger_progressbar_text_wait_for_battery_state));
        Bundle requestBatteryState = MessageGenerator.createRequestBatteryState(model.getWorkingDevice().getMacAddress());
        sendMessageToService(requestBatteryState);
    }

    private void sendRequestMessreihenListe(){
        // Starts the chain that ends with the alarm list; the answer is handled under
        // CLIENT_REQUEST_ANSWER_GET_MESSREIHENLISTE_DONE.
        Bundle requestMessreihenListe = MessageGenerator.createRequestMessreihenliste(model.getWorkingDevice().getMacAddress());
        sendMessageToService(requestMessreihenListe);
    }

    private void sendRequestForAlarmOfCurrentMessreihe(){
        // Uses the model's current series info as it stands, which may be null.
        Bundle requestAlarmListe = MessageGenerator.createRequestAlarmListe(model.getMessreihenInfos());
        sendMessageToService(requestAlarmListe);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child that returns no data is ignored here apart from the super call.
        if(data != null) {

            if(requestCode == ActivityRequestCodes.LOG_FILES_LIST_ACTIVITY){

                String reason = data.getStringExtra(AmlogApplication.FINISH_REASON_FOR_ACTIVITY);
                // A failed-reconnect reason from a child is copied into this screen's own result
                // before finishing, so it travels up the whole chain of screens.
                if((reason!=null)&&(reason.equals(AmlogApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT))){
                    Intent resultIntent = getIntent();
                    resultIntent.putExtra(AmlogApplication.FINISH_REASON_FOR_ACTIVITY, AmlogApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            }else if (requestCode == ActivityRequestCodes.LOG_FILE_MANAGEMENT_ACTIVITY){

                String reason = data.getStringExtra(AmlogApplication.FINISH_REASON_FOR_ACTIVITY);
                if((reason!=null)&&(reason.equals(AmlogApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT))){
                    Intent resultIntent = getIntent();
                    resultIntent.putExtra(AmlogApplication.FINISH_REASON_FOR_ACTIVITY, AmlogApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }else {
                    // The management screen may return the series it worked on; the model only
                    // takes it over when it actually carries measurement meta info.
                    LogFileMetaInfo infoFromMessreihenListe = data.getParcelableExtra(MessageKey.META_DATA_MESSREIHE.toString());
                    if (infoFromMessreihenListe != null) {
                        if (infoFromMessreihenListe.hasMeasurmentMetaInfo()) {
                            model.setMessreihenInfos(infoFromMessreihenListe.getMessreihenMetaInfo());
                        }
                    }
                     view.dismissProgressDialogs();
                }
            }
        }


        super.onActivityResult(requestCode, resultCode, data);
    }


    //BackButton handling , dispatched disconnection
    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the screen directly; closing goes through the
        // confirmation dialog.
        showDialogDoYouWantToDisconnect();
    }

    /**
     * The positive button disconnects and finishes; the negative button just closes the dialog and
     * keeps the connection.
     */
    private void showDialogDoYouWantToDisconnect(){
        // prepare the alert box
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

        // set the message to display
        alertbox.setTitle(R.string.choose_work_screen_activity_title_question_disconnect);
        alertbox.setMessage(R.string.choose_work_screen_activity_security_disconnect_from_device);

        alertbox.setPositiveButton(R.string.default_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Setting the flag first makes the handler below take its finish branch.
                onBackPressed = true;

                handleBackPressWithoutOnlineRecordingRunning();
            }
        });

        alertbox.setNegativeButton(R.string.default_cancel, new DialogInterface.OnClickListener()

        {

            // nothing to do when cancel is clicked
            public void onClick(DialogInterface arg0, int arg1)
            {
            }
        });

        // display box
        AlertDialog alertDialog= alertbox.create();
        alertDialog.show();

        // Text sizes are applied after show() on the dialog that was created.
        this.view.applyTextSizes(alertDialog);
    }


    private void handleBackPressWithoutOnlineRecordingRunning() {
        // The disconnect request goes out before the finish, in the same call.
        requestDisconnect();
        if (onBackPressed) {
            finish();
        } else {
            onBackPressed = true;
        }
    }

    private void onAlarmClicked(int position){
        // If the model returns no alarm for the clicked position, no dialog is shown and no
        // request is sent.
        AlarmMetaInfo alarmMetaInfo = model.getAlarmMetaInfo(position);
        if(alarmMetaInfo != null){
            String waitString = getString(R.string.readout_logger_single_alarm);
            // The progress dialog stays until the alarm readout reply dismisses it and opens the
            // management screen 500 ms later.
            view.showInfiniteProgressDialog(R.string.data_logger_progressbar_title_for_readout_alarm, waitString, true);
            sendRequestForAlarmMessreihe(alarmMetaInfo);
        }
    }
}
