/*
 * Classifies a device reply to a set-time command by searching its ASCII rendering for the
 * expected answer text or the "UNBEKANNTER BEFEHL" marker, and returns a SetTimeParseResult with
 * the outcome and any error text. The outcome is also kept in a static field that getSetTimeResult
 * reads, so it reflects whichever parse call ran last across all callers.
 */
package app.cytelin.com.bluedanble.bluetooth.commandparser;

import android.util.Log;

import app.cytelin.com.bluedanble.Utilities.HexAsciiHelper;
import app.cytelin.com.bluedanble.datatypes.AmlogParser;
import app.cytelin.com.bluedanble.datatypes.AmlogVersion;

public class SetTimeParser extends AmlogParser
{
    private static final String TAG = SetTimeParser.class.getSimpleName();
    /**
     * Shared by all calls and null until parse has run once.
     */
    private static Result setTimeResult;

    public enum Result
    {
        OK,
        UNPARSEABLE,
        UNBEKANNTER_BEFEHL
    }


    public static SetTimeParseResult parse(byte[] payload, String expectedCommandAnswer, AmlogVersion amlogVersion)
    {
        String bytes2String = "";
        logBytesAsString(payload, bytes2String);

        SetTimeParseResult parseResult = new SetTimeParseResult();
        // The CRC flag is set to true before any check runs; no checksum is computed here.
        parseResult.setCRCOK(true);

        String answerString = HexAsciiHelper.bytesToAsciiInvisbilesToSpace(payload);

        // The expected answer is tested first, so a payload containing both it and the
        // unknown-command marker counts as OK.
        if (answerString.contains(expectedCommandAnswer))
        {
            setTimeResult = Result.OK;
        }
        else if (answerString.contains("UNBEKANNTER BEFEHL"))
        {
            setTimeResult = Result.UNBEKANNTER_BEFEHL;
            parseResult.addError("Unbekannter Befehl");
        }
        else
        {
            setTimeResult = Result.UNPARSEABLE;
            parseResult.addError("Nicht erkennbare korrekte Antwort");
        }

        parseResult.setIsCommandAnswerOK((setTimeResult == Result.OK) ? true : false);

        Log.e(TAG, "setTimeResult=" + setTimeResult.toString());
        return parseResult;
    }

    /**
     * Appends each byte as a signed decimal number plus ", " and writes a verbose log line each
     * time the buffer passes 60 characters, then restarts with an empty buffer.
     */
    private static void logBytesAsString(byte[] payload, String bytes2String)
    {
        for (byte byteValue : payload)
        {
            bytes2String += byteValue + ", ";
            if (bytes2String.length() > 60)
            {
                Log.v(TAG, bytes2String);
                bytes2String = "";
            }
        }
    }

    public static Result getSetTimeResult()
    {
        return setTimeResult;
    }
}
