/*
 * Turns a device's answer to a line-range request into per-line results. The raw bytes become
 * upper-case ASCII, and the text between the last BEGINN and the closing ENDE is cut out. Each
 * space-separated token in that text is handled as one data line. A line is first checked against
 * its two-hex-digit XOR checksum. It is then split on semicolons into line number, series number,
 * date, time, status and values, with bit 30 of the status choosing the statistics or the
 * measurement layout. Problems mark the line broken in the shared B38ParseResult, and after the
 * loop any requested line number that produced no entry is also marked broken.
 */
package app.cytelin.com.bluedanble.bluetooth.commandparser;

import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseBooleanArray;

import app.cytelin.com.bluedanble.Utilities.DoubleParser;
import app.cytelin.com.bluedanble.Utilities.HexAsciiHelper;
import app.cytelin.com.bluedanble.bluetooth.CRC;
import app.cytelin.com.bluedanble.datatypes.AmlogParser;
import app.cytelin.com.bluedanble.datatypes.AmlogVersion;
import app.cytelin.com.bluedanble.datatypes.DynamicValuesMapper;
import app.cytelin.com.bluedanble.datatypes.DynamicValuesMapperType;

import java.util.ArrayList;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class B38Parser extends AmlogParser {

    private static final String TAG = B38Parser.class.getSimpleName();

    /**
     * lineFrom and lineTo bound the requested range inclusively; they seed the result and are used
     * at the end to find lines that never arrived. version picks the field layout through
     * DynamicValuesMapper.
     */
    public static B38ParseResult parse(byte bytes[], String expectedCommandAnswer, int lineFrom, int lineTo, AmlogVersion version) {
        Log.v(TAG, "Parse...");
        B38ParseResult result = new B38ParseResult(lineFrom, lineTo);
        // Control characters become spaces, so they separate tokens like ordinary blanks;
        // upper-casing lets the BEGINN and ENDE markers match regardless of case.
        String response = HexAsciiHelper.bytesToAsciiInvisbilesToSpace(bytes);
        response = response.toUpperCase();
        // If the echoed command does not match the expected one, the result is returned holding
        // only what parseCommandAnswer recorded, and the missing-line pass below is skipped.
        if (!AmlogParserHelper.parseCommandAnswer(expectedCommandAnswer, result, response))
            return result;
        // lastIndexOf lets the markers of the latest answer win when earlier text in the buffer
        // also contains them.
        int begin = response.lastIndexOf("BEGINN");
        int end = response.lastIndexOf("ENDE");
        String line = extractContent(response, begin, end);
        // The trailing space guarantees the last token is followed by a separator, so indexOf
        // finds its end.
        line = line + " ";
        // The starting line number comes from the command text; it is incremented once per token
        // and replaced by the number inside a line whenever that number parses.
        int lineNumber = AmlogParserHelper.parseForLineNumberInCommand(expectedCommandAnswer);
        int prevElement = 0;
        int nextElement = line.indexOf(' ');
        while (nextElement != -1) {
            //Breaking condition
            String nextElementAsString = line.substring(prevElement, nextElement).trim();
            // An empty token means the tokens have run out.
            if (nextElementAsString.length() == 0)
                break;
            // extractContent keeps ENDE in the text so it arrives here as the terminating token.
            if (nextElementAsString.equals("ENDE"))
                break;

            //Main processing
            ParsedDataLineResult parsedLineResult = new ParsedDataLineResult(
                    new DynamicValuesMapper(version, DynamicValuesMapperType.MESSREIHEN_META_INFO), version);
            // The checksum is checked before any field is trusted; a line with a bad checksum is
            // stored unsplit, without status or values, and marked broken.
            checkCRC(nextElementAsString, parsedLineResult);
            parsedLineResult.setLine(nextElementAsString);
            parsedLineResult.setLineNumber(lineNumber);
            if (!parsedLineResult.isCRCOK()) {
                result.addBrokenLine(lineNumber);
                result.addValue(parsedLineResult);
            } else {
                // Field 4 is the status word; fewer than five fields or a non-numeric value marks
                // the status invalid.
                String elementsAsArray[] = nextElementAsString.split(";");
                if (elementsAsArray.length >= 5) {
                    try {
                        int status = Integer.parseInt(elementsAsArray[4]);
                        parsedLineResult.setStatusValid(true);
                        parsedLineResult.setStatus(status);
                    } catch (NumberFormatException e) {
                        storeInfoAboutInvalidStatus(result, lineNumber, parsedLineResult);
                    }
                }else{
                    storeInfoAboutInvalidStatus(result, lineNumber, parsedLineResult);
                }

                if (parsedLineResult.isStatusValid()) {
                    // Example: status 1073741824 (only bit 30 set) gives STATISTIK; status 5 gives
                    // MESSWERTE.
                    if (isBitSet(30, parsedLineResult.getStatus())) {
                        parsedLineResult.setMessreihenType(MessreihenType.STATISTIK);
                    } else {
                        parsedLineResult.setMessreihenType(MessreihenType.MESSWERTE);
                    }

                    // Each layout has a fixed field count, so a line with the wrong count is
                    // marked broken and none of its fields are read.
                    if (elementsAsArray.length != parsedLineResult.getType().getElementCount()) {
                        parsedLineResult.addError("Not enough or to much elements " + elementsAsArray.length);
                        result.addBrokenLine(lineNumber);
                    } else {
                        try {
                            // A readable field 0 becomes both this line's number and the running
                            // counter, so the tokens that follow are numbered on from it.
                            int nr = Integer.parseInt(elementsAsArray[0]);
                            parsedLineResult.setLineNumber(nr);
                            lineNumber = nr;
                        } catch (NumberFormatException e) {
                            parsedLineResult.setLineNumber(lineNumber);
                            parsedLineResult.addError("Invalid line number. Probably:" + lineNumber);
                            result.addBrokenLine(lineNumber);
                        }
                        try {
                            int nr = Integer.parseInt(elementsAsArray[1]);
                            parsedLineResult.setMessreihenNummer(nr);
                        } catch (NumberFormatException e) {
                            parsedLineResult.setMessreihenNummer(-1);
                            parsedLineResult.addError("Invalid messreihen number");
                            result.addBrokenLine(lineNumber);
                        }

                        // Fields 2 and 3 hold date and time; they are joined with a space and read
                        // in UTC, and text that does not fit the pattern gives timestamp -1.
                        String dateTimeStampAsString = elementsAsArray[2] + " " + elementsAsArray[3];
                        DateTimeFormatter dtf = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm:ss");
                        try {
                            parsedLineResult.setTimeStamp(dtf.withZone(DateTimeZone.UTC).parseDateTime(dateTimeStampAsString).getMillis());
                        } catch (IllegalArgumentException e) {
                            parsedLineResult.setTimeStamp(-1);
                            parsedLineResult.addError("Date or Timeinfo dammaged.");
                            result.addBrokenLine(lineNumber);
                        }

                        switch (parsedLineResult.getType()) {
                            case MESSWERTE: {
                                DynamicValuesMapper mapper = new DynamicValuesMapper(version, DynamicValuesMapperType.MESSREIHEN_DATA_LINE);
                                // The mapper gives the number of value slots for this version and
                                // the array index of each slot, counted from 1; each slot is read
                                // with DoubleParser from that index.
                                int maxSlots = mapper.getCountOfElements();
                                for (int slot = 1; slot <= maxSlots; slot++) {
                                    parsedLineResult.setDynamicValueOfSlot(slot, DoubleParser.fromString(elementsAsArray[mapper.getElementPositionForSlot(slot)]));
                                }
                                break;
                            }
                            case STATISTIK: {
                                DynamicValuesMapper mapper = new DynamicValuesMapper(version, DynamicValuesMapperType.MESSREIHEN_STATISTICS_LINE);
                                int maxSlots = mapper.getCountOfElements();
                                for (int slot = 1; slot <= maxSlots; slot++) {
                                    parsedLineResult.setDynamicValueOfSlot(slot, DoubleParser.fromString(elementsAsArray[mapper.getElementPositionForSlot(slot)]));
                                }
                                break;
                            }
                            default:
                                result.addError("");
                        }

                    }
                    // addValue reports back through its boolean; when it is true and the line has
                    // no problem, the line number is passed to setLineUnfixable.
                    if (result.addValue(parsedLineResult)) { //Check if line should be removed because was succesfully parsed
                        if ( parsedLineResult.isCompletelyOK()) {
                            result.setLineUnfixable(parsedLineResult.getLineNumber());
                        }
                    }
                }else{
                    // Reached when the status is invalid; the line is marked broken and added to
                    // the result.
                    result.addBrokenLine(lineNumber);
                    result.addValue(parsedLineResult);
                }
            }

            //increment stuff..
            prevElement = nextElement;
            if (nextElement < line.length()) {
                // Example: in "A  B " the counter steps past both spaces after "A" before
                // searching, so no empty token ends the loop early.
                while (nextElement < line.length() && line.charAt(nextElement) == ' ') {
                    nextElement++; //hops over duplicated spaces
                }
                nextElement = line.indexOf(' ', nextElement);
                if (nextElement == -1) {
                    // With no space left, the rest of the text becomes the final token.
                    nextElement = line.length();
                }
                // One line number per token, so lines without a readable field 0 still get
                // consecutive numbers.
                lineNumber++;
            } else {
                // Ends the loop once the whole text has been consumed.
                nextElement = -1;
            }
        }

        //Add lines to result which are completely missing and not at all in the result..
        ArrayList<ParsedDataLineResult> resultList = result.getValues();
        if(resultList != null) {
            SparseBooleanArray lineAvaibleArray= new SparseBooleanArray(lineTo - lineFrom + 1);
            for (int i = lineFrom; i <= lineTo; i++)
                lineAvaibleArray.put(i, false);
            for (int i = 0; i < resultList.size(); i++) {
                ParsedDataLineResult parsedLine = resultList.get(i);
                lineAvaibleArray.put(parsedLine.getLineNumber(), true);
            }
            for (int i = lineFrom; i <= lineTo; i++)
                if (lineAvaibleArray.get(i) == false) {
                    result.addBrokenLine(i);
                }
        }else{
            // Without a value list every requested line is marked broken.
            for (int i = lineFrom; i <= lineTo; i++) {
                result.addBrokenLine(i);
            }
        }

        return result;
    }


    /**
     * Returns Double.MIN_NORMAL when the text is null or not a number, so callers can compare
     * against that value.
     */
    private static double parseDouble(String elementsAsArray) {
        double value = Double.MIN_NORMAL;
        if (elementsAsArray != null) {
            try {
                value = Double.parseDouble(elementsAsArray);
            } catch (NumberFormatException e) {

            }
        }
        return value;
    }


    /**
     * Gives the line number of the last stored entry, or -1 when there are none.
     */
    private static int getLastParseLineNumber(B38ParseResult result) {
        int lastParsedLineNumber = -1;
        ArrayList<ParsedDataLineResult> lines = result.getValues();
        if (lines != null && lines.size() > 0)
            lastParsedLineNumber = lines.get(lines.size() - 1).getLineNumber();
        return lastParsedLineNumber;
    }

    /**
     * Writes the byte values in decimal and emits a log entry each time the accumulated text
     * passes 60 characters.
     */
    private static void logBytesAsString(byte[] bytes, String msg) {
        for (byte thisByte : bytes) {
            msg += thisByte + ", ";
            if (msg.length() > 60) {
                Log.v(TAG, msg);
                msg = "";
            }
        }
    }

    private static void storeInfoAboutInvalidStatus(B38ParseResult result, int lineNumber, ParsedDataLineResult parsedLineResult) {
        // Integer.MIN_VALUE together with the false flag marks the status as unusable; the line is
        // still stored with its error and counted as broken.
        parsedLineResult.setStatus(Integer.MIN_VALUE); //Set invalid..
        parsedLineResult.setStatusValid(false);
        parsedLineResult.addError("Broken status info");
        result.addBrokenLine(lineNumber);
        result.addValue(parsedLineResult);
    }

    @NonNull
    private static String extractContent(String response, int begin, int end) {
        // parse has found BEGINN. An answer cut off before ENDE gives no content, so every
        // requested line counts as broken. The ENDE text is kept on purpose so the parse loop
        // stops on it.
        if (end < begin) {
            return "";
        }
        // The substring runs through the end of the ENDE marker, so "BEGINN L1 L2 ENDE" becomes
        // "L1 L2 ENDE" after the marker removal and trim below.
        String line = response.substring(begin, end + "ENDE".length());
        line = line.replace("BEGINN", "");
        line = line.trim();
        return line;
    }

    private static void checkCRC(String nextElementAsString, ParsedDataLineResult parsedLineResult) {
        Log.e(TAG, "Line="+nextElementAsString);
        // Text too short to hold a checksum is marked failed with an empty checksum string.
        if(nextElementAsString == null || nextElementAsString.length() < 2){
            parsedLineResult.setCRC("");
            parsedLineResult.setCRCOK(false);
            return;
        }

        // The last two characters are the received checksum in hex, and the XOR checksum is
        // computed over everything before them. For example, in "1;2;...;3F" the prefix "1;2;...;"
        // is checked against 0x3F.
        byte calculatedCRC = CRC.calcXORCRC(nextElementAsString.substring(0, nextElementAsString.length() - 2));
        String receivedCRCAsString = nextElementAsString.substring(nextElementAsString.length() - 2, nextElementAsString.length());

        if (HexAsciiHelper.isAStringAsHexLengthOfTwo(receivedCRCAsString)) {
            byte receivedCRC = HexAsciiHelper.hexStringToByte(receivedCRCAsString);

            // On a mismatch the flag is left as it was, without being set to true.
            if (calculatedCRC == receivedCRC)
                parsedLineResult.setCRCOK(true);
        } else {
            parsedLineResult.setCRCOK(false);
        }
        // The received text is stored whether or not it matched or was valid hex.
        parsedLineResult.setCRC(receivedCRCAsString);
    }

    public static boolean isBitSet(int pos, int input) {
        // Example: pos 30 gives mask 0x40000000; the input matches only if that bit is set,
        // whatever its other bits are.
        return ((1 << pos) & input) == (1 << pos);
    }
}
