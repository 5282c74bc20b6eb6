/*
 * Enumerates device commands, each with a fixed numeric id, and maps ids back to constants through
 * a lookup table built on first use.
 */
package app.cytelin.com.bluedanble.bluetooth;

import java.util.HashMap;

public enum AmlogCommand {

    NONE(0),
    B1(6),
    B6(8),
    B37(11),
    B38(12),
    UNKNOWN(13),
    STOP_SPAMMING_ME(14),
    B37_0(15),
    SET_DATE_DT(16),
    SET_TIME_ZT(17),
    GET_VERSION(18),
    B39(19),
    B28(20);

    private static HashMap<Integer, AmlogCommand> cachedValues = null;

    private final int id;

    private AmlogCommand(int id) {
        this.id = id;
    }

    public int getID() {
        return id;
    }

    /**
     * Builds the id map on the first call. An id without a constant, such as 7, yields NONE and 11
     * yields B37, so callers never receive null.
     */
    public static AmlogCommand fromInt(int id) {
        if (cachedValues == null) {
            cachedValues = new HashMap<Integer, AmlogCommand>();
            for (AmlogCommand amlogCommand : AmlogCommand.values()) {
                cachedValues.put(amlogCommand.getID(), amlogCommand);
            }
        }

        return cachedValues.get(id) !=null ? cachedValues.get(id) : NONE;
    }

}
