/*
 * Maps the tag names used for dynamic values in the user interface to slot names, with the set of
 * pairs chosen by the mapper type given to the constructor. The meta-info type maps five min/max
 * tags to ValSlot1 through ValSlot5, and the data-line type maps three live values; getSlotFor
 * then looks a tag up in that map.
 */
package app.cytelin.com.bluedanble.datatypes;

import java.util.HashMap;

/**
 * Baut eine Beziehung zwischen DynamicValue-tags im Frontend und den Directory-Slots
 */
public class GUIDynamicValuesMapper {

    /**
     * Version des Java Codes für den Amlog.
     */
    private final AmlogVersion version;

    /**
     * Daten die vom Amlog angefordert wird.
     */
    private final DynamicValuesMapper slotToTableMapper;

    private HashMap<String, String> guiTagToSlotMapper;

    public final static String GUI_VALUE_MIN_HUMIDITY = "MinHumidity";
    public final static String GUI_VALUE_MAX_HUMIDITY = "MaxHumidity";
    public final static String GUI_VALUE_MIN_TEMPERATURE = "MinTemperature";
    public final static String GUI_VALUE_MAX_TEMPERATURE = "MaxTemperature";
    public final static String GUI_VALUE_MAX_AXEL = "MaxAxel";

    public final static String GUI_VALUE_HUMIDITY = "Humidity";
    public final static String GUI_VALUE_TEMPERATURE = "Temperature";
    public final static String GUI_VALUE_SHOCK = "Shock";

    public GUIDynamicValuesMapper(AmlogVersion version, DynamicValuesMapperType dynamicValuesMapperType, DynamicValuesMapper slotToTableMapper) {
        this.version = version;
        this.slotToTableMapper = slotToTableMapper;

        guiTagToSlotMapper = new HashMap<>();

        version.getProtocolVersion();
        // Any other mapper type leaves the map empty, so every lookup returns null.
        switch (dynamicValuesMapperType) {
            case MESSREIHEN_META_INFO:
                guiTagToSlotMapper.put(GUI_VALUE_MIN_HUMIDITY, "ValSlot1");
                guiTagToSlotMapper.put(GUI_VALUE_MAX_HUMIDITY, "ValSlot2");
                guiTagToSlotMapper.put(GUI_VALUE_MIN_TEMPERATURE, "ValSlot3");
                guiTagToSlotMapper.put(GUI_VALUE_MAX_TEMPERATURE, "ValSlot4");
                guiTagToSlotMapper.put(GUI_VALUE_MAX_AXEL, "ValSlot5");
                break;

            // Data lines use other slot names than meta info: Temperature maps to Slot6 here,
            // while MinTemperature exists only for meta info.
            case MESSREIHEN_DATA_LINE:
                guiTagToSlotMapper.put(GUI_VALUE_TEMPERATURE, "Slot6");
                guiTagToSlotMapper.put(GUI_VALUE_HUMIDITY, "Slot7");
                guiTagToSlotMapper.put(GUI_VALUE_SHOCK, "Slot5");
                break;
        }
    }

    public AmlogVersion getVersion() {
        return version;
    }

    /**
     * Returns null for a tag not put for this mapper type, for example MinHumidity on a data-line
     * mapper.
     */
    public String getSlotFor(String guiTag) {
        return guiTagToSlotMapper.get(guiTag);
    }

}
