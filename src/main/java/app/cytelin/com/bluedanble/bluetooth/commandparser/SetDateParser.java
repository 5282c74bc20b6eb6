/*
 * Decides from the device's reply to the set-date request whether the command was accepted. It
 * uses the same text checks as GetVersionParser but does no version lookup. Each call stores its
 * outcome in a static field read by getSetDateResult, which is null until the first parse.
 */
package app.cytelin.com.bluedanble.bluetooth.commandparser;

import android.util.Log;

import app.cytelin.com.bluedanble.Utilities.HexAsciiHelper;
import app.cytelin.com.bluedanble.datatypes.AmlogParser;
import app.cytelin.com.bluedanble.datatypes.AmlogVersion;

/**
 * Stateless parser for SetDate command.
 */
public class SetDateParser extends AmlogParser {
    private static final String TAG = SetDateParser.class.getSimpleName();

    public enum Result {
        OK,
        UNPARSEABLE,
        UNBEKANNTER_BEFEHL
    }

    private static Result setDateResult = null;

    public static Result getSetDateResult() {
        return setDateResult;
    }

    public static SetDateParseResult parse(final byte[] payload, String expectedCommandAnswer, AmlogVersion amlogVersion) {
        String lineOfBytes = "";
        logBytesAsString(payload, lineOfBytes);

        SetDateParseResult result = new SetDateParseResult();

        // There is no CRC on this reply, so it is marked OK before any check.
        result.setCRCOK(true);

        String data = HexAsciiHelper.bytesToAsciiInvisbilesToSpace(payload);

        if (data.contains(expectedCommandAnswer)) {
           setDateResult =  Result.OK;
        } else if (data.contains("UNBEKANNTER BEFEHL")) {
            setDateResult = Result.UNBEKANNTER_BEFEHL;
            result.addError("Unbekannter Befehl");
        } else {
            setDateResult = Result.UNPARSEABLE;
            result.addError("Nicht erkennbare korrekte Antwort");
        }


        result.setIsCommandAnswerOK(setDateResult == Result.OK  ? true : false);


        Log.e(TAG, "setDateResult=" + setDateResult.toString());
        return result;
    }

    /**
     * Prints the payload as signed decimal bytes, one log line each time the buffer grows past 60
     * characters.
     */
    private static void logBytesAsString(byte[] payload, String lineOfBytes) {
        for(byte b : payload) {
            lineOfBytes += (b + ", ");
            if (lineOfBytes.length() > 60) {
                Log.v(TAG, lineOfBytes);
                lineOfBytes = "";
            }
        }
    }
}
