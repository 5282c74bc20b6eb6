/*
 * Shows the text of a log file that a background service writes to a temporary file. The model is
 * restored whole from saved state or built from the intent's meta info and connection flag, then
 * bound to the inflated view. On registration success it asks the service for the log file text
 * unless the model already holds data. A PHYSICAL_LOG_FILE_CREATED reply gives a file path whose
 * contents are read and shown. A reconnect success asks the service to restart online logging for
 * the reported device, and while connected a screen-off receiver disconnects and closes the
 * screen.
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
import android.view.View;
import android.widget.Toast;

import app.cytelin.com.bluedanble.Utilities.FileUtils;
import app.cytelin.com.bluedanble.events.EventShowTextLogFileChanged;
import app.cytelin.com.bluedanble.models.ShowTextLogModel;
import app.cytelin.com.bluedanble.remote_service.MessageGenerator;
import app.cytelin.com.bluedanble.remote_service.MessageKey;
import app.cytelin.com.bluedanble.remote_service.MessageType;
import app.cytelin.com.bluedanble.views.LogFileMetaInfo;
import app.cytelin.com.bluedanble.views.ShowTextLogView;

public class ShowTextLogActivity extends BaseServiceCommunicatorActivity {

    /**
     * Key under which onSaveInstanceState stores the whole model parcel and onCreate looks for it.
     */
    private static final String SAVE_BUNDLE_KEY_MODEL = "SavedModel";
    private static final String TAG = ShowTextLogActivity.class.getSimpleName();

    private ShowTextLogModel model;
    private ShowTextLogView view;
    private BroadcastReceiver screenOffBroadcastReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null && savedInstanceState.containsKey(SAVE_BUNDLE_KEY_MODEL)) {
            // A restored model already carries its meta info and connection flag, so the intent is
            // not read again.
            model = savedInstanceState.getParcelable(SAVE_BUNDLE_KEY_MODEL);
        } else {
            model = new ShowTextLogModel();

            final Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null && intent.getExtras().getParcelable(LogFilesListActivity.EXTRA_LOG_FILE_META_INFO) != null) {
                final LogFileMetaInfo metaInfo = intent.getExtras().getParcelable(LogFilesListActivity.EXTRA_LOG_FILE_META_INFO);
                model.setMetaInfo(metaInfo);
                // The connection flag is read only when meta info is present; otherwise the new
                // model keeps its defaults.
                model.setConnected(intent.getBooleanExtra(MessageKey.SERVICE_IS_CONNECTED.toString(), false));

            } else {
                Toast.makeText(this, R.string.logfile_managment_missing_online_log_file_info, Toast.LENGTH_LONG).show();
            }
        }
        // The layout root must be a ShowTextLogView, or this cast fails.
        view = (ShowTextLogView) View.inflate(this, R.layout.activity_show_text_log, null);
        view.setViewListener(this.viewListener);
        setContentView(view);
        view.setModel(model);
    }



    /**
     * The settings button opens SettingsActivity without waiting for a result.
     */
    private ShowTextLogView.ViewListener viewListener = new ShowTextLogView.ViewListener() {
        @Override
        public void onSettings() {
            final Intent intent = new Intent(ShowTextLogActivity.this, SettingsActivity.class);
            startActivity(intent);
        }
    };



    @Override
    public void onResume() {
        super.onResume();
        if(view != null) {
            view.registerBusEvents();
            // The progress bar appears on every resume; the message handlers below close it once
            // text, an error or existing data is known.
            view.showProgressBar(R.string.show_text_log_activity_progress_bar_title, R.string.show_text_log_activity_load_data_please_wait);
        }
        // The receiver is registered at most once and only while connected.
        if(model != null && model.isConnected() && screenOffBroadcastReceiver == null) {
            startScreenOffBroadcastReceiver();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes any dialogs and removes the bus registration made in onResume.
        if(view != null) {
            view.cancelAlertDialog();
            view.cancelProgressBar();
            view.unRegisterFromBusEvents();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters only a receiver that was really registered.
        if(screenOffBroadcastReceiver != null){
            unregisterReceiver(screenOffBroadcastReceiver);
        }
    }

    /**
     * Handles replies from the service; a bundle without a MESSAGE_TYPE entry is ignored.
     */
    @Override
    public void parseRecvMessage(Bundle data) {
        Log.v(TAG, "parseRecvMessage");
        if(data.containsKey(MessageKey.MESSAGE_TYPE.toString())) {
            final MessageType messageType = MessageType.fromInt(data.getInt(MessageKey.MESSAGE_TYPE.toString()));
            Log.v(TAG, "got MessageType:" + messageType.getID() + " " + messageType.toString());
            switch (messageType) {

                case REGISTRATION_SUCCESS: {
                    Log.d(TAG, "got Registration Success message");
                    // A model restored with data skips the service request and only refreshes the
                    // display through the bus event.
                    if(!model.hasLogFileData()) {
                        // Posting to the current thread's looper defers the request until after
                        // the current message has been handled.
                        final Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                sendRequestForLogFileText(0);
                            }
                        });
                    } else {
                        view.cancelProgressBar();
                        AmlogApplication.getBus().post(new EventShowTextLogFileChanged());
                    }
                }
                break;

                case LOG_FILE_INFO_INVALID:{
                    // An invalid or missing file info ends loading with an error dialog instead of
                    // text.
                    view.cancelProgressBar();
                    view.showAlertDialog(R.string.logfile_managment_internal_error_title, R.string.logfile_managment_internal_error_invalid_logfile_info);
                }
                break;

                case LOG_FILE_INFO_MISSING:{
                    view.cancelProgressBar();
                    view.showAlertDialog(R.string.logfile_managment_internal_error_title, R.string.logfile_managment_internal_error_missing_log_file_info);
                }
                break;

                case PHYSICAL_LOG_FILE_CREATED: {
                    final String logFilePath = data.getString(MessageKey.TEMP_LOG_FILE_PATH.toString());
                    // With a null path nothing is read and the progress bar stays open.
                    if(logFilePath != null) {
                        final Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The file is read inside the posted runnable on this thread's
                                // looper.
                                final String logFileText = FileUtils.readTextFile(logFilePath);
                                // Only non-empty text is stored in the model; empty text shows a
                                // placeholder message instead.
                                if(logFileText.length() > 0) {
                                    model.setLogFileText(logFileText);
                                    view.setLogFileText(logFileText);
                                    view.cancelProgressBar();
                                } else {
                                    view.setLogFileText(getString(R.string.log_file_managment_no_values));
                                    view.cancelProgressBar();
                                }
                            }
                        });


                    }
                  break;
                }

                case BLE_DEVICE_DISCONNECTED_INFO_RECONNECT: {
                    final Toast toast = Toast.makeText(this, R.string.toast_lost_connection_trying_to_reconnect, Toast.LENGTH_SHORT);
                    toast.show();
                }
                break;

                case BLE_RECONNECT_SUCCESS: {
                    final Toast toast = Toast.makeText(this, R.string.choose_work_screen_activity_reconnect_successful_info, Toast.LENGTH_SHORT);
                    final String deviceAddress =data.getString(MessageKey.BLE_DEVICE_ADDRESS.toString());
                    toast.show();
                    // After a reconnect, online logging is restarted for the device address in the
                    // message.
                    sendRequestToStartOnlineLogging(deviceAddress);

                }
                break;

                case BLE_DEVICE_DISCONNECTED: {
                    // The alert is shown and the finish reason is stored on the launching intent
                    // as the result for the caller; the activity is not finished here.
                    view.showAlertDialog(R.string.dialog_confirm_disconnect_request_to_user_title, R.string.dialog_confirm_disconnect_request_to_user_message);
                    final Intent intent = getIntent();
                    intent.putExtra(AmlogApplication.FINISH_REASON_FOR_ACTIVITY, AmlogApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT);
                    setResult(Activity.RESULT_OK, intent);
                    break;
                }

                default:
                    break;

            }
        }

    }

    private void sendRequestToStartOnlineLogging(final String macAddress) {
        // A null address sends nothing.
        if(macAddress != null) {
            final Bundle messageBundle = MessageGenerator.createStartOnlineLoggingRequestMessageBundle(macAddress);
            sendMessageToService(messageBundle);
        }
    }

    private void sendRequestForLogFileText(int packetIndex) {

        // The request carries only the meta info, so it covers the whole file that the meta info
        // describes.
        final Bundle messageBundle = MessageGenerator.createRequestLogFileTextAsFileFromService(model.getMetaInfo());
        sendMessageToService(messageBundle);
    }

    @Override
    protected void onSaveInstanceState(Bundle saveInstanceBundle) {
        super.onSaveInstanceState(saveInstanceBundle);
        // The whole model is saved, so loaded text survives recreation and the next registration
        // success does not trigger a new request.
        saveInstanceBundle.putParcelable(SAVE_BUNDLE_KEY_MODEL, model);
    }


    private void startScreenOffBroadcastReceiver() {
        // only one receiver may be registered, it is unregistered once in onDestroy
        if(screenOffBroadcastReceiver != null) {
            return;
        }

        // SCREEN_OFF is delivered only to receivers registered at runtime, so it is registered
        // here.
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenOffBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
                    //intent can contain anydata
                    requestDisconnect();
                    // The disconnect request is sent before finish so it still goes out while the
                    // activity is alive.
                    finish();
                }
            }
        };
        registerReceiver(screenOffBroadcastReceiver,intentFilter);
    }

    /**
     * Builds a disconnect request and sends it through the base class channel to the service.
     */
    private void requestDisconnect() {
        final Bundle messageBundle = MessageGenerator.createDisconnectRequestMessage();
        this.sendMessageToService(messageBundle);
    }
}
