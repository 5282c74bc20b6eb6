/*
 * Updates an operating-mode byte from a message Bundle, using bit positions looked up by name in
 * an EEPROM map. invoke returns the byte with up to three bits changed; a bit is touched only when
 * its message key is present and the map holds its position, otherwise it keeps its incoming
 * value.
 */
package app.cytelin.com.bluedanble.Utilities;

import android.os.Bundle;

import app.cytelin.com.bluedanble.remote_service.MessageKey;

import java.util.Map;

public class TwoChannelBetriebsmodusApplier {
    private Bundle messageData;
    private Map<String, Integer> eepromMap;
    private byte newBetriebsmodus;

    public TwoChannelBetriebsmodusApplier(Bundle messageData, Map<String, Integer> eepromMap, byte newBetriebsmodus) {

        this.messageData = messageData;
        this.eepromMap = eepromMap;
        this.newBetriebsmodus = newBetriebsmodus;
    }

    public byte invoke() {
        if (messageData.containsKey(MessageKey.SENSOR_1.toString()) && eepromMap.get("SensorType1ChannelBit1")!=null) {
            if (messageData.getBoolean(MessageKey.SENSOR_1.toString())){
                // A true SENSOR flag clears the bit and false sets it; with position 2, 0b00000110
                // and true give 0b00000010.
                newBetriebsmodus = (byte) (newBetriebsmodus & (~(1<<eepromMap.get("SensorType1ChannelBit1"))));
            }else{
                newBetriebsmodus = (byte) (newBetriebsmodus | (1<<eepromMap.get("SensorType1ChannelBit1")));
            }
        }
        if (messageData.containsKey(MessageKey.SENSOR_2.toString()) && eepromMap.get("SensorType1ChannelBit2")!=null) {
            if (messageData.getBoolean(MessageKey.SENSOR_2.toString())){
                newBetriebsmodus = (byte) (newBetriebsmodus & (~(1<<eepromMap.get("SensorType1ChannelBit2"))));
            }else{
                newBetriebsmodus = (byte) (newBetriebsmodus | (1<<eepromMap.get("SensorType1ChannelBit2")));
            }
        }
        if (messageData.containsKey(MessageKey.GRENZWERT_NUTZEN_ON.toString()) && eepromMap.get("GrenzwertNutzenBit")!=null) {
            if (messageData.getBoolean(MessageKey.GRENZWERT_NUTZEN_ON.toString())){
                // Unlike the sensor flags, true sets this bit and false clears it.
                newBetriebsmodus = (byte) (newBetriebsmodus | (1<<eepromMap.get("GrenzwertNutzenBit")));
            }else{
                newBetriebsmodus = (byte) (newBetriebsmodus & (~(1<<eepromMap.get("GrenzwertNutzenBit"))));
            }
        }
        // The casts keep only the low eight bits, so a position above 7 leaves the result
        // unchanged.
        return newBetriebsmodus;
    }
}
