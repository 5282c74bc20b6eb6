/*
 * Holds the same kind of logger state as the controller model in a lighter form: the device
 * status, battery level, special status and limits, each of which posts its bus event when
 * updated. Setting the working device posts nothing here. The logging flags read the saving flags
 * for channel 1 (Feuchte) and channel 2 (Temp) from the stored status and are false until one has
 * arrived. This class is not Parcelable.
 */
package app.cytelin.com.bluedanble.models;

import app.cytelin.com.bluedanble.AmlogApplication;
import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;
import app.cytelin.com.bluedanble.datatypes.LimitsHolder;
import app.cytelin.com.bluedanble.datatypes.SpecialStatusInformation;
import app.cytelin.com.bluedanble.datatypes.StatusInformation;
import app.cytelin.com.bluedanble.events.BatteryInfoUpdateEvent;
import app.cytelin.com.bluedanble.events.LimitsUpdateEvent;
import app.cytelin.com.bluedanble.events.SpecialStatusInformationUpdateEvent;
import app.cytelin.com.bluedanble.events.StatusInformationUpdateEvent;

import org.joda.time.DateTime;

public class DevDataLoggerModel
{

	private GUIBLEDevice workingDevice;

	private DateTime startDate;
	private int verzoegerungszeit;
	private int abtastrate;

	/**
	 * Null until the first updateStatusInformation; until then the flag getters return false and
	 * the channel and limit setters do nothing.
	 */
	private StatusInformation statusInformation;
	private int batteryInfo;

	private SpecialStatusInformation specialStatusInformation;
	private boolean grenzwertNutzen;

	private LimitsHolder limitsHolder;

	private String currentMessreihenName;

	/**
	 * The sampling rate starts at 1 and the battery level at -1; the battery level stays -1 until
	 * updateBatteryInfo runs.
	 */
	public DevDataLoggerModel()
	{
		this.startDate = DateTime.now();
		this.verzoegerungszeit = 0;
		this.abtastrate = 1;
		this.batteryInfo = -1;
	}

	public void setWorkingDevice(GUIBLEDevice device)
	{
		workingDevice = device;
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

	public int getVerzoegerungszeit()
	{
		return verzoegerungszeit;
	}

	public void setVerzoegerungszeit(int verzoegerungszeit)
	{
		this.verzoegerungszeit = verzoegerungszeit;
	}

	public int getAbtastrate()
	{
		return abtastrate;
	}

	public boolean isFeuchteLoggingOn()
	{
		boolean isOn = false;
		if (statusInformation != null)
		{
			isOn = statusInformation.getBetriebsmodusIsSavingForChannel1On();
		}
		return isOn;
	}

	public boolean isTempLoggingOn()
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
		if (info != null)
		{
			this.statusInformation = info;
			// The flags are read after the field is assigned, so the event reflects the new
			// status.
			AmlogApplication.getBus().post(new StatusInformationUpdateEvent(info, isFeuchteLoggingOn(), isTempLoggingOn(), isGrenzwertNutzenOn()));
		}
	}

	public void setLoggingChannel(int channelNumber, boolean flag)
	{
		if (statusInformation != null)
		{
			// Needs workingDevice once a status exists, because the logger type decides how the
			// channel flag is set.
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


	public void updateLimits(LimitsHolder limitsHolder)
	{
		// The limits are stored even when null. The working device must be set, because the event
		// takes its logger type.
		this.limitsHolder = limitsHolder;
		AmlogApplication.getBus().post(new LimitsUpdateEvent(limitsHolder, getWorkingDevice().getLoggerType()));
	}

	public String getCurrentMessreihenName()
	{
		return currentMessreihenName;
	}

	public void setCurrentMessreihenName(String currentMessreihenName)
	{
		this.currentMessreihenName = currentMessreihenName;
	}
}
