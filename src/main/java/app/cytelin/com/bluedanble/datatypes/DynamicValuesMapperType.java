/*
 * Names the kinds of protocol lines a DynamicValuesMapper can describe, each with a numeric id,
 * and resolves an id back to its kind.
 */
package app.cytelin.com.bluedanble.datatypes;

import java.util.HashMap;

public enum DynamicValuesMapperType {
    NONE(0),
	MESSREIHEN_META_INFO(1),
	MESSREIHEN_DATA_LINE(2),
	MESSREIHEN_STATISTICS_LINE(3);

	private static HashMap<Integer, DynamicValuesMapperType> cachedValues = null;	// shared accross instances !!!

    private final int id;

    private DynamicValuesMapperType(int id) {
        this.id = id;
    }

    public int getID() {
        return id;
    }

    public static DynamicValuesMapperType fromInt(int id) {
    	if (cachedValues == null) {
    		cachedValues = new HashMap<Integer, DynamicValuesMapperType>();
    		for (DynamicValuesMapperType e : values()) {
    			cachedValues.put(e.getID(), e);
    		}
    	}
    	// Ids other than 0 to 3 resolve to NONE, so callers never get null.
    	return cachedValues.get(id) != null ? cachedValues.get(id) : NONE;
    }
}
