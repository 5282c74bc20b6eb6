/*
 * Shows one log file's details and offers three actions: open it as a graph, open it as text, or
 * send it by email. The view is built first, then the model is restored from saved state or filled
 * from the launch intent with either measurement or alarm meta info. Sending an email takes two
 * steps: the service is asked to create a temporary file, and its reply with that file's path
 * starts the mail chooser and later closes the progress bar. Connection-loss messages and child
 * activity results record or pass on a finish reason that tells the calling list activity to close
 * too.
 */
package app.cytelin.com.bluedanble;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.cytelin.com.bluedanble.database.AlarmMetaInfo;
import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfo;
import app.cytelin.com.bluedanble.models.LogFileManagementModel;
import app.cytelin.com.bluedanble.remote_service.MessageGenerator;
import app.cytelin.com.bluedanble.remote_service.MessageKey;
import app.cytelin.com.bluedanble.remote_service.MessageType;
import app.cytelin.com.bluedanble.views.LogFileManagementView;

import java.io.File;

public class LogfileManagementActivity extends BaseServiceCommunicatorActivity {

    private final static String TAG = LogfileManagementActivity.class.getSimpleName();

    /**
     * Bundle-Schlüssel fürs Speichern des Models
     */
    private static final String SAVED_MODEL_BUNDLE = "SaveModelBundle";
    /**
     * Request code passed with the storage permission request; its result callback is not
     * overridden here.
     */
    private static final int REQUEST_CODE_MY_PERMISSIONS_WRITE_TO_EXTERNAL_STORAGE = 20;

    private LogFileManagementView view;
    private LogFileManagementModel model;

    /**
     * intern:
     * Baue ViewListener, wir Events aus dem View dann umgesetzt
     */
    private LogFileManagementView.ViewListener viewListener = new LogFileManagementView.ViewListener() {
        @Override
        public void onSettings() {
            Intent settingsIntent = new Intent(LogfileManagementActivity.this, SettingsActivity.class);
            startActivity(settingsIntent);
        }

        @Override
        public void onShowGraphClicked() {
            // lade ShowGraphActivity
            if (model.getMetaInfo() != null) {
                Intent intent = new Intent(LogfileManagementActivity.this, ShowGraphActivity.class);
                // Darstellung für Measurements
                intent.putExtra(LogFilesListActivity.EXTRA_META_INFO_FLAG_FOR_MEASUREMENT, true);
                intent.putExtra(LogFilesListActivity.EXTRA_LOG_FILE_META_INFO, model.getMetaInfo());
                // The connected state is passed on so the child can decide for itself whether to
                // watch for screen-off.
                intent.putExtra(MessageKey.SERVICE_IS_CONNECTED.toString(), model.isConnected());

                // The graph and text request codes are the two that onActivityResult checks for a
                // finish reason.
                startActivityForResult(intent, ActivityRequestCodes.SHOW_GRAPH_VIEW_ACTIVITY);
            } else {
                Log.e(TAG, "onShowGraphClicked, onlineLogFile Info is null");
            }
        }

        @Override
        public void onShowTextClicked() {
            if (model.getMetaInfo() != null) {
                Intent intent = new Intent(LogfileManagementActivity.this, ShowTextLogActivity.class);
                intent.putExtra(LogFilesListActivity.EXTRA_LOG_FILE_META_INFO, model.getMetaInfo());

                intent.putExtra(MessageKey.SERVICE_IS_CONNECTED.toString(), model.isConnected());
                startActivityForResult(intent, ActivityRequestCodes.SHOW_TEXT_VIEW_ACTIVITY);

            } else {
                Log.e(TAG, "onShowTextClicked, onlineLogFile Info is null");
            }
        }

        @Override
        public void onSendEmail() {
            // erzeuge Temp Daten und sende diese Versenden
            // zeige progressBar an
            view.showProgressBar(R.string.logfile_management_progress_dialog_title_send_email, R.string.logfile_managment_prepare_data_for_sending);

            // übergib anschließend zur Bearbeitung an den Service
            Bundle requestTempFileForEmailSending = MessageGenerator.createRequestTempFileForEmailSending(model.getMetaInfo());
            sendMessageToService(requestTempFileForEmailSending);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Instantiere View + Listener
        view = (LogFileManagementView) View.inflate(this, R.layout.activity_logfile_management, null);
        view.setViewListener(viewListener);
        setContentView(view);

        // A restored model comes from onSaveInstanceState below; otherwise the launch intent
        // decides what kind of meta info is shown.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_MODEL_BUNDLE)) {
            // Model aus SaveInstanceBundle auspacken
            model = savedInstanceState.getParcelable(SAVED_MODEL_BUNDLE);

        } else {
            Intent intent = getIntent();

            model = new LogFileManagementModel();

            // The measurement key is checked before the alarm key, so an intent carrying both
            // would show the measurement. With neither key, a toast is shown and the model keeps
            // whatever meta info a new instance has.
            if (intent != null && intent.getExtras() != null && (intent.getExtras().getParcelable(LogFilesListActivity.EXTRA_LOG_FILE_META_INFO) != null)) {
                MessreihenMetaInfo messreihenMetaInfo = intent.getExtras().getParcelable(LogFilesListActivity.EXTRA_LOG_FILE_META_INFO);
                model.setMetaInfo(messreihenMetaInfo);
                model.setConnected(intent.getBooleanExtra(MessageKey.SERVICE_IS_CONNECTED.toString(), false));
            } else if (intent != null && intent.getExtras() != null && (intent.getExtras().getParcelable(LogFilesListActivity.EXTRA_ALARM_META_INFO)) != null) {
                Log.v(TAG, "ALARM META INFO received from");

                AlarmMetaInfo alarmMetaInfo = intent.getExtras().getParcelable(LogFilesListActivity.EXTRA_ALARM_META_INFO);
                model.setMetaInfo(alarmMetaInfo);
                model.setConnected(intent.getBooleanExtra(MessageKey.SERVICE_IS_CONNECTED.toString(), false));
            } else {
                // Fehler
                Toast.makeText(LogfileManagementActivity.this, R.string.logfile_managment_missing_online_log_file_info, Toast.LENGTH_LONG).show();
            }
        }

        // und lade die Daten in die View
        view.updateViews(model.getMetaInfo());

        // The permission check runs on every create. A prompt appears only while
        // WRITE_EXTERNAL_STORAGE has not been granted.
        checkForDangerousPermissions();
    }


    /**
     * Erzeugt einen Runtime Dialog für User-Bestätigung der Permission (Erlaubnis zu schreiben)
     */
    private void checkForDangerousPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_MY_PERMISSIONS_WRITE_TO_EXTERNAL_STORAGE);
        }
    }

    /**
     * Bei ausgeschaltetem Display wird die Verbindung getrennt und die Activity beendet
     */
    // <editor-fold desc="Broadcast Receiver Screen On/Off">
    private BroadcastReceiver screenOffBroadcastReceiver;

    /**
     * Same screen-off behaviour as in the list activity: disconnect, then finish. The field
     * prevents double registration and lets onDestroy unregister.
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


    /**
     * Versendet die Logdatei als Dateianhang im Email-Client
     *
     * @param pathOfLogFile Pfad der anzuhängenden Logdatei
     */
    private void doSendEmail(String pathOfLogFile) {
        // Builds a send intent from the stored default recipient, a subject made from the meta
        // info, a body placeholder and the temporary file as attachment.
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getDefaultEmailAddress()});
        // The literal prefix is used only when no Resources object is available; otherwise the
        // string resource replaces it.
        String defaultMessreihenNamePrefix = "Measurement";

        if (getResources() != null) {
            defaultMessreihenNamePrefix = getResources().getString(R.string.default_messreihen_name_prefix);
        }

        String emailSubjectLineSecondPart = getString(R.string.default_second_part_in_measurement_email);
        // The meta info supplies the series name for the subject and receives the prefix to use.
        // The resource fallback applies only when there is no model or meta info.
        if (model != null && model.getMetaInfo() != null) {
            emailSubjectLineSecondPart = model.getMetaInfo().getEmailMessreihenName(defaultMessreihenNamePrefix);
        }

        // Betreff zusammensetzen
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.email_subject_line), emailSubjectLineSecondPart));

        // Platzhalter für Body Text
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_placeholder_body_text));
        // Datei hinzufügen
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(pathOfLogFile)));
        // A chooser is shown so the user picks the mail app, not one fixed by the system.
        startActivity(Intent.createChooser(emailIntent, "Sende Email..."));
    }

    /**
     * Beziehe EmailAdress Default, falls gespeichert
     *
     * @return gespeicherte Email-Adresse oder ""
     */
    private String getDefaultEmailAddress() {
        // Get Preferences
        return PreferenceManager.getDefaultSharedPreferences(LogfileManagementActivity.this).getString(SettingsActivity.KEY_FIXED_EMAIL_ADDRESS, "");
    }

    @Override
    public void onResume() {
        super.onResume();

        // starte Broadcastreceiver, wenn verbunden und noch keiner registriert ist
        if (model != null && model.isConnected() && screenOffBroadcastReceiver == null) {
            startScreenOffBroadcastReceiver();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (view != null) {
            // Open dialogs and the progress bar are dismissed whenever the activity is no longer
            // visible.
            view.cancelAlertDialog();
            view.cancelProgressBar();
        }

        // wenn eine Messreihe vorhanden ist, Messreihe und Verbindungsstatus im Intent ablegen
        if (model.getMetaInfo() != null) {
            Intent intent = getIntent();
            intent.putExtra(MessageKey.META_DATA_MESSREIHE.toString(), model.getMetaInfo());
            intent.putExtra(MessageKey.SERVICE_IS_CONNECTED.toString(), model.isConnected());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (screenOffBroadcastReceiver != null) {
            unregisterReceiver(screenOffBroadcastReceiver);
        }
    }


    @Override
    public void parseRecvMessage(Bundle data) {
        Log.v(TAG, "parseRecvMessage");
        if (data.containsKey(MessageKey.MESSAGE_TYPE.toString())) {

            // Message-Typ auswählen
            MessageType messageType = MessageType.fromInt(data.getInt(MessageKey.MESSAGE_TYPE.toString()));
            Log.v(TAG, "got MessageType:" + messageType.getID() + " " + messageType.toString());

            switch (messageType) {
                // Both error replies first close the progress bar shown by onSendEmail, then
                // explain the failure in a dialog.
                case LOG_FILE_INFO_INVALID: {
                    // Logfile Info ist nicht komplett, dementsprechende Meldung an User
                    view.cancelProgressBar();
                    view.showAlertDialog(R.string.logfile_managment_internal_error_title, R.string.logfile_managment_internal_error_invalid_logfile_info);
                    break;
                }

                case LOG_FILE_INFO_MISSING: {
                    // Logfile Info ist nicht verfügbar, dementsprechende Meldung an User
                    view.cancelProgressBar();
                    view.showAlertDialog(R.string.logfile_managment_internal_error_title, R.string.logfile_managment_internal_error_missing_log_file_info);
                    break;
                }

                case EMAIL_TEMP_LOG_FILE_CREATED_INFO: {
                    // Erfolgreich Temp Log File erstellt, Email-Versand starten
                    Log.d(TAG, "got info temp log file created info");

                    // The path is produced by the service in answer to the temp-file request sent
                    // in onSendEmail.
                    String tempLogFilePath = data.getString(MessageKey.TEMP_LOG_FILE_PATH.toString());
                    // erstelle Send Email-Dialog
                    if (tempLogFilePath != null) {
                        doSendEmail(tempLogFilePath);

                        // progress bar verzögert wieder schließen
                        Handler handler = new Handler();
                        // The progress bar closes 3000 ms after the chooser is started, not
                        // immediately, so it stays on screen while the chooser opens.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.cancelProgressBar();
                            }
                        }, 3000);

                    } else {
                        Log.e(TAG, "no tempLogFilePath in der Message vorhanden");
                    }
                    break;
                }

                case BLE_DEVICE_DISCONNECTED_INFO_RECONNECT: {
                    Toast toast = Toast.makeText(LogfileManagementActivity.this, R.string.toast_lost_connection_trying_to_reconnect, Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                }

                case BLE_RECONNECT_SUCCESS: {
                    Toast toast = Toast.makeText(LogfileManagementActivity.this, R.string.choose_work_screen_activity_reconnect_successful_info, Toast.LENGTH_SHORT);
                    toast.show();

                    String macAddress = data.getString(MessageKey.BLE_DEVICE_ADDRESS.toString());
                   // After a reconnect, online logging is restarted for the reported device
                   // address; nothing is sent without an address.
                   sendRequestToStartOnlineLogging(macAddress);
                    break;
                }

                case BLE_DEVICE_DISCONNECTED: {
                    // Like the list activity, this does not finish. It shows a dialog and stores
                    // the finish reason as its result, which LogFilesListActivity checks in its
                    // onActivityResult.
                    view.showAlertDialog(R.string.dialog_confirm_disconnect_request_to_user_title, R.string.dialog_confirm_disconnect_request_to_user_message);

                    Intent intent = getIntent();
                    intent.putExtra(AmlogApplication.FINISH_REASON_FOR_ACTIVITY, AmlogApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT);
                    setResult(Activity.RESULT_OK, intent);

                    break;
                }

                default: {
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the graph and text children are checked. The finish reason is copied into this
        // activity's result before finishing, so the list activity receives it in turn.
        if (data != null && (requestCode == ActivityRequestCodes.SHOW_GRAPH_VIEW_ACTIVITY || requestCode == ActivityRequestCodes.SHOW_TEXT_VIEW_ACTIVITY)) {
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

    @Override
    protected void onSaveInstanceState(Bundle saveInstanceBundle) {
        super.onSaveInstanceState(saveInstanceBundle);
        // Saves the model under the key that onCreate checks, so a recreated activity keeps its
        // meta info and connected state without rereading the intent.
        saveInstanceBundle.putParcelable(SAVED_MODEL_BUNDLE, model);

    }
}
