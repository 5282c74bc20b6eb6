/*
 * Shows a graph of an online log file whose values a background service delivers in packets.
 * onCreate builds a ShowGraphModel, takes the connection flag from saved state or the launching
 * intent and the file's meta info from the intent, then inflates and binds the ShowGraphView. When
 * the service reports registration success, parseRecvMessage requests packet 0. Each
 * ONLINE_LOG_FILE_VALUES reply adds values to the model and requests the next packet until the
 * packet counter reaches the reported total, and then the chart is drawn. While connected, a
 * screen-off receiver asks the service to disconnect and closes the screen.
 */
package app.cytelin.com.bluedanble;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.cytelin.com.bluedanble.datatypes.ValueDAO;
import app.cytelin.com.bluedanble.events.GUIEventOnlineLogFileChanged;
import app.cytelin.com.bluedanble.models.ShowGraphModel;
import app.cytelin.com.bluedanble.remote_service.MessageGenerator;
import app.cytelin.com.bluedanble.remote_service.MessageKey;
import app.cytelin.com.bluedanble.remote_service.MessageType;
import app.cytelin.com.bluedanble.views.LogFileMetaInfo;
import app.cytelin.com.bluedanble.views.ShowGraphView;

import java.util.ArrayList;

public class ShowGraphActivity extends BaseServiceCommunicatorActivity{


    /**Tag for Logging */
    private static final String TAG = ShowGraphActivity.class.getSimpleName();

    /**
     * Holds the connection flag, file meta info, packet counter and received values; onResume
     * clears it for a restart each time the screen resumes.
     */
    private ShowGraphModel model;

    private ShowGraphView view;
    /**
     * Stays null until startScreenOffBroadcastReceiver registers it, so onDestroy unregisters only
     * a receiver that was really registered.
     */
    private BroadcastReceiver screenOffBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        model = new ShowGraphModel();

        // Saved state takes priority over the intent extra, so the connection flag written by
        // onSaveInstanceState survives recreation such as rotation.
        if(savedInstanceState != null && savedInstanceState.containsKey(MessageKey.SERVICE_IS_CONNECTED.toString())) {
            model.setConnected(savedInstanceState.getBoolean(MessageKey.SERVICE_IS_CONNECTED.toString()));
        } else {
            final Intent intent = getIntent();
            if(intent != null && intent.getExtras() !=null && intent.getExtras().containsKey(MessageKey.SERVICE_IS_CONNECTED.toString())) {
                // If neither source has the key, the model keeps its default connection flag.
                model.setConnected(intent.getBooleanExtra(MessageKey.SERVICE_IS_CONNECTED.toString(), false));
            }
        }


        // The layout root must be a ShowGraphView, or this cast fails.
        view = (ShowGraphView) View.inflate(this, R.layout.activity_show_graph, null);
        view.setViewListener(this.viewListener);
        setContentView(view);
        view.setModel(model);

        final Intent intent = getIntent();
        // Without meta info only a toast is shown; the screen stays open and later requests use
        // whatever meta info the model holds.
        if(intent != null && intent.getExtras() != null && intent.getExtras().getParcelable(LogFilesListActivity.EXTRA_LOG_FILE_META_INFO) != null) {
            final LogFileMetaInfo metaInfo = intent.getExtras().getParcelable(LogFilesListActivity.EXTRA_LOG_FILE_META_INFO);
            model.setMetaInfo(metaInfo);
        } else {
            Toast.makeText(this, R.string.logfile_managment_missing_online_log_file_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The settings button opens SettingsActivity without waiting for a result.
     */
    private ShowGraphView.ViewListener viewListener = new ShowGraphView.ViewListener() {
        @Override
        public void onSettings() {
            final Intent intent = new Intent(ShowGraphActivity.this, SettingsActivity.class);
            startActivity(intent);
        }
    };

    private void startScreenOffBroadcastReceiver() {
        // only one receiver may be registered, it is unregistered once in onDestroy
        if(screenOffBroadcastReceiver != null) {
            return;
        }

        // SCREEN_OFF is delivered only to receivers registered at runtime, so it is registered
        // here and not in the manifest.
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

    private void requestDisconnect() {
       final Bundle messageBundle = MessageGenerator.createDisconnectRequestMessage();
        this.sendMessageToService(messageBundle);
    }

    /**
     * Handles replies from the service; a bundle without a MESSAGE_TYPE entry is ignored.
     */
    @Override
    public void parseRecvMessage(final Bundle data) {
        Log.v(TAG, "parseRecvMessage");
        if(data.containsKey(MessageKey.MESSAGE_TYPE.toString())) {
            final MessageType messageType = MessageType.fromInt(data.getInt(MessageKey.MESSAGE_TYPE.toString()));
            Log.v(TAG,"got MessageType:"+messageType.getID() +" "+messageType.toString());
            switch (messageType){

                case REGISTRATION_SUCCESS: {
                    Log.d(TAG, "got Registration Success message");
                    // A Handler with no explicit looper posts to the current thread's looper, so
                    // the work runs after the current message has been handled.
                    final Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            view.showProgressDialog(R.string.activity_show_graph_progress_loading_title, R.string.activity_show_graph_progress_loading_initial_message, 3);

                            if(model != null) {
                                // Packet 0 starts the request chain that the
                                // ONLINE_LOG_FILE_VALUES case continues.
                                sendRequestForOnlineLogFile(0);
                            }
                        }
                    });
                }
                    break;

                case LOG_FILE_INFO_MISSING:{
                    final String simpleError = data.getString(MessageKey.SIMPLE_ERROR.toString());
                    // This case only logs the error; no request is sent.
                    Log.e(TAG, "FILE_INFO_MISSING reason:" + simpleError);
                }
                break;

                case ONLINE_LOG_FILE_VALUES: {
                    Log.d(TAG, "got Online log file values");
                    if(model != null){

                        final ArrayList<ValueDAO> values = data.getParcelableArrayList(MessageKey.LOG_FILE_DATA.toString());
                        final long maxCountOfValues = data.getLong(MessageKey.MAX_COUNT_OF_VALUES.toString());
                        final int packetNummerOfMessage = data.getInt(MessageKey.ONLINE_LOG_VALUES_REQUEST_FIRST_PAKET_NUMBER.toString());
                        final int packetNumberOfCurrentValues = model.getCurrentPaketNummer();
                        // The counter advances before the posted runnable runs, so run() compares
                        // against the new value. Example with a packet size of 100 and 250 values:
                        // the first reply shows min(0+100, 250)=100 of 250 and sets the counter to
                        // 100, then 200, then min(300, 250)=250 with the counter at 300.
                        view.updateProgressDialog(1, String.format(getString(R.string.activity_show_graph_retrieve_data_packages), Math.min(packetNumberOfCurrentValues+AmlogApplication.MAX_VALUE_PAKET_SIZE, maxCountOfValues), maxCountOfValues));
                        model.setCurrentPaketNummer(packetNumberOfCurrentValues + AmlogApplication.MAX_VALUE_PAKET_SIZE);
                        final Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                              // With a total of 250 and the counter at 100 or 200, another packet
                              // is requested; once the counter reaches 300, 250 > 300 is false and
                              // the chart is drawn.
                              model.addTimedOnlineValues(values, maxCountOfValues);
                              model.updateOurOnlineLogFile();
                              if(maxCountOfValues > model.getCurrentPaketNummer()) {
                                  // The next offset is taken from the packet number in the
                                  // message, not from the model's counter.
                                  sendRequestForOnlineLogFile(packetNummerOfMessage + AmlogApplication.MAX_VALUE_PAKET_SIZE );
                              } else {
                                  view.updateProgressDialog(3, getString(R.string.activity_show_graph_draw_chart));
                                  view.showOnlineLogViewChart(model.getMetaInfo());
                                  // The bus event tells subscribers that the online log file data
                                  // changed after the chart was drawn.
                                  AmlogApplication.getBus().post(new GUIEventOnlineLogFileChanged());

                                  Handler delayedImageHandler = new Handler();
                                    // The final message and the dismissal of the progress dialog
                                    // are delayed by 400 ms after drawing.
                                    delayedImageHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            view.updateProgressDialog(3, getString(R.string.activity_show_graph_done));
                                            view.cancelProgressBar();
                                        }
                                    }, 400);

                              }
                            }
                        });

                        // Meta info from the reply is used only for the log line below.
                        final LogFileMetaInfo metaInfo = data.getParcelable(MessageKey.FILE_INFO.toString());
                        if(metaInfo!= null && metaInfo.hasMeasurmentMetaInfo()) {
                            Log.i(TAG, "got: " +(values !=null ? values.size():0)+" values. This is Paketnummer:" +metaInfo.getFirstLineNumber() +"-"+metaInfo.getLastLineNumber(null) + " There are overall: "+maxCountOfValues+" values to retrieve");
                        }
                    } else {
                        Log.w(TAG, "ShowGraphModel is null!");
                        // Closes the progress dialog so it is not left open when no model exists.
                        view.cancelProgressBar();
                    }
                }
                break;

                case BLE_DEVICE_DISCONNECTED_INFO_RECONNECT: {
                    final Toast toast = Toast.makeText(this, R.string.toast_lost_connection_trying_to_reconnect,Toast.LENGTH_SHORT);
                    toast.show();
                }
                    break;

                case BLE_RECONNECT_SUCCESS: {
                    final Toast toast = Toast.makeText(this, R.string.choose_work_screen_activity_reconnect_successful_info, Toast.LENGTH_SHORT);
                    toast.show();
                    final String deviceAddress =data.getString(MessageKey.BLE_DEVICE_ADDRESS.toString());
                }
                    break;

                case BLE_DEVICE_DISCONNECTED: {
                   // The alert is shown and the finish reason is stored on the launching intent as
                   // the result for the caller; the activity itself is not finished here.
                   view.showAlertDialog(R.string.dialog_confirm_disconnect_request_to_user_title, R.string.dialog_confirm_disconnect_request_to_user_message);
                    final Intent intent = getIntent();
                    intent.putExtra(AmlogApplication.FINISH_REASON_FOR_ACTIVITY, AmlogApplication.FINISH_REASON_DISCONNECTED_WITH_FAILED_RECONNECT);
                    setResult(Activity.RESULT_OK, intent);
                }
                break;

                default:
                    break;



            }


        }


    }

    /**
     * Asks the service for the values of the model's log file, starting at the given packet
     * offset.
     */
    private void sendRequestForOnlineLogFile(final int packetNummer) {
        final Bundle messageBundle = MessageGenerator.createRequestForOnlineLogFileDataFromService(model.getMetaInfo(), packetNummer);
        sendMessageToService(messageBundle);
    }

    private boolean graphNotShown(int paketNummerOfCurrentValues) {
        // Treats -1 as the marker for "no graph shown".
        return paketNummerOfCurrentValues == -1;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(view != null) {
            // Bus registration here is paired with unregistration in onStop.
            view.registerBusEvents();
        }
        if(this.model != null) {
            // The model is emptied on every resume and then given fresh display metrics, rotation
            // and orientation, so the drawing can match the current screen.
            model.emptyModelForRestart();
            final DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            model.setDisplayMetrics(metrics);
            model.setRotation(getWindowManager().getDefaultDisplay().getRotation());
            model.setNaturalOrientation(getResources().getConfiguration().orientation);
        }
        // The screen-off receiver is registered once, and only while connected.
        if(model != null && model.isConnected() && screenOffBroadcastReceiver == null) {
            startScreenOffBroadcastReceiver();
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Unregisters the view from the bus and closes any open progress or alert dialog, so none
        // stay attached to a stopped screen.
        if(this.view != null) {
            this.view.unRegisterFromBusEvents();
            this.view.cancelProgressBar();
            this.view.cancelAlertDialog();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is not reset after unregistering, which is fine because onDestroy ends the
        // activity.
        if(screenOffBroadcastReceiver != null) {
            unregisterReceiver(screenOffBroadcastReceiver);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle saveInstanceBundle) {
        super.onSaveInstanceState(saveInstanceBundle);
        // Only the connection flag is saved; the values are not part of the saved state.
        saveInstanceBundle.putBoolean(MessageKey.SERVICE_IS_CONNECTED.toString(), model.isConnected());
    }
}
