/*
 * Holds one raw reading as it came from a device: a unique id, the serial number, the UTC time,
 * the raw bytes and the series name. Only the series name can be changed after construction, and
 * getLogDay gives the reading's calendar day by formatting the time without its time-of-day part.
 */
package app.cytelin.com.bluedanble.datatypes;

import app.cytelin.com.bluedanble.Utilities.TimeUtils;

/**
 * Container für einen Messwert, hält die Rohdaten eines Messwerts
 */
public class OnlineRawValue {
   private String uniqueId;
   private long timeUTC;
   private byte[] rawValueFromDevice;
   private String serialNumber;
   private String messreihenName;

   public OnlineRawValue( String uniqueId, String serial, long timeUTC, byte[] rawValueFromDevice, String messreihenName ) {
       this.uniqueId = uniqueId;
       this.serialNumber = serial;
       this.timeUTC = timeUTC;
       this.rawValueFromDevice = rawValueFromDevice;
       this.messreihenName = messreihenName;
   }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public long getTimeUTC() {
        return timeUTC;
    }

    /**
     * Returns the stored array itself, so changes by the caller show up in this object.
     */
    public byte[] getRawValueFromDevice() {
        return rawValueFromDevice;
    }

    public String getMessreihenName() {
        return messreihenName;
    }

    public void setMessreihenName(String messreihenName) {
        this.messreihenName = messreihenName;
    }

    /**
     * Formats the reading time as a date without time, which allows readings to be grouped by day.
     */
    public String getLogDay() {
        return TimeUtils.formatToDateWithoutTime(timeUTC);
    }
}
