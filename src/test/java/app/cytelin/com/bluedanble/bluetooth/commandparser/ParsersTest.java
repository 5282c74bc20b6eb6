/*
 * Builds device answers as text, with each data line ending in the two-digit hex of
 * CRC.calcXORCRC, and feeds them as US-ASCII bytes to the B37, B38, B39 and version parsers. Each
 * parser gets a good answer and one where a field was changed after its check was computed, so the
 * check no longer matches. The B37 parser keeps the good series and marks the bad line. The B38
 * and B39 parsers then report failure, as they do for answers cut short or lacking their markers.
 * The scan-record parser and the XOR itself are checked directly. Every parser uses version 4 from
 * GlobalVersions.
 */
package app.cytelin.com.bluedanble.bluetooth.commandparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.cytelin.com.bluedanble.bluetooth.BLEScanRecordParser;
import app.cytelin.com.bluedanble.bluetooth.CRC;
import app.cytelin.com.bluedanble.database.GlobalVersions;
import app.cytelin.com.bluedanble.datatypes.AmlogVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The device answers as ../shared/device-protocol.md describes them, read by the first commit's parsers.
 */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    private static final AmlogVersion VERSION = GlobalVersions.getAmlogVersion(4);

    /** A line with its XOR check: the hex of the XOR of all characters before it. */
    private static String withCRC(String line) {
        // Masking with 0xFF keeps the value in 0..255, so %02X always yields exactly two hex
        // digits.
        return line + String.format("%02X", CRC.calcXORCRC(line) & 0xFF);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }

    private static String b37Line(int nr, int first, int last) {
        // The stop day is nr + 1, so each series gets its own dates. b37Line(2, 41, 90) starts
        // "2;41;90;01.06.2016;10:00:00;03.06.2016".
        return withCRC(nr + ";" + first + ";" + last + ";01.06.2016;10:00:00;0" + (nr + 1) + ".06.2016;10:00:00;0;4;20.5;60.2;-5.0;30.1;2.5;");
    }

    private static String valueLine(int line) {
        return withCRC(line + ";1;01.06.2016;10:0" + line + ":00;0;1;2;3;4;0.5;21.5;55.0;0;0;0;0;");
    }

    @Test
    public void calcXORCRC_xorsAllCharactersBeforeTheCheck() {
        assertEquals((byte) ('1' ^ ';' ^ 'A' ^ ';'), CRC.calcXORCRC("1;A;"));
        // With no characters the XOR is 0.
        assertEquals(0, CRC.calcXORCRC(""));
    }

    @Test
    public void b37_readsTheSeriesAndRejectsABrokenLine() {
        String good = "MESSREIHEN_LISTE:\r\nBeginn\r\n" + b37Line(1, 1, 40) + "\r\n" + b37Line(2, 41, 90) + "\r\nEnde\r\n";
        B37ParseResult result = B37Parser.parse(VERSION, bytes(good), "MESSREIHEN_LISTE:", "amlog-123456", "123456");
        assertTrue(result.isSuccessfulParsed());
        assertEquals(2, result.getMessreihenMetaInfoList().getCount());
        // The newest series is the second one, whose first line is 41.
        assertEquals(Integer.valueOf(41), result.getMessreihenMetaInfoList().getNewestInfo().getFirstLineNumber());

        // 90 becomes 91 after the check was computed, so the check on series 2's line fails. Only
        // series 1 is kept, and 2 is reported as broken.
        String broken = good.replace(b37Line(2, 41, 90), b37Line(2, 41, 90).replace(";90;", ";91;"));
        result = B37Parser.parse(VERSION, bytes(broken), "MESSREIHEN_LISTE:", "amlog-123456", "123456");
        assertEquals(1, result.getMessreihenMetaInfoList().getCount());
        assertTrue(result.containsBrokenLine(2));
    }

    @Test
    public void b38_readsEveryLineAndAsksForABrokenOneAgain() {
        String answer = "DATEN_AUSLESEN: 1,3\r\nBEGINN\r\n" + valueLine(1) + "\r\n" + valueLine(2) + "\r\n" + valueLine(3) + "\r\nENDE\r\n";
        B38ParseResult result = B38Parser.parse(bytes(answer), "DATEN_AUSLESEN: 1,3", 1, 3, VERSION);
        assertTrue(result.isSuccessfulParsed());
        assertEquals(3, result.getValues().size());
        assertEquals(21.5, result.getValues().get(1).getDynamicValueFor("Slot6"), 0.001);

        String broken = answer.replace(valueLine(2), valueLine(2).replace(";55.0;", ";56.0;"));
        result = B38Parser.parse(bytes(broken), "DATEN_AUSLESEN: 1,3", 1, 3, VERSION);
        assertFalse(result.isSuccessfulParsed());
        assertTrue(result.containsBrokenLine(2));
    }

    @Test
    public void b39_readsTheAlarmLinesAndFlagsABrokenOne() {
        String answer = "ALARM_LISTE_DER_MESSREIHE: 1\r\nBEGINN\r\n" + valueLine(5) + "\r\nENDE\r\n";
        AmlogParserResult result = B39Parser.parse(VERSION, bytes(answer), "ALARM_LISTE_DER_MESSREIHE: 1");
        assertTrue(result.isSuccessfulParsed());
        assertEquals(1, ((B39ParseResult) result).getValues().size());

        // Every value line contains ";0.5;", so the single alarm line's check no longer matches.
        result = B39Parser.parse(VERSION, bytes(answer.replace(";0.5;", ";0.6;")), "ALARM_LISTE_DER_MESSREIHE: 1");
        assertFalse(result.isSuccessfulParsed());
    }

    @Test
    public void anAnswerWithoutItsMarkersIsNotParsed() {
        // values cut off before ENDE: the missing lines are broken
        B38ParseResult values = B38Parser.parse(bytes("DATEN_AUSLESEN: 1,3\r\nBEGINN\r\n" + valueLine(1) + "\r\n" + valueLine(2).substring(0, 30)),
                "DATEN_AUSLESEN: 1,3", 1, 3, VERSION);
        assertFalse(values.isSuccessfulParsed());
        assertTrue(values.containsBrokenLine(3));
        // alarms: an error reply without BEGINN and ENDE, and an answer cut off before ENDE
        assertFalse(B39Parser.parse(VERSION, bytes("UNBEKANNTER BEFEHL\r\n"), "ALARM_LISTE_DER_MESSREIHE: 1").isSuccessfulParsed());
        assertFalse(B39Parser.parse(VERSION, bytes("ALARM_LISTE_DER_MESSREIHE: 1\r\nBEGINN\r\n" + valueLine(5).substring(0, 30)),
                "ALARM_LISTE_DER_MESSREIHE: 1").isSuccessfulParsed());
    }

    @Test
    public void scanRecord_showsTheManufacturerDataThatEndsTheRecord() {
        // flags, then the company id 0000 and the serial number up to the record's last byte
        byte[] record = {2, 0x01, 0x06, 9, (byte) 0xFF, 0, 0, '1', '2', '3', '4', '5', '6'};
        // The output shows the six bytes after the company id as hex and as quoted text.
        assertEquals("\n  Advertisement Data: 31 32 33 34 35 36 (\"123456\")", BLEScanRecordParser.parse(record));
    }

    @Test
    public void getVersion_knowsAGlobalVersionsNameAndNothingElse() {
        GetVersionCommandResult result = (GetVersionCommandResult) GetVersionParser.parse(
                bytes("VERSION:\r" + VERSION.getName() + "\r"), "VERSION:");
        assertTrue(result.isCommandAnswerOK());
        assertEquals(VERSION.getName(), result.getAmlogVersion().getName());

        // A name that GlobalVersions does not know makes the answer not OK and leaves no version.
        result = (GetVersionCommandResult) GetVersionParser.parse(bytes("VERSION:\rAMLOG 9.99\r"), "VERSION:");
        assertFalse(result.isCommandAnswerOK());
        assertNull(result.getAmlogVersion());
    }
}
