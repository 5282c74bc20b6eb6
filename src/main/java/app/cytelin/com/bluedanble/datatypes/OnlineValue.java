/*
 * Immutable record of one evaluated reading: the value, its SensorType and the key of the
 * raw-value row it belongs to, all read through getters and stored unchecked.
 */
package app.cytelin.com.bluedanble.datatypes;

/**
 * Ein ausgewerteter Wert einer Online-Messung mit dem Fremdschlüssel auf seine Zeile in der
 * Rohwert-Tabelle.
 */
public class OnlineValue
{
    private long foreignKey;
    private double value;
    private SensorType sensorType;

    public OnlineValue(long foreignKey, double value, SensorType sensorType)
    {
        this.foreignKey = foreignKey;
        this.value = value;
        this.sensorType = sensorType;
    }

    public long getForeignKey()
    {
        return foreignKey;
    }

    public double getValue()
    {
        return value;
    }

    public SensorType getSensorType()
    {
        return sensorType;
    }
}
