/*
 * Lists the sensor kinds, each with a fixed integer id used for serialisation. fromInt maps an id
 * back through a map that is built on first use.
 */
package app.cytelin.com.bluedanble.datatypes;

import java.util.HashMap;

public enum SensorType
{
    NONE(1),
    TEMP(10),
    HUMIDITY(20),
    PRESSURE(30),
    VOLT(40),
    SHOCK(50),
    IMPULS(60),
    VIBRATION(70),
    MOTION(90),
    SONA(100),
    AXL(110);

    private final int id;
    private static HashMap<Integer, SensorType> cachedValues = null;

    SensorType(int id)
    {
        this.id = id;
    }

    public int getID()
    {
        return this.id;
    }


    /**
     * Unknown ids fall back to NONE; for example, fromInt(80) returns NONE because no constant has
     * id 80.
     */
    public static SensorType fromInt(int id)
    {
        if(cachedValues == null)
        {
            cachedValues = new HashMap<>();
            for (SensorType existingType : SensorType.values())
            {
                cachedValues.put(existingType.getID(), existingType);
            }
        }

        return cachedValues.get(id) != null ? cachedValues.get(id) : SensorType.NONE;
    }
}
