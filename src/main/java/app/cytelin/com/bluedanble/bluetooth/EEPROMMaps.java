/*
 * Builds per-logger lookup tables that map named keys to positions and settings in a logger's
 * EEPROM read buffer. Each factory fills a fresh HashMap, converts byte addresses into buffer
 * indices through calcIndexForHexAddress, and returns the map wrapped as unmodifiable, so a
 * caller's put or remove throws UnsupportedOperationException. All factories share the key
 * constants below, but not every factory stores every key. The temperature map has no channel
 * bits, EXTRA_SPACE or second limit sensor type, so get on those keys returns null, which throws
 * when unboxed into an int. Values mix converted buffer indices, raw numbers and small offsets, so
 * a key's unit depends on how its entry is built.
 */
package app.cytelin.com.bluedanble.bluetooth;

import app.cytelin.com.bluedanble.Utilities.HexAsciiHelper;
import app.cytelin.com.bluedanble.datatypes.LoggerType;
import app.cytelin.com.bluedanble.datatypes.SensorType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class EEPROMMaps {

    /**
     * These are the map keys used by every factory. Entries are found by string equality, so two
     * constants with the same text would overwrite each other in a map.
     */
    public static final String MESSWERTE = "Messwerte";
    public static final String BETRIEBSMODUS="Betriebsmodus";
    public static final String STATUSBITS="Statusbits";
    public static final String MESSREIHENNAME_LINE_1="MessreihennameLine1";
    public static final String MESSREIHENNAME_LINE_2="MessreihennameLine2";
    public static final String START_TIME="StartTime";
    /**
     * These are offsets, not buffer indices: each factory gives the six start-time fields the
     * positions 0 to 5 in its own order.
     */
    public static final String START_TIME_SECONDS_OFFSET="OffsetToStartTimeBeginAddressForSeconds";
    public static final String START_TIME_MINUTES_OFFSET="OffsetToStartTimeBeginAddressForMinutes";
    public static final String START_TIME_HOURS_OFFSET="OffsetToStartTimeBeginAddressForHours";
    public static final String START_TIME_DAY_OFFSET="OffsetToStartTimeBeginAddressForDay";
    public static final String START_TIME_MONTH_OFFSET="OffsetToStartTimeBeginAddressForMonth";
    public static final String START_TIME_YEAR_OFFSET="OffsetToStartTimeBeginAddressForYear";
    public static final String START_TIME_OFFSET_BIT_TO_SECONDS ="BitOffsetToStartTimeSecondsValue";
    public static final String SENSOR_TYPE_CHANNEL_1_BIT = "SensorType1ChannelBit1";
    public static final String SENSOR_TYPE_CHANNEL_2_BIT = "SensorType1ChannelBit2";
    public static final String GRENZWERT_NUTZEN_BIT = "GrenzwertNutzenBit";
    public static final String LIMITS_ADDRESS = "GrenzwerteAddress";
    public static final String LIMITS_SENSOR_TYPE_1 = "GrenzwertSensorTyp1";
    public static final String LIMITS_SENSOR_TYPE_2 = "GrenzwertSensorTyp2";
    /**
     * Like the start-time offsets, these six are positions 0 to 5, in seconds-first order in every
     * map.
     */
    public static final String LIMITS_START_TIME="GrenzwertZeitBeiErsterUeberschreitung";
    public static final String LIMITS_START_TIME_SECONDS_OFFSET="GWFireStartTimeSecondsOffset";
    public static final String LIMITS_START_TIME_MINUTES_OFFSET="GWFireStartTimeMinutesOffset";
    public static final String LIMITS_START_TIME_HOURS_OFFSET="GWFireStartTimeHourssOffset";
    public static final String LIMITS_START_TIME_DAY_OFFSET="GWFireStartTimeDaysOffset";
    public static final String LIMITS_START_TIME_MONTH_OFFSET="GWFireStartTimeMonthsOffset";
    public static final String LIMITS_START_TIME_YEAR_OFFSET="GWFireStartTimeYearOffset";
    public static final String CALIBRATION_ADDRESS = "CalibrationDatenBeginnAddress";
    public static final String LIMITS_AF_INDEX = "LimitByteIndexInAFDataFirstValue";
    public static final String EXTRA_SPACE = "ExtraSpaceForLoggerSpecifics";
    public static final String MESSREIHENNAME_ADDRESS_IN_LOGGER = "MessreihennameAddress";
    public static final String NACHKOMMASTELLEN_DIVIDER = "NachkommastellenDividend";
    public static final String MINIMAL_BYTEZAHL_FUER_PAKET = "MinimalBytezahlFuerPaket";
    public static final String VERZOERGUNGSZEIT_HIGHBYTE = "VerzoegerungszeitHB";
    public static final String VERZOERGUNGSZEIT_MIDBYTE = "VerzoegerungszeitMB";
    public static final String VERZOERGUNGSZEIT_LOWBYTE = "VerzoegerungszeitLB";
    public static final String ABTASTRATE = "Abtastrate";


    /**
     * Both tables are built once, when the class loads, by the factories in the static blocks;
     * every other factory call creates a new map.
     */
    private static final Map<String,Integer> CLIMA_MAP;

    static {
        CLIMA_MAP = createMapForClimaLogger();
    }

    private static final Map<String,Integer> TEMP_MAP;

    static {
        TEMP_MAP = createMapForTempLogger();
    }





    /**
     * In the temperature logger layout, measurements start at address 0x40 (64), which becomes
     * index 96 (64 / 8 = 8 rows, 8 * 12 + 0). The start time sits at index 0, and its bytes are
     * ordered day, month, year, hours, minutes, seconds, which is the reverse of the limit-time
     * order below.
     */
    public static Map<String, Integer> createMapForTempLogger() {


        Map<String,Integer> map = new HashMap<>();

        map.put(MESSWERTE,calcIndexForHexAddress("40"));
        map.put(BETRIEBSMODUS,calcIndexForHexAddress("0D"));
        map.put(STATUSBITS,calcIndexForHexAddress("0C"));
        map.put(MESSREIHENNAME_LINE_1,calcIndexForHexAddress("10"));
        map.put(MESSREIHENNAME_LINE_2,calcIndexForHexAddress("18"));
        map.put(START_TIME,calcIndexForHexAddress("00"));
        // The value is 0 here and 128 in the other three maps.
        map.put(START_TIME_OFFSET_BIT_TO_SECONDS,0);

        map.put(START_TIME_SECONDS_OFFSET,5);
        map.put(START_TIME_MINUTES_OFFSET,4);
        map.put(START_TIME_HOURS_OFFSET,3);
        map.put(START_TIME_DAY_OFFSET,0);
        map.put(START_TIME_MONTH_OFFSET,1);
        map.put(START_TIME_YEAR_OFFSET,2);

        map.put(LIMITS_START_TIME_SECONDS_OFFSET,0);
        map.put(LIMITS_START_TIME_MINUTES_OFFSET,1);
        map.put(LIMITS_START_TIME_HOURS_OFFSET,2);
        map.put(LIMITS_START_TIME_DAY_OFFSET,3);
        map.put(LIMITS_START_TIME_MONTH_OFFSET,4);
        map.put(LIMITS_START_TIME_YEAR_OFFSET,5);

        map.put(GRENZWERT_NUTZEN_BIT,3);
        // This value is stored raw, not passed through calcIndexForHexAddress. 48 equals the index
        // that address 0x20 yields (4 rows * 12), which is the same slot as LIMITS_START_TIME.
        map.put(LIMITS_ADDRESS,48);
        map.put(LIMITS_AF_INDEX,72);
        map.put(LIMITS_SENSOR_TYPE_1,SensorType.TEMP.getID());

        map.put(LIMITS_START_TIME,calcIndexForHexAddress("20"));

        // The raw 16 here sits next to MESSREIHENNAME_LINE_1, which holds the converted index 24
        // for the same address 0x10.
        map.put(MESSREIHENNAME_ADDRESS_IN_LOGGER,16);
        map.put(ABTASTRATE,calcIndexForHexAddress("09"));
        // Addresses 6 and 7 stay indices 6 and 7, but 8 starts the second row and becomes 12, so
        // the three delay bytes are not adjacent in the buffer.
        map.put(VERZOERGUNGSZEIT_HIGHBYTE,calcIndexForHexAddress("6"));
        map.put(VERZOERGUNGSZEIT_MIDBYTE,calcIndexForHexAddress("7"));
        map.put(VERZOERGUNGSZEIT_LOWBYTE,calcIndexForHexAddress("8"));
        // The value is 100 for this logger and 10 in the other three maps.
        map.put(NACHKOMMASTELLEN_DIVIDER,100);
        // The value is 64 here and 88 in the other three maps.
        map.put(MINIMAL_BYTEZAHL_FUER_PAKET,64);
        return Collections.unmodifiableMap(map);
    }

    /**
     * Measurements at address 0x56 (86) map to index 126: 86 / 8 gives 10 rows with remainder 6,
     * and 10 * 12 + 6 = 126. The start time and the limit time both point at 0x50 (80), index 120,
     * and both use seconds-first offsets.
     */
    public static Map<String, Integer> createMapForClimaLogger() {

        Map<String,Integer> map = new HashMap<>();

        map.put(MESSWERTE,calcIndexForHexAddress("56"));
        map.put(BETRIEBSMODUS,calcIndexForHexAddress("0D"));
        map.put(STATUSBITS,calcIndexForHexAddress("0C"));
        map.put(MESSREIHENNAME_LINE_1,calcIndexForHexAddress("10"));
        map.put(MESSREIHENNAME_LINE_2,calcIndexForHexAddress("18"));
        map.put(START_TIME,calcIndexForHexAddress("50"));
        map.put(START_TIME_OFFSET_BIT_TO_SECONDS,128);

        map.put(START_TIME_SECONDS_OFFSET,0);
        map.put(START_TIME_MINUTES_OFFSET,1);
        map.put(START_TIME_HOURS_OFFSET,2);
        map.put(START_TIME_DAY_OFFSET,3);
        map.put(START_TIME_MONTH_OFFSET,4);
        map.put(START_TIME_YEAR_OFFSET,5);

        map.put(LIMITS_START_TIME_SECONDS_OFFSET,0);
        map.put(LIMITS_START_TIME_MINUTES_OFFSET,1);
        map.put(LIMITS_START_TIME_HOURS_OFFSET,2);
        map.put(LIMITS_START_TIME_DAY_OFFSET,3);
        map.put(LIMITS_START_TIME_MONTH_OFFSET,4);
        map.put(LIMITS_START_TIME_YEAR_OFFSET,5);

        map.put(SENSOR_TYPE_CHANNEL_1_BIT,1);
        map.put(SENSOR_TYPE_CHANNEL_2_BIT,2);

        map.put(GRENZWERT_NUTZEN_BIT,3);
        map.put(LIMITS_ADDRESS,40);
        map.put(LIMITS_AF_INDEX,60);
        map.put(LIMITS_SENSOR_TYPE_1, SensorType.HUMIDITY.getID());
        map.put(LIMITS_SENSOR_TYPE_2,SensorType.TEMP.getID());

        map.put(LIMITS_START_TIME,calcIndexForHexAddress("50"));


        // This entry exists only in the three two-channel maps, not in the temperature map.
        map.put(EXTRA_SPACE, 32);

        map.put(MESSREIHENNAME_ADDRESS_IN_LOGGER,16);
        map.put(ABTASTRATE,calcIndexForHexAddress("09"));
        map.put(VERZOERGUNGSZEIT_HIGHBYTE,calcIndexForHexAddress("6"));
        map.put(VERZOERGUNGSZEIT_MIDBYTE,calcIndexForHexAddress("7"));
        map.put(VERZOERGUNGSZEIT_LOWBYTE,calcIndexForHexAddress("8"));
        map.put(NACHKOMMASTELLEN_DIVIDER,10);
        map.put(MINIMAL_BYTEZAHL_FUER_PAKET,88);
        return Collections.unmodifiableMap(map);
    }

    public static Map<String, Integer> getAdressValueMapping(LoggerType loggerType){
        return null;

    }

    // EEPROM lines hold 8 data bytes but take 12 positions in the read buffer
    public static int calcIndexForHexAddress(String hexAddress) {

        int dec = HexAsciiHelper.hexStringToInt(hexAddress);
        int row = dec/8;
        int left = dec%8;
        // Each full row of 8 addresses advances the index by 12, and each remaining address
        // advances it by one. For example, 0x0D (13) is row 1 at position 5, giving 12 + 5 = 17.
        int index = row * 12 + left;
        return index;
    }

    /**
     * This map has the same layout and values as the climate map, except that the first limit
     * sensor type is SONA.
     */
    public static Map<String, Integer> createMapForSonalogger() {
        Map<String,Integer> map = new HashMap<>();

        map.put(MESSWERTE,calcIndexForHexAddress("56"));
        map.put(BETRIEBSMODUS,calcIndexForHexAddress("0D"));
        map.put(STATUSBITS,calcIndexForHexAddress("0C"));
        map.put(MESSREIHENNAME_LINE_1,calcIndexForHexAddress("10"));
        map.put(MESSREIHENNAME_LINE_2,calcIndexForHexAddress("18"));
        map.put(START_TIME,calcIndexForHexAddress("50"));
        map.put(START_TIME_OFFSET_BIT_TO_SECONDS,128);

        map.put(START_TIME_SECONDS_OFFSET,0);
        map.put(START_TIME_MINUTES_OFFSET,1);
        map.put(START_TIME_HOURS_OFFSET,2);
        map.put(START_TIME_DAY_OFFSET,3);
        map.put(START_TIME_MONTH_OFFSET,4);
        map.put(START_TIME_YEAR_OFFSET,5);
        
        map.put(LIMITS_START_TIME_SECONDS_OFFSET,0);
        map.put(LIMITS_START_TIME_MINUTES_OFFSET,1);
        map.put(LIMITS_START_TIME_HOURS_OFFSET,2);
        map.put(LIMITS_START_TIME_DAY_OFFSET,3);
        map.put(LIMITS_START_TIME_MONTH_OFFSET,4);
        map.put(LIMITS_START_TIME_YEAR_OFFSET,5);

        map.put(SENSOR_TYPE_CHANNEL_1_BIT,1);
        map.put(SENSOR_TYPE_CHANNEL_2_BIT,2);

        map.put(GRENZWERT_NUTZEN_BIT,3);
        map.put(LIMITS_ADDRESS,40);
        map.put(LIMITS_AF_INDEX,60);
        map.put(LIMITS_SENSOR_TYPE_1, SensorType.SONA.getID());
        map.put(LIMITS_SENSOR_TYPE_2,SensorType.TEMP.getID());
        map.put(LIMITS_START_TIME,calcIndexForHexAddress("50"));


        map.put(EXTRA_SPACE, 32);

        map.put(MESSREIHENNAME_ADDRESS_IN_LOGGER,16);
        map.put(ABTASTRATE,calcIndexForHexAddress("09"));
        map.put(VERZOERGUNGSZEIT_HIGHBYTE,calcIndexForHexAddress("6"));
        map.put(VERZOERGUNGSZEIT_MIDBYTE,calcIndexForHexAddress("7"));
        map.put(VERZOERGUNGSZEIT_LOWBYTE,calcIndexForHexAddress("8"));
        map.put(NACHKOMMASTELLEN_DIVIDER,10);
        map.put(MINIMAL_BYTEZAHL_FUER_PAKET,88);
        return Collections.unmodifiableMap(map);
    }

    /**
     * This map is identical to the climate map entry for entry, including HUMIDITY as the first
     * limit sensor type.
     */
    public static Map<String, Integer> createMapForAxlTempLogger() {
        Map<String,Integer> map = new HashMap<>();

        map.put(MESSWERTE,calcIndexForHexAddress("56"));
        map.put(BETRIEBSMODUS,calcIndexForHexAddress("0D"));
        map.put(STATUSBITS,calcIndexForHexAddress("0C"));
        map.put(MESSREIHENNAME_LINE_1,calcIndexForHexAddress("10"));
        map.put(MESSREIHENNAME_LINE_2,calcIndexForHexAddress("18"));
        map.put(START_TIME,calcIndexForHexAddress("50"));
        map.put(START_TIME_OFFSET_BIT_TO_SECONDS,128);

        map.put(START_TIME_SECONDS_OFFSET,0);
        map.put(START_TIME_MINUTES_OFFSET,1);
        map.put(START_TIME_HOURS_OFFSET,2);
        map.put(START_TIME_DAY_OFFSET,3);
        map.put(START_TIME_MONTH_OFFSET,4);
        map.put(START_TIME_YEAR_OFFSET,5);
        
        map.put(LIMITS_START_TIME_SECONDS_OFFSET,0);
        map.put(LIMITS_START_TIME_MINUTES_OFFSET,1);
        map.put(LIMITS_START_TIME_HOURS_OFFSET,2);
        map.put(LIMITS_START_TIME_DAY_OFFSET,3);
        map.put(LIMITS_START_TIME_MONTH_OFFSET,4);
        map.put(LIMITS_START_TIME_YEAR_OFFSET,5);

        map.put(SENSOR_TYPE_CHANNEL_1_BIT,1);
        map.put(SENSOR_TYPE_CHANNEL_2_BIT,2);

        map.put(GRENZWERT_NUTZEN_BIT,3);
        map.put(LIMITS_ADDRESS,40);
        map.put(LIMITS_AF_INDEX,60);
        map.put(LIMITS_SENSOR_TYPE_1, SensorType.HUMIDITY.getID());
        map.put(LIMITS_SENSOR_TYPE_2,SensorType.TEMP.getID());
        map.put(LIMITS_START_TIME,calcIndexForHexAddress("50"));


        map.put(EXTRA_SPACE, 32);

        map.put(MESSREIHENNAME_ADDRESS_IN_LOGGER,16);
        map.put(ABTASTRATE,calcIndexForHexAddress("09"));
        map.put(VERZOERGUNGSZEIT_HIGHBYTE,calcIndexForHexAddress("6"));
        map.put(VERZOERGUNGSZEIT_MIDBYTE,calcIndexForHexAddress("7"));
        map.put(VERZOERGUNGSZEIT_LOWBYTE,calcIndexForHexAddress("8"));
        map.put(NACHKOMMASTELLEN_DIVIDER,10);
        map.put(MINIMAL_BYTEZAHL_FUER_PAKET,88);
        return Collections.unmodifiableMap(map);
    }
}
