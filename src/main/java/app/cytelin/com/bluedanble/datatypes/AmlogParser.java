/*
 * Holds one text constant, the German phrase for an unknown command.
 */
package app.cytelin.com.bluedanble.datatypes;

public class AmlogParser {
	public final static String AMLOG_UNKNOWN_COMMAND_CORE_STRING = "UNBEKANNTER BEFEHL";
}
