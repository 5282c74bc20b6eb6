/*
 * Lists the measurement series stored for the connected device, reusing the log file list view. It
 * exchanges messages with the remote service: requests are built by MessageGenerator, and replies
 * are handled in parseRecvMessage. After registration with the service succeeds, it asks for the
 * log files. Clicking an entry shows a progress dialog and requests that series' values, and a
 * success reply opens LogfileManagementActivity for the clicked item stored in the model. Deletion
 * runs as a confirm dialog, then a delete request, then a DONE or DENIED reply. Turning the screen
 * off, a failed reconnect or a denied readout finishes the activity; a failed reconnect is also
 * reported to the caller in the result intent.
 */
package app.cytelin.com.bluedanble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import app.cytelin.com.bluedanble.models.LogFilesListModel;
import app.cytelin.com.bluedanble.remote_service.MessageGenerator;
import app.cytelin.com.bluedanble.remote_service.MessageKey;
import app.cytelin.com.bluedanble.remote_service.MessageType;
import app.cytelin.com.bluedanble.views.LogFileMetaInfo;
import app.cytelin.com.bluedanble.views.LogFilesListView;

import java.util.ArrayList;

public class ShowAllMeasurementsActivity extends BaseServiceCommunicatorActivity {

    /**
     * Extra key under which the measurement series meta info is passed to
     * LogfileManagementActivity.
     */
    public final static String EXTRA_LOG_FILE_META_INFO = "ExtraLogFileMetaInfo";
    private final static String TAG = ShowAllMeasurementsActivity.class.getSimpleName();
    private LogFilesListModel  model;
    private LogFilesListView view;
    private BroadcastReceiver screenOffBroadcastReceiver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        model  = new LogFilesListModel();
        view = (LogFilesListView) View.inflate(this, R.layout.activity_log_file_list_view, null);
        view.setModel(model);
        view.setViewListener(viewListener);
        // The shared list view gets a list-item layout specific to measurements.
        view.setItemListViewLayoutResourceId(R.layout.activity_show_measurement_list_item);
        setContentView(view);
    }

    /**
     * Called on every resume. onPause does not unregister, so the receiver stays active until the
     * next resume replaces it or onDestroy removes it.
     */
    private void startScreenOffBroadcastReceiver() {
        /*drop a receiver registered by an earlier resume*/
        if(screenOffBroadcastReceiver != null) {
            unregisterReceiver(screenOffBroadcastReceiver);
            screenOffBroadcastReceiver = null;
        }
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenOffBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    /*user presses power button and turns off screen*/
                    requestDisconnect();
                    finish();

                }
            }
        };

        registerReceiver(screenOffBroadcastReceiver, intentFilter);
    }

    private void requestDisconnect() {
        Bundle disconnectRequestMessage = MessageGenerator.createDisconnectRequestMessage();
        sendMessageToService(disconnectRequestMessage);
    }

    private void gotoLogFilesListActivity() {
        Intent intent = new Intent(this, LogFilesListActivity.class);
        /*add service connection status*/
        intent.putExtra(MessageKey.SERVICE_IS_CONNECTED.toString(), true);
        startActivityForResult(intent, ActivityRequestCodes.LOG_FILES_LIST_ACTIVITY);
    }

    private void sendStopCurrentCommandRequest() {
        Bundle stopCommandRequest = MessageGenerator.createdStopCommandbyUserMessage();
        sendMessageToService(stopCommandRequest);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();


        if(view != null) {
            // Bus registration here is paired with unregistration in onStop.
            view.registerBusEvents();
        }

        /*register to rceive the screen off broadcast message*/
        startScreenOffBroadcastReceiver();

        if(model != null) {
            view.updateToolbarTitle(getString(R.string.show_all_measurements_title), getString(R.string.show_all_measurements_subtitle));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(view != null) {
            view.unRegisterFromBusEvents();
            // On stop the helper text goes back to "loading, please wait", so a returning user
            // sees that text until a new list arrives.
            view.setHelperText(R.string.activity_log_file_list_view_load_files_please_wait_string);
        }
    }




    @Override
    public void onDestroy() {
        super.onDestroy();
        if(screenOffBroadcastReceiver != null) {
            unregisterReceiver(screenOffBroadcastReceiver);
        }
    }


    @Override
    public void parseRecvMessage(Bundle data) {
        /*messages from remote service */

        if(data.containsKey(MessageKey.MESSAGE_TYPE.toString())) {
            // Messages without a type key are ignored. The int is mapped back to the enum before
            // dispatch.
            MessageType messageType = MessageType.fromInt(data.getInt(MessageKey.MESSAGE_TYPE.toString()));

            Log.d(TAG, "got MessageType:" + messageType.getID());
            switch (messageType) {

                case LOG_FILES:
                    ArrayList<LogFileMetaInfo> logFileMetaInfos = data.getParcelableArrayList(MessageKey.FILE_INFO_LIST.toString());
                    // A null list leaves the model unchanged. A non-null list replaces the model's
                    // files and picks a helper text by whether it has entries.
                    if(logFileMetaInfos != null) {
                        model.setLogFiles(logFileMetaInfos);
                        if(logFileMetaInfos.size() > 0) {
                            view.setHelperText(R.string.activity_log_file_list_view_empty);
                        }
                        else if(logFileMetaInfos.size() == 0) {
                            view.setHelperText(R.string.activity_log_file_list_view_no_files);
                        }
                    }
                    break;

                case REGISTRATION_SUCCESS:
                    Log.d(TAG, "got Registration Success message");
                    // Posting the request defers it until parseRecvMessage has returned, so it is
                    // not sent from inside the handling of the registration reply.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            /*request Logfiles*/
                            sendRequestForLogFiles();
                        }
                    });
                    break;



                case BLE_DEVICE_DISCONNECTED_INFO_RECONNECT:
                    /*BLE connection lost*/
                    Toast toast = Toast.makeText(this, R.string.toast_lost_connection_trying_to_reconnect, Toast.LENGTH_SHORT);
                    toast.show();
                    break;

                case BLE_RECONNECT_SUCCESS:
                    toast = Toast.makeText(this, R.string.choose_work_screen_activity_reconnect_successful_info, Toast.LENGTH_SHORT);
                    toast.show();
                    break;

                case BLE_DEVICE_DISCONNECTED:
                    /*handler logic : failed at reconnecting finish Activity*/
                    Toast.makeText(this, R.string.finish_with_disconnect, Toast.LENGTH_SHORT).show();
                    view.dismissProgressDialogs();
                    // The result is set before finish so the calling screen can read the
                    // failed-reconnect reason.
                    setDisconnectedActivityResult();

                    finish();
                    break;

                case INFO_BLE_COMMUNICATION_IS_READY_AND_IDLE:

                    /*wguess the DLG work can continue or stop requested*/
                    view.dismissProgressDialogs();
                    /*stop command request ends waiting for idle state flag*/
                    if(model.isWaitingForCommandStopByUserAnswerMessage()) {
                        model.setWaitingForCommandStopByUserAnswerMessage(false);
                    }
                    break;

                // Both this reply and the idle-state reply end the wait started by
                // onStopCurrentRetrievalCommand.
                case CLIENT_REQUEST_STOP_COMMAND_BY_USER_ALREADY_STOPPED:
                    view.dismissProgressDialogs();
                    Toast.makeText(this, R.string.toast_command_stopped_by_user, Toast.LENGTH_SHORT).show();
                    model.setWaitingForCommandStopByUserAnswerMessage(false);
                    break;

                case CLIENT_REQUEST_DATEN_AUSLESEN_OF_MESSREIHE_DENIED:
                    Toast.makeText(this, R.string.mesasurement_readout_failed_try_again_later, Toast.LENGTH_LONG).show();
                    finish();
                    break;

                case CLIENT_REQUEST_ANSWER_DATEN_AUSLESEN_RESULT_SUCCESS:
                    String completeCommandLine = data.getString(MessageKey.COMPLETE_COMMAND_LINE.toString());
                    String exactCommand = data.getString(MessageKey.EXACT_COMMAND.toString());
                    int valueFrom = data.getInt(MessageKey.LINE_FROM.toString());
                    int valueTo = data.getInt(MessageKey.LINE_TO.toString());
                    view.dismissProgressDialogs();
                    // The management screen opens 500 ms after the progress dialog is dismissed.
                    // It uses the item stored at click time, not data from this message.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startLogFileManagementActivityForMessreihe();
                        }
                    }, 500);

                    break;

                case REQUEST_DELETE_MESSREIHE_DONE:

                    // On success, the service echoes the deleted file's meta info in the reply, so
                    // the model removes that exact entry.
                    boolean success = data.getBoolean(MessageKey.MESSREIHE_DELETION_RESULT.toString());
                    if(success) {
                        /*round tripped message holds file meta info now removed*/
                        model.removeLogFile((LogFileMetaInfo) data.getParcelable(MessageKey.LOG_FILE_DATA.toString()));
                        Toast toast1 = Toast.makeText(this, R.string.activity_log_file_list_item_successfully_removed, Toast.LENGTH_SHORT);
                        toast1.setGravity(Gravity.CENTER, 0, 0);
                        toast1.show();
                    }
                    else {
                        Toast toast1 = Toast.makeText(this, R.string.activity_log_file_list_item_not_removed, Toast.LENGTH_SHORT);
                        toast1.setGravity(Gravity.CENTER, 0, 0);
                        toast1.show();
                    }
                    break;

                case REQUEST_DELETE_MESSREIHE_DENIED:

                    Toast toast1 = Toast.makeText(this, R.string.activity_log_file_list_item_not_removed, Toast.LENGTH_SHORT);
                    toast1.setGravity(Gravity.CENTER, 0, 0);
                    toast1.show();
                    break;

                default:
                    break;
            }
        }
    }

    private void sendRequestForLogFiles() {
        /*request Log Files from Service by sending Client Messages*/
        Bundle requestLogFilesInfoBundle = MessageGenerator.createRequestForLogFilesOfCurrentDevice();
        sendMessageToService(requestLogFilesInfoBundle);
    }

    private void sendRequestToDeleteLogFile(LogFileMetaInfo logFile) {

        Bundle requestDeleteLogFile = MessageGenerator.createRequestDeleteLogFile(logFile);
        sendMessageToService(requestDeleteLogFile);
    }


    /**
     * Only entries that carry measurement meta info send a request, keyed by the series id with an
     * empty command line. Other cases only show a toast.
     */
    private void sendRequestForMessreihenValues(LogFileMetaInfo logFileMetaInfo) {
        if(model != null && logFileMetaInfo != null
                && logFileMetaInfo.hasMeasurmentMetaInfo()) {
            String completeCommandLine = "";
            Bundle requestFirstMessreiheValues = MessageGenerator.createRequestGetMessreihenValues(completeCommandLine, logFileMetaInfo.getMessreihenId());
            sendMessageToService(requestFirstMessreiheValues);
        }
        else {
            /*shouldnt happen in this activity*/
            Toast.makeText(this, R.string.data_logger_activity_no_current_messreihe_disconnect, Toast.LENGTH_LONG).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 500);
        }
    }

    /**
     * Does nothing unless an item was clicked. Series entries pass their measurement meta info,
     * and other entries pass alarm meta info under LogFilesListActivity's key. The calling
     * activity's simple name tells the target who opened it.
     */
    private void startLogFileManagementActivityForMessreihe() {
        if(model != null && model.getMetaInfoOfClickedItem() != null) {
            Intent intent = new Intent(this, LogfileManagementActivity.class);
            if(model.getMetaInfoOfClickedItem().hasMeasurmentMetaInfo()) {
                intent.putExtra(EXTRA_LOG_FILE_META_INFO, model.getMetaInfoOfClickedItem().getMessreihenMetaInfo());
            }
            else {
                intent.putExtra(LogFilesListActivity.EXTRA_ALARM_META_INFO, model.getMetaInfoOfClickedItem().getAlarmMetaInfo());
            }
            intent.putExtra(MessageKey.SERVICE_IS_CONNECTED.toString(), true);
            intent.putExtra(MessageKey.CALLING_ACTIVITY.toString(), ShowAllMeasurementsActivity.class.getSimpleName());
            startActivityForResult(intent, ActivityRequestCodes.LOG_FILE_MANAGEMENT_ACTIVITY);
        }
    }


    private LogFilesListView.ViewListener viewListener = new LogFilesListView.ViewListener() {

        @Override
        public void onLogfileClicked(LogFileMetaInfo logFileMetaInfo) {
            // Stored before the request is sent, so the later success reply can open the matching
            // entry.
            model.setMetaInfoOfClickedItem(logFileMetaInfo);
            /*request first DREI values from Data Logger*/
            int countOfValues = logFileMetaInfo.getValuesCount();
            /*1500 values retieved per minute guesstimate*/
            int expectedWaitTimeInMinutes = (countOfValues/1500) + 1;
            String waitString = String.format(getString(R.string.readout_logger_count_and_wait_time_info),
                    countOfValues, expectedWaitTimeInMinutes);
            view.showInfiniteProgressDialog(R.string.data_logger_progressbar_text_for_request_firstmessreihe, waitString, true);
            sendRequestForMessreihenValues(model.getMetaInfoOfClickedItem());
        }

        @Override
        public void onSettings() {
            Intent settingsIntent = new Intent(ShowAllMeasurementsActivity.this, SettingsActivity.class);
            startActivity(settingsIntent);
        }

        @Override
        public void onDeleteLogFileRequestByUser(int position) {
            // The position is turned into a model entry here. Confirming the dialog then calls
            // onDeleteLogFile with that entry.
            LogFileMetaInfo logFile = model.getLogFileOnPosition(position);
            view.showConfirmDeletionDialog(logFile);
        }

        @Override
        public void onDeleteLogFile(LogFileMetaInfo logFile) {
            sendRequestToDeleteLogFile(logFile);
        }

        /*user wants to abort command*/
        @Override
        public void onCancelProgressDialogbyUser() {
            /*ask user if command stop is wished*/
            view.showReallyStopActionDialog();
        }

        @Override
        public void onStopCurrentRetrievalCommand() {
            view.showInfiniteProgressDialog(R.string.stop_command_by_user_progressbar_title, getString(R.string.please_wait), false);
            // The flag stays set until an idle-state or already-stopped reply from the service
            // clears it.
            model.setWaitingForCommandStopByUserAnswerMessage(true);
            sendStopCurrentCommandRequest();
        }

        @Override
        public void onShowLogFiles() {
            gotoLogFilesListActivity();
        }
    };

    private void setDisconnectedActivityResult() {
        // The launching intent is reused as result data, with the finish reason added.
        Intent intent = getIntent();
        intent.putExtra(AmlogApplication.FINISH_REASON_FOR_ACTIVITY, AmlogApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT);
        setResult(RESULT_OK, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /*according to requested part of app decide on proceeding*/
        if(data != null) {
            // Passes a failed-reconnect finish up the chain: when a child screen ended for that
            // reason, this screen sets the same result and finishes too. Results without data or
            // with other request codes only go to the superclass.
            if(requestCode == ActivityRequestCodes.LOG_FILE_MANAGEMENT_ACTIVITY || requestCode == ActivityRequestCodes.LOG_FILES_LIST_ACTIVITY) {
                String finishReason = data.getStringExtra(AmlogApplication.FINISH_REASON_FOR_ACTIVITY);
                if (finishReason != null && finishReason.equals(AmlogApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT)) {
                    Intent intent = getIntent();
                    intent.putExtra(AmlogApplication.FINISH_REASON_FOR_ACTIVITY, AmlogApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
