/*
 * Decodes the device's reply to the version request into a GetVersionCommandResult. The payload is
 * turned into text with invisible characters as spaces. If the text contains the expected answer,
 * every known version name from GlobalVersions is searched for in it; otherwise it is checked for
 * the unknown-command reply. The outcome is also written to a static field that
 * getVersionCommandResult reads back, so that value reflects the most recent parse and is null
 * before the first one.
 */
package app.cytelin.com.bluedanble.bluetooth.commandparser;

import android.util.Log;

import app.cytelin.com.bluedanble.Utilities.HexAsciiHelper;
import app.cytelin.com.bluedanble.database.GlobalVersions;
import app.cytelin.com.bluedanble.datatypes.AmlogParser;
import app.cytelin.com.bluedanble.datatypes.AmlogVersion;

import java.util.Collection;

/**
 * Stateless parser for "GetVersion" command.
 */
public class GetVersionParser extends AmlogParser {
    private static final String TAG = GetVersionParser.class.getSimpleName();

    public enum Result {
        OK,
        COMMAND_RECOGNIZED_VERSION_UNKNOWN,
        UNPARSEABLE,
        UNBEKANNTER_BEFEHL
    }

    private static  Result getVersionCommandResult = null;

    public static Result getVersionCommandResult() {
        return getVersionCommandResult;
    }

    public static AmlogParserResult parse(final byte[] payload, String expectedCommandAnswer) {
        String lineOfBytes = "";
        logBytesAsString(payload, lineOfBytes);

        GetVersionCommandResult result = new GetVersionCommandResult();
        // No CRC is checked for this answer, so the flag is set up front.
        result.setCRCOK(true);

        String data = HexAsciiHelper.bytesToAsciiInvisbilesToSpace(payload);

        if (data.contains(expectedCommandAnswer)) {

            // Lets find out what kind of Device it is
            Collection<AmlogVersion> dbKnownAnswers = GlobalVersions.getAllVersionNames();
            result.setAmlogVersion(null);
            // The loop does not stop on a match, so when several known names occur in the text the
            // last one in the collection's order wins.
            for(AmlogVersion version : dbKnownAnswers) {
                if (data.contains(version.getName())) {
                    getVersionCommandResult =  Result.OK;
                    result.setAmlogVersion(version);
                }
            }
            if (result.getAmlogVersion() == null) {
                // problem.. command recognized .. but wasa version not known. Maybe a recently
                // added one in the device but never in that app.
                getVersionCommandResult =  Result.UNPARSEABLE;
                result.setAmlogVersion(null);
                result.addError("Version not recognized or still incomplete");
            }
        } else if (data.contains("UNBEKANNTER BEFEHL")) {
            getVersionCommandResult = Result.UNBEKANNTER_BEFEHL;
            result.addError("Unbekannter Befehl");
        } else {
            getVersionCommandResult = Result.UNPARSEABLE;
            result.addError("Nicht erkennbare korrekte Antwort");
        }


        // Only Result.OK marks the command answer as OK.
        result.setIsCommandAnswerOK(getVersionCommandResult == Result.OK  ? true : false);
        Log.e(TAG, "getVersionCommanResult=" + getVersionCommandResult.toString());
        return result;
    }

    /**
     * Logs the bytes as signed decimals, emitting a chunk each time the collected text passes 60
     * characters; the string argument is only a starting buffer, since changes to it stay local.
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
