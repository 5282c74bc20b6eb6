/*
 * Names the bundle keys, gives each a fixed integer ID, and turns an ID back into its key through
 * a map that the first fromInt call builds. Any ID that no key uses gives NONE.
 */
package app.cytelin.com.bluedanble.remote_service;

import java.util.HashMap;

/**
 * Schlüssel, mit denen man die Daten eines Bundles aus einem Event anfragen kann
 */
public enum MessageKey {
	/**
	 * The IDs run from 0 to 69 in declaration order, one per constant. If two constants shared an
	 * ID, the one declared later would replace the earlier one in the fromInt map.
	 */
	NONE(0), MESSAGE_TYPE(1), SERVICE_STATE(2), UPDATE_SERVICE_LOG(3), REQUESTING_ACTIVITY(4), EVENT_TIME_STAMP(5), SCANNED_BLE_DEVICE(
			6), BLE_DEVICE_ADDRESS(7), BLE_DEVICE_SERIAL_NUMBER(8), BLE_ONLINE_LOGGING_ERROR(9), BLE_ONLINE_LOGGING_VALUE(
					10), BLE_ONLINE_LOGGING_VALUES(11), TEST_SEND_MESSAGE(12), FILE_INFO_LIST(13), FILE_INFO(14), TEMP_LOG_FILE_PATH(
							15), LOG_FILE_TEXT(16), LOG_FILE_DATA(17), BLE_STATUS_INFORMATION(18), MAX_COUNT_OF_VALUES(
									19), ONLINE_LOG_VALUES_REQUEST_FIRST_PAKET_NUMBER(20),
                    BLE_SPECIAL_STATUS_INFORMATION(21), START_TIME(22), VERZOEGERUNGSZEIT(23), ABTASTRATE(24), BLE_DATA_LOGGING_ERROR(25),SENSOR_1(26),SENSOR_2(27),BETRIEBSMODUS(28), BATTERY_STATE(29),
					MESSREIHEN_NAME(30), GRENZWERT_NUTZEN_ON(31), BLOCK_ADDRESS(32), WORD_ADDRESS(33), LIMITS(34), LIMITS_LIST(35), BYTE_ARRAY(
					36), SEND_MESSAGE_RETRY_COUNT(37),
					MESSAGE_DATA(38), SCANNED_BLE_DEVICES_LIST(39), DURATION(40), AF_COUNT(41), ONLINE_RECORDING_IS_RUNNING(42), SAVE_ONLINE_MESSREIHE(
					43), RECONNECT_RETRY_COUNT(44), RECONNECT_MAX_RETRY_COUNT(45), MESSREIHE_DELETION_RESULT(46), MESSREIHE_DELETION_ERROR(
					47), NEW_ALIAS_NAME(48), CHANGE_ALIAS_NAME_ERROR(49), REQUEST_CALIBRATION_DENIED(50), CALIBRATION(51), SONA_LOGGER_BUCKET_HEIGHT(
					52), SONA_LOGGER_NEW_MAX_BUCKET_HEIGHT(53), REQUEST_CHANGE_MAX_HEIGHT_DENIED(54), BLE_NEW_BUCKET_HEIGHT(
					55), CALLING_ACTIVITY(56), META_DATA_MESSREIHE(57), SIMPLE_ERROR(58), COMPLETE_COMMAND_LINE(59), EXACT_COMMAND(
					60), LINE_FROM(61), LINE_TO(62), MESSREIHEN_META_INFO_LIST(63), MESSREIHEN_ID(64), SERVICE_IS_CONNECTED(
					65), AMLOG_COMMAND(66), MESSREIHEN_NUMMER(67), ALARM_META_INFO_LISTE(68), ALARM_META_INFO(69);

	/**
	 * Maps each ID to its key. It stays null until the first fromInt call fills it.
	 */
	private static HashMap<Integer, MessageKey> cachedValues = null;

	/**
	 * @return ID für das Enum
	 */
	public int getID() {
		return id;
	}

	/**
	 * The value that getID returns and that fromInt looks up.
	 */
	private final int id;

	MessageKey(int id) {
		this.id = id;
	}

	/**
	 * Methode, um anhand der ID den entsprechenden Enum wieder zu erhalten
	 * 
	 * @param id
	 *            ID, die den Informationen zugeordnet wurde
	 * 
	 * @return Enum oder NONE, falls er nicht vergeben wurde
	 */
	public static MessageKey fromInt(int id) {
		// The map is built on first use and then reused for every later lookup.
		if (cachedValues == null) {
			cachedValues = new HashMap<Integer, MessageKey>();
			for (MessageKey val : MessageKey.values()) {
				cachedValues.put(val.getID(), val);
			}
		}
		// Example: fromInt(14) gives FILE_INFO, while fromInt(99) finds no entry and gives NONE,
		// which is the same result as fromInt(0).
		return cachedValues.get(Integer.valueOf(id)) != null ? cachedValues.get(Integer.valueOf(id))
				: MessageKey.NONE;
	}
}
