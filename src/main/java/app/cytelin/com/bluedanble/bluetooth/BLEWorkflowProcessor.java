/*
 * Drives the app's side of a Bluetooth LE link to a logger. It scans, binds to RFduinoService and
 * connects through it, then runs one CommandProcess at a time, sending that process's requests and
 * feeding it the bytes the service broadcasts back. changeStateTo decides which side effects a
 * requested transition triggers, and a hardware disconnect feeds a bounded reconnect loop held in
 * ReconnectProcessInfo. Service replies arrive through mMessenger and parseRecvMessage, while link
 * events and data arrive through rfduinoReceiver. Outgoing requests pass through
 * sendNextMessageToRFDuinoServiceIfPossible, which spaces sends at least one second apart and arms
 * a 500 ms watcher for further data packages; outcomes reach clients as events posted on
 * AmlogService's bus.
 */
package app.cytelin.com.bluedanble.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import app.cytelin.com.bluedanble.AmlogApplication;
import app.cytelin.com.bluedanble.R;
import app.cytelin.com.bluedanble.Utilities.HexAsciiHelper;
import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.bluetooth.commandprocess.AlarmAuslesenCommand;
import app.cytelin.com.bluedanble.bluetooth.commandprocess.AlarmeAuslesenCommand;
import app.cytelin.com.bluedanble.bluetooth.commandprocess.CommandProcess;
import app.cytelin.com.bluedanble.bluetooth.commandprocess.DatenAuslesenCommand;
import app.cytelin.com.bluedanble.bluetooth.commandprocess.GetVersionCommand;
import app.cytelin.com.bluedanble.bluetooth.commandprocess.MessreihenListeAuslesenCommand;
import app.cytelin.com.bluedanble.bluetooth.commandprocess.SetDateCommand;
import app.cytelin.com.bluedanble.bluetooth.commandprocess.SetTimeCommand;
import app.cytelin.com.bluedanble.bluetooth.commandprocess.StopSpamCommandProcess;
import app.cytelin.com.bluedanble.database.AlarmMetaInfo;
import app.cytelin.com.bluedanble.datatypes.BLELoggingError;
import app.cytelin.com.bluedanble.datatypes.LastReceivedData;
import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfo;
import app.cytelin.com.bluedanble.datatypes.ReconnectProcessInfo;
import app.cytelin.com.bluedanble.datatypes.ValueDAO;
import app.cytelin.com.bluedanble.events.BaseTimedEvent;
import app.cytelin.com.bluedanble.events.EventAcceptRequestGetAlarmListe;
import app.cytelin.com.bluedanble.events.EventAcceptRequestGetMessreihenListe;
import app.cytelin.com.bluedanble.events.EventAuslesenRequestOfAlarmAccepted;
import app.cytelin.com.bluedanble.events.EventAuslesenRequestOfAlarmDenied;
import app.cytelin.com.bluedanble.events.EventAuslesenRequestOfMessreiheAccepted;
import app.cytelin.com.bluedanble.events.EventAuslesenRequestOfMessreiheDenied;
import app.cytelin.com.bluedanble.events.EventBLERequestGetMetaDataForFirstMessreiheDenied;
import app.cytelin.com.bluedanble.events.EventBackendConnectedToDevice;
import app.cytelin.com.bluedanble.events.EventBackendDisconnectedFromDevice;
import app.cytelin.com.bluedanble.events.EventBackendReconnectedToDevice;
import app.cytelin.com.bluedanble.events.EventBackendStartConnectingToDevice;
import app.cytelin.com.bluedanble.events.EventBleDeviceDisconnectedStartReconnecting;
import app.cytelin.com.bluedanble.events.EventChangeMessreihenNameAccepted;
import app.cytelin.com.bluedanble.events.EventChangeMessreihenNameRequestDenied;
import app.cytelin.com.bluedanble.events.EventConnectRequestBlocked;
import app.cytelin.com.bluedanble.events.EventConnectRequestWithInvalidTargetDenied;
import app.cytelin.com.bluedanble.events.EventDeniedRequestGetAlarmListe;
import app.cytelin.com.bluedanble.events.EventDeniedRequestGetMessreihenListe;
import app.cytelin.com.bluedanble.events.EventDisconnectRequestReceived;
import app.cytelin.com.bluedanble.events.EventInitialisationFailed;
import app.cytelin.com.bluedanble.events.EventReadoutLoggerCompleteRequestAccepted;
import app.cytelin.com.bluedanble.events.EventReadoutLoggerCompleteRequestDenied;
import app.cytelin.com.bluedanble.events.EventScannedDevice;
import app.cytelin.com.bluedanble.events.EventScanningForDevicesStopped;
import app.cytelin.com.bluedanble.events.EventStartLoggerRequestAccepted;
import app.cytelin.com.bluedanble.events.EventStartLoggerRequestDenied;
import app.cytelin.com.bluedanble.events.EventStartOnlineRecordingAccepted;
import app.cytelin.com.bluedanble.events.EventStopCommandByUserNothingToDo;
import app.cytelin.com.bluedanble.models.BackendModel;
import app.cytelin.com.bluedanble.remote_service.AmlogService;
import app.cytelin.com.bluedanble.remote_service.MessageGenerator;
import app.cytelin.com.bluedanble.remote_service.MessageKey;
import app.cytelin.com.bluedanble.remote_service.MessageType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;

/**
 * Holds one target address, one current command process and one pending message at a time; each
 * new request overwrites these fields rather than queueing behind the previous one.
 */
public class BLEWorkflowProcessor {


    /**
     * Milliseconds the watcher waits after a send or a data package before treating silence as a
     * timeout; it is also the re-check period while an escape command is still pending.
     */
    public static final long TIMEOUT_FOR_NEW_DATA_PACKAGES = 500;//msec
    /**
     * Age limit for appending, in milliseconds: a package arriving less than 10,000,000 ms after
     * the previous one is appended to receivedDataBuffer, otherwise it starts a new buffer.
     */
    private static final long MAX_ALLOWED_TIME_INTERVAL_BETWEEN_TWO_DATA_PACKAGES = 10 * 1000 * 1000;
    private static final String TAG = BLEWorkflowProcessor.class.getSimpleName();
    private final boolean DBG_BLE = true;                                                                     //DBG steuert logging

    /**
     * Tracks whether rfduinoReceiver is registered, so cleanUp unregisters it only once; Android
     * throws IllegalArgumentException when unregistering a receiver that is not registered.
     */
    private boolean registeredToRFduinoReceiver = false;
    /**
     * Set as soon as bindService is requested; doUnbindFromRFDuinoService checks it so it unbinds
     * at most once per bind.
     */
    private boolean isRFduinoServiceBound = false;

    /**
     * The default adapter is null on hardware without Bluetooth; isBluetoothAdapterEnabled and
     * cleanUp test for null before using it.
     */
    public BLEWorkflowProcessor(BackendModel model, Context context) {

        this.currentFutureMessage = null;
        // Epoch millisecond 0 makes the first send pass the one-second spacing check immediately.
        this.lastTimeOfSendCommand = new DateTime(0);
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.currentState = State.NONE;
        this.model = model;
        this.context = context;
        this.currentBlueDANCommand = AmlogCommand.NONE;
        this.timerCount = new AtomicInteger(0);
    }

    /**
     * Number of armed data-package timeout watchers. Each arm raises it, and each removal or
     * resolution lowers it, clamped at 0. It is read only for log output.
     */
    private AtomicInteger timerCount;

    /**
     * Only logged and reset to NONE; the command actually running is the one held in
     * currentCommandProcess.
     */
    private AmlogCommand currentBlueDANCommand;
    /**
     * The pending timeout watcher and its Handler; both are null whenever no watcher is armed, and
     * removeWatchForTimeOutOfNewDataPackagesHandler cancels through them.
     */
    private Runnable watchForTimeOUtOfNewDataPackagesRunnable;
    private Handler watchForTimeOutOfNewDataPackagesHandler;

    private State currentState;

    private Context context;
    private BackendModel model;

    private BluetoothAdapter bluetoothAdapter;


    /**
     * Millisecond stamp the stop-spam traffic timer compares against. A value of 0 makes the next
     * check true at once, which ends the spam phase.
     */
    private long timeSinceLastUpdate;
    /**
     * Non-null exactly while a reconnect series runs; created by the first hardware disconnect and
     * cleared on a successful reconnect, when the retry limit is passed, or on a user disconnect.
     */
    private ReconnectProcessInfo reconnectProcessInfo;

    /**
     * Traffic timer of the stop-spam phase, which resends the stop message every 2 s while traffic
     * continues.
     */
    private Handler watchTrafficTimerHandler;
    private Runnable watchTrafficTimmerRunnable;


    private Runnable onlineLoggingRunnable;
    private Handler onlineLoggingHandler;

    /**
     * Messenger to the bound RFduinoService; null before onServiceConnected and after
     * onServiceDisconnected, and disconnectFromDevice branches on it.
     */
    private Messenger rfduinoServiceConnectionMessenger;
    /**
     * At most one deferred send exists, because createSendNextMessageRetry cancels any earlier one
     * before posting.
     */
    private Runnable sendNextMessageRetryRunnable;
    private Handler sendNextMessageRetryHandler;

    /**
     * Resolved from the model when the link reaches CONNECTED; command processes, persisted values
     * and log collection are keyed by it.
     */
    private String targetDeviceSerialNumber;
    /**
     * MAC address of the device being connected or already connected; list, readout and logger
     * requests carrying another address are refused as WRONG_DEVICE.
     */
    private String targetDeviceAddress;
    /**
     * The single running protocol exchange. While it is set, the alarm list, series list and
     * readout requests are refused with OTHER_COMMAND_IN_PROGRESS.
     */
    private CommandProcess currentCommandProcess;

    /**
     * Bytes of the current reply, gathered across broadcasts; emptied before each send so one
     * reply never mixes with the previous one.
     */
    private LastReceivedData receivedDataBuffer;

    private DateTime lastTimeOfSendCommand;

    /**
     * Most recent message handed to the send path; each send site overwrites it just before
     * sending.
     */
    private FutureMessage currentFutureMessage;

    /**
     * Applies a transition only where the table below allows it and runs its side effect; a
     * request that is not allowed is dropped and currentState stays as it was. NONE moves only to
     * SCAN, DISCONNECTING only to NONE, and CONNECTED accepts only DISCONNECTING and
     * HANDLE_HARDWARE_DISCONNECT. The new state is stored before the side effects run, because
     * disconnectFromDevice can call back into this method, for example DISCONNECTING to NONE when
     * no service messenger exists.
     */
    private void changeStateTo(State toState) {
        if (DBG_BLE) {
            Log.i(TAG, "changeState From: " + currentState + " to: " + toState);
        }
        switch (currentState) {
            case NONE:
                if (toState == State.SCAN) {
                    currentState = State.SCAN;
                    startScanning();
                }

                break;
            case SCAN:
                // SCAN accepts any target state; the exits to CONNECTING, DISCONNECTING and NONE
                // stop the LE scan before anything else happens.
                currentState = toState;

                if (toState == State.CONNECTING) {
                    stopScanning();
                    startRFduinoService();
                } else if (toState == State.DISCONNECTING) {
                    stopScanning();
                    disconnectFromDevice();
                } else if (toState == State.NONE) {
                    stopScanning();
                }
                break;
            case CONNECTING:
                currentState = toState;
                if (toState == State.CONNECTED) {
                    // The only assignment of targetDeviceSerialNumber, so it keeps the previous
                    // device's value until the next connect reaches CONNECTED.
                    targetDeviceSerialNumber = model.getSerialNumberForMacAddress(targetDeviceAddress);
                } else if (toState == State.DISCONNECTING) {
                    disconnectFromDevice();
                } else if (toState == State.HANDLE_HARDWARE_DISCONNECT) {
                    handleHardwareDisconnect();
                }
                break;
            case CONNECTED:
                if (toState == State.NONE) {
                    Log.w(TAG, "Switching from CONNECTED-State to NONE not allowed");
                } else if (toState == State.DISCONNECTING) {
                    currentState = toState;
                    disconnectFromDevice();
                } else if (toState == State.HANDLE_HARDWARE_DISCONNECT) {
                    currentState = toState;
                    handleHardwareDisconnect();
                }
                break;
            case DISCONNECTING:
                // A disconnect in progress can only settle to NONE; a rescan, reconnect or second
                // disconnect requested meanwhile is ignored.
                if (toState == State.NONE) {

                    currentState = State.NONE;
                }
                break;
            case HANDLE_HARDWARE_DISCONNECT:
                // After a hardware disconnect any target is accepted; CONNECTING rebinds the
                // service for the next reconnect attempt, and NONE ends the series.
                currentState = toState;
                if (toState == State.CONNECTING) {
                    startRFduinoService();
                }
                break;
        }
    }

    /**
     * Counts one reconnect attempt and tears down the link. While the count is within
     * AmlogApplication.MAX_RECONNECT_COUNT, it announces the attempt. The info is created only on
     * the first disconnect of a series, capturing whether online recording was running at that
     * moment. With a limit of 3, disconnects 1 to 3 each post the reconnecting event and the
     * fourth gives up.
     */
    private void handleHardwareDisconnect() {

        if (reconnectProcessInfo == null) {
            reconnectProcessInfo = new ReconnectProcessInfo(isOnlineLoggingRecordingRunning());
        }
        reconnectProcessInfo.increaseCount();
        disconnectFromDevice();

        if (reconnectProcessInfo.getRetryCount() <= AmlogApplication.MAX_RECONNECT_COUNT) {
            Log.e(TAG, "Reconnect Try:" + reconnectProcessInfo.getRetryCount());
            AmlogService.getBus().post(new EventBleDeviceDisconnectedStartReconnecting(reconnectProcessInfo.getRetryCount(), AmlogApplication.MAX_RECONNECT_COUNT));
        } else {
            // Clearing the series makes the later closed-connection reply settle in NONE and post
            // the disconnected event instead of rebinding.
            reconnectProcessInfo = null;
        }
    }

    /**
     * With a bound service the disconnect is only requested; the state change and the disconnected
     * event follow later, when the service reports the closed connection. Without a messenger
     * there is nothing to wait for, so both happen at once. A RemoteException is only logged,
     * which leaves the state where the caller put it.
     */
    private void disconnectFromDevice() {
        if (rfduinoServiceConnectionMessenger != null) {
            try {
                Message disconnectRequest = MessageGenerator.createRFDuinoMessageDisconnectRequest();
                rfduinoServiceConnectionMessenger.send(disconnectRequest);
            } catch (RemoteException e) {
                if (DBG_BLE) Log.e(TAG, "send message failed" + Arrays.toString(e.getStackTrace()));
            }
        } else {

            AmlogService.getBus().post(new EventBackendDisconnectedFromDevice());
            changeStateTo(State.NONE);
        }
    }


    private void setCurrentBlueDANCommand(AmlogCommand command) {
        Log.i(TAG, "SetCurrentBlueDANCommand to: " + command);
        this.currentBlueDANCommand = command;
    }

    /**
     * Can be called repeatedly; when no handler exists it only clears the fields.
     */
    private void removeOnlineLoggingHandler() {
        if (onlineLoggingHandler != null) {
            onlineLoggingHandler.removeCallbacks(onlineLoggingRunnable);
        }
        onlineLoggingRunnable = null;
        onlineLoggingHandler = null;
    }

    /**
     * Links binding to the messenger protocol. Once bound, the processor registers itself as a
     * client, and the service's REGISTRATION_SUCCESS reply is what triggers the connect request in
     * parseRecvMessage.
     */
    private final ServiceConnection rfduinoServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            rfduinoServiceConnectionMessenger = new Messenger(service);

            try {
                sendRegistrationRequest();
                Log.e(TAG, "message send successfully");
            } catch (RemoteException e) {
                Log.e(TAG, "RemoteException:" + e.toString());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the field null again, disconnectFromDevice posts the disconnect itself instead
            // of asking the service.
            rfduinoServiceConnectionMessenger = null;

            Log.i(TAG, "RFDuinoServiceConnection:: disconnected ");
        }
    };

    /**
     * Registers for the service's link and data broadcasts before binding; the connect request is
     * sent only after the registration reply, so ACTION_CONNECTED cannot arrive before the
     * receiver is in place. Without a target address or context nothing happens, and the state set
     * by the caller stays CONNECTING.
     */
    private void startRFduinoService() {
        if (DBG_BLE) Log.v(TAG, "startRFduinoService");
        if (DBG_BLE) Log.v(TAG, targetDeviceAddress);
        if (DBG_BLE) Log.v(TAG, context.getPackageName());

        if (targetDeviceAddress != null && context != null) {
            context.registerReceiver(rfduinoReceiver, RFduinoService.getIntentFilter());
            registeredToRFduinoReceiver = true;

            isRFduinoServiceBound = true;

            Intent rfduinoServiceIntent = new Intent(context, RFduinoService.class);
            context.bindService(rfduinoServiceIntent, rfduinoServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void sendRegistrationRequest() throws RemoteException {
        Message msg = createRegistrationMessage();
        rfduinoServiceConnectionMessenger.send(msg);
    }

    /**
     * replyTo points the service's answers at mMessenger, whose handler forwards them to
     * parseRecvMessage; doUnbindFromRFDuinoService sends the same messenger when unregistering.
     */
    public Message createRegistrationMessage() {
        final Message msg = Message.obtain(null, RFDuinoServiceMessageHandler.MSG_REGISTER_CLIENT);
        msg.replyTo = mMessenger;
        return msg;
    }

    /**
     * Handles the service's status replies. Only REGISTRATION_SUCCESS and RFDUINO_INFO_GATT_CLOSED
     * have handling; a bundle without a type key is dropped. On registration while CONNECTING, it
     * announces the start and asks the service to connect to targetDeviceAddress; the result then
     * arrives as a broadcast on rfduinoReceiver.
     */
    private void parseRecvMessage(Bundle data) {
        if (DBG_BLE) {
            Log.w(TAG, "parseRecvMessage");
        }
        if (data.containsKey(MessageKey.MESSAGE_TYPE.toString())) {
            final MessageType messageType = MessageType.fromInt(data.getInt(MessageKey.MESSAGE_TYPE.toString()));
            switch (messageType) {

                case REGISTRATION_SUCCESS:
                    Log.e(TAG, "registering on RFDuinoService successful");
                    if (currentState == State.CONNECTING) {

                        String serialNumber = model.getSerialNumberForMacAddress(targetDeviceAddress);
                        AmlogService.getBus().post(new EventBackendStartConnectingToDevice(serialNumber));

                        Message connectRequest = MessageGenerator.createRFDuinoMessageRequestConnect(targetDeviceAddress);
                        try {
                            rfduinoServiceConnectionMessenger.send(connectRequest);
                        } catch (RemoteException e) {
                            if (DBG_BLE)
                                Log.e(TAG, "send message failed" + Arrays.toString(e.getStackTrace()));
                        }
                        break;
                    } else {
                        Log.i(TAG, "Registration Success in unhandled state=" + currentState.toString());
                    }
                    // registration in any other state is treated like a closed connection
                case RFDUINO_INFO_GATT_CLOSED:
                    // cleanUp unbinds and unregisters the receiver, so the CONNECTING transition
                    // of a reconnect starts from a fresh bind and a fresh receiver registration.
                    cleanUp();
                    // A running series moves HANDLE_HARDWARE_DISCONNECT to CONNECTING and rebinds.
                    // Otherwise the state falls to NONE, which the state table accepts from SCAN,
                    // CONNECTING, DISCONNECTING and HANDLE_HARDWARE_DISCONNECT, but not from
                    // CONNECTED.
                    if (isReconnectRunning()) {
                        changeStateTo(State.CONNECTING);
                    } else {
                        changeStateTo(State.NONE);
                        AmlogService.getBus().post(new EventBackendDisconnectedFromDevice());
                    }
                    break;
            }
        }
    }

    private boolean isReconnectRunning() {
        return reconnectProcessInfo != null;
    }


    /**
     * Arms one watcher that fires 500 ms later and decides whether the current command's data
     * stream has gone quiet. Any earlier watcher is removed first, so at most one is pending. Each
     * package that leaves the process expecting more data rearms it, which moves the deadline to
     * 500 ms after the latest package.
     */
    private void startWatchForTimeOutOfNewDataPackages() {
        removeWatchForTimeOutOfNewDataPackagesHandler();
        if (DBG_BLE) {
            Log.e(TAG, "Start Watch for Timeout for new Data timer");
        }
        watchForTimeOutOfNewDataPackagesHandler = new Handler();
        watchForTimeOUtOfNewDataPackagesRunnable = new Runnable() {
            @Override
            public void run() {
                if (DBG_BLE) logOnEntry();
                long nowInMS = DateTime.now().getMillis();
                // Operator precedence groups this as (buffer fresh) or (no process). A package
                // stamped 1,200 ms checked at 1,600 ms is 400 ms old and counts as fresh. One
                // stamped 1,000 ms is 600 ms old and counts as a timeout, unless no process
                // exists.
                if (receivedDataBuffer != null && nowInMS - receivedDataBuffer.getTimeOfLastDataPackage() <= TIMEOUT_FOR_NEW_DATA_PACKAGES || currentCommandProcess == null) {
                    // An escape command still completing gets another 500 ms; this is the only
                    // case in which the watcher reposts itself.
                    if (currentCommandProcess != null && currentCommandProcess.isWaitingUntilEscapeCommandIsCompleted()) {
                        //wait if necessary
                        Log.v(TAG, "Still Waiting for Escape Command to Complete");
                        watchForTimeOutOfNewDataPackagesHandler.postDelayed(watchForTimeOUtOfNewDataPackagesRunnable, TIMEOUT_FOR_NEW_DATA_PACKAGES);
                    } else {

                        // Stream still alive or idle: the watcher simply resolves and the count
                        // drops, clamped at 0.
                        int count = timerCount.get();
                        timerCount.set(Math.max(0, count - 1));
                        Log.v(TAG, "Z timer resolved new count: " + timerCount.get());
                    }

                } else {
                    Log.e(TAG, "Timeout detected " + (receivedDataBuffer == null ? "receivedDataBuffer == null" : "" + (nowInMS - receivedDataBuffer.getTimeOfLastDataPackage())));

                    //timout detected, so maybe is necessary to send the current command again
                    if (currentCommandProcess != null) {
                        // The process decides what a timeout means. The branches below act on the
                        // state it ends up in: finished, parse what has arrived so far, or resend
                        // its next request. A stop-spam process completing here posts its done
                        // event at once, and AmlogService's answer may already have removed it.
                        currentCommandProcess.handleTimeOut();
                        // In either outcome the command is over: the process is dropped and the
                        // link is free for the next request.
                        if (currentCommandProcess == null || currentCommandProcess.isCompleted()) {
                            removeCurrentCommandProcess();
                            int count = timerCount.get();
                            timerCount.set(Math.max(0, count - 1));
                            Log.v(TAG, "Y timer resolved new count: " + timerCount.get());

                        } else if (currentCommandProcess.isReadyForParsing()) {
                            //zum Parsen fertig, auch wenn Timeout erreicht wurde
                            handleIsReadyForParsingState();

                            // Parsing here may complete and report the command, or post a
                            // follow-up request.
                            int count = timerCount.get();
                            timerCount.set(Math.max(0, count - 1));
                            Log.v(TAG, "X timer resolved new count: " + timerCount.get());

                        } else if (currentCommandProcess.isWaitingForRestart()) {
                            // Restart: the partial reply is discarded and the process's next
                            // request goes through the spaced send path, which also arms a fresh
                            // watcher.
                            emptyReceivedDataBuffer();
                            Message request = currentCommandProcess.getNextMessage();
                            currentCommandProcess.start();
                            currentFutureMessage = new FutureMessage(request, DateTime.now().getMillis());
                            Log.e(TAG, "Call SendNextMessage 14");
                            sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
                        }
                    }
                }
                if (DBG_BLE) logOnExit();
            }

            private void logOnExit() {
                Log.e(TAG, "[END] Timout::run() startWatchForTimeOutOfNewDataPackages ");
            }

            private void logOnEntry() {
                Log.e(TAG, "[BEGIN] Timout::run() startWatchForTimeOutOfNewDataPackages ");
                Log.v(TAG, "" + (receivedDataBuffer == null ? "receivedDataBuffer == null" : "receivedDataBuffer != null"));
                Log.v(TAG, "" + (currentCommandProcess == null ? "currentCommandProcess == null" : "currentCommandProcess != null"));
                if (receivedDataBuffer != null) {
                    Log.v(TAG, "" + (DateTime.now().getMillis() - receivedDataBuffer.getTimeOfLastDataPackage()));
                }
            }
        };
        // count of pending timeout watchers
        int count = timerCount.get();
        timerCount.set(count + 1);
        Log.v(TAG, "Timercount raised to: " + timerCount.get());
        watchForTimeOutOfNewDataPackagesHandler.postDelayed(watchForTimeOUtOfNewDataPackagesRunnable, TIMEOUT_FOR_NEW_DATA_PACKAGES);
    }

    /**
     * Parses the whole gathered reply. A completed process is persisted and reported; an
     * incomplete one gets a follow-up request for what is still missing. Requires a non-null
     * process and a non-null buffer.
     */
    private void handleIsReadyForParsingState() {
        if (DBG_BLE) {
            Log.v(TAG, "handleIsReadyForParsingState");
        }
        currentCommandProcess.parse(receivedDataBuffer.getData());
        if (currentCommandProcess.isCompleted()) {
            handleCommandIsCompleted();
        } else {
            sendNextCorrectionCommand();
        }
    }

    /**
     * Stops both timers first, so neither fires later for a command that is already done, then
     * stores the parsed values under the current address and serial number. The finished event is
     * read before removeCurrentCommandProcess drops the process. It is posted last, after the
     * buffer is emptied, so a client reacting to it finds the processor free.
     */
    private void handleCommandIsCompleted() {
        removeWatchForTimeOutOfNewDataPackagesHandler();
        removeWatchTrafficTimerhandler();
        boolean success = currentCommandProcess.persistValues(targetDeviceAddress, targetDeviceSerialNumber, model, currentCommandProcess.getMainParserResult());
        Log.e(TAG, "Persisting Values Success:" + success);
        // The database is exported to AFirstExport.sqlite after every completed command, whether
        // or not persisting succeeded.
        model.exportDB("AFirstExport.sqlite");
        BaseTimedEvent successEvent = currentCommandProcess.getFinishedMessageForClient();
        removeCurrentCommandProcess();
        emptyReceivedDataBuffer();

        if (successEvent != null) {
            AmlogService.getBus().post(successEvent);
        }
    }

    /**
     * Lowers the pending count even when no watcher is armed, clamped at 0. It then cancels the
     * callback and clears both fields, so the next start begins with a new handler.
     */
    private void removeWatchForTimeOutOfNewDataPackagesHandler() {
        int count = timerCount.get();
        timerCount.set(Math.max(0, count - 1));
        Log.v(TAG, "remove Watch for TimeOut Of New Data packages. New count: " + timerCount.get());
        if (watchForTimeOutOfNewDataPackagesHandler != null) {
            watchForTimeOutOfNewDataPackagesHandler.removeCallbacks(watchForTimeOUtOfNewDataPackagesRunnable);
            watchForTimeOutOfNewDataPackagesHandler = null;
            watchForTimeOUtOfNewDataPackagesRunnable = null;
        }
    }

    /**
     * Posts the follow-up instead of running it inline, so it runs after the current broadcast or
     * timer callback has returned. currentCommandProcess is read when the post runs, not when it
     * is queued. The process handles its parse results before it is asked for the next message.
     */
    private void sendNextCorrectionCommand() {
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                currentCommandProcess.handleParseResults();

                removeWatchForTimeOutOfNewDataPackagesHandler();
                removeWatchTrafficTimerhandler();
                Message request = currentCommandProcess.getNextMessage();
                currentCommandProcess.start();
                currentFutureMessage = new FutureMessage(request, DateTime.now().getMillis());
                Log.e(TAG, "Call SendNextMessage 13");
                sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);

                emptyReceivedDataBuffer();
            }
        });
    }

    /**
     * Checked on ACTION_CONNECTED to report a reconnect rather than a fresh connect.
     */
    private boolean connectWasAReconnect() {
        return reconnectProcessInfo != null;
    }

    /**
     * Called on the SCAN exits in changeStateTo; clients learn the scan ended through the posted
     * event.
     */
    private void stopScanning() {
        bluetoothAdapter.stopLeScan(leScanCallback);
        AmlogService.getBus().post(new EventScanningForDevicesStopped());
    }

    /**
     * Restricts the LE scan to devices advertising RFduinoService.UUID_SERVICE; leScanCallback
     * then filters the hits again by name.
     */
    private void startScanning() {
        bluetoothAdapter.startLeScan(new UUID[]{RFduinoService.UUID_SERVICE}, leScanCallback);

    }

    /**
     * Unregisters the client before unbinding so the service stops addressing mMessenger; a
     * RemoteException there means the service is gone, and unbinding proceeds anyway. When not
     * bound the method does nothing, so a second call from cleanUp has no effect.
     */
    public void doUnbindFromRFDuinoService() {

        if (isRFduinoServiceBound) {
            if (rfduinoServiceConnectionMessenger != null) {
                try {
                    final Message msg = Message.obtain(null, RFDuinoServiceMessageHandler.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    rfduinoServiceConnectionMessenger.send(msg);
                } catch (RemoteException e) {
                    // Service has crashed
                }
            }
            context.unbindService(rfduinoServiceConnection);
            isRFduinoServiceBound = false;
            if (DBG_BLE) {
                Log.d(TAG, "Unbinding");
            }
        }
    }

    /**
     * Client messenger handed to the service as replyTo; field initialisers run before the
     * constructor body, so it exists before any bind.
     */
    final Messenger mMessenger = new Messenger(new ServiceCommunicatorMessageHandler(this));

    /**
     * Static, holding only a weak reference, so queued service replies do not keep the processor
     * alive; replies arriving after it has been collected are dropped.
     */
    static class ServiceCommunicatorMessageHandler extends Handler {

        private final WeakReference<BLEWorkflowProcessor> workflowProcessorWeakReference;

        ServiceCommunicatorMessageHandler(BLEWorkflowProcessor workflowProcessor) {
            workflowProcessorWeakReference = new WeakReference<>(workflowProcessor);
        }

        @Override
        public void handleMessage(Message message) {
            final Bundle data = message.getData();
            if (data != null) {
                // The class loader lets parcelable values in the bundle be unpacked.
                data.setClassLoader(getClass().getClassLoader());
                Log.v(TAG, "messagedata=" + data.toString());

                // Only messages with arg1 equal to -1 and a message type other than NONE reach the
                // processor; others are just logged.
                if (message.arg1 == -1) {
                    if (data.containsKey(MessageKey.MESSAGE_TYPE.toString()) && data.getInt(MessageKey.MESSAGE_TYPE.toString()) != MessageType.NONE.getID()) {
                        Log.v(TAG, "Received Message of Type:" + data.getInt(MessageKey.MESSAGE_TYPE.toString()) + "(" + MessageKey.fromInt(data.getInt(MessageKey.MESSAGE_TYPE.toString())) + ")");

                        BLEWorkflowProcessor workflowProcessor = workflowProcessorWeakReference.get();
                        if (workflowProcessor != null) {
                            workflowProcessor.parseRecvMessage(data);
                        }
                    } else {
                        Log.d(TAG, "Received unknown/test message from Service :" + message.arg1);
                    }
                }
            } else {
                Log.w(TAG, "Handle Message: message data is null");
            }
        }
    }

    /**
     * Reacts to the three RFduinoService broadcasts: link up, link down and a data package.
     * Registered in startRFduinoService and unregistered in cleanUp.
     */
    private final BroadcastReceiver rfduinoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (RFduinoService.ACTION_CONNECTED.equals(action)) {
                Log.i(TAG, "RFDUINO Connected ");
                // CONNECTING to CONNECTED also resolves targetDeviceSerialNumber, which later
                // commands use.
                changeStateTo(State.CONNECTED);
                String serialNumber = model.getSerialNumberForMacAddress(targetDeviceAddress);

                // A reconnect keeps the current online series name and skips the stop-spam start;
                // clearing the info makes the next hardware disconnect count from 1 again.
                if (connectWasAReconnect()) {
                    Log.e(TAG, "connect was a reconnect");
                    AmlogService.getBus().post(new EventBackendReconnectedToDevice(serialNumber, targetDeviceAddress, reconnectProcessInfo.getRetryCount(), AmlogApplication.MAX_RECONNECT_COUNT));

                    reconnectProcessInfo = null;
                } else {
                    Log.e(TAG, "connected normally");
                    model.setOnlineMessreihenName(AmlogApplication.DEFAULT_ONLINE_TEMPORARY_VALUES_MESSREIHEN_NAME);
                    AmlogService.getBus().post(new EventBackendConnectedToDevice(serialNumber));


                    // The stop-spam start is posted so it runs after this receiver returns, on the
                    // looper of the thread that created the Handler.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            startStopSpamCommandProcess();
                        }
                    });
                }

            } else if (RFduinoService.ACTION_DISCONNECTED.equals(action)) {
                Log.i(TAG, "RFDUINO Disconnected ");

                // From CONNECTING or CONNECTED this runs handleHardwareDisconnect; the state table
                // does not start reconnect handling from any other state.
                changeStateTo(State.HANDLE_HARDWARE_DISCONNECT);
            } else if (RFduinoService.ACTION_DATA_AVAILABLE.equals(action)) {

                byte[] receivedData = intent.getByteArrayExtra(RFduinoService.EXTRA_DATA);
                if (receivedData != null) {
                    if (DBG_BLE)
                        Log.v(TAG, "Got bytes: " + Arrays.toString(receivedData) + " for:" + currentBlueDANCommand.toString());
                    if (DBG_BLE)
                        Log.v(TAG, "Got " + HexAsciiHelper.bytesToAsciiInvisbilesToSpace(receivedData) + " for:" + currentBlueDANCommand.toString());

                    // Example: the last package stamped 1,000 ms and now at 1,500 ms gives 1,000 >
                    // 1,500 - 10,000,000, so the bytes are appended; with no buffer, a new one is
                    // started.
                    if (receivedDataBuffer != null && receivedDataBuffer.getTimeOfLastDataPackage() > DateTime.now().getMillis() - MAX_ALLOWED_TIME_INTERVAL_BETWEEN_TWO_DATA_PACKAGES) {
                        receivedDataBuffer.append(receivedData, DateTime.now().getMillis());
                    } else {
                        receivedDataBuffer = new LastReceivedData(receivedData, DateTime.now().getMillis());
                    }

                    // Rearming on each package makes the 500 ms timeout count from the latest
                    // package rather than from the send.
                    if (currentCommandProcess != null && currentCommandProcess.isExpectingMoreData())
                        startWatchForTimeOutOfNewDataPackages();

                    if (currentCommandProcess != null) {
                        // The process always sees the whole buffer gathered so far, not only the
                        // new package; its state afterwards selects one of the branches below.
                        currentCommandProcess.processData(receivedDataBuffer.getData());
                        // Spam: both timers are dropped, the process's next message is sent at
                        // once and the gathered bytes are discarded.
                        if (currentCommandProcess.isGettingSpam()) {
                            removeWatchForTimeOutOfNewDataPackagesHandler();
                            removeWatchTrafficTimerhandler();
                            Message request = currentCommandProcess.getNextMessage();
                            currentFutureMessage = new FutureMessage(request, DateTime.now().getMillis());
                            Log.e(TAG, "Call SendNextMessage 15");
                            sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);

                            emptyReceivedDataBuffer();

                            watchTrafficTimerHandler = new Handler();
                            watchTrafficTimmerRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (receivedDataBuffer != null && receivedDataBuffer.getTimeOfLastDataPackage() < DateTime.now().getMillis() - 5 * 1000) {
                                        removeWatchForTimeOutOfNewDataPackagesHandler();
                                        Message request = currentCommandProcess.getNextMessage();
                                        currentFutureMessage = new FutureMessage(request, DateTime.now().getMillis());
                                        Log.e(TAG, "Call SendNextMessage 16");
                                        sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
                                        emptyReceivedDataBuffer();
                                    } else {
                                        Message request = currentCommandProcess.getNextMessage();
                                        currentFutureMessage = new FutureMessage(request, DateTime.now().getMillis());
                                        Log.e(TAG, "Call SendNextMessage 17");
                                        sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
                                        emptyReceivedDataBuffer();
                                        watchTrafficTimerHandler.postDelayed(watchTrafficTimmerRunnable, 5 * 1000);
                                    }
                                }
                            };
                        } else if (currentCommandProcess.isReadyForParsing()) {
                            // Parsing may report completion or post a follow-up; the watcher and
                            // buffer are cleared afterwards in both cases.
                            handleIsReadyForParsingState();
                            removeWatchForTimeOutOfNewDataPackagesHandler();
                            emptyReceivedDataBuffer();
                        } else if (currentCommandProcess.isWaitingForRestart()) {
                            // A restart that is already complete is persisted and reported;
                            // otherwise the follow-up request is posted.
                            if (currentCommandProcess.isCompleted()) {
                                handleCommandIsCompleted();
                            } else {
                                sendNextCorrectionCommand();
                            }
                        }
                    }
                }
            } else {
                Log.v(TAG, "RFDUINO receiver got + " + action);
            }
        }
    };

    /**
     * With the buffer gone, the next package starts a new LastReceivedData with its own timestamp.
     */
    private void emptyReceivedDataBuffer() {
        Log.v(TAG, "Empty Received Data Buffer");

        receivedDataBuffer = null;
    }

    /**
     * Also zeroes timeSinceLastUpdate; createWatchIncomingDataTimer calls this first and then sets
     * a fresh stamp.
     */
    private void removeWatchTrafficTimerhandler() {
        timeSinceLastUpdate = 0;
        if (watchTrafficTimerHandler != null) {
            watchTrafficTimerHandler.removeCallbacks(watchTrafficTimmerRunnable);
            watchTrafficTimmerRunnable = null;
            watchTrafficTimerHandler = null;
        }
    }


    /**
     * Installs the stop-spam process, arms its 2 s traffic timer and then starts it; used after a
     * fresh connect and after a user stop.
     */
    private void startStopSpamCommandProcess() {
        currentCommandProcess = new StopSpamCommandProcess(DateTime.now());
        createWatchIncomingDataTimer();
        currentCommandProcess.start();
    }

    /**
     * Resends the stop-spam message every 2 s while the device keeps sending, and ends the phase
     * with handleSpamStop once a check finds no recent traffic. With a stamp of 10,000 ms, a run
     * at 11,500 ms resends and reposts, while a run at 12,500 ms exceeds 12,000 and stops. The
     * first check comes 2 s after arming, against the arming time.
     */
    private void createWatchIncomingDataTimer() {

        removeWatchTrafficTimerhandler();

        timeSinceLastUpdate = DateTime.now().getMillis();
        watchTrafficTimerHandler = new Handler();
        watchTrafficTimmerRunnable = new Runnable() {
            @Override
            public void run() {

                Log.e(TAG, "currentCommandProcess instanceof StopSpamCommandProcess " + (currentCommandProcess instanceof StopSpamCommandProcess) + " " + (currentCommandProcess == null ? "null" : currentCommandProcess.getClass().getSimpleName()));
                // With no command process the runnable ends without reposting, so the timer stops
                // on its own.
                if (currentCommandProcess != null) {
                    if (DateTime.now().getMillis() > timeSinceLastUpdate + 2 * 1000) {
                        Log.v(TAG, "no spam 2");
                        removeWatchForTimeOutOfNewDataPackagesHandler();
                        timeSinceLastUpdate = 0;
                        // The timer is not reposted after handleSpamStop, so this run is its last.
                        currentCommandProcess.handleSpamStop();
                    } else {
                        Log.e(TAG, "Anti SPAM Message gesendet");

                        Message stopSpamMessage = currentCommandProcess.getNextMessage();

                        currentFutureMessage = new FutureMessage(stopSpamMessage, DateTime.now().getMillis());
                        Log.e(TAG, "Call SendNextMessage 1");
                        sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);

                        // Takes the stamp of the last package still held, or 0 when none is held;
                        // a 0 stamp makes the next run, 2 s later, take the stop branch.
                        if (receivedDataBuffer != null) {
                            timeSinceLastUpdate = receivedDataBuffer.getTimeOfLastDataPackage();
                        } else {
                            timeSinceLastUpdate = 0;
                        }
                        emptyReceivedDataBuffer();

                        watchTrafficTimerHandler.postDelayed(watchTrafficTimmerRunnable, 2 * 1000);
                    }
                }
            }
        };
        watchTrafficTimerHandler.postDelayed(watchTrafficTimmerRunnable, 2 * 1000);
    }

    /**
     * Only drops the reference; timers and the buffer stay as they are, and callers clear them
     * where needed.
     */
    public void removeCurrentCommandProcess() {
        currentCommandProcess = null;
    }

    /**
     * Releases everything tied to the current bind: both timers, the online logging timer, the
     * deferred send, the service binding, the receiver registration and the LE scan. It leaves
     * currentState, currentCommandProcess, the target address and the reconnect info untouched, so
     * parseRecvMessage can still decide right after it whether to reconnect.
     */
    public void cleanUp() {

        Log.v(TAG, "cleanup");

        //Timer stoppen
        removeWatchTrafficTimerhandler();
        Log.v(TAG, "remove call in cleanup");
        removeWatchForTimeOutOfNewDataPackagesHandler();
        removeOnlineLoggingHandler();

        doUnbindFromRFDuinoService();

        setCurrentBlueDANCommand(AmlogCommand.NONE);

        if (context != null && rfduinoReceiver != null) {

            if (registeredToRFduinoReceiver) {
                context.unregisterReceiver(rfduinoReceiver);
                registeredToRFduinoReceiver = false;
            }
        }

        // Also stops a scan that is still running when cleanUp happens in SCAN.
        if (bluetoothAdapter != null && leScanCallback != null) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
        removeSendNextMessageRetry();
    }

    /**
     * Frees the link for another command without touching the timeout watcher or the deferred
     * send.
     */
    public void makeReadyForNextCommand() {
        Log.e(TAG, "makeReadyForNextCommand");
        removeWatchTrafficTimerhandler();
        emptyReceivedDataBuffer();
        removeCurrentCommandProcess();
    }

    private boolean isOnlineLoggingRecordingRunning() {

        return model.isOnlineRecordingRunning();
    }


    public boolean isIdle() {
        return currentState == State.NONE;
    }

    public boolean isConnected() {
        return currentState == State.CONNECTED;
    }

    /**
     * A process that has completed but was not yet removed counts as not running here, which is
     * why the set-date, set-time and version requests reset such a leftover before starting.
     */
    public boolean isACommandProcessRunning() {
        return currentCommandProcess != null && !currentCommandProcess.isCompleted();
    }

    public boolean isBluetoothAdapterEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Without an enabled adapter the request is ignored and nothing is posted; the scan itself
     * starts only from NONE.
     */
    public void scan() {
        if (isBluetoothAdapterEnabled()) {
            changeStateTo(State.SCAN);
        }
    }

    /**
     * While CONNECTING, a request for a different address is answered with
     * EventConnectRequestBlocked, and one for the same address is ignored. Otherwise a known
     * address becomes the target and CONNECTING is requested; the state table starts the bind only
     * from SCAN or HANDLE_HARDWARE_DISCONNECT. An unknown or missing address is denied, naming the
     * previous target, which may be null.
     */
    public void processConnectRequest(Bundle messageData) {

        boolean isTargetDeviceDataValid = isTargetDeviceDataValid(messageData);
        if (currentState == State.CONNECTING) {
            String newTargetDeviceAddress = messageData.getString(MessageKey.BLE_DEVICE_ADDRESS.toString());
            if (newTargetDeviceAddress != null && targetDeviceAddress != null && !newTargetDeviceAddress.equals(targetDeviceAddress)) {
                AmlogService.getBus().post(new EventConnectRequestBlocked(targetDeviceAddress));
            }
        } else if (isTargetDeviceDataValid) {

            targetDeviceAddress = messageData.getString(MessageKey.BLE_DEVICE_ADDRESS.toString());
            changeStateTo(State.CONNECTING);
        } else {
            AmlogService.getBus().post(new EventConnectRequestWithInvalidTargetDenied(targetDeviceAddress));
        }
    }

    /**
     * Valid means the bundle carries an address the model knows; a null bundle or a missing
     * address is invalid.
     */
    private boolean isTargetDeviceDataValid(Bundle messageData) {

        if (messageData != null) {
            String address = messageData.getString(MessageKey.BLE_DEVICE_ADDRESS.toString());
            if (address != null) {
                return model.isKnownDeviceAddress(address);
            }
        }

        return false;
    }

    /**
     * Clearing the reconnect info first makes the later closed-connection reply end in NONE
     * instead of rebinding. The series name is reset, old temporary online values are pruned and
     * the time and date flags are reset before clients are told.
     */
    public void processDisconnectFromDeviceRequest() {
        reconnectProcessInfo = null;

        changeStateTo(State.DISCONNECTING);

        model.setOnlineMessreihenName(AmlogApplication.DEFAULT_ONLINE_TEMPORARY_VALUES_MESSREIHEN_NAME);

        model.deleteAllOldTemporaryOnlineValues(AmlogApplication.DEFAULT_ONLINE_TEMPORARY_VALUES_MAX_AGE);
        model.resetTimeDateSetOnDeviceValues();
        AmlogService.getBus().post(new EventDisconnectRequestReceived(DateTime.now()));

    }

    /**
     * New online values go to the recording series from here on; old temporary values are pruned
     * after the acceptance event is posted.
     */
    public void processStartOnlineRecordingRequest() {
        model.setOnlineMessreihenName(AmlogApplication.DEFAULT_ONLINE_RECORDING_MESSREIHEN_NAME);
        AmlogService.getBus().post(new EventStartOnlineRecordingAccepted());

        model.deleteAllOldTemporaryOnlineValues(AmlogApplication.DEFAULT_ONLINE_TEMPORARY_VALUES_MAX_AGE);
    }

    /**
     * Accepted only when connected with no command process, and the bundle must carry the series
     * meta data. The command version comes from that meta data rather than from
     * model.getAmlogVersion(), which the other readouts use.
     */
    public void processGetAlarmListe(Bundle messageData) {
        if (currentCommandProcess == null && currentState == State.CONNECTED) {
            if (messageData.containsKey(MessageKey.META_DATA_MESSREIHE.toString())) {
                AmlogService.getBus().post(new EventAcceptRequestGetAlarmListe());
                removeWatchForTimeOutOfNewDataPackagesHandler();   //timer 0

                MessreihenMetaInfo metaInfo = messageData.getParcelable(MessageKey.META_DATA_MESSREIHE.toString());
                if (metaInfo != null) {
                    currentCommandProcess = new AlarmeAuslesenCommand(AmlogCommand.B39, metaInfo.getVersion(), metaInfo);
                    Message request = currentCommandProcess.getNextMessage();
                    currentCommandProcess.start();
                    currentFutureMessage = new FutureMessage(request, DateTime.now().getMillis());
                    Log.e(TAG, "Call SendNextMessage 33");
                    sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);    //timer 1
                } else {
                    AmlogService.getBus().post(new EventDeniedRequestGetAlarmListe(BLELoggingError.MISSING_DATA));
                }
            } else {
                AmlogService.getBus().post(new EventDeniedRequestGetAlarmListe(BLELoggingError.MISSING_DATA));
            }
        } else if (currentState != State.CONNECTED) {
            AmlogService.getBus().post(new EventDeniedRequestGetAlarmListe(BLELoggingError.NOT_CONNECTED));
        } else {
            AmlogService.getBus().post(new EventDeniedRequestGetAlarmListe(BLELoggingError.OTHER_COMMAND_IN_PROGRESS));
        }
    }

    /**
     * Accepted only when connected with no command process and the bundle's address equals the
     * current target; a missing address is reported as WRONG_DEVICE. The command is built from the
     * stored name and alias of the current serial number.
     */
    public void processGetMessreihenListe(Bundle messageData) {

        if (currentCommandProcess == null && currentState == State.CONNECTED) {
            String device = getTargetDeviceAddressFromMessage(messageData);
            if (device != null && targetDeviceAddress != null && device.equals(targetDeviceAddress)) {
                AmlogService.getBus().post(new EventAcceptRequestGetMessreihenListe());

                removeWatchForTimeOutOfNewDataPackagesHandler(); //timer 0

                MessreihenListeAuslesenCommand command;
                String deviceName = model.getDeviceNameFor(targetDeviceSerialNumber);
                String deviceAliasName = model.getDeviceAliasNameFor(targetDeviceSerialNumber);

                command = new MessreihenListeAuslesenCommand(AmlogCommand.B37_0, model.getAmlogVersion(), targetDeviceSerialNumber, deviceName, deviceAliasName);


                currentCommandProcess = command;
                Message request = currentCommandProcess.getNextMessage();
                currentCommandProcess.start();
                currentFutureMessage = new FutureMessage(request, DateTime.now().getMillis());

                Log.e(TAG, "Call SendNextMessage 2");
                sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage); //timer 1

            } else {
                AmlogService.getBus().post(new EventDeniedRequestGetMessreihenListe(BLELoggingError.WRONG_DEVICE));
            }
        } else if (currentState != State.CONNECTED) {
            AmlogService.getBus().post(new EventDeniedRequestGetMessreihenListe(BLELoggingError.NOT_CONNECTED));
        } else {
            AmlogService.getBus().post(new EventDeniedRequestGetMessreihenListe(BLELoggingError.OTHER_COMMAND_IN_PROGRESS));
        }
    }

    public void processGetValueForMessreihe(Bundle messageData) {

        if (currentCommandProcess == null && currentState == State.CONNECTED) {
            String device = getTargetDeviceAddressFromMessage(messageData);
            // Because && binds tighter than ||, either the current target address or an empty
            // string passes.
            if (device != null && targetDeviceAddress != null && device.equals(targetDeviceAddress) || device != null && device.equals("")) {
                AmlogService.getBus().post(new EventAuslesenRequestOfMessreiheAccepted());

                removeWatchForTimeOutOfNewDataPackagesHandler(); //timer 0
                removeWatchTrafficTimerhandler();

                long messreihenId = messageData.getLong(MessageKey.MESSREIHEN_ID.toString());

                MessreihenMetaInfo messreihenMetaInfo = model.getMessreihenMetaInfo(messreihenId, targetDeviceSerialNumber);
                ValueDAO valueOfLastKnownLine = model.getLastKnownLineOfMessreihe(messreihenId);
                int firstLine = messreihenMetaInfo.getFirstLineNumber();
                if (valueOfLastKnownLine != null
                        && valueOfLastKnownLine.getLineNumber() >= firstLine
                        && valueOfLastKnownLine.getLineNumber() <= messreihenMetaInfo.getLastLineNumber()) {
                    firstLine = valueOfLastKnownLine.getLineNumber();
                }
                currentCommandProcess = new DatenAuslesenCommand(AmlogCommand.B28, firstLine, messreihenMetaInfo.getLastLineNumber(), messreihenMetaInfo.getId(), model.getAmlogVersion());

                Message request = currentCommandProcess.getNextMessage();
                currentCommandProcess.start();
                currentFutureMessage = new FutureMessage(request, DateTime.now().getMillis());
                Log.e(TAG, "Call SendNextMessage 4");
                sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage); //timer 1

            } else {
                AmlogService.getBus().post(new EventAuslesenRequestOfMessreiheDenied(BLELoggingError.WRONG_DEVICE));
            }
        } else if (currentState != State.CONNECTED) {
            AmlogService.getBus().post(new EventAuslesenRequestOfMessreiheDenied(BLELoggingError.NOT_CONNECTED));
        } else {
            AmlogService.getBus().post(new EventAuslesenRequestOfMessreiheDenied(BLELoggingError.OTHER_COMMAND_IN_PROGRESS));
        }
    }

    /**
     * Reads a window of up to 6 lines on each side of the alarm line, clamped to the series
     * bounds; gated like the other readouts, with a missing alarm info reported as MISSING_DATA.
     */
    public void processGetValuesForAlarm(Bundle messageData) {

        if (currentCommandProcess == null && currentState == State.CONNECTED) {
            AlarmMetaInfo alarmMetaInfo = messageData.getParcelable(MessageKey.ALARM_META_INFO.toString());

            if (alarmMetaInfo != null) {

                AmlogService.getBus().post(new EventAuslesenRequestOfAlarmAccepted());

                removeWatchForTimeOutOfNewDataPackagesHandler(); //timer 0
                removeWatchTrafficTimerhandler();

                int alarmLine = alarmMetaInfo.getLineNumber();
                MessreihenMetaInfo messreihenMetaInfo = model.getMessreihenMetaInfo(alarmMetaInfo.getFkIdToMessreihe(), alarmMetaInfo.getSerialNumber());
                int messreiheFirstLine = messreihenMetaInfo.getFirstLineNumber();
                int messreiheLastLine = messreihenMetaInfo.getLastLineNumber();

                int firstLine = Math.max(alarmLine - 6, messreiheFirstLine);
                int lastLine = Math.min(alarmLine + 6, messreiheLastLine);

                currentCommandProcess = new AlarmAuslesenCommand(AmlogCommand.B38, firstLine, lastLine, messreihenMetaInfo.getId(), model.getAmlogVersion(), alarmMetaInfo);

                Message request = currentCommandProcess.getNextMessage();
                currentCommandProcess.start();
                currentFutureMessage = new FutureMessage(request, DateTime.now().getMillis());
                Log.e(TAG, "Call SendNextMessage 4b");
                sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage); //timer 1

            } else {
                AmlogService.getBus().post(new EventAuslesenRequestOfAlarmDenied(BLELoggingError.MISSING_DATA));
            }
        } else if (currentState != State.CONNECTED) {
            AmlogService.getBus().post(new EventAuslesenRequestOfAlarmDenied(BLELoggingError.NOT_CONNECTED));
        } else {
            AmlogService.getBus().post(new EventAuslesenRequestOfAlarmDenied(BLELoggingError.OTHER_COMMAND_IN_PROGRESS));
        }
    }

    /**
     * A completed process left behind is cleared, together with all timers and the deferred send,
     * before the new one starts. A running process, or no link, is reported through
     * informClientAboutErrorInInitialisationPhase.
     */
    public void processSetDateRequest() {
        if (!isACommandProcessRunning() && currentState == State.CONNECTED) {
            if(currentCommandProcess != null){
                resetInstanceForANewCommandProcess();
            }

            currentCommandProcess = new SetDateCommand(AmlogCommand.SET_DATE_DT, TimeUtils.todayDateUTC_GermanFormat(), model.getAmlogVersion());
            Message request = currentCommandProcess.getNextMessage();
            currentCommandProcess.start();
            currentFutureMessage = new FutureMessage(request, DateTime.now().getMillis());
            Log.e(TAG, "Call SendNextMessage 300");
            sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
        } else {
            informClientAboutErrorInInitialisationPhase();
        }
    }

    /**
     * Same gating and reset as processSetDateRequest; the value sent comes from
     * TimeUtils.todayTimeUTC_GermanFormat.
     */
    public void processSetTimeRequest() {
        if (!isACommandProcessRunning() && currentState == State.CONNECTED) {
            if(currentCommandProcess != null){
                resetInstanceForANewCommandProcess();
            }

            currentCommandProcess = new SetTimeCommand(AmlogCommand.SET_TIME_ZT, TimeUtils.todayTimeUTC_GermanFormat(), model.getAmlogVersion());
            Message request = currentCommandProcess.getNextMessage();
            currentCommandProcess.start();
            currentFutureMessage = new FutureMessage(request, DateTime.now().getMillis());
            Log.e(TAG, "Call SendNextMessage 300");
            sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
        } else {
            informClientAboutErrorInInitialisationPhase();
        }
    }

    /**
     * Same gating and reset as the date and time requests; the version command takes no arguments.
     */
    public void processGetDeviceVersionRequest() {
        if (!isACommandProcessRunning() && currentState == State.CONNECTED) {
            if(currentCommandProcess != null){
                resetInstanceForANewCommandProcess();
            }

            currentCommandProcess = new GetVersionCommand(AmlogCommand.GET_VERSION);
            Message request = currentCommandProcess.getNextMessage();
            currentCommandProcess.start();
            currentFutureMessage = new FutureMessage(request, DateTime.now().getMillis());
            Log.e(TAG, "Call SendNextMessage 300");
            sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
        } else {
            informClientAboutErrorInInitialisationPhase();
        }
    }

    /**
     * Called only when the gate failed, meaning not connected or a process running. So in the
     * connected branch currentCommandProcess is non-null for the log line.
     */
    private void informClientAboutErrorInInitialisationPhase() {
        if (currentState != State.CONNECTED) {
            AmlogService.getBus().post(new EventInitialisationFailed(BLELoggingError.NOT_CONNECTED));
        } else {
            Log.e(TAG, "CurrentCommandProcess=" + currentCommandProcess.getClass().getSimpleName());
            AmlogService.getBus().post(new EventInitialisationFailed(BLELoggingError.OTHER_COMMAND_IN_PROGRESS));
        }
    }

    /**
     * Abandons the running command, clearing timers, the deferred send and partial data. It then
     * installs and starts a fresh stop-spam process with its 2 s traffic timer, in the same order
     * as after a connect. With no process, clients are told there was nothing to stop.
     */
    public void proccessStopCommandByUser() {
        Log.e(TAG, "processStopCommandByuser");
        if (currentCommandProcess != null) {
            removeCurrentCommandProcess();
            removeWatchForTimeOutOfNewDataPackagesHandler();
            removeWatchTrafficTimerhandler();
            setCurrentBlueDANCommand(AmlogCommand.NONE);
            removeSendNextMessageRetry();
            emptyReceivedDataBuffer();

            this.currentCommandProcess = new StopSpamCommandProcess(DateTime.now());
            createWatchIncomingDataTimer();
            this.currentCommandProcess.start();
        } else {
            AmlogService.getBus().post(new EventStopCommandByUserNothingToDo());
        }
    }

    /**
     * Clears every timer, the deferred send and the current process; the received buffer is left
     * as it is.
     */
    private void resetInstanceForANewCommandProcess(){
        removeOnlineLoggingHandler();
        removeSendNextMessageRetry();
        removeWatchForTimeOutOfNewDataPackagesHandler();
        removeWatchTrafficTimerhandler();
        removeCurrentCommandProcess();
    }


    /**
     * Sends a request built by MessageGenerator without installing a command process, so data
     * arriving meanwhile reaches no process here. The only check is that the address matches the
     * current target; the connection state is not checked.
     */
    public void processGetMetaDataForFirstMessreihe(Bundle messageData) {

        String device = getTargetDeviceAddressFromMessage(messageData);
        if (device != null && targetDeviceAddress != null && device.equals(targetDeviceAddress)) {
            AmlogService.getBus().post(new EventAcceptRequestMetaDataForFirstMessreihe());

            Message request = MessageGenerator.createBLERequestMetaDataForFirstMessreihe(messageData, targetDeviceSerialNumber);
            currentFutureMessage = new FutureMessage(request, DateTime.now().getMillis());
            Log.e(TAG, "Call SendNextMessage 3");
            sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
        } else {

            AmlogService.getBus().post(new EventBLERequestGetMetaDataForFirstMessreiheDenied(BLELoggingError.WRONG_DEVICE));
        }
    }

    /**
     * Same address check and direct send as the meta data request; the new name is read from the
     * MESSREIHEN_NAME key.
     */
    public void processRequestChangeMessreihenName(Bundle messageData) {
        String device = getTargetDeviceAddressFromMessage(messageData);
        if (device != null && targetDeviceAddress != null && device.equals(targetDeviceAddress)) {
            AmlogService.getBus().post(new EventChangeMessreihenNameAccepted());
            Message changeMessreihenNameRequest = MessageGenerator.createRequestChangeMessreihenName_B1(targetDeviceSerialNumber, messageData.getString(MessageKey.MESSREIHEN_NAME.toString()));
            currentFutureMessage = new FutureMessage(changeMessreihenNameRequest, DateTime.now().getMillis());

            Log.e(TAG, "Call SendNextMessage 6");
            sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
        } else {
            AmlogService.getBus().post(new EventChangeMessreihenNameRequestDenied(BLELoggingError.WRONG_DEVICE));
        }
    }

    /**
     * Checks every field before answering, so a denial lists all problems at once. Missing keys
     * read as 0 from the Bundle, which the START_TIME and ABTASTRATE checks catch; the
     * VERZOEGERUNGSZEIT value is passed on unchecked.
     */
    public void processRequestStartDataLogger(Bundle messageData) {
        String device = getTargetDeviceAddressFromMessage(messageData);
        DateTime startTime = new DateTime(messageData.getLong(MessageKey.START_TIME.toString()));
        int verzoegerungszeit = messageData.getInt(MessageKey.VERZOEGERUNGSZEIT.toString());
        int abtastrate = messageData.getInt(MessageKey.ABTASTRATE.toString());

        ArrayList<String> errors = new ArrayList<String>();
        // A start time at or before epoch millisecond 0 is rejected.
        if (startTime.getMillis() <= 0) {
            errors.add("DateTime" + " " + "fehlt" + " " + "oder" + " " + "ist" + " " + "ohne" + " " + "sinnvollen Wert");
        }
        if (abtastrate <= 0) {
            errors.add("Abtastrate" + " " + "fehlt" + " " + "oder" + " " + "ohne" + " " + "sinnvollen Wert");
        }
        if (device == null || targetDeviceAddress == null || !device.equals(targetDeviceAddress)) {
            errors.add("TargetAddress" + " " + "fehlt" + " " + "oder" + " " + "ist" + " " + "verschieden von dem aktuell verbundenden Gerät.");
        }

        if (errors.size() == 0) {
            AmlogService.getBus().post(new EventStartLoggerRequestAccepted());
            Log.v(TAG, "BLEWProc: StartZeit:" + TimeUtils.convertToGermanFormat(startTime.getMillis()) + " Verzögerungszeit in Sec: " + verzoegerungszeit);

            Message startLoggerRequest = MessageGenerator.createStartLoggerRequest_B0(targetDeviceSerialNumber, startTime, verzoegerungszeit, abtastrate);
            currentFutureMessage = new FutureMessage(startLoggerRequest, DateTime.now().getMillis());
            Log.e(TAG, "Call SendNextMessage 11");
            sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
        } else {
            AmlogService.getBus().post(new EventStartLoggerRequestDenied(errors));
        }
    }

    /**
     * Same address check and direct send as the other device requests, without a command process
     * or a connection-state check.
     */
    public void processRequestReadoutLoggerComplete(Bundle messageData) {
        String device = getTargetDeviceAddressFromMessage(messageData);
        if (device != null && targetDeviceAddress != null && device.equals(targetDeviceAddress)) {
            AmlogService.getBus().post(new EventReadoutLoggerCompleteRequestAccepted());
            Message readoutLoggerCompleteRequest = MessageGenerator.createReadoutLoggerCompleteRequest_AF(targetDeviceSerialNumber);
            currentFutureMessage = new FutureMessage(readoutLoggerCompleteRequest, DateTime.now().getMillis());
            Log.e(TAG, "Call SendNextMessage 10");
            sendNextMessageToRFDuinoServiceIfPossible(currentFutureMessage);
        } else {
            AmlogService.getBus().post(new EventReadoutLoggerCompleteRequestDenied(BLELoggingError.WRONG_DEVICE));
        }
    }

    /* Minimaler Abstand zwischen zwei gesendeten Kommandos
     */
    private long getMaxCommandIntervalInMS() {
        return 1 * 1000;
    }

    /**
     * Sends only when more than getMaxCommandIntervalInMS has passed since the last send;
     * otherwise the message is deferred by 1 s and retried through this same method. Example: with
     * the last send at 10,000 ms, a call at 10,600 ms defers, and the retry at 11,600 ms passes
     * because 11,000 < 11,600. A null message returns without doing anything.
     */
    private void sendNextMessageToRFDuinoServiceIfPossible(FutureMessage futureMessage) {
        if (DBG_BLE) {
            Log.v(TAG, "[begin] sendNextMessageToRFDuinoServiceIfPossible");
        }

        //Handle the case, that no new message is available
        if (futureMessage == null) {
            Log.v(TAG, "futureMessage is null");
            if (DBG_BLE) {
                Log.v(TAG, "[Ende] sendNextMessageToRFDuinoServiceIfPossible");
            }
            return;
        }

        logDataMessageToSend(futureMessage);

        if (lastTimeOfSendCommand.getMillis() + getMaxCommandIntervalInMS() < DateTime.now().getMillis()) {
            try {
                // Emptying first makes the buffer start with this command's answer; the process is
                // told before the message leaves.
                emptyReceivedDataBuffer();

                removeSendNextMessageRetry();

                Log.w(TAG, "message send now.");
                if (currentCommandProcess != null) {
                    currentCommandProcess.handleCommandWasSend();
                }
                rfduinoServiceConnectionMessenger.send(futureMessage.getMessage());
                // The timestamp and watcher are set only after a successful send; on a
                // RemoteException neither changes and no retry is scheduled.
                lastTimeOfSendCommand = DateTime.now();
                startWatchForTimeOutOfNewDataPackages();
            } catch (RemoteException e) {
                if (DBG_BLE) Log.w(TAG, "send message failed " + Arrays.toString(e.getStackTrace()));
            }

        } else {
            if (DBG_BLE) Log.e(TAG, "no command send... time not ready");

            // Deferral replaces any earlier pending retry, so only the newest message is still
            // sent.
            createSendNextMessageRetry(futureMessage);
        }
        if (DBG_BLE) {
            Log.v(TAG, "[Ende] sendNextMessageToRFDuinoServiceIfPossible");
        }
    }

    private void logDataMessageToSend(FutureMessage futureMessage) {
        if (futureMessage.getMessage() != null) {
            if (DBG_BLE) Log.e(TAG, "SendMessage with Command:" + futureMessage.getCommand());
        } else {
            Log.e(TAG, "SendMessage without Data");
        }
    }

    /**
     * Retries after a fixed 1,000 ms; if the spacing is still not met the call defers again, and a
     * successful send cancels the retry.
     */
    private void createSendNextMessageRetry(final FutureMessage futureMessage) {
        removeSendNextMessageRetry();

        sendNextMessageRetryHandler = new Handler();
        sendNextMessageRetryRunnable = new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "Call SendNextMessage 21");
                sendNextMessageToRFDuinoServiceIfPossible(futureMessage);
            }
        };
        sendNextMessageRetryHandler.postDelayed(sendNextMessageRetryRunnable, 1000);
    }

    private void removeSendNextMessageRetry() {
        if (sendNextMessageRetryHandler != null) {
            sendNextMessageRetryHandler.removeCallbacks(sendNextMessageRetryRunnable);
            sendNextMessageRetryRunnable = null;
            sendNextMessageRetryHandler = null;
        }
    }

    /**
     * From SCAN this stops the scan; CONNECTED refuses it, and CONNECTING, DISCONNECTING and
     * HANDLE_HARDWARE_DISCONNECT only set NONE.
     */
    public void processStopScanningRequest() {
        changeStateTo(State.NONE);
    }


    public boolean isScanning() {
        return currentState == State.SCAN;
    }


    /**
     * Returns null for a null bundle or a missing address key, which every caller treats as a
     * mismatch.
     */
    private String getTargetDeviceAddressFromMessage(Bundle messageData) {
        String deviceAddress = null;

        if (messageData != null) {
            deviceAddress = messageData.getString(MessageKey.BLE_DEVICE_ADDRESS.toString());
        }

        return deviceAddress;
    }

    /**
     * Does nothing without a model; uses the serial number from the last time a connection reached
     * CONNECTED.
     */
    public void collectAndSendLogFileInfos() {
        if (model != null) {
            model.collectAndSendLogFileInfosOfCurrentDevice(targetDeviceSerialNumber);
        }
    }

    /**
     * Pairs an outgoing Message with the millisecond time it was prepared; the retry runnable
     * captures this object, so a deferred send reuses the same Message.
     */
    private class FutureMessage {
        private Message message;
        private long timeOfSetup;

        private FutureMessage(Message message, long timeOfSetup) {
            this.message = message;
            this.timeOfSetup = timeOfSetup;
        }

        public Message getMessage() {
            return message;
        }

        public long getTimeOfSetup() {
            return timeOfSetup;
        }

        /**
         * Reads the command number from the message bundle, falling back to NONE when there is no
         * message or no bundle.
         */
        public AmlogCommand getCommand() {
            return message == null || message.getData() == null ? AmlogCommand.NONE : AmlogCommand.fromInt(message.getData().getInt(MessageKey.AMLOG_COMMAND.toString()));
        }
    }


    /**
     * Reports only named devices whose name starts with an entry of list_of_visible_logger_types;
     * the break posts at most one event per callback, even if several entries match.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device != null && device.getName() != null) {

                // Reads the string array through the application context rather than the
                // processor's own context.
                Context context = AmlogApplication.getContext();
                if (context != null) {
                    Resources res = context.getResources();
                    if (res != null) {
                        String[] visibleLoggerArray = res.getStringArray(R.array.list_of_visible_logger_types);

                        for (String aVisibleLoggerArray : visibleLoggerArray) {
                            if (device.getName().indexOf(aVisibleLoggerArray) == 0) {
                                EsysBluetoothDevice newDevice = new EsysBluetoothDevice(device, rssi, scanRecord);
                                AmlogService.getBus().post(new EventScannedDevice(newDevice));
                                break;
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Link states; changeStateTo holds the allowed transitions and the side effect each one runs.
     */
    public enum State {

        NONE,
        SCAN,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,

        /**
         * Entered on a link loss from CONNECTING or CONNECTED; it accepts any next state, and
         * CONNECTING starts the next reconnect attempt.
         */
        HANDLE_HARDWARE_DISCONNECT,
    }

}
