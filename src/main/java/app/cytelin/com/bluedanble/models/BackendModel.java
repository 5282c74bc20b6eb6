/*
 * Stores and serves data for a Bluetooth logger app on top of one DataBaseAdapter, which every
 * table object here shares. The model registers itself on the AmlogService bus when it is built.
 * It answers scanned-device events by storing each device and sending it on with its stored alias.
 * It also drives a handshake: version received, then request date, date set, then request time,
 * time set, then init complete, with the flags kept in a Session. Its other methods store online
 * values, Messreihen, values and alarms, and read them back for display, export or deletion,
 * answering client requests on the bus.
 */
package app.cytelin.com.bluedanble.models;

import android.os.Bundle;
import android.util.Log;

import app.cytelin.com.bluedanble.AmlogApplication;
import app.cytelin.com.bluedanble.bluetooth.EsysBluetoothDevice;
import app.cytelin.com.bluedanble.bluetooth.commandparser.ParsedDataLineResult;
import app.cytelin.com.bluedanble.database.AlarmMetaInfo;
import app.cytelin.com.bluedanble.database.AlarmTable;
import app.cytelin.com.bluedanble.database.BLEDeviceTable;
import app.cytelin.com.bluedanble.database.DataBaseAdapter;
import app.cytelin.com.bluedanble.database.DeviceExtrasTable;
import app.cytelin.com.bluedanble.database.LimitsTable;
import app.cytelin.com.bluedanble.database.MessReihenTable;
import app.cytelin.com.bluedanble.database.MessreihenZeilenTable;
import app.cytelin.com.bluedanble.database.OnlineValuesRawTable;
import app.cytelin.com.bluedanble.database.OnlineValuesTable;
import app.cytelin.com.bluedanble.database.TimedValuesTable;
import app.cytelin.com.bluedanble.database.ValuesTable;
import app.cytelin.com.bluedanble.datatypes.AmlogVersion;
import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;
import app.cytelin.com.bluedanble.datatypes.LoggerType;
import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfo;
import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfoList;
import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;
import app.cytelin.com.bluedanble.datatypes.OnlineRawValue;
import app.cytelin.com.bluedanble.datatypes.OnlineValue;
import app.cytelin.com.bluedanble.datatypes.ParsedOnlineValue;
import app.cytelin.com.bluedanble.datatypes.TimedOnlineValue;
import app.cytelin.com.bluedanble.datatypes.ValueDAO;
import app.cytelin.com.bluedanble.events.ClientRequestToChangeAliasNameDenied;
import app.cytelin.com.bluedanble.events.EventAllLogFileInfos;
import app.cytelin.com.bluedanble.events.EventClientRequestToChangeAliasNameSuccessful;
import app.cytelin.com.bluedanble.events.EventClientRequestToDeleteMessreiheDenied;
import app.cytelin.com.bluedanble.events.EventClientRequestToDeleteMessreiheDone;
import app.cytelin.com.bluedanble.events.EventDateSetOnDevice;
import app.cytelin.com.bluedanble.events.EventGotVersionOfDevice;
import app.cytelin.com.bluedanble.events.EventInitCommunicationComplete;
import app.cytelin.com.bluedanble.events.EventModelAlarmListReceived;
import app.cytelin.com.bluedanble.events.EventModelRequestSetDateOnDevice;
import app.cytelin.com.bluedanble.events.EventModelRequestSetTimeOnDevice;
import app.cytelin.com.bluedanble.events.EventScannedDevice;
import app.cytelin.com.bluedanble.events.EventTimeSetOnDevice;
import app.cytelin.com.bluedanble.events.EventUpdateEsysBluetoothDevice;
import app.cytelin.com.bluedanble.remote_service.AmlogService;
import app.cytelin.com.bluedanble.remote_service.MessageKey;
import app.cytelin.com.bluedanble.views.LogFileMetaInfo;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class BackendModel {

	/**
	 * Tag for every Log call in this class.
	 */
	private static final String TAG = BackendModel.class.getSimpleName();
	/**
	 * Shared by all table objects built in the constructor, and used directly by openDbAccess and
	 * exportDB.
	 */
	private DataBaseAdapter dbAdapter;
	/**
	 * Compared with AmlogApplication.DEFAULT_ONLINE_RECORDING_MESSREIHEN_NAME to tell whether
	 * online recording runs; starts as "".
	 */
	private String onlineMessreihenName;

	/**
	 * In-memory set of scanned devices, filled only by answerScannedDevice through include.
	 */
	private EsysBluetoothDevices devices = new EsysBluetoothDevices();
	private BLEDeviceTable bleDeviceTable;
    private OnlineValuesRawTable onlineRawTable;
    private OnlineValuesTable onlineValuesTable;
	private MessReihenTable messReihenTable;
	private LimitsTable limitsTable;
	private TimedValuesTable timedValuesTable;
    private DeviceExtrasTable deviceExtrasTable;
    private MessreihenZeilenTable messreihenZeilenTable;
    private ValuesTable valuesTable;
    private AlarmTable alarmTable;
    /**
     * Per-session state: the AmlogVersion and the flags for version received, date set and time
     * set, read by the getters further down.
     */
    private Session session;

	/**
	 * All tables wrap the same adapter, so opening it once through openDbAccess serves them all.
	 * Registering on the bus is the last step, so no event can reach a handler before the tables
	 * and session exist. The registration lasts until cleanUp is called.
	 */
	public BackendModel(DataBaseAdapter dbAdapter) {
		this.dbAdapter = dbAdapter;
		this.bleDeviceTable = new BLEDeviceTable(dbAdapter);
		this.onlineRawTable = new OnlineValuesRawTable(dbAdapter);
        this.onlineValuesTable = new OnlineValuesTable(dbAdapter);
		this.messReihenTable = new MessReihenTable(dbAdapter);
		this.limitsTable = new LimitsTable(dbAdapter);
		this.timedValuesTable = new TimedValuesTable(dbAdapter);
        this.deviceExtrasTable = new DeviceExtrasTable(dbAdapter);
        this.messreihenZeilenTable = new MessreihenZeilenTable(dbAdapter);
        this.valuesTable = new ValuesTable(dbAdapter);
        this.alarmTable = new AlarmTable(dbAdapter);
		// Starts with a non-null name so that isOnlineRecordingRunning can call equals on it right
		// after construction.
		setOnlineMessreihenName("");
        this.session = new Session();
        AmlogService.getBus().register(this);
	}

	/**
	 * Opens the shared adapter, which every table here reads and writes through.
	 */
	public void openDbAccess() {
		this.dbAdapter.open();
	}

	public void closeDbAccess() {
	}

	/**
	 * Saves or updates the device row first, then reads the stored alias back by serial number. A
	 * non-null stored alias replaces the device's own, so a rename from changeAliasName is kept on
	 * later scans. The device is then kept in memory and posted to listeners.
	 */
	@Subscribe
	public void answerScannedDevice(EventScannedDevice event) {
		EsysBluetoothDevice device = event.getDevice();
		if (device != null) {
			Log.v(TAG, "NewDevice added:" + device.getInfo());
			this.bleDeviceTable.addOrUpdateEntry(device);
			String currentAliasName = this.bleDeviceTable
					.getAliasForSerialNumber(device.getSerialNumber());
			if (currentAliasName != null) {
				device.setAliasName(currentAliasName);
			}
			this.devices.include(device);
			AmlogService.getBus().post(
					new EventUpdateEsysBluetoothDevice(device
							.getBLEDeviceInfoHolder()));
		} else {
			// A null device is only logged; nothing is stored or posted.
			Log.w(TAG, "EventScannedDevice without device received");
		}
	}

	public void cleanUp() {
        AmlogService.getBus().unregister(this);
	}

	/**
	 * Returns false if no table exists, instead of failing.
	 */
	public boolean isKnownDeviceAddress(String address) {
		boolean isKnown = false;
		if (bleDeviceTable != null) {
			isKnown = this.bleDeviceTable.isKnownDeviceAddress(address);
		}
		return isKnown;
	}

	public String getSerialNumberForMacAddress(String deviceAddress) {
		return this.bleDeviceTable.getSerialNumberForMacAddress(deviceAddress);
	}

	public LoggerType getLoggerType(String serialNumber) {
		return this.bleDeviceTable.getLoggerTypeForSerialNumber(serialNumber);
	}

	/**
	 * Two-step lookup: first the raw rows for the serial number, then the parsed values stored
	 * under each raw row id.
	 */
	public ArrayList<OnlineValue> getAllValuesFor(String serialNumber) {
		ArrayList<Long> rowsWithSerial = this.onlineRawTable.getAllRowIdsWithSerialNumber(serialNumber);
		return getAllOnlineValuesFromRawValuesRowIds(rowsWithSerial);
	}

	/**
	 * Flattens the values of every raw row into one list, in row-id order. A null id list gives an
	 * empty list, never null.
	 */
	private ArrayList<OnlineValue> getAllOnlineValuesFromRawValuesRowIds(
			ArrayList<Long> rowsWithSerial) {
		ArrayList<OnlineValue> values = new ArrayList<OnlineValue>();
		if (rowsWithSerial != null) {
            for (Long fkey : rowsWithSerial) {
                ArrayList<OnlineValue> entriesOfThisFkey = this.onlineValuesTable.getValue(fkey);
                for (OnlineValue item : entriesOfThisFkey) {
                    values.add(item);
                }
            }
		}
		return values;
	}

	public ArrayList<TimedOnlineValue> getAllValuesFor(
			LoggerType loggerType, String serialNumber, long date, boolean newestFirst) {
		return this.onlineRawTable.getAllValuesFilteredBySerialNumberAndDay(
                loggerType, serialNumber, date, newestFirst);
	}

	/**
	 * The raw line is stored first because its new row id becomes the foreign key of each parsed
	 * OnlineValue. getAllValuesFor(serialNumber) follows this link back. An empty values list
	 * stores only the raw row.
	 */
	public void addNewEntriesToDB(OnlineRawValue rawValue,
			ArrayList<ParsedOnlineValue> values) {
		long rowId = this.onlineRawTable.addEntry(rawValue);
		for (ParsedOnlineValue value : values) {
            this.onlineValuesTable.addEntry(new OnlineValue(rowId, value.getValue(), value.getType()));
		}
	}

    /**
     * Returns false only for a null list; an empty list still gives true, and the result of each
     * addEntry is not checked.
     */
    public boolean addValuesToDB(long messreihenId, ArrayList<ParsedDataLineResult> values) {
        boolean result = false;
        if (values != null) {
            for (ParsedDataLineResult value : values) {
                this.valuesTable.addEntry(messreihenId, value);
            }
            result = true;
        }
        return result;
    }

	/**
	 * Does nothing when there is no adapter.
	 */
	public void exportDB(String fileName) {
		if (this.dbAdapter != null) {
			this.dbAdapter.exportDatabase(fileName);
		}
	}

	public ArrayList<GUIBLEDevice> getAllKnownLogger(int maxAgeInDays) {
		return this.bleDeviceTable.getAllDevices(maxAgeInDays, this.deviceExtrasTable);
	}

	/**
	 * Reads DURATION in minutes (default 0) and the BLE address from the bundle. It returns null
	 * when minutes is 0 or less, the address is missing or empty, or no serial number is known for
	 * it.
	 */
	public ArrayList<TimedOnlineValue> getLastOnlineValues(Bundle messageData) {
		ArrayList<TimedOnlineValue> values = null;
		int minutes = messageData.getInt(MessageKey.DURATION.toString(), 0);
		String macAddress = messageData.getString(MessageKey.BLE_DEVICE_ADDRESS.toString());
		if (minutes > 0 && macAddress != null && macAddress.length() > 0) {
            String serialNumber = getSerialNumberForMacAddress(macAddress);
            if (serialNumber != null) {
                // The cutoff is now minus minutes*60*1000+1 ms; e.g. 5 minutes gives 300001 ms
                // back. The 1000L makes the product a long, and getMillis is epoch-based, so the
                // UTC conversion leaves it unchanged.
                values = getAllValuesSince(serialNumber, DateTime.now().toDateTime(DateTimeZone.UTC).getMillis() - (minutes * 60 * 1000L + 1L));
            }
		}
		return values;
	}

	private ArrayList<TimedOnlineValue> getAllValuesSince(String serialNumber, long sinceDate) {
		ArrayList<TimedOnlineValue> values = this.onlineRawTable.getAllValuesSince(serialNumber, sinceDate);
		// Logs at error level with the list size, or "null"; the list is passed on unchanged.
		Log.e(TAG, "getAllValuesSince("+ serialNumber +", " + sinceDate + ") = " + (values != null ? values.size() : "null"));
		return values;
	}

	public void setOnlineMessreihenName(String onlineMessreihenName) {
		Log.e(TAG, "setOnlineMessreihenName=" + onlineMessreihenName);
		this.onlineMessreihenName = onlineMessreihenName;
	}

	public String getOnlineMessreihenName() {
		return this.onlineMessreihenName;
	}

	public void deleteAllOldTemporaryOnlineValues(long maxAgeOfTheValues) {
		this.onlineRawTable.deleteAllOldTemporaryOnlineValues(maxAgeOfTheValues);
	}

	/**
	 * Recording counts as running only while the stored name equals the default online name, so
	 * the stored name must not be null here.
	 */
	public boolean isOnlineRecordingRunning() {
		return getOnlineMessreihenName().equals(
				AmlogApplication.DEFAULT_ONLINE_RECORDING_MESSREIHEN_NAME);
	}

    /**
     * Merges both kinds of log file into one list: measurement logs first, then downloaded alarms
     * appended to the list the Messreihen table returned.
     */
    public ArrayList<LogFileMetaInfo> getLogFileInfos() {
        ArrayList<LogFileMetaInfo> measurementLogs = this.messreihenZeilenTable.getAllLogFileInfosByMessreihenName(this.bleDeviceTable, this.valuesTable);
        ArrayList<LogFileMetaInfo> alarmLogs = this.alarmTable.getAllDownloadedAlarms(this.bleDeviceTable, this.messreihenZeilenTable);
        measurementLogs.addAll(alarmLogs);
        return measurementLogs;
    }

    /**
     * Covers only measurement logs of the given device; alarm entries are not added here.
     */
    public ArrayList<LogFileMetaInfo> getLogFileInfosForConnectedDevice(String serialNumber) {
        return this.messreihenZeilenTable.getAllLogFileInfosOfConnectedDevice(this.bleDeviceTable, this.valuesTable, serialNumber);
    }

    public ArrayList<ValueDAO> getAllValues(LogFileMetaInfo metaInfo, boolean newestFirst) {
        ArrayList<ValueDAO> valueDAOs;
        if (metaInfo.hasMeasurmentMetaInfo()) {
            valueDAOs = this.valuesTable.getAllValuesOfSpan(metaInfo, 0, metaInfo.getLastLineNumber(this), newestFirst);
        } else {
            // Alarm entries: show the lines around the alarm line, clamped to the measurement's range
            MessreihenMetaInfo messreihenMetaInfo = getMessreihenMetaInfo(metaInfo.getMessreihenId(), metaInfo.getSerialNumber());
            int alarmLine = metaInfo.getAlarmMetaInfo().getLineNumber();
            int lastLine = Math.min(alarmLine + 6, messreihenMetaInfo.getLastLineNumber().intValue());
            int fromLineNumber = Math.max(alarmLine - 6, messreihenMetaInfo.getFirstLineNumber().intValue());
            int count = lastLine - fromLineNumber + 1;
            valueDAOs = this.valuesTable.getAllValuesFromTo(metaInfo, fromLineNumber, count, newestFirst);
        }
        return valueDAOs;
    }

    /**
     * Pages measurement logs by the caller's first line and count. For alarm logs these arguments
     * are replaced by the same clamped window as in getAllValues, so paging has no effect there.
     */
    public ArrayList<ValueDAO> getLogFileData(LogFileMetaInfo metaInfo, final int firstLineNumber, final int maxCountOfValues, boolean newestFirst) {
        int fromLineNumber = firstLineNumber;
        int count = maxCountOfValues;
        ArrayList<ValueDAO> allValuesFromTo;
        if (!metaInfo.hasMeasurmentMetaInfo()) {
            MessreihenMetaInfo messreihenMetaInfo = getMessreihenMetaInfo(metaInfo.getMessreihenId(), metaInfo.getSerialNumber());
            int alarmLine = metaInfo.getAlarmMetaInfo().getLineNumber();
            int lastLine = Math.min(alarmLine + 6, messreihenMetaInfo.getLastLineNumber().intValue());
            fromLineNumber = Math.max(alarmLine - 6, messreihenMetaInfo.getFirstLineNumber().intValue());
            count = lastLine - fromLineNumber + 1;
            allValuesFromTo = this.valuesTable.getAllValuesFromTo(metaInfo, fromLineNumber, count, newestFirst);
        } else {
            allValuesFromTo = this.valuesTable.getAllValuesOfSpan(metaInfo, fromLineNumber, count, newestFirst);
        }
        return allValuesFromTo;
    }

    public long getCountOfLogFileDataEntries(OnlineLogFile onlineLogFile) {
        long count = 0;

        // ONLINE counts the raw values of the serial number on the given day; DEVICE counts the
        // timed values stored under the log file id. Any other source type leaves 0.
        switch (onlineLogFile.getSourceType()) {
            case ONLINE:
                count = this.onlineRawTable.getCountOfAllValuesFilteredBySerialNumberAndDay(
                    onlineLogFile.getSerialNumber(), onlineLogFile.getFromDate().getMillis());
                break;
            case DEVICE:
                count = this.timedValuesTable.getCountOfAllValues(onlineLogFile.getId());
                break;

        }
        return count;
    }

    /**
     * Adds one row per Messreihe in the list, each with the list's raw data. DateTime.now() is
     * read on each pass, so rows of one call may differ slightly in time. A count of 0 adds
     * nothing.
     */
    public void addMessreihenZeilenOfDeviceToDB(String macAddress, String serialNumber, MessreihenMetaInfoList messreihenMetaInfoList) {
        int count = messreihenMetaInfoList.getCount();
        for (int i = 0; i < count; i++) {
            this.messreihenZeilenTable.addEntry(macAddress, serialNumber, DateTime.now(), messreihenMetaInfoList.getRaw(), messreihenMetaInfoList.getMessreihenInfoByIndex(i));
        }
    }

    /**
     * Builds the merged list synchronously and sends it to bus subscribers.
     */
    public void collectAndSendLogFileInfos() {
        AmlogService.getBus().post(new EventAllLogFileInfos(getLogFileInfos()));
    }

    /**
     * Same as above but limited to one device's measurement logs.
     */
    public void collectAndSendLogFileInfosOfCurrentDevice(String serialNumber) {
        AmlogService.getBus().post(new EventAllLogFileInfos(getLogFileInfosForConnectedDevice(serialNumber)));
    }

    /**
     * Posts exactly one bus event for every call: Denied when the bundle or its LogFileMetaInfo is
     * missing, otherwise Done with a success flag.
     */
    public void deleteMessreihe(Bundle messageData ) {
        if (messageData != null && messageData.containsKey(MessageKey.LOG_FILE_DATA.toString())) {

            LogFileMetaInfo logFile = messageData.getParcelable(MessageKey.LOG_FILE_DATA.toString());
            if (logFile != null) {

                boolean success = false;
                Log.e(TAG, "LogFile:" + logFile.toString());
                if (logFile.hasMeasurmentMetaInfo()) {
                    // Values and alarms refer to the row of the Messreihe (ValueTable by a foreign
                    // key), so they go first.
                    long messreihenId = logFile.getMessreihenId();
                    this.valuesTable.deleteAllValuesOf(messreihenId);
                    this.alarmTable.deleteAllAlarmsOf(messreihenId);
                    this.messreihenZeilenTable.deleteMessreihe(messreihenId);
                    // Success is judged by checking that the row is gone, not by a delete count.
                    if (!this.messreihenZeilenTable.doesMessreiheExists(messreihenId)) {
                        success = true;
                    }
                } else {
                    // An alarm shows values of its Messreihe: it only leaves the downloaded alarms.
                    logFile.getAlarmMetaInfo().setWasDownloaded(false);
                    // Only the downloaded flag is saved, so the alarm drops out of
                    // getAllDownloadedAlarms while its values stay stored.
                    this.alarmTable.updateDownloadedValue(logFile.getAlarmMetaInfo());
                    success = true;
                }
                AmlogService.getBus().post(new EventClientRequestToDeleteMessreiheDone(success, logFile));

            } else {
                AmlogService.getBus().post(new EventClientRequestToDeleteMessreiheDenied("Messagedata is missing (LogFileMetaInfo == null)"));
            }
        } else {
            AmlogService.getBus().post(new EventClientRequestToDeleteMessreiheDenied("Messagedata is missing"));
        }
    }

    /**
     * Needs both keys and non-null values in the bundle; any missing piece gives a Denied event.
     * An empty alias string is accepted.
     */
    public void changeAliasName(Bundle messageData ) {
        if (messageData != null
                && messageData.containsKey(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString())
                && messageData.containsKey(MessageKey.NEW_ALIAS_NAME.toString())) {

            String serialNumber = messageData.getString(MessageKey.BLE_DEVICE_SERIAL_NUMBER.toString());
            String newAliasName = messageData.getString(MessageKey.NEW_ALIAS_NAME.toString());
            if (serialNumber != null && newAliasName != null) {
                int count = this.bleDeviceTable.setAliasForSerialNumber(serialNumber, newAliasName);
                // The update count is the test: zero rows changed means the serial number is not
                // in the device table.
                if (count > 0) {
                    AmlogService.getBus().post(new EventClientRequestToChangeAliasNameSuccessful(serialNumber, newAliasName));
                } else {
                    AmlogService.getBus().post(new ClientRequestToChangeAliasNameDenied("Unknown Serialnumber"));
                }
            } else {
                AmlogService.getBus().post(new ClientRequestToChangeAliasNameDenied("Messagedata is missing"));
            }
        } else {
            AmlogService.getBus().post(new ClientRequestToChangeAliasNameDenied("Messagedata is missing"));
        }
    }

    public AmlogVersion getAmlogVersion() {
        return this.session.getAmlogVersion();
    }

    /**
     * Returns null for a null serial number. The entries are labelled with the device's name and
     * alias, then marked with their download state from the values table.
     */
    public MessreihenMetaInfoList getMessreihenMetaInfoListForDevice(String serialNumber) {
        MessreihenMetaInfoList list = null;
        if (this.messreihenZeilenTable != null && serialNumber != null) {
            String deviceName = this.bleDeviceTable.getNameForSerialNumber(serialNumber);
            String deviceAliasName = this.bleDeviceTable.getAliasForSerialNumber(serialNumber);
            MessreihenMetaInfoList metaInfoList = this.messreihenZeilenTable.getAllMessreihenZeilenMetaInfoForDevice(serialNumber, deviceName, deviceAliasName);
            list = this.valuesTable.updateMessReihenInfoAboutDownloadState(metaInfoList);
        }
        return list;
    }

    /**
     * Returns null for an id of 0 or less, without touching the tables.
     */
    public MessreihenMetaInfo getMessreihenMetaInfo(long messreihenId, String serialNumber) {
        MessreihenMetaInfo messreihenInfo = null;
        if (this.messreihenZeilenTable != null && messreihenId > 0) {
            String deviceName = this.bleDeviceTable.getNameForSerialNumber(serialNumber);
            String deviceAliasName = this.bleDeviceTable.getAliasForSerialNumber(serialNumber);
            messreihenInfo = this.messreihenZeilenTable.getMessreihenInfo(messreihenId, deviceName, deviceAliasName);
        }
        return messreihenInfo;
    }

    /**
     * Returns null for an id of 0 or less.
     */
    public ValueDAO getLastKnownLineOfMessreihe(long messreihenId) {
        ValueDAO lastValue = null;

        if (this.valuesTable != null && messreihenId > 0) {
            lastValue = this.valuesTable.getLastKnownLineOfMessreihe(messreihenId);
        }
        return lastValue;
    }

    /**
     * "" is returned only when no table exists; otherwise whatever the table gives is passed on.
     */
    public String getDeviceNameFor(String serialNumber) {
        String name = "";
        if (this.bleDeviceTable != null) {
            name = this.bleDeviceTable.getNameForSerialNumber(serialNumber);
        }
        return name;
    }

    /**
     * Same rule as getDeviceNameFor: "" only when no table exists.
     */
    public String getDeviceAliasNameFor(String serialNumber) {
        String aliasName = "";
        if (this.bleDeviceTable != null) {
            aliasName = this.bleDeviceTable.getAliasForSerialNumber(serialNumber);
        }
        return aliasName;
    }

    public boolean wasTimeSetOnDevice() {
        return session.getWasTimeOnDeviceSet();
    }

    public boolean wasDateSetOnDevice() {
        return session.getWasDateOnDeviceSet();
    }

    public boolean hasDeviceVersion() {
        return session.getReceivedAmlogVersionInThisSession();
    }

    /**
     * Second handshake step: marks the date as set and asks for the time to be set next.
     */
    @Subscribe
    public void answerEventDateSetOnDevice(EventDateSetOnDevice event) {
        session.setWasDateOnDeviceSet(true);
        AmlogService.getBus().post(new EventModelRequestSetTimeOnDevice());
    }

    /**
     * Last handshake step: marks the time as set and announces that init is complete.
     */
    @Subscribe
    public void answerEventTimeSetOnDevice(EventTimeSetOnDevice event) {
        session.setWasTimeOnDeviceSet(true);
        AmlogService.getBus().post(new EventInitCommunicationComplete());
    }

    /**
     * First handshake step: the version is in, so setting the date is requested next.
     */
    @Subscribe
    public void answerEventGotVersionOfDevice(EventGotVersionOfDevice event) {
        session.setReceivedAmlogVersionInThisSession(true);
        AmlogService.getBus().post(new EventModelRequestSetDateOnDevice());
    }

    /**
     * Delegates to Session.reset, whose state feeds wasTimeSetOnDevice, wasDateSetOnDevice and
     * hasDeviceVersion.
     */
    public void resetTimeDateSetOnDeviceValues() {
        session.reset();
    }

    public void setAmlogVersionForThisSession(AmlogVersion amlogVersionForThisSession) {
        session.setAmlogVersion(amlogVersionForThisSession);
    }

    /**
     * Stores the alarms, then posts the four keys that getAlarmDetails takes, so a listener can
     * read them straight back.
     */
    public void addAlarmToDB(MessreihenMetaInfo metaInfo, ArrayList<ParsedDataLineResult> alarms) {

        this.alarmTable.addEntries(metaInfo, alarms);

        AmlogService.getBus().post(new EventModelAlarmListReceived(metaInfo.getId(), metaInfo.getSerialNumber(), metaInfo.getMessreihenNummer(), metaInfo.getVersion()));
    }

    public ArrayList<AlarmMetaInfo> getAlarmDetails(MessreihenMetaInfo metaInfo) {
        return getAlarmDetails(metaInfo.getId(), metaInfo.getSerialNumber(), metaInfo.getMessreihenNummer(), metaInfo.getVersion());
    }

    /**
     * Looks up the device name and alias by serial number to label each alarm entry.
     */
    public ArrayList<AlarmMetaInfo> getAlarmDetails(long messreihenId, String serialNumber, int messreihenNummer, AmlogVersion version) {
        String deviceName = this.bleDeviceTable.getNameForSerialNumber(serialNumber);
        String deviceAliasName = this.bleDeviceTable.getAliasForSerialNumber(serialNumber);

        return alarmTable.getAllAlarmMetaInfoForDevice(messreihenId, serialNumber, messreihenNummer, version, deviceName, deviceAliasName);
    }


    /**
     * Stores the downloaded flag as already set on the object; callers set it first, as
     * deleteMessreihe does.
     */
    public void setAlarmAsDownloaded(AlarmMetaInfo alarmMetaInfo) {
        alarmTable.updateDownloadedValue(alarmMetaInfo);
    }
}
