/*
 * Turns a B37 reply, given as raw bytes split into text lines, into a B37ParseResult of per-series
 * metadata. It cuts out the block from the command echo to the last "Ende" and checks its framing
 * via AmlogParserHelper. It then parses each data line between "Beginn" and "Ende", using
 * version-dependent field counts, and checks an XOR checksum on each line. Valid lines become
 * MessreihenMetaInfo entries. Failed lines add an error and a broken-line entry keyed by the next
 * expected series number, so they can be requested again and merged with applyCorrection.
 */
package app.cytelin.com.bluedanble.bluetooth.commandparser;

import app.cytelin.com.bluedanble.Utilities.DoubleParser;
import app.cytelin.com.bluedanble.Utilities.HexAsciiHelper;
import app.cytelin.com.bluedanble.bluetooth.CRC;
import app.cytelin.com.bluedanble.datatypes.AmlogParser;
import app.cytelin.com.bluedanble.datatypes.AmlogVersion;
import app.cytelin.com.bluedanble.datatypes.DynamicValuesMapper;
import app.cytelin.com.bluedanble.datatypes.DynamicValuesMapperType;
import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfo;
import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfoList;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class B37Parser extends AmlogParser {
	/**
	 * These static counts are shared by every call and are reset from the version mapper on each
	 * parse before they are used.
	 */
	private static int ELEMENT_COUNT_OF_NORMAL_LINE = 0;
	private static int ELEMENT_COUNT_OF_ERROR_LINE = 0;

	 public static B37ParseResult parse(AmlogVersion version, byte[] raw, String expectedCommandAnswer, String deviceName, String deviceSerialName){
		B37ParseResult result = new B37ParseResult();
		removeZeroLineIfNecessary(result);
		MessreihenMetaInfoList messreihenMetaInfosList = new MessreihenMetaInfoList();

		ArrayList<String> lines = HexAsciiHelper.bytesToLines(raw);
		// Null when the echo, "Beginn" or "Ende" is missing. The result then has no metadata list
		// and its CRC flag stays false.
		lines = extractLinesWithTheContentToParse(lines, expectedCommandAnswer);
		if (lines !=null){
			if (AmlogParserHelper.parseCommandAnswerFromLines(expectedCommandAnswer, result, lines)){
				DynamicValuesMapper dynamicValuesMapper = new DynamicValuesMapper(version, DynamicValuesMapperType.MESSREIHEN_META_INFO);
				// A line is treated as a full line or an error line purely by how many
				// ";"-separated fields it has.
				ELEMENT_COUNT_OF_NORMAL_LINE =  dynamicValuesMapper.getVersionDependendValueOf("ElementCountLineComplete");
				ELEMENT_COUNT_OF_ERROR_LINE =  dynamicValuesMapper.getVersionDependendValueOf("ElementCountLineWithError");
				// Index 0 holds the echo, 1 the Beginn line and the last index the Ende line, so
				// only indices 2 to size-2 are data.
				for (int i=2; i < lines.size()-1 ; i++){
					MessreihenMetaInfo messreihenMetaInfo = new MessreihenMetaInfo(version, deviceName, deviceSerialName);
					String line =  lines.get(i);

					String[] parts = line.split(";");
					if (parts.length == ELEMENT_COUNT_OF_NORMAL_LINE){
						// The checksum covers the line without its last two characters, the hex
						// digits read from the last field, so the ";" before them is included.
						byte calculatedCRC = CRC.calcXORCRC(line.substring(0, line.length()-2));
						byte receivedCRC = HexAsciiHelper.hexStringToByte(parts[ELEMENT_COUNT_OF_NORMAL_LINE-1]);

						if (calculatedCRC == receivedCRC){
							messreihenMetaInfo.setCRCOK(true);
							messreihenMetaInfo.setMessreihenNummer(Integer.parseInt(parts[0]));
							messreihenMetaInfo.setFirstLineNumber(Integer.parseInt(parts[1]));
							messreihenMetaInfo.setLastLineNumber(Integer.parseInt(parts[2]));
							String startDateAsString = parts[3]+ " " + parts[4];
							// Fields 3 and 4, and 5 and 6, are a date and a time joined with a
							// space and read as UTC, so the stored milliseconds do not depend on
							// the phone's time zone.
							DateTimeFormatter formatter = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm:ss");

							DateTime dateTime = formatter.withZone(DateTimeZone.UTC).parseDateTime(startDateAsString);
							messreihenMetaInfo.setStartDateUTC(dateTime.getMillis() );

							String stopDateAsString = parts[5] + " " + parts[6];
							dateTime = formatter.withZone(DateTimeZone.UTC).parseDateTime(stopDateAsString);
							messreihenMetaInfo.setStopDateUTC( dateTime.getMillis());

							messreihenMetaInfo.setAlarmBitsLowerLimit(parts[7]);
							messreihenMetaInfo.setAlarmBitsUpperLimit(parts[8]);

							int countOfDynamicElements = dynamicValuesMapper.getCountOfElements();
							// Slots are numbered from 1, and the mapper gives each slot's field
							// position for this version.
							for (int k=1; k <= countOfDynamicElements; k++) {
								messreihenMetaInfo.setDynamicValueOfSlot(k,  DoubleParser.fromString(parts[dynamicValuesMapper.getElementPositionForSlot(k)]));
							}
							messreihenMetaInfo.setHasStatistics(true);
							messreihenMetaInfo.setCRC(parts[parts.length-1]);

							// Only checksum-valid lines enter the list; a failed line leaves no
							// entry, only a broken-line mark.
							messreihenMetaInfosList.addMessreihenInfo(messreihenMetaInfo);
						}
						else{
							messreihenMetaInfo.setCRCOK(false);
							messreihenMetaInfo.setCRC(parts[ELEMENT_COUNT_OF_NORMAL_LINE-1]);
							result.addError("CRC not ok für:" + line ); ;
							setBrokenLine(result, messreihenMetaInfosList, i);
						}
					}
					else	if (parts.length == ELEMENT_COUNT_OF_ERROR_LINE){
						byte calculatedCRC = CRC.calcXORCRC(line.substring(0, line.length()-2));
						byte receivedCRC = HexAsciiHelper.hexStringToByte(parts[ELEMENT_COUNT_OF_ERROR_LINE-1]);

						if (calculatedCRC == receivedCRC){
							messreihenMetaInfo.setCRCOK(true);
							messreihenMetaInfo.setMessreihenNummer(Integer.parseInt(parts[0]));
							messreihenMetaInfo.setFirstLineNumber(Integer.parseInt(parts[1]));
							messreihenMetaInfo.setLastLineNumber(Integer.parseInt(parts[2]));
							String startDateAsString = parts[3]+ " " + parts[4];
							DateTimeFormatter formatter = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm:ss");


							DateTime dateTime = formatter.withZone(DateTimeZone.UTC).parseDateTime(startDateAsString);
							messreihenMetaInfo.setStartDateUTC( dateTime.getMillis());

							String stopDateAsString = parts[5] + " " + parts[6];
							dateTime = formatter.withZone(DateTimeZone.UTC).parseDateTime(stopDateAsString);
							messreihenMetaInfo.setStopDateUTC( dateTime.getMillis());

							messreihenMetaInfo.setAlarmBitsLowerLimit(parts[7]);
							messreihenMetaInfo.setAlarmBitsUpperLimit(parts[8]);
							// Error lines carry no statistic slots, so none are read and the entry
							// is flagged as having no statistics.
							messreihenMetaInfo.setHasStatistics(false);
							messreihenMetaInfo.setCRC(parts[10]);

							messreihenMetaInfosList.addMessreihenInfo(messreihenMetaInfo);
						}
						else{
							messreihenMetaInfo.setCRCOK(false);
							messreihenMetaInfo.setCRC(parts[ELEMENT_COUNT_OF_ERROR_LINE-1]);
							result.addError("CRC not ok für:" + line ); ;
							setBrokenLine(result, messreihenMetaInfosList, i);
						}
					}
					else {
						// Any other field count, including an empty line, is a broken line.
						result.addError("Not enough or to much elements " + parts.length + " Line: " + line ); ;
						setBrokenLine(result, messreihenMetaInfosList, i);
					}
				}

				messreihenMetaInfosList.setRaw(raw);
				result.setCRCOK( messreihenMetaInfosList.calcIsCRCOK());
				result.setMessreihenMetaInfo(messreihenMetaInfosList);
			}
		}
		return result;
	}

	private static void removeZeroLineIfNecessary(B37ParseResult result) {
		result.removeBrokenLineWithValueZero();
	}
/**
 *
 * @param result
 * @param messreihenMetaInfosList
 * @param index  Index of the line that could not be parsed
 */
	private static void setBrokenLine(B37ParseResult result, MessreihenMetaInfoList messreihenMetaInfosList, int index ) {
 		if (index >= 2 &&  messreihenMetaInfosList.getNewestInfo() == null){
			result.addBrokenLine(0);
		}
 		else {
 			result.addBrokenLine(messreihenMetaInfosList.getNewestInfo().getMessreihenNummer() + 1);
 		}
	}


	/**
	 * Searches backwards for the last "Ende", then the last "Beginn" at or before it, then the
	 * nearest line containing the command at or before that. For example, ["x", "B37", "Beginn",
	 * "a", "Ende"] yields ["B37", "Beginn", "a", "Ende"]. Returns null if any of the three is
	 * missing.
	 */
	private static ArrayList<String> extractLinesWithTheContentToParse(ArrayList<String> lines, String command) {
		ArrayList<String> linesWithContentToParse = new ArrayList<String>();

		int countOfLines = lines.size();

		int ende = -1;
		int beginn = -1;
		int commandLineIndex = -1;

		for (int i = countOfLines-1; i >=0; i--){
			String currentLine = lines.get(i);
			if (currentLine.contains("Ende") ){
				ende = i;
				break;
			}
		}
		for (int i = ende; i >=0; i--){
			String currentLine = lines.get(i);
			if (currentLine.contains("Beginn") ){
				beginn =i;
				break;
			}
		}

		for (int i = beginn; i >=0; i--){
			String currentLine = lines.get(i);
			if (currentLine.contains(command) ){
				commandLineIndex =i;
				break;
			}
		}
		if (commandLineIndex ==-1 ||beginn==-1 || ende ==-1 || ende < beginn) return null;


		for (int i =commandLineIndex; i<=ende; i++){
			linesWithContentToParse.add(lines.get(i));

		}


		return linesWithContentToParse;
	}


	/**
	 * Finds the n-th occurrence with n counted from 1, e.g. ("a;b;c", ';', 2) gives 3. An n of 0
	 * or less, or too few occurrences, gives -1.
	 */
	public static int nthIndexOf(String text, char needle, int n) {
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == needle) {
				n--;
				if (n == 0) {
					return i;
				}
			}
		}
		return -1;
 	}

}
