/*
 * Lists the kinds of measurement-series lines, each with an id and the number of
 * semicolon-separated fields such a line must have. B39Parser flags a MESSWERTE line that does not
 * split into 17 fields, or a STATISTIK line that does not split into 12, as broken.
 */
package app.cytelin.com.bluedanble.bluetooth.commandparser;

import java.util.HashMap;

/**
 * Represent the type of the MesswertReihen.
 * Is extracted once the status field is read.
 */
public enum MessreihenType {
    NONE (0, 0),
    MESSWERTE(1, 17),
    STATISTIK(2, 12);

    private static HashMap<Integer,MessreihenType >cachedValues = null;
    private final int id;
    private final int countOfElementsInType;
    MessreihenType(int id, int elementsCountInType) {
        this.id = id;
        this.countOfElementsInType = elementsCountInType;
    }

    public int getId( ) { return id; }

    public int getElementCount() { return countOfElementsInType; }

    /**
     * Builds the id lookup on first use; an unknown id, e.g. 5, maps to NONE instead of null.
     */
    public static MessreihenType fromInt(int id) {
        if (cachedValues == null) {
            cachedValues = new HashMap<>();
            for(MessreihenType  type : MessreihenType.values()) {
                cachedValues.put(type.getId(), type);
            }
        }

        return cachedValues.get(id) != null ? cachedValues.get(id) : NONE;
    }

}
