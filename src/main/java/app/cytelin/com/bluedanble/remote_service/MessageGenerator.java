/*
 * Builds the android.os.Bundle and Message payloads that the client side and AmlogService
 * exchange, with one static factory method per kind of message. Every payload stores its
 * MessageType ID under the MESSAGE_TYPE key, so a receiver reads that int first and then picks the
 * other keys and getters for that type. Bundle-returning factories mostly produce client requests
 * that the caller wraps and sends itself. Most Message-returning factories finish through
 * createMessage, which attaches the bundle and sets arg1 to -1. Keys are the toString() of
 * MessageKey constants, and several keys carry different value types depending on the message
 * type.
 */
package app.cytelin.com.bluedanble.remote_service;

import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.bluetooth.AmlogCommand;
import app.cytelin.com.bluedanble.bluetooth.B37Answer;
import app.cytelin.com.bluedanble.database.AlarmMetaInfo;
import app.cytelin.com.bluedanble.datatypes.BLELoggingError;
import app.cytelin.com.bluedanble.datatypes.DeviceExtras;
import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;
import app.cytelin.com.bluedanble.datatypes.LoggerData;
import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfo;
import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfoList;
import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;
import app.cytelin.com.bluedanble.datatypes.SpecialStatusInformation;
import app.cytelin.com.bluedanble.datatypes.TimedOnlineValue;
import app.cytelin.com.bluedanble.datatypes.ValueDAO;
import app.cytelin.com.bluedanble.events.EventAlarmAuslesenSuccessfullyDone;
import app.cytelin.com.bluedanble.views.LogFileMetaInfo;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Klasse um Messages zu bauen.
 */
public class MessageGenerator
{
    /**
     * Log tag for the single diagnostic line written by createStartLoggerRequest_B0; no other
     * state is kept in this class.
     */
    private static final String TAG = MessageGenerator.class.getSimpleName();

    /**
     * The private constructor keeps the class static-only, so it is never instantiated and every
     * factory is called through the class name.
     */
    private MessageGenerator()
    {
    }

    /**
     * Grund Methode. Erzeugt einen Bundel in den dann die verschiedenen Informationen des Events geschrieben werden.
     *
     * @param messageType
     * @return
     */
    public static Bundle build(final int messageType)
    {
        // A fresh Bundle is made on each call, so callers can add further keys to the result
        // without affecting other messages.
        final Bundle data = new Bundle();

        // The type ID is stored under MESSAGE_TYPE because receivers switch on this key before
        // reading anything else. Only the service-state, service-log and registration factories
        // reuse this helper; the other factories write the same key inline.
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), messageType);

        return data;
    }

    /**
     * Erzeugt eine neu Service state nachricht.
     *
     * @param mServiceState
     * @return
     */
    public static Message buildServiceStateChangeMessage(AmlogService.ServiceState mServiceState)
    {
        // The state travels as its enum ordinal rather than its name. The receiver must map it
        // back with values()[ordinal], so reordering or inserting AmlogService.ServiceState
        // constants changes what an old number means. For example, ordinal 2 is whatever constant
        // is declared third.
        Bundle data = build(MessageType.SERVICE_STATE.getID());
        data.putInt(MessageKey.SERVICE_STATE.toString(), mServiceState.ordinal());
        return createMessage(data);
    }

    /**
     * Wraps a free-text service log line under the UPDATE_SERVICE_LOG key, a key that has the same
     * name as its message type. The message carries no timestamp, so a receiver that needs one
     * must take its own receipt time.
     */
    public static Message buildServiceLogMessage(String logString)
    {
        Bundle data = build(MessageType.UPDATE_SERVICE_LOG.getID());
        data.putString(MessageKey.UPDATE_SERVICE_LOG.toString(), logString);

        return createMessage(data);
    }

    /**
     * Erzeugt die Nachricht, dass dieser die Registrierung erfolgreich war.
     *
     * @return Message
     */
    public static Message buildRegistrationSuccessfulMessage()
    {
        // The registration acknowledgement carries only its type; the receiver learns nothing else
        // from it.
        final Bundle data = build(MessageType.REGISTRATION_SUCCESS.getID());
        return createMessage(data);
    }

    /**
     * Shared finisher for most Message factories. Message.obtain() takes an instance from the
     * platform pool, so the result must not be reused after it has been sent.
     */
    private static Message createMessage(Bundle data)
    {
        Message msg = Message.obtain();
        // arg1 is set to -1 on every message built here. createRFDuinoMessageDisconnectRequest and
        // createRFDuinoMessageRequestConnect skip this helper, so their arg1 keeps the value
        // Message.obtain() gave it.
        msg.arg1 = -1;
        msg.setData(data);
        return msg;
    }

    /**
     * Erzeugt die Message, dass ein Gerät gefunden wurde.
     *
     * @param deviceInfo
     * @return
     */
    public static Message buildScannedDeviceMessage(final GUIBLEDevice deviceInfo, final DateTime timeStamp)
    {
        // The scanned device is stored as a Parcelable, so GUIBLEDevice must be Parcelable for the
        // bundle to cross a process boundary. timeStamp must be non-null because getMillis() is
        // called on it.
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_DEVICE_INFO.getID());
        data.putParcelable(MessageKey.SCANNED_BLE_DEVICE.toString(), deviceInfo);
        data.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        return createMessage(data);
    }

    /**
     * Returns a bare Bundle rather than a Message; the caller wraps and sends it. The device is
     * named by its BLE address here, while the service's replies name it by serial number.
     */
    public static Bundle createConnectRequestToServiceMessageBundle(final String deviceAddress)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_CONNECT_TO_DEVICE.getID());
        data.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), deviceAddress);
        return data;
    }

    /**
     * Reports that connecting has started, naming the device by serial number and stamping the
     * event time in epoch milliseconds.
     */
    public static Message buildStartConnectingToDeviceMessage(final String serialNumberOfTargetDevice, final DateTime timeStamp)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_DEVICE_CONNECT_IN_PROGRESS.getID());
        data.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), serialNumberOfTargetDevice);
        data.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        return createMessage(data);
    }

    /**
     * Uses the same keys as buildStartConnectingToDeviceMessage and differs only in type ID, so a
     * receiver can read both with one code path.
     */
    public static Message buildConnectedToDeviceSuccessfulMessage(final String serialNumberOfConnectedDevice, final DateTime timeStamp)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_CONNECTED_TO_DEVICE_SUCCESSFUL.getID());
        data.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), serialNumberOfConnectedDevice);
        data.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        return createMessage(data);
    }

    /**
     * Client request to start online logging on the device with the given address, sent as a bare
     * Bundle.
     */
    public static Bundle createStartOnlineLoggingRequestMessageBundle(final String macAddressOfDevice)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_BLE_START_ONLINE_LOGGING.getID());
        data.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), macAddressOfDevice);
        return data;
    }

    /**
     * The error is sent as error.toString(), so the receiver gets the error's string form rather
     * than the enum itself and must parse it back if it needs the constant.
     */
    public static Message buildOnlineLoggingRequestDeniedMessage(final BLELoggingError error, final DateTime timeStamp)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_ONLINE_LOGGING_REQUEST_DENIED.getID());
        data.putString(MessageKey.BLE_ONLINE_LOGGING_ERROR.toString(), error.toString());
        data.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        return createMessage(data);
    }

    /**
     * Carries one online reading as a String together with the current recording flag, so a
     * receiver can update its recording indicator from every value message.
     */
    public static Message buildOnlineLoggingDataMessage(final String data, final boolean isOnlineRecordingRunning, final DateTime timeStamp)
    {
        final Bundle loggingDataMessage = new Bundle();
        loggingDataMessage.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_ONLINE_LOGGING_VALUE.getID());
        loggingDataMessage.putString(MessageKey.BLE_ONLINE_LOGGING_VALUE.toString(), data);
        loggingDataMessage.putBoolean(MessageKey.ONLINE_RECORDING_IS_RUNNING.toString(), isOnlineRecordingRunning);
        loggingDataMessage.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        return createMessage(loggingDataMessage);
    }

    public static Bundle createDisconnectRequestMessage()
    {
        // The disconnect request names no device; only the type ID is sent.
        final Bundle disconnectRequest = new Bundle();
        disconnectRequest.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_DISCONNECT_FROM_DEVICE.getID());
        return disconnectRequest;
    }

    public static Message buildRFduinoInfoMessageGattClosed()
    {
        // The GATT-closed notice has neither a timestamp nor a device identifier.
        Bundle gattClosedBundle = new Bundle();

        gattClosedBundle.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.RFDUINO_INFO_GATT_CLOSED.getID());
        return createMessage(gattClosedBundle);
    }

    public static Message buildConnectRequestWithInvalidTargetDeniedMessage(final DateTime timeStamp, final String targetDeviceAddress)
    {
        // Echoes back the address that was refused, so the client can match the denial to the
        // request it sent.
        final Bundle requestWithInvalidTargetDeniedMessage = new Bundle();
        requestWithInvalidTargetDeniedMessage.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_DEVICE_CONNECT_REQUEST_DENIED_INVALID_TARGET.getID());
        requestWithInvalidTargetDeniedMessage.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), targetDeviceAddress);
        requestWithInvalidTargetDeniedMessage.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        return createMessage(requestWithInvalidTargetDeniedMessage);
    }

    public static Message buildEventConnectRequestBlockedMessage(final DateTime timeStamp, final String targetDeviceAddress)
    {
        // Same key layout as the invalid-target denial; only the type ID tells the receiver why
        // the connect request was refused.
        final Bundle requestConnectRequestBlockedMessage = new Bundle();
        requestConnectRequestBlockedMessage.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_DEVICE_CONNECT_REQUEST_DENIED_BLOCKED.getID());
        requestConnectRequestBlockedMessage.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), targetDeviceAddress);
        requestConnectRequestBlockedMessage.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        return createMessage(requestConnectRequestBlockedMessage);
    }

    public static Bundle createRequestLogFilesInfosFromService()
    {
        // Asks the service for information about all log files; the reply is built by
        // buildAllLogFilesMessage.
        final Bundle requestLogFilesInfos = new Bundle();
        requestLogFilesInfos.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_GET_ALL_LOGFILES.getID());
        return requestLogFilesInfos;
    }

    public static Bundle createRequestForLogFilesOfCurrentDevice()
    {
        // Same shape as createRequestLogFilesInfosFromService, but the type limits the answer to
        // the currently connected device.
        final Bundle requestLogFilesInfos = new Bundle();
        requestLogFilesInfos.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_GET_ALL_LOGFILES_OF_CONNECTED_DEVICE.getID());
        return requestLogFilesInfos;
    }

    public static Message buildAllLogFilesMessage(final DateTime timeStamp, final ArrayList<LogFileMetaInfo> allLogFiles)
    {
        // The list is written with putParcelableArrayList, so each LogFileMetaInfo must be
        // Parcelable and the receiver reads it with getParcelableArrayList under FILE_INFO_LIST.
        final Bundle onlineLogFilesBundle = new Bundle();
        onlineLogFilesBundle.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.LOG_FILES.getID());
        onlineLogFilesBundle.putParcelableArrayList(MessageKey.FILE_INFO_LIST.toString(), allLogFiles);
        onlineLogFilesBundle.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        return createMessage(onlineLogFilesBundle);
    }

    public static Bundle createRequestTempFileForEmailSending(final LogFileMetaInfo metaInfo)
    {
        // The requested log is identified by the whole LogFileMetaInfo parcelable under FILE_INFO,
        // not by a path or ID.
        final Bundle requestTempFileForEmailSending = new Bundle();
        requestTempFileForEmailSending.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_EMAIL_TEMP_FILE_OF_LOG.getID());
        requestTempFileForEmailSending.putParcelable(MessageKey.FILE_INFO.toString(), metaInfo);
        return requestTempFileForEmailSending;
    }

    public static Message buildEventLogFileForEmailCreatedMessage(final DateTime timeStamp, final LogFileMetaInfo logFileInfo, final String path)
    {
        // TEMP_LOG_FILE_PATH holds the path here and also in buildEventLogFileCreatedMessage; only
        // the type ID tells the two apart.
        final Bundle tempLogFileCreatedInfo = new Bundle();
        tempLogFileCreatedInfo.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.EMAIL_TEMP_LOG_FILE_CREATED_INFO.getID());
        tempLogFileCreatedInfo.putString(MessageKey.TEMP_LOG_FILE_PATH.toString(), path);
        tempLogFileCreatedInfo.putParcelable(MessageKey.FILE_INFO.toString(), logFileInfo);
        tempLogFileCreatedInfo.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        return createMessage(tempLogFileCreatedInfo);
    }

    public static Message buildEventLogFileTextMessage(final DateTime timeStamp, final OnlineLogFile onlineLogFile, final String logFileText)
    {
        // LOG_FILE_TEXT is also the type built by buildLogFileDataAsTextMessage, which adds a
        // value count and a first packet number. A receiver of this variant will find neither key,
        // and Bundle.getLong or getInt then return 0.
        final Bundle tempLogFileCreatedInfo = new Bundle();
        tempLogFileCreatedInfo.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.LOG_FILE_TEXT.getID());
        tempLogFileCreatedInfo.putString(MessageKey.LOG_FILE_TEXT.toString(), logFileText);
        tempLogFileCreatedInfo.putParcelable(MessageKey.FILE_INFO.toString(), onlineLogFile);
        tempLogFileCreatedInfo.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        return createMessage(tempLogFileCreatedInfo);
    }

    public static Bundle createRequestForOnlineLogFileDataFromService(final LogFileMetaInfo metaInfo, final int packetNummer)
    {
        // Requests a page of stored values starting at packetNummer. For packetNummer 0 the
        // service is asked to start from the first packet.
        final Bundle requestOnlineDataOfLogFile = new Bundle();
        requestOnlineDataOfLogFile.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_LOG_FILE_DATA.getID());
        requestOnlineDataOfLogFile.putInt(MessageKey.ONLINE_LOG_VALUES_REQUEST_FIRST_PAKET_NUMBER.toString(), packetNummer);
        // The same metaInfo object is stored under both META_DATA_MESSREIHE and FILE_INFO, so
        // handlers that read either key find it.
        requestOnlineDataOfLogFile.putParcelable(MessageKey.META_DATA_MESSREIHE.toString(), metaInfo);
        requestOnlineDataOfLogFile.putParcelable(MessageKey.FILE_INFO.toString(), metaInfo);
        return requestOnlineDataOfLogFile;
    }

    public static Message buildEventLogFileDataMessage(final DateTime timeStamp, final LogFileMetaInfo metaInfo, final ArrayList<ValueDAO> values, final long dataCount, final int firstPacketNumber)
    {
        // Reply to a paged data request. MAX_COUNT_OF_VALUES holds the total number of values and
        // the first packet number is echoed back, so the client can work out how many pages
        // remain; for example, a dataCount of 500 with 100-value pages means 5 requests.
        final Bundle tempLogFileCreatedInfo = new Bundle();
        tempLogFileCreatedInfo.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.ONLINE_LOG_FILE_VALUES.getID());
        // LOG_FILE_DATA holds a list of ValueDAO here, a TimedOnlineValue list in
        // buildLastOnlineValuesMessage, and a single LogFileMetaInfo in the delete messages, so
        // the getter must match the type ID.
        tempLogFileCreatedInfo.putParcelableArrayList(MessageKey.LOG_FILE_DATA.toString(), values);
        tempLogFileCreatedInfo.putParcelable(MessageKey.FILE_INFO.toString(), metaInfo);
        tempLogFileCreatedInfo.putLong(MessageKey.MAX_COUNT_OF_VALUES.toString(), dataCount);
        tempLogFileCreatedInfo.putInt(MessageKey.ONLINE_LOG_VALUES_REQUEST_FIRST_PAKET_NUMBER.toString(), firstPacketNumber);
        tempLogFileCreatedInfo.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        return createMessage(tempLogFileCreatedInfo);
    }

    /**
     * Unlike most factories here, this one takes the timestamp as epoch milliseconds rather than
     * as a DateTime, so no conversion happens and no null check is implied. The devices already
     * known at scan start travel with the acceptance.
     */
    public static Message buildStartScanningRequestOKMessage(final long timeStamp, final ArrayList<GUIBLEDevice> devices)
    {
        final Bundle startScanningRequestOKBundle = new Bundle();
        startScanningRequestOKBundle.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.START_SCANNING_REQUEST_OK.getID());
        startScanningRequestOKBundle.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp);
        startScanningRequestOKBundle.putParcelableArrayList(MessageKey.SCANNED_BLE_DEVICES_LIST.toString(), devices);
        return createMessage(startScanningRequestOKBundle);
    }

    public static Message buildStartScanningRequestDeniedMessage(final long timeStamp)
    {
        // The scan denial carries only its type and time, with no reason attached.
        final Bundle startScanningRequestDeniedBundle = new Bundle();
        startScanningRequestDeniedBundle.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.START_SCANNING_REQUEST_DENIED.getID());
        startScanningRequestDeniedBundle.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp);
        return createMessage(startScanningRequestDeniedBundle);
    }

    public static Bundle createRequestStartScanningForBLEDevices()
    {
        // Client request to start a BLE scan; the service answers with either
        // START_SCANNING_REQUEST_OK or START_SCANNING_REQUEST_DENIED.
        final Bundle requestStartScanningForBLEDevicesBundle = new Bundle();
        requestStartScanningForBLEDevicesBundle.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_SCAN_FOR_DEVICES.getID());
        return requestStartScanningForBLEDevicesBundle;
    }

    public static Bundle createRequestStopScanningForBLEDevices()
    {
        // Request to stop scanning; no reply factory for it exists in this class.
        final Bundle requestStoppScanningForBLEDevicesBundle = new Bundle();
        requestStoppScanningForBLEDevicesBundle.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_STOP_SCANNING_FOR_DEVICES.getID());
        return requestStoppScanningForBLEDevicesBundle;
    }

    public static Message buildEventLogFileCreatedMessage(final DateTime timeStamp, final LogFileMetaInfo logFileInfo, final String absolutePath)
    {
        // Reports that a log file was written to storage, with its absolute path stored under the
        // same TEMP_LOG_FILE_PATH key that the email temp-file message uses.
        final Bundle tempLogFileCreatedInfo = new Bundle();
        tempLogFileCreatedInfo.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.PHYSICAL_LOG_FILE_CREATED.getID());
        tempLogFileCreatedInfo.putString(MessageKey.TEMP_LOG_FILE_PATH.toString(), absolutePath);
        tempLogFileCreatedInfo.putParcelable(MessageKey.FILE_INFO.toString(), logFileInfo);
        tempLogFileCreatedInfo.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        return createMessage(tempLogFileCreatedInfo);
    }

    public static Message buildSpecialStatusInformationAvailableMessage(final DateTime timeStamp, final SpecialStatusInformation specialStatusInformations)
    {
        // The status data travels as one Parcelable under BLE_SPECIAL_STATUS_INFORMATION.
        final Bundle specialStatusInformationBundle = new Bundle();
        specialStatusInformationBundle.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.SPECIAL_STATE_INFORMATION_DATA.getID());
        specialStatusInformationBundle.putParcelable(MessageKey.BLE_SPECIAL_STATUS_INFORMATION.toString(), specialStatusInformations);
        specialStatusInformationBundle.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        return createMessage(specialStatusInformationBundle);
    }

    /**
     * Client-side battery request addressed by MAC; createRequestBatteryState_B6 is the
     * service-side form addressed by serial number.
     */
    public static Bundle createRequestBatteryState(final String macAddress)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_BATTERY_STATE.getID());
        data.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), macAddress);

        return data;
    }

    /**
     * The client start request carries the start time as epoch milliseconds together with the
     * delay and sample-rate ints, unchanged. startDate must be non-null.
     */
    public static Bundle createRequestStartLogger(DateTime startDate, int verzoegerungszeit, int abtastrate, String macAddress)
    {
        final Bundle startLoggerRequest = new Bundle();

        startLoggerRequest.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_START_DATA_LOGGER.getID());
        startLoggerRequest.putLong(MessageKey.START_TIME.toString(), startDate.getMillis());
        startLoggerRequest.putInt(MessageKey.VERZOEGERUNGSZEIT.toString(), verzoegerungszeit);
        startLoggerRequest.putInt(MessageKey.ABTASTRATE.toString(), abtastrate);
        startLoggerRequest.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), macAddress);

        return startLoggerRequest;
    }

    /**
     * Erzeugt eine Command nachricht um Loggen zu starten.
     *
     * @param serialNumber
     * @param startDate
     * @param verzoegerungszeit
     * @param abtastrate
     * @return
     */
    public static Message createStartLoggerRequest_B0(String serialNumber, DateTime startDate, int verzoegerungszeit, int abtastrate)
    {
        // Service-side counterpart of createRequestStartLogger. It carries the same time, delay
        // and rate fields but names the device by serial number instead of MAC address.
        final Bundle startLoggerRequest = new Bundle();

        startLoggerRequest.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_START_DATA_LOGGER.getID());
        startLoggerRequest.putLong(MessageKey.START_TIME.toString(), startDate.getMillis());
        startLoggerRequest.putInt(MessageKey.VERZOEGERUNGSZEIT.toString(), verzoegerungszeit);
        // Logs the start time in German date format and the delay before the remaining fields are
        // added; this has no effect on the payload.
        Log.e(TAG, "StartTime:" + TimeUtils.convertToGermanFormat(startDate.getMillis()) + " Verzoergung:" + verzoegerungszeit);
        startLoggerRequest.putInt(MessageKey.ABTASTRATE.toString(), abtastrate);
        startLoggerRequest.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), serialNumber);

        return createMessage(startLoggerRequest);
    }

    /**
     * Client request for a complete logger readout. Its denial comes from
     * buildReadoutLoggerCompleteRequestDeniedMessage, and its completion from
     * buildReadoutLoggerCompletedMessage.
     */
    public static Bundle createRequestReadoutAll(String macAddress)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_READOUT_LOGGER_COMPLETE.getID());
        data.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), macAddress);

        return data;
    }

    /**
     * Denials of readout, operating-mode and name-change requests share the BLE_DATA_LOGGING_ERROR
     * key, so one error-display path can serve all three.
     */
    public static Message buildReadoutLoggerCompleteRequestDeniedMessage(final DateTime timeStamp, final BLELoggingError error)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.REQUEST_READOUT_LOGGER_COMPLETE_DENIED.getID());
        data.putString(MessageKey.BLE_DATA_LOGGING_ERROR.toString(), error.toString());
        data.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        return createMessage(data);
    }

    /**
     * Service-to-device form of the full readout request, keyed by serial number and with no
     * timestamp.
     */
    public static Message createReadoutLoggerCompleteRequest_AF(String serialNumber)
    {
        final Bundle readoutLoggerComplete = new Bundle();
        readoutLoggerComplete.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_REQUEST_READOUT_COMPLETE.getID());
        readoutLoggerComplete.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), serialNumber);

        return createMessage(readoutLoggerComplete);
    }

    /**
     * The three switches travel as separate booleans: humidity logging under SENSOR_1, temperature
     * logging under SENSOR_2, and threshold use under GRENZWERT_NUTZEN_ON, in that mapping.
     */
    public static Bundle createRequestChangeBetriebsmodus(String macAddress, boolean feuchteLoggingOn, boolean tempLoggingOn, boolean grenzwertNutzenOn)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_CHANGE_BETRIEBSMODUS.getID());
        data.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), macAddress);
        data.putBoolean(MessageKey.SENSOR_1.toString(), feuchteLoggingOn);
        data.putBoolean(MessageKey.SENSOR_2.toString(), tempLoggingOn);
        data.putBoolean(MessageKey.GRENZWERT_NUTZEN_ON.toString(), grenzwertNutzenOn);
        return data;
    }

    /**
     * Same layout as the readout denial; only the type ID differs.
     */
    public static Message buildChangeBetriebsModusDeniedMessage(final DateTime timeStamp, final BLELoggingError error)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.REQUEST_CHANGE_BETRIEBSMODUS_DENIED.getID());
        data.putString(MessageKey.BLE_DATA_LOGGING_ERROR.toString(), error.toString());
        data.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        return createMessage(data);
    }

    /**
     * Device-level battery query addressed by serial number; the reading comes back through
     * buildBatteryStateInfoMessage.
     */
    public static Message createRequestBatteryState_B6(String serialNumber)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_REQUEST_BATTERY_STATE.getID());
        data.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), serialNumber);

        return createMessage(data);
    }

    /**
     * The battery state is passed on as the raw int it was given; this method does not scale or
     * check it.
     */
    public static Message buildBatteryStateInfoMessage(final DateTime timeStamp, final int batteryState)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BATTERY_STATE_INFO.getID());
        data.putInt(MessageKey.BATTERY_STATE.toString(), batteryState);
        data.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        return createMessage(data);
    }

    /**
     * Client request to rename the current measurement series on the device at this MAC address.
     */
    public static Bundle createRequestChangeMessreihenName(String macAddress, String name)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_CHANGE_MESSREIHEN_NAME.getID());
        data.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), macAddress);
        data.putString(MessageKey.MESSREIHEN_NAME.toString(), name);
        return data;
    }

    /**
     * Unlike the other denials, the error here is already a String and is stored as given, with no
     * toString() call.
     */
    public static Message buildMessreihenNameChangeRequestDeniedMessage(final DateTime timeStamp, final String error)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.REQUEST_CHANGE_OF_MESSREIHEN_NAME_DENIED.getID());
        data.putString(MessageKey.BLE_DATA_LOGGING_ERROR.toString(), error);
        data.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        return createMessage(data);
    }

    /**
     * Device-level rename command, keyed by serial number and carrying the new series name
     * unchanged.
     */
    public static Message createRequestChangeMessreihenName_B1(String serialNumber, String name)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_REQUEST_CHANGE_MESSREIHEN_NAME.getID());
        data.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), serialNumber);
        data.putString(MessageKey.MESSREIHEN_NAME.toString(), name);

        return createMessage(data);
    }

    /**
     * Reports a request that got no answer. The original request bundle is nested whole under
     * MESSAGE_DATA, so the receiver can inspect or resend it, and the retry count says how many
     * attempts were made.
     */
    public static Message buildUnansweredRequestMessage(final DateTime timeStamp, final Bundle messageData, final BLELoggingError error, final int retryCount)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.UNANSWERED_REQUEST_MESSAGE_INFO.getID());
        data.putInt(MessageKey.SEND_MESSAGE_RETRY_COUNT.toString(), retryCount);
        data.putBundle(MessageKey.MESSAGE_DATA.toString(), messageData);
        data.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        data.putString(MessageKey.BLE_DATA_LOGGING_ERROR.toString(), error.toString());
        return createMessage(data);
    }

    /**
     * Text form of a log-file page. It shares the LOG_FILE_TEXT type with
     * buildEventLogFileTextMessage and adds the total count and first packet number used for
     * paging.
     */
    public static Message buildLogFileDataAsTextMessage(final DateTime timeStamp, final OnlineLogFile onlineLogFile, final String text, final long count, final int firstPacketNumber)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.LOG_FILE_TEXT.getID());
        data.putString(MessageKey.LOG_FILE_TEXT.toString(), text);
        data.putParcelable(MessageKey.FILE_INFO.toString(), onlineLogFile);
        data.putLong(MessageKey.MAX_COUNT_OF_VALUES.toString(), count);
        data.putInt(MessageKey.ONLINE_LOG_VALUES_REQUEST_FIRST_PAKET_NUMBER.toString(), firstPacketNumber);
        data.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());

        return createMessage(data);
    }

    /**
     * Erzeugt eine Nachrichte , dass letzte Liste online Werte gesandet hat.
     *
     * @param values
     * @param messageData
     * @return
     */
    public static Message buildLastOnlineValuesMessage(final ArrayList<TimedOnlineValue> values, final Bundle messageData)
    {
        // messageData must be non-null. DURATION is copied from it with getInt, which yields 0
        // when the incoming bundle lacks that key.
        final Bundle timedOnlineValuesBundle = new Bundle();
        timedOnlineValuesBundle.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.LIST_OF_LAST_ONLINE_DATA.getID());
        timedOnlineValuesBundle.putParcelableArrayList(MessageKey.LOG_FILE_DATA.toString(), values);
        timedOnlineValuesBundle.putInt(MessageKey.DURATION.toString(), messageData.getInt(MessageKey.DURATION.toString()));
        // The timestamp is taken from DateTime.now() at build time, because this method has no
        // timestamp parameter.
        timedOnlineValuesBundle.putLong(MessageKey.EVENT_TIME_STAMP.toString(), DateTime.now().getMillis());
        return createMessage(timedOnlineValuesBundle);
    }

    /**
     * Erzeugt eine einfache Nachricht, die einen Event nur mit der Message Id signalisiert.
     *
     * @param messageId
     * @param timeStamp
     * @return
     */
    public static Message buildSimpleEventMessage(final int messageId, DateTime timeStamp)
    {
        // Generic event carrying only a caller-chosen type ID and a time, for events that need no
        // further fields.
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), messageId);
        data.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());

        return createMessage(data);
    }

    /**
     * Erzeugt eine einfache Nachrchte, die als String den Namen des Fehlers beinhaltet.
     *
     * @param messageTypeId
     * @param timeStamp
     * @param error
     * @return
     */
    public static Message buildSimpleErrorEventMessage(final int messageTypeId, DateTime timeStamp, BLELoggingError error)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), messageTypeId);
        data.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        // Stores error.name(), the enum constant's declared name, while the other error messages
        // use toString(). The two differ whenever BLELoggingError overrides toString.
        data.putString(MessageKey.SIMPLE_ERROR.toString(), error.name());

        return createMessage(data);
    }

    public static Message buildOnlineLoggingRequestAcceptedMessage(final DateTime timeStamp, final boolean onlineLoggingIsRunning)
    {
        // Acceptance of an online-logging request, carrying whether recording is already running
        // so the client can set its state without a further query.
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_ONLINE_LOGGING_REQUEST_ACCEPTED.getID());
        data.putBoolean(MessageKey.ONLINE_RECORDING_IS_RUNNING.toString(), onlineLoggingIsRunning);
        data.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        return createMessage(data);
    }

    /**
     * Erzeugt eine Disconnect Request für den BLE Service. Der  BLE Service weiß dann nachberiten, welches
     * Device hier gemeint ist.
     *
     * @return
     */
    public static Message createRFDuinoMessageDisconnectRequest()
    {
        // Built by hand instead of through createMessage, so arg1 is not set to -1. It carries no
        // address; the receiving service must already know which device is connected.
        Message disconnectRequest = Message.obtain();

        final Bundle disconnectRequestData = new Bundle();
        disconnectRequestData.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLUEDAN_SERVICE_REQUEST_DISCONNECT_FROM_DEVICE.getID());
        disconnectRequest.setData(disconnectRequestData);
        return disconnectRequest;
    }

    /**
     * Erzeugt eine neue Verbindungsanfrage per Message an den BLE Service.
     *
     * @param targetDeviceAddress
     * @return
     */
    @NonNull
    public static Message createRFDuinoMessageRequestConnect(final String targetDeviceAddress)
    {
        // Carries the same type ID and address key as createConnectRequestToServiceMessageBundle,
        // but comes already wrapped in a Message and again bypasses createMessage.
        final Message connectRequest = Message.obtain();
        final Bundle connectRequestData = new Bundle();
        connectRequestData.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_CONNECT_TO_DEVICE.getID());
        connectRequestData.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), targetDeviceAddress);
        connectRequest.setData(connectRequestData);
        return connectRequest;
    }

    /**
     * Erzeugt eine Message, dass der Service sich wieder mit dem Gerät verbunden hat und dieses antwortet.
     *
     * @param timeStamp
     * @param serialNumber
     * @param macAddress
     * @param retryCount
     * @param maxRetryCount
     * @return
     */
    public static Message buildReconnectedMessage(final DateTime timeStamp, final String serialNumber, final String macAddress, final int retryCount, final int maxRetryCount)
    {
        // The reconnect success carries both identifiers and the attempt counter. For retryCount 2
        // and maxRetryCount 5, the link came back on the second of at most five tries.
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_RECONNECT_SUCCESS.getID());
        data.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        data.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), serialNumber);
        data.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), macAddress);
        data.putInt(MessageKey.RECONNECT_RETRY_COUNT.toString(), retryCount);
        data.putInt(MessageKey.RECONNECT_MAX_RETRY_COUNT.toString(), maxRetryCount);
        return createMessage(data);
    }

    /**
     * Erzeugt eine Message für die Info , dass die Verbindung abgebrochen ist und nun versucht wird eine neue
     * Verbindung aufzubauen.
     *
     * @param timeStamp
     * @param retryCount
     * @return
     */
    public static Message buildBleDevicesDisconnectedStartReconnectingMessage(final DateTime timeStamp, final int retryCount, final int maxRetryCount)
    {
        // Sent when the link drops and reconnecting begins. The counters use the same keys as the
        // success message, so a progress display can read both.
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_DEVICE_DISCONNECTED_INFO_RECONNECT.getID());
        data.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        data.putInt(MessageKey.RECONNECT_RETRY_COUNT.toString(), retryCount);
        data.putInt(MessageKey.RECONNECT_MAX_RETRY_COUNT.toString(), maxRetryCount);

        return createMessage(data);
    }

    public static Bundle createRequestLogFileTextAsFileFromService(final LogFileMetaInfo metaInfo)
    {
        // Asks for the log data to be written out as a file. The reply reports the path through
        // buildEventLogFileCreatedMessage under TEMP_LOG_FILE_PATH.
        final Bundle requestTempFileForEmailSending = new Bundle();
        requestTempFileForEmailSending.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_LOG_FILE_DATA_AS_FILE.getID());
        requestTempFileForEmailSending.putParcelable(MessageKey.FILE_INFO.toString(), metaInfo);
        return requestTempFileForEmailSending;
    }

    /**
     * Erzeugt eine Nachricht um den Messreihen Namen zu holen.
     *
     * @param macAddress
     * @return
     */
    public static Bundle createMessreihenNameRequest(String macAddress)
    {
        // Query for the series name; the answer is built by buildMessreihennameReadMessage under
        // the MESSREIHEN_NAME key.
        final Bundle request = new Bundle();
        request.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_MESSREIHEN_NAME.getID());
        request.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), macAddress);

        return request;
    }

    /**
     * Erzeugt die Message, dass der Messreihen Name ausgelesen wurde.
     *
     * @param timeStamp
     * @return
     */
    public static Message buildMessreihennameReadMessage(final DateTime timeStamp, final String messreihenName)
    {
        // Uses the same MESSREIHEN_NAME key as the rename request, so the name is read the same
        // way in both directions.
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.LOGGER_MESSREIHEN_NAME.getID());
        data.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        data.putString(MessageKey.MESSREIHEN_NAME.toString(), messreihenName);

        return createMessage(data);
    }

    /**
     * Erzeugt die Service Nachricht, dass das auslsen des Loggers erfolgreich abgeschlossen wurde.
     *
     * @param completeDataLoggerReadout
     * @param timeStamp
     * @return
     */
    public static Message buildReadoutLoggerCompletedMessage(final LoggerData completeDataLoggerReadout, final DateTime timeStamp)
    {
        // Only the count returned by getMaxValueCount() is sent here; the readout data itself is
        // not put into the bundle.
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.REQUEST_READOUT_LOGGER_COMPLETED.getID());
        data.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        data.putInt(MessageKey.MAX_COUNT_OF_VALUES.toString(), completeDataLoggerReadout.getMaxValueCount());
        return createMessage(data);
    }

    /**
     * The series to delete is identified by a LogFileMetaInfo parcelable stored under
     * LOG_FILE_DATA rather than by an ID.
     */
    public static Bundle createRequestDeleteLogFile(final LogFileMetaInfo logFile)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_DELETE_MESSREIHE.getID());
        data.putParcelable(MessageKey.LOG_FILE_DATA.toString(), logFile);

        return data;
    }

    /**
     * Echoes the deleted file's metadata under LOG_FILE_DATA next to a success flag, so the client
     * can remove the entry that matches the result.
     */
    public static Message buildRequestToDeleteMessreiheDone(final DateTime timeStamp, final boolean success, final LogFileMetaInfo logFile)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.REQUEST_DELETE_MESSREIHE_DONE.getID());
        data.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        data.putBoolean(MessageKey.MESSREIHE_DELETION_RESULT.toString(), success);
        data.putParcelable(MessageKey.LOG_FILE_DATA.toString(), logFile);

        return createMessage(data);
    }

    /**
     * A denial carries a plain error string under MESSREIHE_DELETION_ERROR and no file metadata.
     */
    public static Message buildRequestToDeleteMessreiheDenied(final DateTime timeStamp, String internalErrorMessage)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.REQUEST_DELETE_MESSREIHE_DENIED.getID());
        data.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        data.putString(MessageKey.MESSREIHE_DELETION_ERROR.toString(), internalErrorMessage);

        return createMessage(data);
    }

    /**
     * Alias renames are keyed by serial number, not by MAC address like most client requests here.
     */
    public static Bundle createChangeAliasNameRequestMessage(final String serialNumber, final String newAliasName)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_CHANGE_ALIAS_NAME.getID());
        data.putString(MessageKey.NEW_ALIAS_NAME.toString(), newAliasName);
        data.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), serialNumber);

        return data;
    }

    /**
     * The alias denial stores its error string as given, under CHANGE_ALIAS_NAME_ERROR.
     */
    public static Message buildRequestToChangeAliasNameDenied(final DateTime timeStamp, final String error)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_CHANGE_ALIAS_NAME_DENIED.getID());
        data.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        data.putString(MessageKey.CHANGE_ALIAS_NAME_ERROR.toString(), error);
        return createMessage(data);
    }

    /**
     * On success the serial number and new alias are echoed back, so the client can update the
     * matching device entry.
     */
    public static Message buildRequestToChangeAliasNameSuccessful(final DateTime timeStamp, String serialNumber, String newAliasName)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_CHANGE_ALIAS_NAME_SUCCESSFUL.getID());
        data.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        data.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), serialNumber);
        data.putString(MessageKey.NEW_ALIAS_NAME.toString(), newAliasName);
        return createMessage(data);
    }

    /**
     * Eröffnet eine Nachricht, dass calibration Daten eines Loggers ausgelesen werden sollen.
     *
     * @param macAddress
     * @return
     */
    public static Bundle createCalibrationRequest(String macAddress)
    {
        // Client request for calibration data. It is answered by either
        // buildRequestCalibrationDataDenied or buildReadCalibrationDone.
        final Bundle request = new Bundle();
        request.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_FOR_CALIBRATION_DATA.getID());
        request.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), macAddress);

        return request;
    }

    /**
     * Calibration denials use their own REQUEST_CALIBRATION_DENIED key rather than the shared
     * BLE_DATA_LOGGING_ERROR key.
     */
    public static Message buildRequestCalibrationDataDenied(final DateTime timeStamp, final BLELoggingError error)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_FOR_CALIBRATION_DATA_DENIED.getID());
        data.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        data.putString(MessageKey.REQUEST_CALIBRATION_DENIED.toString(), error.toString());
        return createMessage(data);
    }

    /**
     * The calibration arrives as a DeviceExtras parcelable under CALIBRATION.
     */
    public static Message buildReadCalibrationDone(final DateTime timeStamp, final DeviceExtras calibration)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_READ_CALIBRATION_DATA_DONE.getID());
        data.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        data.putParcelable(MessageKey.CALIBRATION.toString(), calibration);

        return createMessage(data);
    }

    /**
     * The new maximum height is passed as an int and addressed by serial number;
     * createChangeMaxBucketHeight carries the byte-level form.
     */
    public static Bundle createRequestChangeMaxBucketHeight(String serialNumber, int newMaxHeight)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_CHANGE_MAX_BUCKET_HEIGHT.getID());
        data.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), serialNumber);
        data.putInt(MessageKey.SONA_LOGGER_NEW_MAX_BUCKET_HEIGHT.toString(), newMaxHeight);

        return data;
    }

    /**
     * REQUEST_CHANGE_MAX_HEIGHT_DENIED is also the error key used by
     * buildRequestReadMaxBucketNameDenied, so change and read denials are told apart only by type
     * ID.
     */
    public static Message buildRequestChangeMaxBucketHeightDenied(final DateTime timeStamp, final BLELoggingError error)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_CHANGE_MAX_BUCKET_HEIGHT_DENIED.getID());
        data.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        data.putString(MessageKey.REQUEST_CHANGE_MAX_HEIGHT_DENIED.toString(), error.toString());
        return createMessage(data);
    }

    /**
     * Erzeugt einen Request zur Änderung der max. Bucket Höhe.
     *
     * @param serialNumber
     * @param blockAddress
     * @param wordAddress
     * @param height
     * @return
     */
    public static Message createChangeMaxBucketHeight(final String serialNumber, final byte blockAddress, final byte wordAddress, byte[] height)
    {
        // The height is sent as raw bytes with a block address and a word address, which the
        // receiver uses as given. The array is stored by reference in the bundle, so it should not
        // be changed before the message is sent.
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_REQUEST_CHANGE_MAX_BUCKET_HEIGHT.getID());
        data.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), serialNumber);
        data.putByte(MessageKey.BLOCK_ADDRESS.toString(), blockAddress);
        data.putByte(MessageKey.WORD_ADDRESS.toString(), wordAddress);
        data.putByteArray(MessageKey.BYTE_ARRAY.toString(), height);
        return createMessage(data);
    }

    /**
     * Erzeugt einen Request um die aktuelle max. Bucket Höhe aus zu lesen.
     *
     * @param serialNumber
     * @param blockAddress
     * @param wordAddress
     * @return
     */
    public static Message createReadMaxBucketHeight_AD(String serialNumber, final byte blockAddress, final byte wordAddress)
    {
        // Read request for the current height with the same block and word address keys as the
        // write, minus the byte array.
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_REQUEST_READ_MAX_BUCKET_HEIGHT.getID());
        data.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), serialNumber);
        data.putByte(MessageKey.BLOCK_ADDRESS.toString(), blockAddress);
        data.putByte(MessageKey.WORD_ADDRESS.toString(), wordAddress);

        return createMessage(data);
    }

    public static Message buildRequestReadMaxBucketNameDenied(final DateTime timeStamp, final BLELoggingError error)
    {
        // Reuses the change-denial error key; the type ID marks this as a failed read.
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_READ_MAX_BUCKET_HEIGHT_DENIED.getID());
        data.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        data.putString(MessageKey.REQUEST_CHANGE_MAX_HEIGHT_DENIED.toString(), error.toString());
        return createMessage(data);
    }

    /**
     * The read height is delivered as an int under SONA_LOGGER_BUCKET_HEIGHT, a different key from
     * the SONA_LOGGER_NEW_MAX_BUCKET_HEIGHT key of the change request.
     */
    public static Message buildRequestReadMaxBucketNameDone(final DateTime timeStamp, final int height)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_READ_MAX_BUCKET_HEIGHT_DONE.getID());
        data.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        data.putInt(MessageKey.SONA_LOGGER_BUCKET_HEIGHT.toString(), height);
        return createMessage(data);
    }

    /**
     * Client query for the metadata of the first measurement series on the device at the given
     * address.
     */
    public static Bundle createMessreihenMetaInfoRequest(String macAddress)
    {
        final Bundle request = new Bundle();
        request.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_GET_META_DATA_FOR_FIRST_MESSREIHE.getID());
        request.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), macAddress);

        return request;
    }

    public static Message createBLERequestMetaDataForFirstMessreihe(Bundle messageData, String serialNumber)
    {
        // Only the type ID and serial number are written into the new bundle; nothing from
        // messageData is copied into it.
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_REQUEST_GET_META_DATA_FOR_FIRST_MESSREIHE.getID());
        data.putString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString(), serialNumber);

        return createMessage(data);
    }

    public static Message buildFirstMessageReiheMetaInfo(final DateTime timeStamp, final B37Answer answer)
    {
        final Bundle data = new Bundle();
        data.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.META_DATA_FOR_FIRST_MESSREIHE.getID());
        // Stores the MessreihenMetaInfoList taken from the B37 answer under META_DATA_MESSREIHE,
        // the same key used elsewhere for a single MessreihenMetaInfo or LogFileMetaInfo.
        data.putParcelable(MessageKey.META_DATA_MESSREIHE.toString(), answer.getMessReihenMetaInfoList());
        data.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());

        return createMessage(data);
    }

    /**
     * The series is selected by a long ID under MESSREIHEN_ID, the same key echoed back by
     * buildDatenAuslesenSuccessFullMessage.
     */
    public static Bundle createRequestGetMessreihenValues(String macAddress, long messreihenId)
    {
        final Bundle request = new Bundle();
        request.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_GET_VALUES_FROM_MESSREIHE.getID());
        request.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), macAddress);
        request.putLong(MessageKey.MESSREIHEN_ID.toString(), messreihenId);

        return request;
    }

    /**
     * Requests the measurement that belongs to one alarm, identified by its full AlarmMetaInfo
     * parcelable.
     */
    public static Bundle createRequestGetAlarmMeasurement(AlarmMetaInfo alarmMetaInfo)
    {
        final Bundle request = new Bundle();
        request.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_GET_ALARM_MEASUREMENT.getID());
        request.putParcelable(MessageKey.ALARM_META_INFO.toString(), alarmMetaInfo);

        return request;
    }

    public static Message createSendStopSpamMessage()
    {
        // Command that carries only its type ID, with no device identifier or timestamp.
        final Bundle request = new Bundle();
        request.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.BLE_REQUEST_STOP_SPAMMING.getID());

        return createMessage(request);
    }

    /**
     * Success reply for a data readout. It records the full command line, the exact command
     * letters, the line range and the series ID, so the client can tell which request and range
     * finished; for lineFrom 0 and lineTo 99 that is 100 lines.
     */
    public static Message buildDatenAuslesenSuccessFullMessage(String mainAmlogCommand, final DateTime timeStamp, final String commandLetters, final int lineFrom, final int lineTo, final long messreihenId)
    {
        final Bundle answer = new Bundle();
        answer.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_ANSWER_DATEN_AUSLESEN_RESULT_SUCCESS.getID());
        answer.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        answer.putLong(MessageKey.MESSREIHEN_ID.toString(), messreihenId);
        answer.putString(MessageKey.COMPLETE_COMMAND_LINE.toString(), mainAmlogCommand);
        answer.putString(MessageKey.EXACT_COMMAND.toString(), commandLetters);
        answer.putInt(MessageKey.LINE_FROM.toString(), lineFrom);
        answer.putInt(MessageKey.LINE_TO.toString(), lineTo);

        return createMessage(answer);
    }

    /**
     * Client request for the list of measurement series on the device at this MAC address.
     */
    public static Bundle createRequestMessreihenliste(String macAddress)
    {
        final Bundle request = new Bundle();
        request.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_GET_MESSREIHEN_LISTE.getID());
        request.putString(MessageKey.BLE_DEVICE_ADDRESS.toString(), macAddress);

        return request;
    }

    /**
     * Erzeugt eine Nachricht, dass die Liste der Messreihen Metadaten vom RFDuino gelesen wurde.
     *
     * @param timeStamp
     * @param messreihenMetaInfoList
     * @return
     */
    public static Message buildGetMessreihenlisteSuccessfullMessage(final DateTime timeStamp, final MessreihenMetaInfoList messreihenMetaInfoList)
    {
        // The whole metadata list travels as one MessreihenMetaInfoList parcelable, not as a
        // parcelable ArrayList.
        final Bundle answer = new Bundle();
        answer.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_ANSWER_GET_MESSREIHENLISTE_DONE.getID());
        answer.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp.getMillis());
        answer.putParcelable(MessageKey.MESSREIHEN_META_INFO_LIST.toString(), messreihenMetaInfoList);

        return createMessage(answer);
    }

    /**
     * Erzeugt die Nachricht an das Gerät, dass ein neuer AmLog Befehl abgesetzt werden soll.
     * @param messageType
     * @param command
     * @param amlogCommandShortCut
     * @return
     */
    public static Message createBLERequest_MainCommand(final MessageType messageType,final String command,final AmlogCommand amlogCommandShortCut)
    {
        // The caller chooses the type ID, so one factory serves several command types. The AmLog
        // command is stored by its ID, and the full command text goes under COMPLETE_COMMAND_LINE.
        final Bundle request = new Bundle();
        request.putInt(MessageKey.MESSAGE_TYPE.toString(), messageType.getID());
        request.putString(MessageKey.COMPLETE_COMMAND_LINE.toString(), command);
        request.putInt(MessageKey.AMLOG_COMMAND.toString(),amlogCommandShortCut.getID());

        return createMessage(request);
    }

    public static Bundle createdStopCommandbyUserMessage()
    {
        // Stop request from the user, carrying only the type ID and no device or command
        // identifier.
        final Bundle request = new Bundle();
        request.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.REQUEST_STOP_COMMAND_BY_USER.getID());
        return request;
    }

    /**
     * Erzeugt eine Nachricht , dass man die die Alarmliste vom Gerät einer Messreihe haben möchte.
     * @param messreihenMetaInfo
     * @return
     */
    public static Bundle createRequestAlarmListe(final MessreihenMetaInfo messreihenMetaInfo)
    {
        // The series whose alarms are wanted is passed as a MessreihenMetaInfo parcelable under
        // META_DATA_MESSREIHE.
        final Bundle request = new Bundle();
        request.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_GET_ALARM_LISTE.getID());
        request.putParcelable(MessageKey.META_DATA_MESSREIHE.toString(), messreihenMetaInfo);

        return request;
    }

    /**
     * Erzeugt die Nachricht mit den ausgelesenen Alarme.
     *
     * @param alarmMetaInfos
     * @param timeStamp
     * @return
     */
    public static Message createAlarmListeInfo(final ArrayList<AlarmMetaInfo> alarmMetaInfos, final long timeStamp)
    {
        // Takes the timestamp as epoch milliseconds and stores the alarms as a parcelable
        // ArrayList under ALARM_META_INFO_LISTE.
        final Bundle answer = new Bundle();
        answer.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_GET_ALARM_LIST_DONE_SUCCESSFULLY.getID());
        answer.putLong(MessageKey.EVENT_TIME_STAMP.toString(), timeStamp);
        answer.putParcelableArrayList(MessageKey.ALARM_META_INFO_LISTE.toString(), alarmMetaInfos);

        return createMessage(answer);
    }

    /**
     * Erzeugt die Nachricht, dass für einen Alarm das Auslesen geklappt hat.
     *
     * @param event
     * @return
     */
    public static Message buildAlarmAuslesenSuccessMessage(final EventAlarmAuslesenSuccessfullyDone event)
    {
        // Time and alarm are both read from the event object. Its getTimeStamp() must be non-null,
        // and the alarm goes under the same ALARM_META_INFO key as the alarm-measurement request,
        // so the client can match reply to request.
        final Bundle answer = new Bundle();
        answer.putInt(MessageKey.MESSAGE_TYPE.toString(), MessageType.CLIENT_REQUEST_DATEN_AUSLESEN_OF_ALARM_DONE.getID());
        answer.putLong(MessageKey.EVENT_TIME_STAMP.toString(), event.getTimeStamp().getMillis());
        answer.putParcelable(MessageKey.ALARM_META_INFO.toString(), event.getAlarmMetaInfo());

        return createMessage(answer);
    }
}
