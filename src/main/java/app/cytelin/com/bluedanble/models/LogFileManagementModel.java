/*
 * Holds the metadata of the selected log file and whether a device is connected, for the log-file
 * management views. The overloads of setMetaInfo wrap measurement-series or alarm metadata in a
 * LogFileMetaInfo, so both kinds go through one type. The model is Parcelable so Android can
 * restore it.
 */
package app.cytelin.com.bluedanble.models;

import android.os.Parcel;
import android.os.Parcelable;

import app.cytelin.com.bluedanble.database.AlarmMetaInfo;
import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfo;
import app.cytelin.com.bluedanble.views.LogFileMetaInfo;

/**
 * Model Daten für die LogFileManagementViews
 */
public class LogFileManagementModel implements Parcelable
{

	/**
	 * Null after the default constructor, and getAlarmMetaInfo and hasMeasurementMetaInfo
	 * dereference it, so it must be set before they are called.
	 */
	private LogFileMetaInfo metaInfo;
	private boolean isConnected;


	public LogFileManagementModel()
	{
		super();
		this.metaInfo = null;
		this.isConnected = false;
	}

	protected LogFileManagementModel(Parcel in)
	{
		// The reads must follow the same order as writeToParcel: metadata first, then the
		// connection flag as a byte.
		this.metaInfo = in.readParcelable(MessreihenMetaInfo.class.getClassLoader());
		this.isConnected = in.readByte() != 0;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean connected)
	{
		isConnected = connected;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeParcelable(this.metaInfo, flags);
		// A boolean is stored as one byte, 1 or 0, and read back as true for any value other than
		// 0.
		dest.writeByte(this.isConnected ? (byte) 1 : (byte) 0);
	}

	public static final Creator<LogFileManagementModel> CREATOR = new Creator<LogFileManagementModel>()
	{
		@Override
		public LogFileManagementModel createFromParcel(Parcel source)
		{
			return new LogFileManagementModel(source);
		}

		@Override
		public LogFileManagementModel[] newArray(int size)
		{
			return new LogFileManagementModel[size];
		}
	};

	public AlarmMetaInfo getAlarmMetaInfo()
	{
		return metaInfo.getAlarmMetaInfo();
	}

	public LogFileMetaInfo getMetaInfo()
	{
		return metaInfo;
	}

	public void setMetaInfo(LogFileMetaInfo metaInfo)
	{
		this.metaInfo = metaInfo;
	}

	public void setMetaInfo(MessreihenMetaInfo messreihenMetaInfo)
	{
		this.metaInfo = new LogFileMetaInfo(messreihenMetaInfo);
	}

	public void setMetaInfo(AlarmMetaInfo alarmMetaInfo)
	{
		// Replaces any earlier metadata, including measurement-series metadata.
		this.metaInfo = new LogFileMetaInfo(alarmMetaInfo);
	}

	public boolean hasMeasurementMetaInfo()
	{
		return this.metaInfo.hasMeasurmentMetaInfo();
	}
}
