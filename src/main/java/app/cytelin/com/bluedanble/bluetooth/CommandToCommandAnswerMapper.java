/*
 * Derives, from a sent command line, the prefix its answer is expected to carry, testing patterns
 * in a fixed order where the first match wins.
 */
package app.cytelin.com.bluedanble.bluetooth;

public class CommandToCommandAnswerMapper {

    private static final String DATEN_AUSLESEN_ANSWER = "DATEN_AUSLESEN";
    private static final String MESSREIHEN_LISTE_ANSWER = "MESSREIHEN_LISTE";
    private static final String ALARM_LISTE_ANSWER = "ALARM_LISTE_DER_MESSREIHE";
    public static final String SET_DATE_ANSWER = "DATUM";
    public static final String SET_TIME_ANSWER = "UHRZEIT";
    public static final String GET_VERSION_ANSWER = "VERSION";

    public String getAnswer(String commandSend)
    {
        // Matches are case-sensitive. B28, B39, dt, zt and ver are replaced in place, so "B28 3"
        // gives "DATEN_AUSLESEN: 3", while an unmatched line such as "abc" just gains a colon:
        // "abc:".
        return commandSend.equals("B38") ? DATEN_AUSLESEN_ANSWER + ":"
                : commandSend.contains("B28") ? commandSend.replace("B28", DATEN_AUSLESEN_ANSWER + ":")
                : commandSend.equals("B37") || commandSend.equals("B37 0") ? MESSREIHEN_LISTE_ANSWER + ":"
                : commandSend.contains("B37") ? MESSREIHEN_LISTE_ANSWER + ":"
                : commandSend.contains("B39") ? commandSend.replace("B39", ALARM_LISTE_ANSWER + ":")
                : commandSend.contains("dt") ? commandSend.replace("dt", SET_DATE_ANSWER + ":")
                : commandSend.contains("zt") ? commandSend.replace("zt", SET_TIME_ANSWER + ":")
                : commandSend.contains("ver") ? commandSend.replace("ver", GET_VERSION_ANSWER + ":")
                : commandSend + ":";
    }

}
