/*
 * Holds the state of the data logger the controller screens work on and announces each change from
 * the device on the application event bus. Device readings arrive through the update and set
 * methods for status, battery, special information, alarm list and measurement-series metadata,
 * and each of these stores the value and then posts its event. The shared StatusInformation object
 * is read by the channel, limit, address and running queries and written in place by the channel,
 * limit and delay setters, so these give false, 0 or nothing until updateStatusInformation has
 * supplied one. User edits to period, start time and limits are kept alongside, and the model is
 * Parcelable so part of it survives Android state saving.
 */
package app.cytelin.com.bluedanble.models;

import android.os.Parcel;
import android.os.Parcelable;

import app.cytelin.com.bluedanble.AmlogApplication;
import app.cytelin.com.bluedanble.database.AlarmMetaInfo;
import app.cytelin.com.bluedanble.datatypes.DeviceExtras;
import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;
import app.cytelin.com.bluedanble.datatypes.Limit;
import app.cytelin.com.bluedanble.datatypes.LimitsHolder;
import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfo;
import app.cytelin.com.bluedanble.datatypes.SensorType;
import app.cytelin.com.bluedanble.datatypes.SpecialStatusInformation;
import app.cytelin.com.bluedanble.datatypes.StatusInformation;
import app.cytelin.com.bluedanble.events.BatteryInfoUpdateEvent;
import app.cytelin.com.bluedanble.events.DelayedStartTimeEvent;
import app.cytelin.com.bluedanble.events.EventModelReceivedAlarmList;
import app.cytelin.com.bluedanble.events.GUIEventChangedMessreihenMetaInfos;
import app.cytelin.com.bluedanble.events.MessPeriodeChangeByUserEvent;
import app.cytelin.com.bluedanble.events.SpecialStatusInformationUpdateEvent;
import app.cytelin.com.bluedanble.events.StatusInformationUpdateEvent;
import app.cytelin.com.bluedanble.events.WorkingDeviceChangedEvent;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class DataLoggerControllerModel implements Parcelable
{


	/**
	 * setLoggingChannel, setUserChangedLimits and updateCalibrationData dereference this without a
	 * null check, so it must be set before they are called.
	 */
	private GUIBLEDevice workingDevice;

	private DateTime startDate;
	/**
	 * setMessPeriode stores this as total seconds, and updateStatusInformation copies it from the
	 * device status; it is 0 until either one runs.
	 */
	private int abtastrate;

	/**
	 * Null until the first updateStatusInformation; until then reads fall back to false or 0 and
	 * most writes are skipped, but both delay-time methods dereference it directly.
	 */
	private StatusInformation statusInformation;
	/**
	 * Stays -1 until updateBatteryInfo stores a real level.
	 */
	private int batteryInfo;

	private SpecialStatusInformation specialStatusInformation;
	private boolean grenzwertNutzen;

	private LimitsHolder limitsHolder;

	private String currentMessreihenName;


	private MessreihenMetaInfo messreihenInfos;
	private boolean isInitialised;

	private boolean gotServiceIsReadyForCommunicationInfo;

	private boolean usingDelayedStart;

	/**
	 * Set from the device status or by updateChangedStartTime; a requested start time that is not
	 * in the future leaves it unchanged.
	 */
	private DateTime verzoegerteStartzeit;

	private boolean userDisconnectRequestWhileReconnecting;
	private boolean readoutInProgress;

	/**
	 * When non-null, getCurrentDefinedLimits returns this instead of limitsHolder.
	 */
	private LimitsHolder userChangedLimits;

	private ArrayList<AlarmMetaInfo> alarmList;

	private boolean waitingForCommandStopByUserAnswerMessage;

	public DataLoggerControllerModel()
	{
		this.startDate = DateTime.now();
		this.abtastrate = 0;
		this.batteryInfo = -1;
		this.isInitialised = false;
	}

	public void setWorkingDevice(GUIBLEDevice device)
	{
		workingDevice = device;

		// The event is posted even when device is null, so subscribers must handle a null device.
		AmlogApplication.getBus().post(new WorkingDeviceChangedEvent(device));
	}

	public GUIBLEDevice getWorkingDevice()
	{
		return this.workingDevice;
	}


	public DateTime getStartDate()
	{
		return startDate;
	}

	public void setStartDate(DateTime startDate)
	{
		this.startDate = startDate;
	}


	public int getAbtastrate()
	{
		return abtastrate;
	}


	public boolean isChannel1On()
	{
		boolean isOn = false;
		if (statusInformation != null)
		{
			isOn = statusInformation.getBetriebsmodusIsSavingForChannel1On();
		}
		return isOn;
	}

	public boolean isChannel2On()
	{
		boolean isOn = false;
		if (statusInformation != null)
		{
			isOn = statusInformation.getBetriebsmodusIsSavingForChannel2On();
		}
		return isOn;

	}

	public void updateStatusInformation(StatusInformation info)
	{
		// A null info is ignored: the previous status and its derived fields stay and no event is
		// posted.
		if (info != null)
		{
			this.statusInformation = info;
			this.abtastrate = info.getAbtastRate();

			// Only a positive delay counts as a delayed start, so a delay of 0 seconds gives
			// false.
			usingDelayedStart = info.getVerzoegerungsTimeInSeconds() > 0;
			verzoegerteStartzeit = info.getDelayedStartTime();

			// Posted after the fields are assigned, so the channel and limit flags passed along
			// are read from the new info.
			AmlogApplication.getBus().post(new StatusInformationUpdateEvent(info, isChannel1On(), isChannel2On(), isGrenzwertNutzenOn()));
		}
	}

	public void setLoggingChannel(int channelNumber, boolean flag)
	{
		if (statusInformation != null)
		{
			// This changes the stored status in place and posts no event.
			statusInformation.setLoggerChannelSavingOn(this.workingDevice.getLoggerType(), channelNumber, flag);
		}
	}


	public void updateBatteryInfo(int batteryLevel)
	{
		this.batteryInfo = batteryLevel;
		AmlogApplication.getBus().post(new BatteryInfoUpdateEvent(batteryInfo));
	}

	public int getBatteryInfo()
	{
		return batteryInfo;
	}


	public void updateSpecialInfo(SpecialStatusInformation info)
	{
		if (info != null)
		{
			specialStatusInformation = info;

			AmlogApplication.getBus().post(new SpecialStatusInformationUpdateEvent(specialStatusInformation));
		}
	}


	public void setGrenzwertNutzen(boolean grenzwertNutzen)
	{
		if (statusInformation != null)
		{
			statusInformation.setGrenzwertNutzenOn(grenzwertNutzen);
		}
	}


	public boolean isGrenzwertNutzenOn()
	{
		boolean isOn = false;
		if (statusInformation != null)
		{
			isOn = statusInformation.isGrenzwertControllingOn();
		}
		return isOn;
	}


	public String getCurrentMessreihenName()
	{
		return currentMessreihenName;
	}

	public void setCurrentMessreihenName(String currentMessreihenName)
	{
		this.currentMessreihenName = currentMessreihenName;
	}


	public int getNextFreeEEPROMAddress()
	{
		int nextAddress = 0;
		if (statusInformation != null)
		{
			nextAddress = this.statusInformation.getEpromAddress();
		}
		return nextAddress;
	}


	public boolean isLoggerRunning()
	{
		// Gives false when no status has been received yet.
		return statusInformation != null ? statusInformation.getStatusBitsDeviceStarted() : false;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order here must match the read order in the Parcel constructor exactly.
		// startDate must be non-null. Delay state, user limits and the readout and disconnect
		// flags are not written, so they come back with Java defaults after a restore.
		dest.writeParcelable(this.workingDevice, flags);
		dest.writeLong(this.startDate.getMillis());
		dest.writeInt(this.abtastrate);
		dest.writeParcelable(this.statusInformation, flags);
		dest.writeInt(this.batteryInfo);
		dest.writeParcelable(specialStatusInformation, flags);
		dest.writeByte(this.grenzwertNutzen ? (byte) 1 : (byte) 0);
		dest.writeParcelable(this.limitsHolder, flags);
		dest.writeString(this.currentMessreihenName);
		dest.writeParcelable(messreihenInfos, flags);

		dest.writeByte(this.isInitialised ? (byte) 1 : (byte) 0);

		dest.writeByte(this.gotServiceIsReadyForCommunicationInfo ? (byte) 1 : (byte) 0);

		dest.writeByte(this.waitingForCommandStopByUserAnswerMessage ? (byte) 1 : (byte) 0);

		// A null list is written as a null marker, and createTypedArrayList then restores it as
		// null.
		dest.writeTypedList(this.alarmList);

	}

	protected DataLoggerControllerModel(Parcel in)
	{
		this.workingDevice = in.readParcelable(GUIBLEDevice.class.getClassLoader());
		this.startDate = new DateTime(in.readLong());
		this.abtastrate = in.readInt();
		this.statusInformation = in.readParcelable(StatusInformation.class.getClassLoader());
		this.batteryInfo = in.readInt();
		this.specialStatusInformation = in.readParcelable(SpecialStatusInformation.class.getClassLoader());
		this.grenzwertNutzen = in.readByte() != 0;
		this.limitsHolder = in.readParcelable(LimitsHolder.class.getClassLoader());
		this.currentMessreihenName = in.readString();
		this.messreihenInfos = in.readParcelable(MessreihenMetaInfo.class.getClassLoader());


		this.isInitialised = in.readByte() != 0;
		this.gotServiceIsReadyForCommunicationInfo = in.readByte() != 0;

		this.waitingForCommandStopByUserAnswerMessage = in.readByte() != 0;

		this.alarmList = in.createTypedArrayList(AlarmMetaInfo.CREATOR);
	}

	public static final Parcelable.Creator<DataLoggerControllerModel> CREATOR = new Parcelable.Creator<DataLoggerControllerModel>()
	{
		@Override
		public DataLoggerControllerModel createFromParcel(Parcel source)
		{
			return new DataLoggerControllerModel(source);
		}

		@Override
		public DataLoggerControllerModel[] newArray(int size)
		{
			return new DataLoggerControllerModel[size];
		}
	};

	public LimitsHolder getCurrentDefinedLimits()
	{
		// Example: after setUserChangedLimits with an empty list the user limits are null, so the
		// limits from limitsHolder are returned.
		return userChangedLimits != null ? userChangedLimits : limitsHolder;
	}

	public void setMessPeriode(int hours, int minutes, int seconds)
	{
		// Example: 1 h 2 min 3 s gives 3600 + 120 + 3 = 3723 seconds.
		this.abtastrate = hours * 3600 + minutes * 60 + seconds;
		// The event is posted on every call, even when the value is unchanged.
		AmlogApplication.getBus().post(new MessPeriodeChangeByUserEvent(abtastrate));
	}


	public boolean isUsingDelayedStart()
	{
		return usingDelayedStart;
	}

	public void setUsingDelayedStart(boolean usingDelayedStart)
	{
		this.usingDelayedStart = usingDelayedStart;
	}


	public void updateChangedStartTime(DateTime localStartTime)
	{
		// Uses whole seconds from now to the requested time, cut down by integer division; a start
		// 90.5 s ahead gives 90.
		long verzoegerteStartzeitCalculated = (localStartTime.getMillis() - DateTime.now().getMillis()) / 1000;

		// A time that is now or past turns the delay off. verzoegerteStartzeit keeps its old
		// value, so the event below carries that old time.
		if (verzoegerteStartzeitCalculated <= 0)
		{
			statusInformation.setVerzoegerungZeit(0);
		}
		else
		{
			verzoegerteStartzeit = localStartTime;
			// Longer delays are capped at 16777214 seconds before the value is cast to int.
			verzoegerteStartzeitCalculated = verzoegerteStartzeitCalculated > 16777214 ? 16777214 : verzoegerteStartzeitCalculated;
			statusInformation.setVerzoegerungZeit((int) verzoegerteStartzeitCalculated);
		}
		AmlogApplication.getBus().post(new DelayedStartTimeEvent(verzoegerteStartzeit));

	}


	public DateTime getDelayedStartTime()
	{
		return verzoegerteStartzeit;
	}

	public int calcVerzoegerungszeitInSeconds(DateTime nowTime)
	{
		// Both times are cut down to whole seconds before subtracting. Example: 10,000,900 ms
		// minus 10,000,100 ms gives 10,000 - 10,000 = 0, so the delay is set to 0. This requires
		// verzoegerteStartzeit and statusInformation to be set.
		Long verzoegerteStartzeitCalculated = verzoegerteStartzeit.getMillis() / 1000 - nowTime.getMillis() / 1000;

		if (verzoegerteStartzeitCalculated <= 0)
		{
			statusInformation.setVerzoegerungZeit(0);
		}
		else
		{
			verzoegerteStartzeitCalculated = verzoegerteStartzeitCalculated > 16777214 ? 16777214 : verzoegerteStartzeitCalculated;
			statusInformation.setVerzoegerungZeit((int) verzoegerteStartzeitCalculated.longValue());
		}


		// Returns the value read back from the status, so it is 0 or the capped delay.
		return statusInformation.getVerzoegerungsTimeInSeconds();
	}

	public void setUserRequestedDisconnectWhileReconnecting(boolean userDisconnectRequestWhileReconnecting)
	{
		this.userDisconnectRequestWhileReconnecting = userDisconnectRequestWhileReconnecting;
	}

	public boolean hasUserSendADisconnectRequestedWhileReconnecting()
	{
		return userDisconnectRequestWhileReconnecting;
	}


	public void setReadoutInProgress(boolean readoutInProgress)
	{
		this.readoutInProgress = readoutInProgress;
	}

	public boolean isReadoutInProgress()
	{
		return readoutInProgress;
	}


	public void setUserChangedLimits(ArrayList<String> list)
	{

		// A null or empty list clears the user limits, and getCurrentDefinedLimits then falls back
		// to limitsHolder.
		if (list != null && list.size() > 0)
		{
			this.userChangedLimits = new LimitsHolder();

			// Requires a working device, since its logger type supplies the sensor types.
			ArrayList<SensorType> sensorTypes = getWorkingDevice().getLoggerType().getSensorTypes();

			if (sensorTypes.size() >= 1)
			{
				// List layout: index 0 is the upper and index 1 the lower limit of the first
				// sensor, and indices 2 and 3 belong to the second sensor. The list needs two
				// entries per sensor type, and each entry must parse as a double or a
				// NumberFormatException is thrown.
				this.userChangedLimits.addValue(sensorTypes.get(0), Double.parseDouble(list.get(0)), Limit.LimitType.UPPER_LIMIT);
				this.userChangedLimits.addValue(sensorTypes.get(0), Double.parseDouble(list.get(1)), Limit.LimitType.LOWER_LIMIT);
			}

			if (sensorTypes.size() >= 2)
			{
				this.userChangedLimits.addValue(sensorTypes.get(1), Double.parseDouble(list.get(2)), Limit.LimitType.UPPER_LIMIT);
				this.userChangedLimits.addValue(sensorTypes.get(1), Double.parseDouble(list.get(3)), Limit.LimitType.LOWER_LIMIT);
			}
		}
		else
		{
			this.userChangedLimits = null;
		}
	}


	public void updateCalibrationData(DeviceExtras extras)
	{
		if (extras != null)
		{
			// Null extras are ignored; otherwise the working device must be set.
			getWorkingDevice().setDeviceExtras(extras);
		}
	}


	public void setMessreihenInfos(MessreihenMetaInfo messreihenInfos)
	{
		this.messreihenInfos = messreihenInfos;

		// The event is posted even for null, so subscribers must handle null.
		AmlogApplication.getBus().post(new GUIEventChangedMessreihenMetaInfos(messreihenInfos));
	}


	public MessreihenMetaInfo getMessreihenInfos()
	{
		return messreihenInfos;
	}

	public void setIsInitialised(boolean isInitialised)
	{
		this.isInitialised = isInitialised;

	}

	public boolean isInitialised()
	{
		return isInitialised;
	}

	public void gotServiceIsReadyForCommunicationInfo(boolean gotServiceIsReadyForCommunicationInfo)
	{
		this.gotServiceIsReadyForCommunicationInfo = gotServiceIsReadyForCommunicationInfo;
	}

	public boolean didWeGotServiceIsReadyForCommunicationInfo()
	{
		return gotServiceIsReadyForCommunicationInfo;
	}

	public boolean isWaitingForCommandStopByUserAnswerMessage()
	{
		return waitingForCommandStopByUserAnswerMessage;
	}

	public void setWaitingForCommandStopByUserAnswerMessage(boolean waitingForCommandStopByUserAnswerMessage)
	{
		this.waitingForCommandStopByUserAnswerMessage = waitingForCommandStopByUserAnswerMessage;
	}

	public void setAlarmList(ArrayList<AlarmMetaInfo> list)
	{
		alarmList = list;
		// The event carries no payload, so subscribers read the new list through getAlarmList.
		AmlogApplication.getBus().post(new EventModelReceivedAlarmList());
	}

	public ArrayList<AlarmMetaInfo> getAlarmList()
	{
		return alarmList;
	}

	public AlarmMetaInfo getAlarmMetaInfo(int position)
	{
		// Returns null when no list has been set; a position outside the list throws
		// IndexOutOfBoundsException.
		return alarmList != null ? alarmList.get(position) : null;
	}
}
