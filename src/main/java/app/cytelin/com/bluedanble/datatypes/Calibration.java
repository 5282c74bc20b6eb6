/*
 * Holds the calibration of one sensor channel: the raw ADC range, the measuring range as whole
 * numbers, how many decimal places to apply, the unit, and whether the calibration and its CRC are
 * valid. It is a mutable bean filled through setters and can be sent between Android components as
 * a Parcelable.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

public class Calibration implements Parcelable {

	private boolean isCalibrated;
	private boolean crcOk;
	
	private int adcMin;
	private int adcMax;
	// Messbereich ohne Nachkommastellen
	private int messBereichMin;
	private int messBereichMax;
	
	private int nachkommaStellen;
	private String unit;

	/**
	 * Leaves both flags false, all ranges zero and the unit null until the setters run.
	 */
	public Calibration() {
	}
	
	/**
	 * Reads back in writeToParcel's order, in which crcOk comes last although it is declared
	 * second; change both methods together or values land in the wrong fields.
	 */
	protected Calibration(Parcel in) {
		isCalibrated = in.readByte() != 0;
		adcMin = in.readInt();
		adcMax = in.readInt();
		messBereichMin = in.readInt();
		messBereichMax = in.readInt();
		nachkommaStellen = in.readInt();
		unit = in.readString();
		crcOk = in.readByte() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each boolean travels as one byte, 1 for true and 0 for false; the reader treats any
		// non-zero byte as true.
		dest.writeByte((byte) (isCalibrated ? 1 : 0));
		dest.writeInt(adcMin);
		dest.writeInt(adcMax);
		dest.writeInt(messBereichMin);
		dest.writeInt(messBereichMax);
		dest.writeInt(nachkommaStellen);
		dest.writeString(unit);
		dest.writeByte((byte) (crcOk ? 1 : 0));
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<Calibration> CREATOR
			= new Parcelable.Creator<Calibration>() {
		public Calibration createFromParcel(Parcel in) {
			return new Calibration(in);
		}

		public Calibration[] newArray(int size) {
			return new Calibration[size];
		}
	};

	public boolean isCalibrated() {
		return isCalibrated;
	}

	public void setIsCalibrated(boolean isCalibrated) {
		this.isCalibrated = isCalibrated;
	}

	public int getAdcMin() {
		return adcMin;
	}

	public void setAdcMin(int adcMin) {
		this.adcMin = adcMin;
	}

	public int getAdcMax() {
		return adcMax;
	}

	public void setAdcMax(int adcMax) {
		this.adcMax = adcMax;
	}

	public int getMessBereichMin() {
		return messBereichMin;
	}

	public void setMessBereichMin(int messBereichMin) {
		this.messBereichMin = messBereichMin;
	}

	public int getMessBereichMax() {
		return messBereichMax;
	}

	public void setMessBereichMax(int messBereichMax) {
		this.messBereichMax = messBereichMax;
	}

	public int getNachkommaStellen() {
		return nachkommaStellen;
	}
	
	public void setNachkommaStellen(int nachkommaStellen) {
		this.nachkommaStellen = nachkommaStellen;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
	
	public boolean isCrcOk() {
		return crcOk;
	}

	public void setCrcOk(boolean crcOk) {
		this.crcOk = crcOk;
	}

}
