package app.cytelin.com.bluedanble.bluetooth.commandparser;

import android.support.annotation.NonNull;
import android.util.Log;

import app.cytelin.com.bluedanble.Utilities.DoubleParser;
import app.cytelin.com.bluedanble.Utilities.HexAsciiHelper;
import app.cytelin.com.bluedanble.bluetooth.CRC;
import app.cytelin.com.bluedanble.datatypes.AmlogParser;
import app.cytelin.com.bluedanble.datatypes.AmlogVersion;
import app.cytelin.com.bluedanble.datatypes.DynamicValuesMapper;
import app.cytelin.com.bluedanble.datatypes.DynamicValuesMapperType;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Stateless parser for B39 command results.
 */
public class B39Parser extends AmlogParser {
    private static final String TAG = B39Parser.class.getSimpleName();

    /**
     * Parses one B39 answer: takes the text between the last "BEGINN" and the last "ENDE", splits
     * it at spaces into lines and checks each line for CRC, status, line number and fields. Every
     * line, broken or not, goes to the result. An empty token or an unrecognized command answer
     * stops parsing and returns what was collected so far; a payload without that block returns
     * an empty result with an error.
     */
    public static AmlogParserResult parse(AmlogVersion version, final  byte[] payload, String expectedCommandAnswer) {

        B39ParseResult result = new B39ParseResult();
        String data = HexAsciiHelper.bytesToAsciiInvisbilesToSpace(payload);
        String dataUpper = data.toUpperCase();
        // lastIndexOf means that if the payload holds several blocks, only the last block is
        // parsed.
        int indexOfBeginn = dataUpper.lastIndexOf("BEGINN");
        int indexOfEnde = dataUpper.lastIndexOf("ENDE");
        // An error reply or a cut-off answer has no BEGINN ... ENDE block to parse.
        if (indexOfBeginn == -1 || indexOfEnde < indexOfBeginn) {
            result.addError("No BEGINN ... ENDE block");
            return result;
        }

        String content = extractContent(dataUpper, indexOfBeginn, indexOfEnde);

        content = content + " "; // Append a space so that the parsing function can check the CRC for the last element.
        int previousIndexOfSpace = 0;
        int indexOfNextSpace = content.indexOf(' ');
        // Lines whose number cannot be read get placeholders counting down from -1 (-1, -2,
        // -3...), so each such line has its own negative key in the broken-line list.
        int lineNumber = -1;
        while (indexOfNextSpace != -1) {
            // After the first token, the substring starts at the separating space; trim() removes
            // it.
            String parsedLine = content.substring(previousIndexOfSpace, indexOfNextSpace);
            parsedLine = parsedLine.trim();

            // Exit conditions
            if (parsedLine.length() == 0) {
                // Format error. The line is empty
                // Don't try to recover, because this problem is specific to a Messreihe
                // and no longer to the general transmittion of all data.
                return result;
            }

            if (parsedLine.equals("ENDE")) {
                // Done parsing
                break;
            }
            // The check runs on the whole upper-cased payload, not on this line, so it gives the
            // same answer on every pass.
            if (!AmlogParserHelper.parseCommandAnswer(expectedCommandAnswer, result, dataUpper)) {
                // The command was not recognized... fatal error.
                return result;
            }


            ParsedDataLineResult dResult = new ParsedDataLineResult
                                            (new DynamicValuesMapper(version, DynamicValuesMapperType.MESSREIHEN_META_INFO), version);

            // A failed CRC skips all field parsing, so such a line is only recorded under the
            // current placeholder number.
            checkCRC(parsedLine, dResult);
            dResult.setLine(parsedLine);
            dResult.setLineNumber(lineNumber); // At this point no linenumber can be extracted from
            // the line.
            if (dResult.isCRCOK() == false) {

                result.addBrokenLine(lineNumber); // tja. line is broken and it knoewn
                result.addOrReplaceValue(dResult); // create unparseable data
                // Move on to the next placeholder, because this line used up the current one.
                lineNumber--;
            } else {
                // CRC is OK
                // Trust that If the sender has CRC errors that the status information will
                // be broken.
                String[] parts = parsedLine.split(";");

                // Read and store the status because this is needed for a lot of analysis
                // and decissions wheter the line is broken or not.
                // If there is enough elements they must be the needed ones.
                if (parts.length >= 5) {
                    // Get the status -> index 4
                    int status;
                    try {
                        // Field 4 is the status. A non-integer status marks the line broken under
                        // the placeholder.
                        status = Integer.parseInt(parts[4]);
                        dResult.setStatusValid(true);
                        dResult.setStatus(status);
                    } catch (NumberFormatException e) {
                        storeInfoAboutInvalidStatus(result, lineNumber, dResult);
                    }
                } else {
                    // Not enough elements there so lets assume that line data is broken
                    storeInfoAboutInvalidStatus(result, lineNumber, dResult);
                }


                // Returns the number from field 0, or the placeholder if field 0 is not an
                // integer.
                int zeilenNummer = tryParsingLineNumber(result, dResult, parts, lineNumber);
                // A negative result means the placeholder was used, so the next line gets a fresh
                // one.
                if (zeilenNummer < 0) {
                    lineNumber--;
                }
                if (dResult.isStatusValid()) {

                    // Differ between Statistik or Messwert and store result type.
                    if (isBitSet(30, dResult.getStatus())) {
                        dResult.setMessreihenType(MessreihenType.STATISTIK);
                    } else {
                        dResult.setMessreihenType(MessreihenType.MESSWERTE);
                    }


                    // The count must match exactly: 12 fields for STATISTIK, 17 for MESSWERTE.
                    if (parts.length != dResult.getType().getElementCount()) { // Is there one missing?
                        dResult.addError("Not enough or to much elements " + parts.length);
                        result.addBrokenLine(zeilenNummer);

                    } else {
                        // Next field: Messreihen Nummer
                        try {
                            int messreihennummer = Integer.parseInt(parts[1]);
                            dResult.setMessreihenNummer(messreihennummer);
                        } catch (NumberFormatException e) {
                            dResult.setMessreihenNummer(-1);
                            dResult.addError("Invalid messreihen number");
                            result.addBrokenLine(zeilenNummer);
                        }
                        // Fields 2 and 3 are date and time, joined with one space to match the
                        // pattern below.
                        String dateTimeStampAsString = parts[2] + " " + parts[3];

                        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm:ss");
                        try {
                            // Read as UTC. An unparseable value stores -1 as the timestamp.
                            DateTime dateTime = formatter.withZone(DateTimeZone.UTC).parseDateTime(dateTimeStampAsString);
                            dResult.setTimeStamp(dateTime.getMillis());
                        } catch (IllegalArgumentException e) {
                            dResult.setTimeStamp(-1);
                            dResult.addError("Date or Timeinfo dammaged.");
                            result.addBrokenLine(zeilenNummer);
                        }

                        // Lets parse the dynamic parts of the line.
                        switch(dResult.getType()) {

                            case STATISTIK:
                            {
                                    // Slots are numbered from 1. The mapper gives the field index
                                    // of each slot for this device version.
                                    DynamicValuesMapper dynamicValuesMapper =
                                            new DynamicValuesMapper
                                                    (version, DynamicValuesMapperType.MESSREIHEN_STATISTICS_LINE);
                                    int countOfDynamicElements = dynamicValuesMapper.getCountOfElements();
                                    int i = 1;
                                    while (i <= countOfDynamicElements) {
                                        dResult.setDynamicValueOfSlot
                                                (i, DoubleParser.fromString(parts[dynamicValuesMapper.getElementPositionForSlot(i)]));
                                        i++;
                                    }
                                }
                                break;
                            case MESSWERTE: {
                                DynamicValuesMapper dynamicValuesMapper =
                                        new DynamicValuesMapper
                                                (version, DynamicValuesMapperType.MESSREIHEN_DATA_LINE);
                                int countOfDynamicElements = dynamicValuesMapper.getCountOfElements();
                                int i = 1;
                                while (i <= countOfDynamicElements) {
                                    String stringValue = parts[dynamicValuesMapper.getElementPositionForSlot(i)];
                                    dResult.setDynamicValueOfSlot(
                                            i, DoubleParser.fromString(stringValue));
                                    i++;
                                }
                            }
                                break;
                            default:
                                result.addError("");
                                break;

                        }
                    }

                    // Store result
                    if (result.addOrReplaceValue(dResult)) {
                        if (dResult.isCompletelyOK()) {
                            // Broken line is now repaired or was no problem at all.
                            // Mark it so it is not requested again.
                            result.setLineUnfixable(dResult.getLineNumber());
                        }
                    }


                } else {
                    // line was not ok.. could not parse the status
                    // Mark the case a broken line. There is at least one element missing
                    // Because of missing status information it's not possible the answer
                    // if that value was already transmitted
                    result.addBrokenLine(zeilenNummer); // tja. line is broken and it knoewn
                    result.addOrReplaceValue(dResult); // create unparseable data
                }
            }
            // Prepare for next cycle.
            // Don't increment the index if we already are a the end;
            // In that case we would get an exception.
            previousIndexOfSpace = indexOfNextSpace;
            // Skip runs of spaces, so that several separators in a row do not produce empty
            // tokens. If no later space exists, the rest of the string becomes the last token, and
            // the pass after it ends the loop.
            if (indexOfNextSpace < content.length()) {
                while (indexOfNextSpace < content.length() && content.charAt(indexOfNextSpace) == ' ') {
                    indexOfNextSpace++;
                }
                indexOfNextSpace = content.indexOf(' ', (indexOfNextSpace));

                if (indexOfNextSpace == -1) {
                    indexOfNextSpace = content.length();
                }
            } else {
                indexOfNextSpace = -1;
            }


        }

        return result;
    }

    /**
     * dResult always receives the number that is returned. On failure the placeholder is also
     * added to the broken lines.
     */
    private static int tryParsingLineNumber(B39ParseResult result, ParsedDataLineResult dResult, String[] parts, int lineNumber) {
        try {
            lineNumber = Integer.parseInt(parts[0]);
            dResult.setLineNumber(lineNumber);
        } catch (NumberFormatException e) {
            dResult.setLineNumber(lineNumber);
            dResult.addError("Invalid line number. Probably:" + lineNumber);
            result.addBrokenLine(lineNumber);
        }
        return lineNumber;
    }

    @NonNull
    private static String extractContent(String dataUpper, int indexOfBeginn, int indexOfEnde) {
        // "ENDE" is kept in the content so that the loop meets it as its stop token. parse calls
        // this only with an "ENDE" after the "BEGINN".
        String content = dataUpper.substring(indexOfBeginn, indexOfEnde + "ENDE".length());

        content = content.replace("BEGINN", "");
        content = content.trim();
        return content;
    }

    /**
     * The last two characters are the CRC as two hex digits, and the XOR CRC is computed over
     * everything before them. Example: for "12;...;A3" the CRC of "12;...;" must equal 0xA3. A
     * mismatch with valid hex leaves CRCOK as it was, which is false on a fresh result. Lines
     * shorter than two characters get an empty CRC.
     */
    private static void checkCRC(String parsedLine, ParsedDataLineResult dResult) {
        Log.e(TAG, "Line=" + parsedLine);

        if (parsedLine != null && parsedLine.length() >= 2) {
            byte calc = CRC.calcXORCRC(parsedLine.substring(0, parsedLine.length() - 2));
            String crcAsString = parsedLine.substring(parsedLine.length() - 2, parsedLine.length());

            if (HexAsciiHelper.isAStringAsHexLengthOfTwo(crcAsString)) {
                byte crc = HexAsciiHelper.hexStringToByte(crcAsString);
                if (calc == crc) {
                    dResult.setCRCOK(true);
                }
            } else {
                dResult.setCRCOK(false);
            }
            dResult.setCRC(crcAsString);
        } else {
            dResult.setCRC("");
            dResult.setCRCOK(false);
        }
    }

    private static void storeInfoAboutInvalidStatus(B39ParseResult result, int lineNumber, ParsedDataLineResult dResult) {
        // Integer.MIN_VALUE marks the status as unusable, together with the invalid flag.
        dResult.setStatus(Integer.MIN_VALUE);
        dResult.setStatusValid(false);
        dResult.addError("Broken status info");
        result.addBrokenLine(lineNumber); // tja. line is broken and it known
        result.addOrReplaceValue(dResult); // create unparseable data
    }


    /**
     * pos must be 0 to 31. For pos 31, 1 << 31 is Integer.MIN_VALUE, and the == comparison still
     * tests that single bit.
     */
    public static boolean isBitSet(int pos, int status) {
        int value = 1 << pos;

        if ((status & value) == value) {
            return true;
        } else {
            return false;
        }

    }
}
