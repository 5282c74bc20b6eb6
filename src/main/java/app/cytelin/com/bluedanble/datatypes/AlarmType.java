/*
 * Enumerates alarm kinds, each tied to a bit position in the logger's alarm bitfield and to a
 * drawable for display; fromInt turns a bit position back into its kind.
 */
package app.cytelin.com.bluedanble.datatypes;

import app.cytelin.com.bluedanble.R;

import java.util.HashMap;

public enum AlarmType {
    /**
     * NONE sits at 16, outside the positions 0 to 3 that the real alarms use.
     */
    NONE(16, R.drawable.any_alarm),
    LIGHT(0, R.drawable.any_alarm),
    HUMIDITY(1, R.drawable.humid_alarm),
    TEMP(2, R.drawable.temp_alarm),
    ACCELERATION(3, R.drawable.shock_alarm);

    // the position of the bit in the alarm bitfield
    private final int bitfield;
    private int drawableResourceId;

    private static HashMap<Integer, AlarmType> cachedValues = null;    // shared accross instances !!!

    private AlarmType(int fieldPosition, int drawableResourceId) {
        bitfield = fieldPosition;
        this.drawableResourceId = drawableResourceId;
    }

    public int getBitPosition() {
        return bitfield;
    }

    public static AlarmType fromInt(int id) {
        if (cachedValues == null) {
            cachedValues = new HashMap<Integer, AlarmType>();
            for (AlarmType e : values()) {
                cachedValues.put(e.getBitPosition(), e);
            }
        }
        // The lookup map is built on the first call; a position with no alarm, such as 7 or any
        // negative number, yields NONE, so the result is never null.
        return cachedValues.get(id) != null ? cachedValues.get(id) : NONE;
    }

    public static int count() {
        return values().length;
    }

    public static AlarmType[] getTypes() {
        return values();
    }

    public int getDrawableResourceId() {
        return drawableResourceId;
    }
}
