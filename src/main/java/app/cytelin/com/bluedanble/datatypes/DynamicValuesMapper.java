/*
 * Turns the slot numbers of an amlog protocol line into element positions within the split line.
 * Static helpers supply, per protocol version, the sensor order, series-to-slot links, units and
 * header text. Each mapper is built for one line type and fills its tables once in the
 * constructor; it then answers getElementPositionForSlot and getCountOfElements, and
 * getVersionDependendValueOf for meta-info lines only. The static helpers produce content only for
 * protocol version 1; for other versions they return empty text, an empty collection or null. The
 * text helpers read Android string resources through the application context.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.content.Context;
import android.content.res.Resources;

import app.cytelin.com.bluedanble.AmlogApplication;
import app.cytelin.com.bluedanble.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Maps the 'speaking' slot keys of the amlog protocol to element positions in the parsed lines.
 */
public class DynamicValuesMapper {

    /**
     * Keys into extras, passed to getVersionDependendValueOf to get the total element count of a
     * complete meta-info line or of one that carries an error.
     */
    public static final String FULL_ELEMENT_COUNT_NORMAL = "ElementCountLineComplete";
    public static final String FULL_ELEMENT_COUNT_ERROR = "ElementCountLineWithError";

    /**
     * Maps slot name to element position; filled for the three line types and left null for NONE.
     */
    private HashMap<String, Integer> mapping;
    /**
     * Filled only for MESSREIHEN_META_INFO and null for every other type.
     */
    private HashMap<String, Integer> extras;

    private final AmlogVersion amlogVersion;
    private DynamicValuesMapperType mappingType;

    public DynamicValuesMapper(AmlogVersion version, DynamicValuesMapperType type) {
        amlogVersion = version;
        mappingType = type;

        // The tables depend only on the line type; the version is kept for getAmlogVersion and
        // must not be null, because getProtocolVersion is called on it.
        amlogVersion.getProtocolVersion();
        prepareAmlogVersion_1_Mappings();
    }

    /**
     * in this method i just store references to the positions which i want to use. the actual parsing has to
     * take place elsewhere
     */
    private void prepareAmlogVersion_1_Mappings() {
        // Data lines map SlotN to element N+4 (Slot1 at 5, Slot11 at 15); meta-info lines map
        // ValSlotN to element N+8 (ValSlot1 at 9 up to ValSlot5 at 13); statistics lines reuse the
        // data-line layout for five slots. NONE fills nothing.
        switch (mappingType) {
            case MESSREIHEN_DATA_LINE:
                mapping = new HashMap();

                mapping.put("Slot1", Integer.valueOf(5));
                mapping.put("Slot2", Integer.valueOf(6));
                mapping.put("Slot3", Integer.valueOf(7));
                mapping.put("Slot4", Integer.valueOf(8));
                mapping.put("Slot5", Integer.valueOf(9));
                mapping.put("Slot6", Integer.valueOf(10));
                mapping.put("Slot7", Integer.valueOf(11));
                mapping.put("Slot8", Integer.valueOf(12));
                mapping.put("Slot9", Integer.valueOf(13));
                mapping.put("Slot10", Integer.valueOf(14));
                mapping.put("Slot11", Integer.valueOf(15));
            break;

            case MESSREIHEN_META_INFO:
                mapping = new HashMap();
                mapping.put("ValSlot1", Integer.valueOf(9));
                mapping.put("ValSlot2", Integer.valueOf(10));
                mapping.put("ValSlot3", Integer.valueOf(11));
                mapping.put("ValSlot4", Integer.valueOf(12));
                mapping.put("ValSlot5", Integer.valueOf(13));
                
                extras = new HashMap<String, Integer>();
                // Total element counts: 15 for a complete meta-info line and 11 for a line with an
                // error.
                extras.put(FULL_ELEMENT_COUNT_NORMAL, Integer.valueOf(15));   // gesamt anzahl der elemente
                extras.put(FULL_ELEMENT_COUNT_ERROR, Integer.valueOf(11));   // gesamt anzahl der elemente
            break;

            case MESSREIHEN_STATISTICS_LINE:
                mapping = new HashMap();

                mapping.put("Slot1", Integer.valueOf(5));
                mapping.put("Slot2", Integer.valueOf(6));
                mapping.put("Slot3", Integer.valueOf(7));
                mapping.put("Slot4", Integer.valueOf(8));
                mapping.put("Slot5", Integer.valueOf(9));
            break;
        }
    }

    public AmlogVersion getAmlogVersion() {
        return amlogVersion;
    }

    /**
     *
     * @param slot is 1-based
     * @return the element position, or null if there is none
     */
    public Integer getElementPositionForSlot(int slot) {
        String slotName = null;
        Integer position = null;
        // Builds the key from the line type's prefix and the slot number. Slot 3 on a meta-info
        // mapper looks up ValSlot3 and returns 11; slot 0, slot 12 on a data line, or any slot on
        // a NONE mapper returns null.
        switch (mappingType) {
            case MESSREIHEN_DATA_LINE:
                slotName = "Slot" + slot;
                position = mapping.get(slotName);
                break;
            case MESSREIHEN_META_INFO:
                slotName = "ValSlot" + slot;
                position = mapping.get(slotName);
                break;

            case MESSREIHEN_STATISTICS_LINE:
                slotName = "Slot" + slot;
                position = mapping.get(slotName);
                break;
        }
        return position;
    }

    public int getCountOfElements() {
        // Number of mapped slots: 11 for data lines and 5 for meta-info and statistics lines; on a
        // NONE mapper, mapping is null and this throws NullPointerException.
        return mapping.size();
    }

    public int getVersionDependendValueOf(String fullElementCount) {
        // Valid only on a meta-info mapper and with one of the two FULL_ELEMENT_COUNT keys; any
        // other type or key gives null, and the unboxing throws NullPointerException.
        return extras.get(fullElementCount).intValue();
    }

    // static helper methods to handle the different protocol versions

    public static ArrayList<SensorType> getSensorTypeMap(AmlogVersion amlogversion) {
        // Null for a null version and empty for any version other than 1. For version 1, the order
        // TEMP, HUMIDITY, AXL matches series indices 0, 1, 2 in the series maps below.
        ArrayList<SensorType> list = null;
        if (amlogversion != null) {
            list = new ArrayList<SensorType>();
            switch (amlogversion.getProtocolVersion()) {
                case 1:
                    list.add(SensorType.TEMP);
                    list.add(SensorType.HUMIDITY);
                    list.add(SensorType.AXL);
                break;
            }
        }
        return list;
    }

    public static HashMap<Integer,String> getSeriesToSlotMap(AmlogVersion amlogversion) {
        // Series indices point at data-line slot names, which a data-line mapper turns into
        // positions: series 0 reads Slot6, which is element 10. Returns null for a null version
        // and an empty map for versions other than 1.
        HashMap<Integer, String> list = null;
        if (amlogversion != null) {
            list = new HashMap<Integer, String>();
            switch (amlogversion.getProtocolVersion()) {
                case 1:
                    list.put(Integer.valueOf(0), "Slot6");      // temperature from slot 6
                    list.put(Integer.valueOf(1), "Slot7");      // humidity from slot 7
                    list.put(Integer.valueOf(2), "Slot5");      // acceleration from slot 5
                break;
            }
        }
        return list;
    }

    public static String getHeaderLineForCSV(AmlogVersion amlogversion, ArrayList<String> units) {
        // Gives the date, temperature, humidity and acceleration column titles, each followed by a
        // semicolon, then a newline. It is empty when the version is not 1 or no context or
        // resources exist, and the version must not be null.
        String columnName = "";
        switch (amlogversion.getProtocolVersion()) {
            case 1:
                {
                    Context c = AmlogApplication.getContext();
                    if (c != null) {
                        Resources res = c.getResources();
                        if (res != null) {
                            columnName = res.getString(R.string.log_file_column_date);
                            columnName += ";";
                            columnName += res.getString(R.string.log_file_column_temp);
                            columnName += ";";
                            columnName += res.getString(R.string.log_file_column_humidity);
                            columnName += ";";
                            columnName += res.getString(R.string.log_file_column_axl);
                            columnName += ";\n";
                        }
                    }
                }
            break;
        }
        return columnName;
    }

    public static HashMap<Integer, String> getSeriesToUnitResourceMap(AmlogVersion amlogversion) {
        // Resolves series indices 0, 1 and 2 to unit strings. Stays null for versions other than 1
        // or when the context or resources are missing, whereas getSeriesToSlotMap gives an empty
        // map in those cases.
        HashMap<Integer, String> list = null;
        switch(amlogversion.getProtocolVersion()) {
            case 1:
            {
                Context c = AmlogApplication.getContext();
                if (c != null) {
                    Resources res = c.getResources();
                    if (res != null) {
                        list = new HashMap<Integer, String>();
                        list.put(Integer.valueOf(0), res.getString(R.string.unit_temperature));
                        list.put(Integer.valueOf(1), res.getString(R.string.unit_humidity));
                        list.put(Integer.valueOf(2), res.getString(R.string.unit_acceleration));
                    }
                }
            }
        }
        return list;
    }

    public static String getMinMaxValueLines(MessreihenMetaInfo messreihenMetaInfo, Resources res) {
        String infoLine = "";
        // Produces five lines: minimum and maximum temperature, minimum and maximum humidity, and
        // only a maximum for acceleration, each written as label, sensor name, colon, value and
        // unit. Empty when res is null or the version is not 1.
        switch (messreihenMetaInfo.getVersion().getProtocolVersion()) {
            case 1:
                if (res != null) {
                    String minValue = res.getString(R.string.label_csv_header_min_value);
                    String maxValue = res.getString(R.string.label_csv_header_max_value);
                    infoLine += minValue + res.getString(R.string.sensortype_gui_string_temp)
                            + ": " + messreihenMetaInfo.getMinTemp()+ res.getString(R.string.unit_temperature) + "\n";
                    infoLine += maxValue + res.getString(R.string.sensortype_gui_string_temp)
                            + ": " + messreihenMetaInfo.getMaxTemp() + res.getString(R.string.unit_temperature) + "\n";

                    infoLine += minValue + res.getString(R.string.sensortype_gui_string_humidity)
                            + ": " + messreihenMetaInfo.getMinFeuchte() + res.getString(R.string.unit_humidity) + "\n";
                    infoLine += maxValue + res.getString(R.string.sensortype_gui_string_humidity)
                            + ": " +  messreihenMetaInfo.getMaxFeuchte() + res.getString(R.string.unit_humidity) + "\n";

                    infoLine += maxValue + res.getString(R.string.sensortype_gui_string_axl)
                            + ": " +  messreihenMetaInfo.getMaxAxel() + res.getString(R.string.unit_acceleration) + "\n";
                }
            break;
        }
        return infoLine;
    }

    public static String getHeaderLineForValueView(AmlogVersion amlogversion, ArrayList<String> units) {
        String columnName = "";
        switch (amlogversion.getProtocolVersion()) {
            case 1:
            {
                Context c = AmlogApplication.getContext();
                if (c != null) {
                    Resources res = c.getResources();
                    if (res != null) {
                        columnName = res.getString(R.string.log_file_column_date);

                        // insert spaces behind the date field, pad to 20 spaces
                        int insertSpaces = Math.max(20 + 1// for the space between
                                - columnName.length(), 0);
                        int i=1;    // 1-based
                        while (i <= insertSpaces) {
                            columnName += " ";
                            i++;
                        }
                        columnName += " | ";    // a vertical field separator (space/pipe/space)

                        columnName += res.getString(R.string.log_file_column_temp);
                        columnName += " | ";    // a vertical field separator (space/pipe/space)

                        columnName += res.getString(R.string.log_file_column_humidity);
                        columnName += " | ";    // a vertical field separator (space/pipe/space)

                        columnName += res.getString(R.string.log_file_column_axl);
                    }
                }
            }
            break;
        }
        return columnName;
    }
}
