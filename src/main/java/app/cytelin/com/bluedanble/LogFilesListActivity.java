/*
 * Shows the list of stored log files, which are measurement series or alarms, and turns user
 * actions on that list into requests to the background service. Once registration with the service
 * succeeds, the activity requests the file list. The LOG_FILES reply fills the shared model, and
 * the view renders that model. Deleting a file takes two steps: the user confirms, a request goes
 * to the service, and the reply removes the entry. Tapping a file opens LogfileManagementActivity
 * for that file. A "disconnected with failed reconnect" finish reason is passed back up through
 * the activity results.
 */
package app.cytelin.com.bluedanble;

import android.app.Activity;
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

/**
 * Anzeige der vorhandenen Log-Files (online geloggt oder Alarme) in einer ListView
 */
public class LogFilesListActivity extends BaseServiceCommunicatorActivity {

    private final static String TAG = LogFilesListActivity.class.getSimpleName();
    /**
     * Key for restoring the model in onCreate; when it is absent, a fresh model is built.
     */
    private final static String SAVE_BUNDLE_KEY_MODEL = "SaveBundleKeyModel";

    /**
     * The measurement and alarm keys below are exclusive: onLogfileClicked puts exactly one of
     * them, and LogfileManagementActivity checks the measurement key first.
     */
    public final static String EXTRA_LOG_FILE_META_INFO = "ExtraLogFileMetaInfo";
    public final static String EXTRA_ALARM_META_INFO = "ExtraLogFileAlarmMetaInfo";
    /**
     * Boolean flag that LogfileManagementActivity sets when it opens the graph activity for a
     * measurement.
     */
    public final static String EXTRA_META_INFO_FLAG_FOR_MEASUREMENT = "ExtraMetaInfoFlagForMeasurment";
    public final static String EXTRA_META_INFO_FLAG_FOR_ALARM = "ExtraMetaInfoFlagForAlarmt";

    private LogFilesListView view;
    private LogFilesListModel model;
    /**
     * Receives callbacks from the view. A delete asked for by list position only opens a
     * confirmation dialog; the request is sent in onDeleteLogFile once the user confirms, and the
     * result comes back later in parseRecvMessage.
     */
    private LogFilesListView.ViewListener viewListener = new LogFilesListView.ViewListener() {
        public void onDeleteLogFileRequestByUser(int position) {
            // The position is an index into the model's current list, so it is only valid while
            // the model holds the list the view shows.
            final LogFileMetaInfo logFileMetaInfo = model.getLogFileOnPosition(position);
            // show confirmation deletion dialog
            view.showConfirmDeletionDialog(logFileMetaInfo);
        }

        @Override
        public void onDeleteLogFile(LogFileMetaInfo logFile) {
            // sende Request für Löschung
            sendRequestToDeleteLogFile(logFile);
        }

        @Override
        public void onCancelProgressDialogbyUser() {
            // currently not supported
        }

        @Override
        public void onStopCurrentRetrievalCommand() {
            // currently not supported
        }

        @Override
        public void onShowLogFiles() {
            // currently not supported
        }

        @Override
        public void onLogfileClicked(LogFileMetaInfo item) {
            // starte LogfileManagement-Activity
            Intent intent = new Intent(LogFilesListActivity.this, LogfileManagementActivity.class);

            // An entry carries either measurement or alarm meta info, and only the matching extra
            // is attached.
            if (item.hasMeasurmentMetaInfo()) {
                intent.putExtra(EXTRA_LOG_FILE_META_INFO, item.getMessreihenMetaInfo());
            } else {
                intent.putExtra(EXTRA_ALARM_META_INFO, item.getAlarmMetaInfo());
            }

            intent.putExtra(MessageKey.CALLING_ACTIVITY.toString(), LogFilesListActivity.class.getSimpleName());

            // The request code lets onActivityResult recognise this child and pass its finish
            // reason on.
            startActivityForResult(intent, ActivityRequestCodes.LOG_FILE_MANAGEMENT_ACTIVITY);
        }

        @Override
        public void onSettings() {
            Intent settingsIntent = new Intent(LogFilesListActivity.this, SettingsActivity.class);
            startActivity(settingsIntent);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored model takes priority over the launch intent.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVE_BUNDLE_KEY_MODEL)) {
            // Model aus Bundle auspacken
            model = savedInstanceState.getParcelable((SAVE_BUNDLE_KEY_MODEL));
        } else {
            // instanziere neues Model
            model = new LogFilesListModel();
            // noch nicht connected, obwohl getIsConnected auf true stehen könnte
            model.setConnected(false);
            // A fresh model starts disconnected and not waiting for a stop answer; onResume
            // registers the screen-off receiver only while the model reports a connection.
            model.setWaitingForCommandStopByUserAnswerMessage(false);
            // The connected flag is read from the intent here but is not stored in the model.
            Intent intent = getIntent();

            // übergebenen Connected-Status lesen (wird nicht ins Model übernommen)
            if ( intent != null && intent.getExtras() != null && (intent.getExtras().containsKey(MessageKey.SERVICE_IS_CONNECTED.toString())) ){
                // aktueller Connected-Status
                boolean isConnected = intent.getBooleanExtra(MessageKey.SERVICE_IS_CONNECTED.toString(), false);
            }
        }



        // alles OK, lade die View
        view = (LogFilesListView) View.inflate(this, R.layout.activity_log_file_list_view, null);
        // The view gets the model before it is shown, so its first draw can use the model's data.
        view.setModel(model);
        view.setViewListener(viewListener);
        setContentView(view);
    }



    /**
     * Bei ausgeschaltetem Display wird die Verbindung getrennt und die Activity beendet
     */
    // <editor-fold desc="Broadcast Receiver Screen On/Off">
    private BroadcastReceiver screenOffBroadcastReceiver;


    /**
     * When the screen turns off, this requests a BLE disconnect and closes the activity. The
     * receiver is kept in a field so onDestroy can unregister it and onResume does not register a
     * second one.
     */
    private void startScreenOffBroadcastReceiver() {

        // lege Intent Filter fest, der sich für "Screen Off" interessiert
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);

        // und generiere Broadcastreceiver
        screenOffBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // screen OFF
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

                    // Trennt BLE-Verbindung
                    requestDisconnect();
                    // The disconnect request is sent before finish(), while the activity can still
                    // reach the service.
                    finish();
                }
            }
        };

        registerReceiver(screenOffBroadcastReceiver, intentFilter);
    }


    /**
     * Sendet RequestMessage an Service zum Trennen der BLE-Verbindung
     */
    private void requestDisconnect() {
        Bundle disconnectRequestMessage = MessageGenerator.createDisconnectRequestMessage();
        sendMessageToService(disconnectRequestMessage);
    }

    // </editor-fold>



    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Bus registration here pairs with unRegisterFromBusEvents in onStop, so the view only
        // receives events while visible.
        if (view != null) {
            view.registerBusEvents();
        }

        if (model != null) {

            // starte Broadcastreceiver, wenn verbunden und noch keiner registriert ist
            if (model.isConnected() && screenOffBroadcastReceiver == null) {
                startScreenOffBroadcastReceiver();
            }

            // passe Titel an
            view.updateToolbarTitle(getString(R.string.logfile_list_view_title), getString(R.string.logfile_list_view_subtitle));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (view != null) {
            view.unRegisterFromBusEvents();
            // setze HelperText Standard (Message)
            view.setHelperText(R.string.activity_log_file_list_view_load_files_please_wait_string);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver is unregistered only if onResume registered it; an unregistered receiver
        // stays null.
        if (model != null) {
            if (screenOffBroadcastReceiver != null) {
                unregisterReceiver(screenOffBroadcastReceiver);
            }
        }
    }


    @Override
    public void parseRecvMessage(Bundle data) {
        // Bundles without a message type are ignored; the others are handled according to their
        // MessageType.
        if (data.containsKey(MessageKey.MESSAGE_TYPE.toString())) {

            // Message-Typ auswählen
            MessageType messageType = MessageType.fromInt(data.getInt(MessageKey.MESSAGE_TYPE.toString()));
            Log.d(TAG, "got MessageType:" + messageType.getID());

            switch (messageType) {
                case REGISTRATION_SUCCESS:
                    // Registrierung beim Remote-Service war erfolgreich
                    // fordere anschließend die LogFile-Infos an
                    Log.d(TAG, "got Registration Success message");

                    // The Handler is bound to the current thread's looper, so the log-file request
                    // runs after this message handling has returned, not inside it.
                    Handler handler = new Handler();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            sendRequestForLogFiles();
                        }
                    });
                    break;

                case LOG_FILES:
                    // <editor-fold desc="LOG_FILES-Message">

                    ArrayList<LogFileMetaInfo> logFileMetaInfos = data.getParcelableArrayList(MessageKey.FILE_INFO_LIST.toString());

                    // A missing list leaves both the model and the helper text unchanged.
                    if (logFileMetaInfos != null) {
                        // markiere diese noch als COMPLETE
                        for (LogFileMetaInfo info : logFileMetaInfos) {
                            // Every entry from the service is marked as completely downloaded
                            // before the model takes it.
                            info.setCompletelyDownloaded(true);
                        }

                        // und übergebe an model
                        model.setLogFiles(logFileMetaInfos);

                        // und setze erklärenden Text
                        if (logFileMetaInfos.size() > 0) {
                            view.setHelperText(R.string.activity_log_file_list_view_empty);
                        } else if (logFileMetaInfos.size() == 0) {
                            view.setHelperText(R.string.activity_log_file_list_view_no_files);
                        }
                    }

                    // </editor-fold>
                    break;

                case BLE_DEVICE_DISCONNECTED_INFO_RECONNECT: {
                    Toast toast = Toast.makeText(LogFilesListActivity.this, R.string.toast_lost_connection_trying_to_reconnect, Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                }

                case BLE_RECONNECT_SUCCESS: {
                    Toast toast = Toast.makeText(LogFilesListActivity.this, R.string.choose_work_screen_activity_reconnect_successful_info, Toast.LENGTH_SHORT);
                    toast.show();

                    // After a reconnect, online logging is restarted for the device address the
                    // message carries; a missing address sends nothing.
                    String macAddress = data.getString(MessageKey.BLE_DEVICE_ADDRESS.toString());
                    sendRequestToStartOnlineLogging(macAddress);
                    break;
                }

                case BLE_DEVICE_DISCONNECTED: {

                    // The activity is not finished here; it only records the finish reason as its
                    // result, so the caller sees it once the user leaves.
                    view.showConfirmDisconnectDialog();

                    Intent intent = getIntent();
                    intent.putExtra(AmlogApplication.FINISH_REASON_FOR_ACTIVITY, AmlogApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT);
                    setResult(Activity.RESULT_OK, intent);
                    break;
                }

                case REQUEST_DELETE_MESSREIHE_DONE: {
                    // Ergebnis der Löschung der Messreihe
                    boolean success = data.getBoolean(MessageKey.MESSREIHE_DELETION_RESULT.toString());

                    if (success) {
                        // entferne von ListView

                        // lies das LogFile aus Bundle
                        LogFileMetaInfo logFileMetaInfo = data.getParcelable(MessageKey.LOG_FILE_DATA.toString());
                        // The entry to remove is identified by the LogFileMetaInfo the service
                        // sends back, not by list position.
                        model.removeLogFile(logFileMetaInfo);

                        // zeige toast an
                        Toast toast = Toast.makeText(LogFilesListActivity.this, R.string.activity_log_file_list_item_successfully_removed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    } else {
                        // zeige toast
                        Toast toast = Toast.makeText(LogFilesListActivity.this, R.string.activity_log_file_list_item_not_removed, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    break;
                }

                // A denied delete shows the same "not removed" toast as a failed one.
                case REQUEST_DELETE_MESSREIHE_DENIED: {
                    // zeige toast
                    Toast toast = Toast.makeText(LogFilesListActivity.this, R.string.activity_log_file_list_item_not_removed, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    break;
                }
            }
        }
    }

    private void sendRequestToStartOnlineLogging(String macAddress) {
        if (macAddress != null) {
            Bundle startOnlineLoggingRequestMessage = MessageGenerator.createStartOnlineLoggingRequestMessageBundle(macAddress);
            sendMessageToService(startOnlineLoggingRequestMessage);
        }
    }


    /**
     * Fordert vom Service die Liste der Log-Files an.
     */
    private void sendRequestForLogFiles() {
        Bundle requestLogFilesInfoBundle = MessageGenerator.createRequestLogFilesInfosFromService();
        sendMessageToService(requestLogFilesInfoBundle);
    }


    /**
     * Sendet den Request an den Service zum Löschen der übergebenen Messreihe
     *
     * @param logFile zu löschende Messreihe
     */
    private void sendRequestToDeleteLogFile(LogFileMetaInfo logFile) {
        Bundle requestDeleteLogFile = MessageGenerator.createRequestDeleteLogFile(logFile);
        sendMessageToService(requestDeleteLogFile);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the management activity are checked. If that child ended with
        // "disconnected with failed reconnect", this activity copies the reason into its own
        // result and finishes, so the reason passes up the stack one activity at a time.
        if (data != null && requestCode == ActivityRequestCodes.LOG_FILE_MANAGEMENT_ACTIVITY) {
            // soll Activity beendet werden?
            String finishReason = data.getStringExtra(AmlogApplication.FINISH_REASON_FOR_ACTIVITY);

            if (finishReason != null && finishReason.equals(AmlogApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT)) {
                Intent intent = getIntent();
                intent.putExtra(AmlogApplication.FINISH_REASON_FOR_ACTIVITY, AmlogApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
