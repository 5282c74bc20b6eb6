/*
 * Bridges client activities and a Bluetooth LE logger backend as a bound, sticky Android service.
 * Clients talk to it through a Messenger whose handler calls registerClient, unregisterClient and
 * parseMessageFromClient on this service. Each request is handed to BLEWorkflowProcessor,
 * BackendModel or LogFileGenerator. Replies come back later as events on one static Otto bus, and
 * each @Subscribe method turns an event into a Message through MessageGenerator and broadcasts it
 * to every registered client. The paths share the client list and a small state machine:
 * WAIT_FOR_FIRST_CLIENT after onCreate, IDLE once the first client starts the one-second ticker,
 * and SHUTTING_DOWN after a shutdown request.
 */
package app.cytelin.com.bluedanble.remote_service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;
import android.util.Log;

import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.bluetooth.BLEWorkflowProcessor;
import app.cytelin.com.bluedanble.bluetooth.EventAcceptRequestMetaDataForFirstMessreihe;
import app.cytelin.com.bluedanble.database.AlarmMetaInfo;
import app.cytelin.com.bluedanble.database.DataBaseAdapter;
import app.cytelin.com.bluedanble.datatypes.BLELoggingError;
import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;
import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfoList;
import app.cytelin.com.bluedanble.datatypes.TimedOnlineValue;
import app.cytelin.com.bluedanble.events.BaseTimedEvent;
import app.cytelin.com.bluedanble.events.ClientRequestToChangeAliasNameDenied;
import app.cytelin.com.bluedanble.events.EventAcceptRequestGetAlarmListe;
import app.cytelin.com.bluedanble.events.EventAcceptRequestGetMessreihenListe;
import app.cytelin.com.bluedanble.events.EventAlarmAuslesenSuccessfullyDone;
import app.cytelin.com.bluedanble.events.EventAllLogFileInfos;
import app.cytelin.com.bluedanble.events.EventAnswerFirstMessageReihe;
import app.cytelin.com.bluedanble.events.EventAnswerValuesOfFirstMessageReihe;
import app.cytelin.com.bluedanble.events.EventAuslesenRequestOfAlarmAccepted;
import app.cytelin.com.bluedanble.events.EventAuslesenRequestOfAlarmDenied;
import app.cytelin.com.bluedanble.events.EventAuslesenRequestOfMessreiheAccepted;
import app.cytelin.com.bluedanble.events.EventAuslesenRequestOfMessreiheDenied;
import app.cytelin.com.bluedanble.events.EventBLERequestGetValuesForFirstMessreiheDenied;
import app.cytelin.com.bluedanble.events.EventBackendConnectedToDevice;
import app.cytelin.com.bluedanble.events.EventBackendDisconnectedFromDevice;
import app.cytelin.com.bluedanble.events.EventBackendReconnectedToDevice;
import app.cytelin.com.bluedanble.events.EventBackendStartConnectingToDevice;
import app.cytelin.com.bluedanble.events.EventBatteryStateComplete;
import app.cytelin.com.bluedanble.events.EventBatteryStateRequestAccepted;
import app.cytelin.com.bluedanble.events.EventBatteryStateRequestDenied;
import app.cytelin.com.bluedanble.events.EventBleDeviceDisconnectedStartReconnecting;
import app.cytelin.com.bluedanble.events.EventChangeBetriebsmodusRequestDenied;
import app.cytelin.com.bluedanble.events.EventChangeMaxBucketHeightRequestAccepted;
import app.cytelin.com.bluedanble.events.EventChangeMaxBucketHeightRequestDenied;
import app.cytelin.com.bluedanble.events.EventChangeMessreihenNameAccepted;
import app.cytelin.com.bluedanble.events.EventChangeMessreihenNameRequestDenied;
import app.cytelin.com.bluedanble.events.EventChangedBetriebsmodus;
import app.cytelin.com.bluedanble.events.EventClientRequestToChangeAliasNameSuccessful;
import app.cytelin.com.bluedanble.events.EventClientRequestToDeleteMessreiheDenied;
import app.cytelin.com.bluedanble.events.EventClientRequestToDeleteMessreiheDone;
import app.cytelin.com.bluedanble.events.EventCommandDatenAuslesenSuccessfullyDone;
import app.cytelin.com.bluedanble.events.EventConnectRequestBlocked;
import app.cytelin.com.bluedanble.events.EventConnectRequestWithInvalidTargetDenied;
import app.cytelin.com.bluedanble.events.EventDataLoggerReadComplete;
import app.cytelin.com.bluedanble.events.EventDataLoggerReadCompleteNoValues;
import app.cytelin.com.bluedanble.events.EventDataLoggerStarted;
import app.cytelin.com.bluedanble.events.EventDeniedRequestGetAlarmListe;
import app.cytelin.com.bluedanble.events.EventDeniedRequestGetMessreihenListe;
import app.cytelin.com.bluedanble.events.EventDisconnectRequestReceived;
import app.cytelin.com.bluedanble.events.EventInitCommunicationComplete;
import app.cytelin.com.bluedanble.events.EventInitialisationFailed;
import app.cytelin.com.bluedanble.events.EventInvalidLogFileDataForLogFileTasks;
import app.cytelin.com.bluedanble.events.EventLogFileCreated;
import app.cytelin.com.bluedanble.events.EventLogFileData;
import app.cytelin.com.bluedanble.events.EventLogFileDataAsText;
import app.cytelin.com.bluedanble.events.EventLogFileForEmailCreated;
import app.cytelin.com.bluedanble.events.EventLogFileTextDone;
import app.cytelin.com.bluedanble.events.EventMessageWillNotBeAnsweredByRFDuino;
import app.cytelin.com.bluedanble.events.EventMessreihenNameRequestAccepted;
import app.cytelin.com.bluedanble.events.EventMessreihenNameRequestDenied;
import app.cytelin.com.bluedanble.events.EventMissingLogfileDataForLogFileTasks;
import app.cytelin.com.bluedanble.events.EventModelAlarmListReceived;
import app.cytelin.com.bluedanble.events.EventModelRequestSetDateOnDevice;
import app.cytelin.com.bluedanble.events.EventModelRequestSetTimeOnDevice;
import app.cytelin.com.bluedanble.events.EventOnlineLoggingDataAvailable;
import app.cytelin.com.bluedanble.events.EventOnlineLoggingRequestAccepted;
import app.cytelin.com.bluedanble.events.EventOnlineLoggingRequestDenied;
import app.cytelin.com.bluedanble.events.EventReadCalibrationDone;
import app.cytelin.com.bluedanble.events.EventReadMaxBucketHeight;
import app.cytelin.com.bluedanble.events.EventReadMaxBucketNameRequestAccepted;
import app.cytelin.com.bluedanble.events.EventReadMaxBucketNameRequestDenied;
import app.cytelin.com.bluedanble.events.EventReadMessreihenname;
import app.cytelin.com.bluedanble.events.EventReadoutLoggerCompleteRequestAccepted;
import app.cytelin.com.bluedanble.events.EventReadoutLoggerCompleteRequestDenied;
import app.cytelin.com.bluedanble.events.EventRequestCalibrationDataAccepted;
import app.cytelin.com.bluedanble.events.EventRequestCalibrationDataDenied;
import app.cytelin.com.bluedanble.events.EventRequestChangeBetriebsmodusAccepted;
import app.cytelin.com.bluedanble.events.EventRequestGetMessreihenListeSuccessfullyDone;
import app.cytelin.com.bluedanble.events.EventScanningForDevicesStopped;
import app.cytelin.com.bluedanble.events.EventSetMaxBucketHeightComplete;
import app.cytelin.com.bluedanble.events.EventSetMessreihenNameComplete;
import app.cytelin.com.bluedanble.events.EventStartLoggerRequestAccepted;
import app.cytelin.com.bluedanble.events.EventStartOnlineRecordingAccepted;
import app.cytelin.com.bluedanble.events.EventStopCommandByUserNothingToDo;
import app.cytelin.com.bluedanble.events.EventStopOnlineLoggingRequestAccepted;
import app.cytelin.com.bluedanble.events.EventStopOnlineRecordingAccepted;
import app.cytelin.com.bluedanble.events.EventStopSpamCommandComplete;
import app.cytelin.com.bluedanble.events.EventUpdateEsysBluetoothDevice;
import app.cytelin.com.bluedanble.models.BackendModel;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.otto.ThreadEnforcer;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class AmlogService extends Service implements ServiceMessageHandlerListener {
    private static final String TAG = AmlogService.class.getSimpleName();
    /**
     * Delay in milliseconds between ticks. Every tick reposts itself with this delay, so a running
     * ticker writes a "Tick" log entry and broadcasts the service log to all clients about once
     * per second.
     */
    private static final long TICK_LENGTH_IN_1000_MS = 1000;
    /**
     * There is one bus per process, and it is static so getBus can hand it out without an
     * instance. ThreadEnforcer.ANY allows register and post from any thread. Otto calls
     * subscribers on the posting thread, so the answer methods below run on whichever thread the
     * backend posts from.
     */
    private static final Bus serviceBus = new Bus(ThreadEnforcer.ANY);
    /**
     * Static, yet every constructor call overwrites it and shutdown sets it to null, so it only
     * ever refers to the handler of the most recently built service object.
     */
    private static ServiceMessageHandler mIncomingMessageHandler = null;

    private PowerManager.WakeLock mWakeLock = null;
    private Messenger mMessenger;
    /**
     * The broadcast target list. registerClient adds without checking for an existing entry, and
     * sendMessageToRegisteredClients drops entries whose send throws a RemoteException other than
     * TransactionTooLargeException.
     */
    private ArrayList<Messenger> mClients = new ArrayList<>();
    /**
     * Starts as STARTING. It changes through changeServiceStateTo, which broadcasts the change,
     * with one exception: registerClient assigns IDLE directly.
     */
    private ServiceState mServiceState = ServiceState.STARTING;
    private ServiceTracker serviceTracker;
    private BackendModel model;
    private BLEWorkflowProcessor bleProcessor;
    private Runnable mTickerRunnable;
    private Handler mTickerTimer;

    /**
     * Android builds service objects on the main thread. The Handler created here uses that
     * thread's Looper, so client messages are handled on the main thread.
     */
    public AmlogService() {
        Log.d(TAG, "Constructor");

        // Create new incoming message handler passing this (Service) as a parameter
        mIncomingMessageHandler = new ServiceMessageHandler(this, this);
        // The binder of this Messenger is what onBind hands to every client, so all clients feed
        // the same handler.
        mMessenger = new Messenger(mIncomingMessageHandler);

        // Created up front so that addLogEvent has a tracker even before onCreate. addLogEvent
        // also recreates it if it is ever null.
        serviceTracker = new ServiceTracker();
    }

    /**
     * Each tick logs the current state together with bleProcessor.isIdle(), so it depends on
     * onCreate having built the processor first. It then adds a log step, which broadcasts the
     * tracker's log to all clients. None of the state cases does extra work.
     */
    private void liveTicker() {
        Log.v(TAG, "Tick States: " + mServiceState + " bleProcessorIsIdle: " + bleProcessor.isIdle());
        addLogEvent("Tick");
        switch (mServiceState) {
            case IDLE:
                break;
            case SHUTTING_DOWN:
                break;
            case STARTING:
                break;
            case WAIT_FOR_FIRST_CLIENT:
                break;
            default:
                // do Nothing
        }
        // Rescheduling at the end is what keeps the loop alive. Only stopLiveTicker ends it, by
        // removing the pending callback.
        mTickerTimer.postDelayed(mTickerRunnable, TICK_LENGTH_IN_1000_MS);
    }

    /**
     * Builds the Handler on the calling thread's Looper, and the first tick runs one second after
     * this call. When registerClient calls this, the state is already IDLE, so
     * changeServiceStateTo(IDLE) here finds no change and broadcasts nothing.
     */
    public void createLiveTicker() {
        mTickerTimer = new Handler();
        mTickerRunnable = new Runnable() {
            @Override
            public void run() {
                liveTicker();
            }
        };
        // starting new Handler Task directly
        mTickerTimer.postDelayed(mTickerRunnable, TICK_LENGTH_IN_1000_MS);
        changeServiceStateTo(ServiceState.IDLE);
        addLogEvent("Start: Service Live Tick");
    }

    /**
     * The null check lets both shutdown and onDestroy call this. The second call only adds another
     * log entry, because the timer is already null.
     */
    private void stopLiveTicker() {
        addLogEvent("Stopp: Service Live Tick");
        if (mTickerTimer != null) {
            // removeCallbacks drops any tick still queued. Clearing the fields afterwards marks
            // the ticker as stopped for the next call.
            mTickerTimer.removeCallbacks(mTickerRunnable);
            mTickerTimer = null;
            mTickerRunnable = null;
        }
    }

    /**
     * A state message goes out only on a real transition. For example, IDLE to IDLE sends nothing,
     * while IDLE to SHUTTING_DOWN builds one state message and broadcasts it to every client.
     */
    private void changeServiceStateTo(ServiceState newServiceState) {
        if (mServiceState != newServiceState) {
            mServiceState = newServiceState;
            Message serviceStateChangeMessage = MessageGenerator.buildServiceStateChangeMessage(mServiceState);
            sendMessageToRegisteredClients(serviceStateChangeMessage);
        }
    }

    // sends the handed over message to all registered clients
    public void sendMessageToRegisteredClients(Message message) {
        // Null messages are ignored here. That is why callers such as answerEventAllLogFileInfos
        // and answerEventAlarmAuslesenSuccessfullyDone can pass builder output straight through
        // without a check.
        if (message != null) {
            Log.v(TAG, "Number of clients: " + mClients.size() + " messageSize= " + ((message.getData() != null) ? message.getData().size() : 0));
            // The same Message object is handed to each client in turn, starting from the newest
            // registration. With three clients, index 2 is sent first and index 0 last.
            for (int i = mClients.size() - 1; i >= 0; i--) {
                try {
                    mClients.get(i).send(message);
                } catch (TransactionTooLargeException tle) {
                    Log.e(TAG, "transaction to large" + tle.toString());
                    tle.printStackTrace();
                } catch (android.os.RemoteException e) {
                    // The client is dead.  Remove it from the list;
                    // we are going through the list from back to front
                    // so this is safe to do inside the loop.
                    Log.e(TAG, "Remote Exception");
                    e.printStackTrace();
                    mClients.remove(i);
                }
            }
        }
    }

    /**
     * The registration answer goes only to the new client, not to everyone. Whether the send
     * worked is not checked here.
     */
    private void sendRegistrationMessageToClient(Messenger messengerOfClient) {
        // Send answer directly back to the registered client
        Message answer = MessageGenerator.buildRegistrationSuccessfulMessage();
        sendMessageToSpecificMessenger(messengerOfClient, answer);
    }

    /**
     * Returns true only if send returned without throwing. A dead partner (RemoteException) or a
     * null replyTo (NullPointerException) both yield false. Unlike the broadcast path, nothing is
     * removed from mClients.
     */
    private boolean sendMessageToSpecificMessenger(Messenger replyTo, Message answer) {
        boolean success = false;
        try {
            replyTo.send(answer);
            success = true;
        } catch (RemoteException | NullPointerException e) {
            // Error handling, communication partner died or NPE
        }
        return success;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        // The order matters. The wake lock comes first, and the model must exist before the
        // processor, which receives it. Bus registration follows once both fields are set, because
        // the subscribers dereference model and bleProcessor.
        Log.d(TAG, "onCreate [Enter]");
        aquireWakeLock();
        initializeModel();
        // The processor receives both the model and this service, so it can only be built after
        // initializeModel has set the model field.
        bleProcessor = new BLEWorkflowProcessor(model, this);
        getBus().register(this);
        // mClients is still empty at this point, so the WAIT_FOR_FIRST_CLIENT state message
        // reaches no client. Clients see only later transitions.
        changeServiceStateTo(ServiceState.WAIT_FOR_FIRST_CLIENT);
        Log.d(TAG, "onCreate [Leave]");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        return START_STICKY;
    }

    /**
     * The database opened here stays open for the service's lifetime. onDestroy closes it through
     * closeDbAccess.
     */
    private void initializeModel() {
        DataBaseAdapter dbAdapter = new DataBaseAdapter(this);
        model = new BackendModel(dbAdapter);
        model.openDbAccess();
    }

    @Override
    public void registerClient(Messenger messengerOfClient) {
        mClients.add(messengerOfClient);
        sendRegistrationMessageToClient(messengerOfClient);

        // Start live tick for first client
        if (mServiceState == ServiceState.WAIT_FOR_FIRST_CLIENT) {
            // Assigning IDLE directly skips changeServiceStateTo, so this transition is never
            // broadcast as a state change.
            mServiceState = ServiceState.IDLE;
            createLiveTicker();
        }
    }

    @Override
    public void unregisterClient(Messenger messengerOfClient) {
        mClients.remove(messengerOfClient);
        // TODO Think about stopping the service when last client disconnects
    }

    @Override
    public void parseMessageFromClient(Bundle messageData) {
        // states
        // Wait -> Activity registiert sich ->
        // Idle ->
        Log.d(TAG, "parseMsgFromClients Data=" + messageData.toString());
        // After shutdown has started, any incoming request is dropped, and stopSelf is called
        // again instead of processing it.
        if (mServiceState == ServiceState.SHUTTING_DOWN) {
            Log.d(TAG, "Neue Message bekommen, Service aber im ShuttingDown-Vorgang oder bereits zerstört!");
            stopSelf();
        } else {
            // Bundle.getInt returns 0 when the key is missing, and MessageType.fromInt decides
            // what that value maps to.
            MessageType messageType = MessageType.fromInt(messageData.getInt(MessageKey.MESSAGE_TYPE.toString()));
            Log.d(TAG, "messageType:" + messageType.toString() + "(" + messageType.getID() + ")");
            switch (messageType) {
                case NONE:
                    break;
                case SHUTDOWN_SERVICE:
                    Log.d(TAG, "Received Shutdown Service Message from:" +
                            messageData.getString(MessageKey.REQUESTING_ACTIVITY.toString()));
                    shutdown();
                    break;
                case CLIENT_REQUEST_SCAN_FOR_DEVICES:
                    // Scan requests go through a local helper that checks the processor's state
                    // first, unlike the other BLE requests, which are passed straight to the
                    // processor.
                    processStartScanForDevicesRequest();
                    break;
                case CLIENT_REQUEST_STOP_SCANNING_FOR_DEVICES:
                    bleProcessor.processStopScanningRequest();
                    break;
                case CLIENT_REQUEST_CONNECT_TO_DEVICE:
                    Log.d(TAG, "Received Client Request Connect to Device for device: " +
                            messageData.getString(MessageKey.BLE_DEVICE_ADDRESS.toString()));
                    bleProcessor.processConnectRequest(messageData);
                    break;
                case CLIENT_REQUEST_DISCONNECT_FROM_DEVICE:
                    bleProcessor.processDisconnectFromDeviceRequest();
                    break;
                case CLIENT_REQUEST_START_ONLINE_RECORDING:
                    bleProcessor.processStartOnlineRecordingRequest();
                    break;
                case RFDUINO_INFO_GATT_CLOSED:
                    // TODO Wie gehen wir hiermit um?
                    break;
                case CLIENT_REQUEST_GET_ALL_LOGFILES:
                    // Two log-file listings exist: the model's collectAndSendLogFileInfos covers
                    // the stored files, and the processor's version serves the
                    // CLIENT_REQUEST_GET_ALL_LOGFILES_OF_CONNECTED_DEVICE case.
                    model.collectAndSendLogFileInfos();
                    break;
                case CLIENT_REQUEST_GET_ALL_LOGFILES_OF_CONNECTED_DEVICE:
                    bleProcessor.collectAndSendLogFileInfos();
                    break;
                case CLIENT_REQUEST_EMAIL_TEMP_FILE_OF_LOG:
                    // The three LogFileGenerator entry points are static and take the model plus
                    // the raw client bundle. Their outcomes come back as log-file events, such as
                    // EventLogFileForEmailCreated and EventLogFileData.
                    LogFileGenerator.processRequestCreateEmailFileOfLogFile(model, messageData);
                    break;
                case CLIENT_REQUEST_LOG_FILE_DATA:
                    LogFileGenerator.processRequestGetLogFileData(model, messageData);
                    break;
                case CLIENT_REQUEST_LOG_FILE_DATA_AS_FILE:
                    LogFileGenerator.processRequestCreateTempFileOfLogFile(model, messageData);
                    break;
                case CLIENT_REQUEST_START_DATA_LOGGER:
                    bleProcessor.processRequestStartDataLogger(messageData);
                    break;
                case CLIENT_REQUEST_READOUT_LOGGER_COMPLETE:
                    bleProcessor.processRequestReadoutLoggerComplete(messageData);
                    break;
                case CLIENT_REQUEST_MESSREIHEN_NAME:
                    // TODO: Also getting messreihenname is needed
                    break;
                case CLIENT_REQUEST_CHANGE_MESSREIHEN_NAME:
                    bleProcessor.processRequestChangeMessreihenName(messageData);
                    break;
                case CLIENT_REQUEST_LIST_OF_LAST_ONLINE_DATA:
                    java.util.ArrayList<TimedOnlineValue> values;
                    // This is answered synchronously from the model. The request bundle goes both
                    // to the query and to the message builder, and the reply is broadcast to all
                    // clients, not only to the one that asked.
                    values = model.getLastOnlineValues(messageData);
                    Message onlineValuesMessage = MessageGenerator.buildLastOnlineValuesMessage(values, messageData);
                    sendMessageToRegisteredClients(onlineValuesMessage);
                    break;
                case CLIENT_REQUEST_DELETE_MESSREIHE:
                    model.deleteMessreihe(messageData);
                    break;
                case CLIENT_REQUEST_CHANGE_ALIAS_NAME:
                    model.changeAliasName(messageData);
                    break;
                case CLIENT_REQUEST_GET_META_DATA_FOR_FIRST_MESSREIHE:
                    bleProcessor.processGetMetaDataForFirstMessreihe(messageData);
                    break;
                case CLIENT_REQUEST_GET_MESSREIHEN_LISTE:
                    bleProcessor.processGetMessreihenListe(messageData);
                    break;
                case CLIENT_REQUEST_GET_VALUES_FROM_MESSREIHE:
                    bleProcessor.processGetValueForMessreihe(messageData);
                    break;
                case REQUEST_STOP_COMMAND_BY_USER:
                    bleProcessor.proccessStopCommandByUser();
                    break;
                case CLIENT_REQUEST_GET_ALARM_LISTE:
                    bleProcessor.processGetAlarmListe(messageData);
                    break;
                case CLIENT_REQUEST_GET_ALARM_MEASUREMENT:
                    bleProcessor.processGetValuesForAlarm(messageData);
                    break;
                default:
                    // Types without a branch, including ones this switch does not list, are only
                    // logged, and no reply is sent.
                    Log.w(TAG, "Unknown message type:" + messageType.toString());
            }
        }
    }

    /**
     * There are three outcomes. If the processor is idle, a scan starts and OK is sent. If a scan
     * is already running, OK is sent without starting another. In any other processor state, a
     * denial stamped with the current time in milliseconds is broadcast.
     */
    private void processStartScanForDevicesRequest() {
        if (bleProcessor.isIdle()) {
            bleProcessor.scan();
            sendScanningRequestOKMessage();
        } else if (bleProcessor.isScanning()) {
            sendScanningRequestOKMessage();
        } else {
            // Send Denied-Message
            Message startScanningRequestDeniedMessage = MessageGenerator.buildStartScanningRequestDeniedMessage(DateTime.now().getMillis());
            if (startScanningRequestDeniedMessage != null) {
                sendMessageToRegisteredClients(startScanningRequestDeniedMessage);
            } else {
                // TODO: Error Message senden
            }
        }
    }

    private void sendScanningRequestOKMessage() {
        // The model is asked for known loggers with the argument 7, and the OK reply carries that
        // list together with the current time. Devices found by the scan itself arrive later, one
        // per EventUpdateEsysBluetoothDevice.
        ArrayList<GUIBLEDevice> knownDevicesNotOlderThanSevenDays = model.getAllKnownLogger(7);
        Message startScanningRequestOKMessage = MessageGenerator.buildStartScanningRequestOKMessage(DateTime.now().getMillis(), knownDevicesNotOlderThanSevenDays);
        if (startScanningRequestOKMessage != null) {
            sendMessageToRegisteredClients(startScanningRequestOKMessage);
        } else {
            // TODO: Error Message senden
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        addLogEvent("Stopp: Service (Destroy)");
        super.onDestroy();
        // shutdown has already taken the service off the bus; a destroy without it does so here.
        if (mServiceState != ServiceState.SHUTTING_DOWN) {
            // Otto's unregister throws IllegalArgumentException for an object that is not
            // registered. After shutdown has already unregistered, skipping this call avoids that
            // exception.
            getBus().unregister(this);
        }
        stopLiveTicker();
        if (bleProcessor != null) {
            bleProcessor.cleanUp();
        }
        if (model != null) {
            // The database is closed before model.cleanUp runs, so cleanUp runs with the database
            // already closed.
            model.closeDbAccess();
            model.cleanUp();
        }
        releaseWakeLock();
    }

    /**
     * Ends the service at a client's request. Unregistering from the bus first means no more
     * backend events are forwarded while teardown runs. The SHUTTING_DOWN broadcast still reaches
     * every client in mClients, because the list is never cleared.
     */
    private void shutdown() {
        // send Message to all Clients about shutdown
        // note this step as an incoming message as STATE!
        // TODO: is the state really needed?

        Log.i(TAG, "Shutdown Service");
        getBus().unregister(this);
        stopLiveTicker();
        Log.d(TAG, "ServiceState=" + mServiceState);

        // release messenger
        mMessenger = null;
        mIncomingMessageHandler = null;

        // make sure last things are done
        bleProcessor.cleanUp();

        // send shutdown info
        changeServiceStateTo(ServiceState.SHUTTING_DOWN);

        // stopSelf leads to onDestroy. There the SHUTTING_DOWN state skips the second bus
        // unregister, but bleProcessor.cleanUp runs again and the model is closed.
        stopSelf();
    }

    /**
     * Prefixes the entry with TimeUtils.getTimeStamp(), for example "<stamp> Tick", and stores it
     * in the tracker. It then broadcasts the tracker's log message to every client, so each tick
     * and each start or stop entry causes one broadcast.
     */
    private void addLogEvent(String eventString) {
        String logEntry = TimeUtils.getTimeStamp() + " " + eventString;
        if (serviceTracker == null) {
            serviceTracker = new ServiceTracker();
        }
        serviceTracker.addStep(logEntry);
        sendMessageToRegisteredClients(serviceTracker.getServiceLogMessage());
    }

    /**
     * Releases only a lock that is actually held, so a repeated call, or a call when acquisition
     * never happened, does nothing.
     */
    private void releaseWakeLock() {
        if ((mWakeLock != null) && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * A new lock is created and acquired only when none is held. PARTIAL_WAKE_LOCK keeps the CPU
     * running while the screen is off. The lock has no timeout, so it stays held until
     * releaseWakeLock in onDestroy, and acquiring it needs the WAKE_LOCK permission.
     */
    private void aquireWakeLock() {
        if ((mWakeLock == null) || !mWakeLock.isHeld()) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Esys_BlueDAN-Tag");
            mWakeLock.acquire();
        }
    }

    /**
     * This is the static access point for the shared bus. Here it is used to register and
     * unregister this service and, in answerEventStopSpamCommandComplete, to post
     * EventInitCommunicationComplete.
     */
    public static Bus getBus() {
        return serviceBus;
    }

    // Bus-Subscriptions from the BLE Sub-Service
    @Subscribe
    public void answerEventUpdateEsysBluetoothDevice(EventUpdateEsysBluetoothDevice event) {
        // Could be a GUIBLEDevice, which is already known ...
        if ((event != null) && (event.getDeviceInfo() != null)) {
            // Every scan hit becomes one scanned-device message with the event's timestamp. Events
            // without device info are dropped, and so is a null builder result.
            Message scannedDeviceMessage = MessageGenerator.buildScannedDeviceMessage(event.getDeviceInfo(), event.getTimeStamp());
            if (scannedDeviceMessage != null) {
                sendMessageToRegisteredClients(scannedDeviceMessage);
            }
        } else {
            // TODO: Show Error
        }
    }

    @Subscribe
    public void answerEventBackendStartConnectingToDevice(EventBackendStartConnectingToDevice event) {
        // A connect-start notice needs the target serial number. Without it, nothing reaches the
        // clients.
        if ((event != null) && (event.getTargetDeviceSerialNumber() != null)) {
            Message startConnectingToDeviceMessage = MessageGenerator.buildStartConnectingToDeviceMessage(event.getTargetDeviceSerialNumber(), event.getTimeStamp());
            if (startConnectingToDeviceMessage != null) {
                sendMessageToRegisteredClients(startConnectingToDeviceMessage);
            }
        } else {
            // TODO: Show Error
        }
    }

    @Subscribe
    public void answerEventBackendConnectedToDevice(EventBackendConnectedToDevice event) {
        // Forwards a successful connection with the device serial number and timestamp. The
        // disconnect counterpart, answerEventBackendDisconnectedFromDevice, sends only a simple
        // message with no serial number.
        if ((event != null) && (event.getSerialNumber() != null)) {
            // answer from model after client has requested to connect to device
            Message connectedToDeviceSuccessfulMessage = MessageGenerator.buildConnectedToDeviceSuccessfulMessage(event.getSerialNumber(), event.getTimeStamp());
            if (connectedToDeviceSuccessfulMessage != null) {
                sendMessageToRegisteredClients(connectedToDeviceSuccessfulMessage);
            } else {
                // TODO: Show internal model ERROR
            }
        } else {
            // TODO: Show internal mesage ERROR
        }
    }

    @Subscribe
    public void answerEventOnlineLoggingRequestDenied(EventOnlineLoggingRequestDenied event) {
        // The denial reason travels with the message. Events without an error are not forwarded at
        // all.
        if ((event != null) && (event.getError() != null)) {
            Message onlineLoggingRequestDeniedMessage = MessageGenerator.buildOnlineLoggingRequestDeniedMessage(event.getError(), event.getTimeStamp());
            if (onlineLoggingRequestDeniedMessage != null) {
                sendMessageToRegisteredClients(onlineLoggingRequestDeniedMessage);
            } else {
                // TODO: Todo show error
            }
        } else {
            // TODO: show Error
        }
    }

    @Subscribe
    public void answerEventOnlineLoggingRequestAccepted(EventOnlineLoggingRequestAccepted event) {
        if (event != null) {
            // Besides the timestamp, the acceptance tells clients whether online recording is
            // already running.
            Message message = MessageGenerator.buildOnlineLoggingRequestAcceptedMessage(event.getTimeStamp(), event.isOnlineRecordingRunning());
            if (message != null) {
                sendMessageToRegisteredClients(message);
            }
            // TODO: show Error
        }
        // TODO: show Error
    }

    @Subscribe
    public void answerEventStopOnlineLoggingRequestAccepted(EventStopOnlineLoggingRequestAccepted event) {
        // Stop-accepted carries nothing but its type and timestamp, so it goes through
        // sendSimpleMessage.
        sendSimpleMessage(MessageType.BLE_ONLINE_LOGGING_STOP_REQUEST_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventOnlineLoggingDataAvailable(EventOnlineLoggingDataAvailable event) {
        if ((event != null) && (event.getData() != null)) {
            // Each batch of online values is forwarded with the recording flag, so clients learn
            // both the data and whether recording continues. Events with null data are dropped.
            Message onlineLoggingDataMessage = MessageGenerator.buildOnlineLoggingDataMessage(event.getData(), event.isOnlineRecordingRunning(), event.getTimeStamp());
            if (onlineLoggingDataMessage != null) {
                sendMessageToRegisteredClients(onlineLoggingDataMessage);
            } else {
                // TODO: show Error
            }
        } else {
            // TODO: show error
        }
    }

    @Subscribe
    public void answerEventDisconnectRequestReceived(EventDisconnectRequestReceived event) {
        sendSimpleMessage(MessageType.BLE_DISCONNECT_REQUEST_RECEIVED.getID(), event);
    }

    @Subscribe
    public void answerEventBackendDisconnectedFromDevice(EventBackendDisconnectedFromDevice event) {
        sendSimpleMessage(MessageType.BLE_DEVICE_DISCONNECTED.getID(), event);
    }


    @Subscribe
    public void answerEventConnectRequestWithInvalidTargetDenied(EventConnectRequestWithInvalidTargetDenied event) {
        if (event != null) {
            // Echoes the rejected target address back to clients along with the time of the
            // denial.
            Message connetRequestWithInvalidTargetDeniedMessage = MessageGenerator.buildConnectRequestWithInvalidTargetDeniedMessage(event.getTimeStamp(), event.getTargetDeviceAddress());
            if (connetRequestWithInvalidTargetDeniedMessage != null) {
                sendMessageToRegisteredClients(connetRequestWithInvalidTargetDeniedMessage);
            } else {
                // TODO: state error
            }
        } else {
            // TODO: state error
        }
    }

    @Subscribe
    public void answerEventConnectRequestBlocked(EventConnectRequestBlocked event) {
        if (event != null) {
            // A blocked connect is reported apart from an invalid-target denial: it uses its own
            // builder, but with the same timestamp and address fields.
            Message connectEventConnectRequestBlockedMessage = MessageGenerator.buildEventConnectRequestBlockedMessage(
                    event.getTimeStamp(), event.getTargetDeviceAddress());
            if (connectEventConnectRequestBlockedMessage != null) {
                sendMessageToRegisteredClients(connectEventConnectRequestBlockedMessage);
            } else {
                // TODO: state error
            }
        } else {
            // TODO: state error
        }
    }

    @Subscribe
    public void answerEventInvalidLogFileDataForLogFileTasks(EventInvalidLogFileDataForLogFileTasks event) {
        // Invalid and missing log-file input produce two different simple message types, so
        // clients can tell the cases apart.
        sendSimpleMessage(MessageType.LOG_FILE_INFO_INVALID.getID(), event);
    }

    @Subscribe
    public void answerEventMissingLogfileDataForLogFileTasks(EventMissingLogfileDataForLogFileTasks event) {
        sendSimpleMessage(MessageType.LOG_FILE_INFO_MISSING.getID(), event);
    }

    @Subscribe
    public void answerEventLogFileForEmailCreated(EventLogFileForEmailCreated event) {
        if (event != null) {
            // The message carries the file's meta info and its absolute path, so the client can
            // attach or open the file it asked for.
            Message tempLogFileCreated = MessageGenerator.buildEventLogFileForEmailCreatedMessage(event.getTimeStamp(), event.getMessreihenMetaInfo(), event.getAbsolutePath());
            if (tempLogFileCreated != null) {
                sendMessageToRegisteredClients(tempLogFileCreated);
            } else {
                // TODO:state error
            }
        } else {
            // TODO:state error
        }
    }

    @Subscribe
    public void answerEventLogFileCreated(EventLogFileCreated event) {
        if (event != null) {
            // Same shape as the email-file message, but built from getMetaInfo for a plain
            // temporary file request.
            Message logFileCreatedMessage = MessageGenerator.buildEventLogFileCreatedMessage(event.getTimeStamp(), event.getMetaInfo(), event.getAbsolutePath());
            if (logFileCreatedMessage != null) {
                sendMessageToRegisteredClients(logFileCreatedMessage);
            } else {
                // TODO:state error
            }
        } else {
            // TODO:state error
        }
    }

    @Subscribe
    public void answerEventLogFileTextDone(EventLogFileTextDone event) {
        if (event != null) {
            // Forwards the log file reference together with its full text in one message.
            Message tempLogFileCreated = MessageGenerator.buildEventLogFileTextMessage(event.getTimeStamp(), event.getOnlineLogFile(), event.getLogFileText());
            if (tempLogFileCreated != null) {
                sendMessageToRegisteredClients(tempLogFileCreated);
            } else {
                // TODO:state error
            }
        } else {
            // TODO:state error
        }
    }

    @Subscribe
    public void answerEventLogFileData(EventLogFileData event) {
        if (event != null) {
            // Forwards a batch of values with its data count and the number of its first packet.
            // An event with a null argument is ignored.
            Message logFileData = MessageGenerator.buildEventLogFileDataMessage(event.getTimeStamp(), event.getMetaInfo(), event.getValues(), event.getDataCount(), event.getFirstPacketNumber());
            if (logFileData != null) {
                sendMessageToRegisteredClients(logFileData);
            } else {
                // TODO:state error
            }
        }
    }

    @Subscribe
    public void answerEventScanningForDevicesStopped(EventScanningForDevicesStopped event) {
        // Scan end is broadcast as a simple info message, independent of whether a client asked to
        // stop.
        sendSimpleMessage(MessageType.INFO_SCANNING_FOR_DEVICES_STOPPED.getID(), event);
    }

    @Subscribe
    public void answerEventStartLoggerRequestAccepted(EventStartLoggerRequestAccepted event) {
        // Acceptance of a start-logger request is announced before the logger itself reports that
        // it started.
        sendSimpleMessage(MessageType.REQUEST_START_DATA_LOGGER_ACCEPTED.getID(), event);
    }

    /**
     * Inform all other Services / Activities, that the logger sent its start message.
     * No action needed, because we do not know why the device was sent and we do not want to wait
     * for any more activities from the logger.
     */
    @Subscribe
    public void EventDataLoggerStarted(EventDataLoggerStarted event) {
        sendSimpleMessage(MessageType.DATA_LOGGER_STARTED.getID(), event);
    }

    @Subscribe
    public void EventReadoutLoggerCompleteRequestAccepted(EventReadoutLoggerCompleteRequestAccepted event) {
        sendSimpleMessage(MessageType.REQUEST_READOUT_LOGGER_COMPLETE_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventReadoutLoggerCompleteRequestDenied(EventReadoutLoggerCompleteRequestDenied event) {
        if (event != null) {
            // The denial carries the error from the processor so that clients can show why the
            // full readout was refused.
            Message readoutLoggerCompleteRequestDenied = MessageGenerator.buildReadoutLoggerCompleteRequestDeniedMessage(event.getTimeStamp(), event.getError());
            if (readoutLoggerCompleteRequestDenied != null) {
                sendMessageToRegisteredClients(readoutLoggerCompleteRequestDenied);
            } else {
                // TODO: Show Error
            }
        } else {
            // TODO: show error
        }
    }

    @Subscribe
    public void answerEventDataLoggerReadComplete(EventDataLoggerReadComplete event) {
        // The complete readout from the event is packed into one message with its timestamp.
        Message message = MessageGenerator.buildReadoutLoggerCompletedMessage(event.getCompleteDataLoggerReadout(), event.getTimeStamp());
        if (message != null) {
            sendMessageToRegisteredClients(message);
        } else {
            // TODO: Show Error
        }
    }

    @Subscribe
    public void answerEventChangeBetriebsmodusRequestDenied(EventChangeBetriebsmodusRequestDenied event) {
        if (event != null) {
            // Mode-change denials carry the processor's error, while the accepted and changed
            // cases below are simple messages.
            Message changeBetriebsmodusRequestDenied = MessageGenerator.buildChangeBetriebsModusDeniedMessage(event.getTimeStamp(), event.getError());
            if (changeBetriebsmodusRequestDenied != null) {
                sendMessageToRegisteredClients(changeBetriebsmodusRequestDenied);
            } else {
                // TODO: Show Error
            }
        } else {
            // TODO: show error
        }
    }

    @Subscribe
    public void answerEventRequestChangeBetriebsmodusAccepted(EventRequestChangeBetriebsmodusAccepted event) {
        sendSimpleMessage(MessageType.REQUEST_CHANGE_BETRIEBSMODUS_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventChangedBetriebsmodus(EventChangedBetriebsmodus event) {
        sendSimpleMessage(MessageType.CHANGED_BETRIEBSMODUS.getID(), event);
    }

    /**
     * A battery request moves through accept or deny as simple messages, and then the result
     * arrives in answerEventBatteryStateComplete.
     */
    @Subscribe
    public void answerEventBatteryStateRequestAccepted(EventBatteryStateRequestAccepted event) {
        sendSimpleMessage(MessageType.REQUEST_FOR_BATTERY_STATE_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventBatteryStateRequestDenied(EventBatteryStateRequestDenied event) {
        sendSimpleMessage(MessageType.REQUEST_FOR_BATTERY_STATE_DENIED.getID(), event);
    }

    @Subscribe
    public void answerEventBatteryStateComplete(EventBatteryStateComplete event) {
        if (event != null) {
            // The battery state value is the only payload besides the timestamp.
            Message batteryStateMessage = MessageGenerator.buildBatteryStateInfoMessage(event.getTimeStamp(), event.getBatteryState());
            if (batteryStateMessage != null) {
                sendMessageToRegisteredClients(batteryStateMessage);
            } else {
                // TODO: Show Error
            }
        } else {
            // TODO: Show Error
        }
    }

    @Subscribe
    public void answerEventChangeMessreihenNameAccepted(EventChangeMessreihenNameAccepted event) {
        sendSimpleMessage(MessageType.REQUEST_CHANGE_OF_MESSREIHEN_NAME_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventChangeMessreihenNameRequestDenied(EventChangeMessreihenNameRequestDenied event) {
        if (event != null) {
            // Here the error is turned into its String form before building, unlike the other
            // denial builders, which take the error object.
            Message messreihenNameDenied = MessageGenerator.buildMessreihenNameChangeRequestDeniedMessage(event.getTimeStamp(), event.getError().toString());
            if (messreihenNameDenied != null) {
                sendMessageToRegisteredClients(messreihenNameDenied);
            } else {
                // TODO: Show Error
            }
        } else {
            // TODO: Show Error
        }
    }

    @Subscribe
    public void answerEventSetMessreihenNameComplete(EventSetMessreihenNameComplete event) {
        sendSimpleMessage(MessageType.REQUEST_CHANGE_MESSREIHEN_NAME_COMPLETED.getID(), event);
    }

    @Subscribe
    public void answerEventMessageWillNotBeAnsweredByRFDuino(EventMessageWillNotBeAnsweredByRFDuino event) {
        if (event != null) {
            // Reports a request the device did not answer, with the original data, the error and
            // how many retries were made.
            Message unansweredRequestMessage = MessageGenerator.buildUnansweredRequestMessage(event.getTimeStamp(), event.getData(), event.getError(), event.getRetryCount());
            if (unansweredRequestMessage != null) {
                sendMessageToRegisteredClients(unansweredRequestMessage);
            } else {
                // TODO: Show Error
            }
        } else {
            // TODO: Show Error
        }
    }

    @Subscribe
    public void answerEventLogFileDataAsText(EventLogFileDataAsText event) {
        if (event != null) {
            // Text form of log data, with the count and first packet number, just like the binary
            // log-data message.
            Message logFileDataAsTextMessage = MessageGenerator.buildLogFileDataAsTextMessage(event.getTimeStamp(), event.getOnlineLogFile(), event.getValuesAsString(), event.getCount(), event.getFirstPaketNumber());
            if (logFileDataAsTextMessage != null) {
                sendMessageToRegisteredClients(logFileDataAsTextMessage);
            } else {
                // TODO: Show Error
            }
        } else {
            // TODO: Show Error
        }
    }

    @Subscribe
    public void answerEventStartOnlineRecordingAccepted(EventStartOnlineRecordingAccepted event) {
        sendSimpleMessage(MessageType.CLIENT_REQUEST_START_ONLINE_RECORDING_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventStopOnlineRecordingAccepted(EventStopOnlineRecordingAccepted event) {
        sendSimpleMessage(MessageType.CLIENT_REQUEST_STOP_ONLINE_RECORDING_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventBleDeviceDisconnectedStartReconnecting(EventBleDeviceDisconnectedStartReconnecting event) {
        // No null checks are made here, because a null result from the builder is ignored by
        // sendMessageToRegisteredClients. The message carries the current and the maximum
        // reconnect count.
        sendMessageToRegisteredClients(MessageGenerator.buildBleDevicesDisconnectedStartReconnectingMessage(event.getTimeStamp(), event.getCurrentRetryCount(), event.getMaxReconnectRetryCount()));
    }

    /**
     * Builds a message that holds only the type id and the event timestamp. A null event sends
     * nothing, so every simple notice above relies on this single check.
     */
    private void sendSimpleMessage(int messageId, BaseTimedEvent event) {
        if (event != null) {
            Message acceptMessage = MessageGenerator.buildSimpleEventMessage(messageId, event.getTimeStamp());
            if (acceptMessage != null) {
                sendMessageToRegisteredClients(acceptMessage);
            }
            // TODO: Show Error ?
        } else {
            // TODO: Show Error ?
        }
    }

    /**
     * Sends a typed message with a timestamp and an error. If either is null, nothing is sent.
     * Callers that build the timestamp with DateTime.now() always pass the first check.
     */
    private void sendErrorMessage(int messageTypeId, DateTime timeStamp, BLELoggingError error) {
        if ((timeStamp != null) && (error != null)) {
            Message errorMessage = MessageGenerator.buildSimpleErrorEventMessage(messageTypeId, timeStamp, error);
            if (errorMessage != null) {
                sendMessageToRegisteredClients(errorMessage);
            }
            // TODO: Show Error ?
        } else {
            // TODO: Show Error ?
        }
    }

    @Subscribe
    public void answerEventAllLogFileInfos(EventAllLogFileInfos event) {
        // Broadcasts the collected log-file meta infos in one message, which answers both
        // get-all-logfiles requests.
        Message sendAllLogFiles = MessageGenerator.buildAllLogFilesMessage(event.getTimeStamp(), event.getLogFileMetaInfos());
        sendMessageToRegisteredClients(sendAllLogFiles);
    }

    @Subscribe
    public void answerEventBackendReconnectedToDevice(EventBackendReconnectedToDevice event) {
        Log.e(TAG, "answerEventBackendReconnectedToDevice...");
        // Reports a successful reconnect with the device serial, MAC address and the retry count
        // out of the maximum.
        Message message = MessageGenerator.buildReconnectedMessage(
                event.getTimeStamp(),
                event.getSerialNumber(),
                event.getMacAddress(),
                event.getRetryCount(),
                event.getMaxRetryCount());
        sendMessageToRegisteredClients(message);
    }

    @Subscribe
    public void answerEventMessreihenNameRequestDenied(EventMessreihenNameRequestDenied event) {
        sendSimpleMessage(MessageType.CLIENT_REQUEST_MESSREIHEN_NAME_DENIED.getID(), event);
    }

    @Subscribe
    public void answerEventMessreihenNameRequestAccepted(EventMessreihenNameRequestAccepted event) {
        sendSimpleMessage(MessageType.CLIENT_REQUEST_MESSREIHEN_NAME_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventReadMessreihenname(EventReadMessreihenname event) {
        // Sends the name read from the device. Only a non-null message is broadcast.
        Message requestCompletedMessage = MessageGenerator.buildMessreihennameReadMessage(event.getTimeStamp(), event.getMessreihenName());
        if (requestCompletedMessage != null) {
            sendMessageToRegisteredClients(requestCompletedMessage);
        }
    }

    @Subscribe
    public void answerEventClientRequestToDeleteMessreiheDone(EventClientRequestToDeleteMessreiheDone event) {
        // The delete result states success or failure and names the affected log file, while a
        // refused delete is reported by the denied handler below.
        Message message = MessageGenerator.buildRequestToDeleteMessreiheDone(event.getTimeStamp(), event.isSuccess(), event.getLogFile());
        if (message != null) {
            sendMessageToRegisteredClients(message);
        }
    }

    @Subscribe
    public void answerEventClientRequestToDeleteMessreiheDenied(EventClientRequestToDeleteMessreiheDenied event) {
        Message message = MessageGenerator.buildRequestToDeleteMessreiheDenied(event.getTimeStamp(), event.getInternalErrorMessage());
        if (message != null) {
            sendMessageToRegisteredClients(message);
        }
    }

    @Subscribe
    public void answerEventClientRequestToChangeAliasNameSuccessful(EventClientRequestToChangeAliasNameSuccessful event) {
        // On success, the serial number and new alias are echoed so clients can update their
        // device lists.
        Message message = MessageGenerator.buildRequestToChangeAliasNameSuccessful(event.getTimeStamp(), event.getSerialNumber(), event.getNewAliasName());
        if (message != null) {
            sendMessageToRegisteredClients(message);
        }
    }

    @Subscribe
    public void answerClientRequestToChangeAliasNameDenied(ClientRequestToChangeAliasNameDenied event) {
        Message message = MessageGenerator.buildRequestToChangeAliasNameDenied(event.getTimeStamp(), event.getInternalErrorMessage());
        if (message != null) {
            sendMessageToRegisteredClients(message);
        }
    }

    @Subscribe
    public void answerEventDataLoggerReadCompleteNoValues(EventDataLoggerReadCompleteNoValues event) {
        sendSimpleMessage(MessageType.DATA_LOGGER_READOUT_COMPLETE_WITH_NO_VALUES.getID(), event);
    }

    @Subscribe
    public void answerEventRequestCalibrationDataAccepted(EventRequestCalibrationDataAccepted event) {
        sendSimpleMessage(MessageType.CLIENT_REQUEST_FOR_CALIBRATION_DATA_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventRequestCalibrationDataDenied(EventRequestCalibrationDataDenied event) {
        // Calibration flows as accepted, then done, or else denied. A denial carries the error.
        Message message = MessageGenerator.buildRequestCalibrationDataDenied(event.getTimeStamp(), event.getError());
        if (message != null) {
            sendMessageToRegisteredClients(message);
        }
    }

    @Subscribe
    public void answerEventReadCalibrationDone(EventReadCalibrationDone event) {
        if (event != null) {
            // The calibration read from the device is forwarded as the payload.
            Message requestReadCalibrationDone = MessageGenerator.buildReadCalibrationDone(event.getTimeStamp(), event.getCalibration());
            if (requestReadCalibrationDone != null) {
                sendMessageToRegisteredClients(requestReadCalibrationDone);
            }
        }
    }

    @Subscribe
    public void answerEventChangeMaxBucketHeightRequestDenied(EventChangeMaxBucketHeightRequestDenied event) {
        // Max-bucket-height requests follow the same accept, deny and complete pattern for both
        // the change and the read.
        Message message = MessageGenerator.buildRequestChangeMaxBucketHeightDenied(event.getTimeStamp(), event.getError());
        if (message != null) {
            sendMessageToRegisteredClients(message);
        }
    }

    @Subscribe
    public void answerEventChangeMaxBucketHeightRequestAccepted(EventChangeMaxBucketHeightRequestAccepted event) {
        sendSimpleMessage(MessageType.CLIENT_REQUEST_CHANGE_MAX_BUCKET_HEIGHT_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventSetMaxBucketHeightComplete(EventSetMaxBucketHeightComplete event) {
        sendSimpleMessage(MessageType.CLIENT_REQUEST_CHANGE_MAX_BUCKET_HEIGHT_COMPLETED.getID(), event);
    }

    @Subscribe
    public void answerEventReadMaxBucketNameRequestDenied(EventReadMaxBucketNameRequestDenied event) {
        Message message = MessageGenerator.buildRequestReadMaxBucketNameDenied(event.getTimeStamp(), event.getError());
        if (message != null) {
            sendMessageToRegisteredClients(message);
        }
    }

    @Subscribe
    public void answerEventReadMaxBucketNameRequestAccepted(EventReadMaxBucketNameRequestAccepted event) {
        sendSimpleMessage(MessageType.CLIENT_REQUEST_READ_MAX_BUCKET_HEIGHT_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventReadMaxBucketHeight(EventReadMaxBucketHeight event) {
        // The height value read from the device is the payload of the read-done message.
        Message message = MessageGenerator.buildRequestReadMaxBucketNameDone(event.getTimeStamp(), event.getHeight());
        if (message != null) {
            sendMessageToRegisteredClients(message);
        }
    }

    @Subscribe
    public void answerEventAnswerFirstMessageReihe(EventAnswerFirstMessageReihe event) {
        // The answer carries the meta info of the first Messreihe, in reply to
        // CLIENT_REQUEST_GET_META_DATA_FOR_FIRST_MESSREIHE.
        Message message = MessageGenerator.buildFirstMessageReiheMetaInfo(event.getTimeStamp(), event.getAnswer());
        if (message != null) {
            sendMessageToRegisteredClients(message);
        } else {
            // TODO: throw Error!
        }
    }

    @Subscribe
    public void answerEventAcceptRequestMetaDataForFirstMessreihe(EventAcceptRequestMetaDataForFirstMessreihe event) {
        sendSimpleMessage(MessageType.CLIENT_REQUEST_GET_META_DATA_FOR_FIRST_MESSREIHE_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventBLERequestGetValuesForFirstMessreiheDenied(EventBLERequestGetValuesForFirstMessreiheDenied event) {
        // This denial is sent with the message type
        // CLIENT_REQUEST_GET_META_DATA_FOR_FIRST_MESSREIHE_DENIED and goes through
        // sendErrorMessage, so a null error suppresses it.
        sendErrorMessage(MessageType.CLIENT_REQUEST_GET_META_DATA_FOR_FIRST_MESSREIHE_DENIED.getID(), event.getTimeStamp(), event.getError());
    }

    @Subscribe
    public void answerEventAnswerValuesOfFirstMessageReihe(EventAnswerValuesOfFirstMessageReihe event) {
        // TODO: Check here
    }

    @Subscribe
    public void answerEventCommandDatenAuslesenSuccessfullyDone(EventCommandDatenAuslesenSuccessfullyDone event) {
        // Forwards the finished readout command with its command letters, line range and
        // Messreihen id.
        Message message = MessageGenerator.buildDatenAuslesenSuccessFullMessage(
                event.getMainAmlogCommand(), event.getTimeStamp(), event.getCommandLetters(),
                event.getLineFrom(), event.getLineTo(), event.getMessreihenId());
        if (message != null) {
            sendMessageToRegisteredClients(message);
        }
    }

    @Subscribe
    public void answerEventAcceptRequestGetMessreihenListe(EventAcceptRequestGetMessreihenListe event) {
        sendSimpleMessage(MessageType.CLIENT_REQUEST_GET_MESSREIHEN_LISTE_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventRequestGetMessreihenListeSuccessfullyDone(EventRequestGetMessreihenListeSuccessfullyDone event) {
        // The event carries only the serial number, and the list itself is read from the model.
        // Both a missing serial and a null message lead to a FAILED message with MISSING_DATA
        // stamped with the current time.
        if ((event != null) && (event.getSerialNumber() != null)) {
            MessreihenMetaInfoList messreihenMetaInfoList = model.getMessreihenMetaInfoListForDevice(event.getSerialNumber());
            Message message = MessageGenerator.buildGetMessreihenlisteSuccessfullMessage(event.getTimeStamp(), messreihenMetaInfoList);
            if (message != null) {
                sendMessageToRegisteredClients(message);
            } else {
                sendErrorMessage(MessageType.CLIENT_REQUEST_GET_MESSREIHEN_LISTE_FAILED.getID(), DateTime.now(), BLELoggingError.MISSING_DATA);
            }
        } else {
            sendErrorMessage(MessageType.CLIENT_REQUEST_GET_MESSREIHEN_LISTE_FAILED.getID(), DateTime.now(), BLELoggingError.MISSING_DATA);
        }
    }

    @Subscribe
    public void answerEventDeniedRequestGetMessreihenListe(EventDeniedRequestGetMessreihenListe event) {
        sendErrorMessage(MessageType.CLIENT_REQUEST_GET_MESSREIHEN_LISTE_DENIED.getID(), event.getTimeStamp(), event.getError());
    }

    @Subscribe
    public void answerEventInitCommunicationComplete(EventInitCommunicationComplete event) {
        Log.e(TAG, "Piep 1");
        // Tells clients that the BLE link is ready and idle. answerEventStopSpamCommandComplete in
        // this class posts this event.
        sendSimpleMessage(MessageType.INFO_BLE_COMMUNICATION_IS_READY_AND_IDLE.getID(), event);
    }

    @Subscribe
    public void answerEventAuslesenRequestOfMessreiheDenied(EventAuslesenRequestOfMessreiheDenied event) {
        // Messreihe readout denials and acceptances use separate message types from the alarm
        // readout pair further down.
        sendErrorMessage(MessageType.CLIENT_REQUEST_DATEN_AUSLESEN_OF_MESSREIHE_DENIED.getID(), event.getTimeStamp(), event.getError());
    }

    @Subscribe
    public void answerEventAuslesenRequestOfMessreiheAccepted(EventAuslesenRequestOfMessreiheAccepted event) {
        sendSimpleMessage(MessageType.CLIENT_REQUEST_DATEN_AUSLESEN_OF_MESSREIHE_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventStopCommandByUserNothingToDo(EventStopCommandByUserNothingToDo event) {
        // Sent when a user stop request finds no running command.
        sendSimpleMessage(MessageType.CLIENT_REQUEST_STOP_COMMAND_BY_USER_ALREADY_STOPPED.getID(), event);
    }

    @Subscribe
    public void answerEventStopSpamCommandComplete(EventStopSpamCommandComplete event) {
        Log.e(TAG, "answerEventStopSpamCommandComplete");

        // The link counts as initialised only when the model has a device version and both time
        // and date were set. For example, with version and time known but date not set, a version
        // request is issued and the method returns without announcing readiness.
        if (!(model.hasDeviceVersion() && model.wasTimeSetOnDevice() && model.wasDateSetOnDevice())) {
            bleProcessor.processGetDeviceVersionRequest();
            return;
        } else {
            Log.e(TAG, "Piep 3");
            // The event posted here is received by answerEventInitCommunicationComplete in this
            // class, which broadcasts the ready-and-idle message. The processor is then released
            // for the next command.
            getBus().post(new EventInitCommunicationComplete());
            bleProcessor.makeReadyForNextCommand();
        }

        // TODO: If modell OK, dann den Befehl an den Prozessor geben, den Null-Stellungsbedarf erzeugt
    }

    @Subscribe
    public void answerEventInitialisationFailed(EventInitialisationFailed event) {
        Log.e(TAG, "answerEventInitialisationFailed:" + event.getError().toString());
        // Sends the initialisation error to the clients using the error's own timestamp.
        sendErrorMessage(MessageType.INFO_INITIALISATION_FAILED.getID(), event.getTimeStamp(), event.getError());
    }

    @Subscribe
    public void answerEventModelRequestSetTimeOnDevice(EventModelRequestSetTimeOnDevice event) {
        Log.e(TAG, "Piep 2");
        // The model's request to set the time on the device is carried out by the processor. No
        // message goes to clients here.
        bleProcessor.processSetTimeRequest();
    }

    @Subscribe
    public void answerEventModelRequestSetDateOnDevice(EventModelRequestSetDateOnDevice event) {
        Log.e(TAG, "Piep 4");
        // Same as for the time: the date request goes straight to the processor.
        bleProcessor.processSetDateRequest();
    }

    @Subscribe
    public void answerEventAcceptRequestGetAlarmListe(EventAcceptRequestGetAlarmListe event) {
        sendSimpleMessage(MessageType.CLIENT_REQUEST_GET_ALARM_LISTE_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventDeniedRequestGetAlarmListe(EventDeniedRequestGetAlarmListe event) {
        sendErrorMessage(MessageType.CLIENT_REQUEST_GET_ALARM_LISTE_DENIED.getID(), event.getTimeStamp(), event.getError());
    }

    @Subscribe
    public void answerEventModelAlarmListReceived(EventModelAlarmListReceived event) {
        // The event gives only the lookup keys (Messreihen id, serial number, number, version).
        // The alarm details themselves are read from the model.
        ArrayList<AlarmMetaInfo> alarmMetaInfos = model.getAlarmDetails(
                event.getMessreihenId(),
                event.getSerialNumber(),
                event.getMessreihenNummer(),
                event.getVersion());

        // The builder takes the timestamp in milliseconds rather than as a DateTime.
        Message message = MessageGenerator.createAlarmListeInfo(alarmMetaInfos, event.getTimeStamp().getMillis());
        sendMessageToRegisteredClients(message);
    }

    @Subscribe
    public void answerEventAuslesenRequestOfAlarmDenied(EventAuslesenRequestOfAlarmDenied event) {
        sendErrorMessage(MessageType.CLIENT_REQUEST_DATEN_AUSLESEN_OF_ALARM_DENIED.getID(), event.getTimeStamp(), event.getError());
    }

    @Subscribe
    public void answerEventAuslesenRequestOfAlarmAccepted(EventAuslesenRequestOfAlarmAccepted event) {
        sendSimpleMessage(MessageType.CLIENT_REQUEST_DATEN_AUSLESEN_OF_ALARM_ACCEPTED.getID(), event);
    }

    @Subscribe
    public void answerEventAlarmAuslesenSuccessfullyDone(EventAlarmAuslesenSuccessfullyDone event) {
        // The builder receives the whole event instead of single fields.
        Message message = MessageGenerator.buildAlarmAuslesenSuccessMessage(event);
        sendMessageToRegisteredClients(message);
    }



    /**
     * Lifecycle of the service. STARTING is the field's start value, onCreate moves to
     * WAIT_FOR_FIRST_CLIENT, the first registerClient sets IDLE, and shutdown sets SHUTTING_DOWN,
     * after which client requests are refused.
     */
    public enum ServiceState {
        STARTING,
        IDLE,
        WAIT_FOR_FIRST_CLIENT,
        SHUTTING_DOWN
    }
}
