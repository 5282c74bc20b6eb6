/*
 * Checks that HexAsciiHelper.bytesToLines splits a raw answer at line ends and keeps only
 * printable text. Empty lines and the bytes 0x00, 0x1B and 0xFF are dropped, and a last line
 * without a line end is still returned.
 */
package app.cytelin.com.bluedanble.Utilities;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class HexAsciiHelperTest {

    @Test
    public void bytesToLines_splitsAtLineEndsAndDropsStrayBytes() {
        byte[] answer = {
                '\n', '\n', 'M', 'L', ':', '\r', '\n',
                0x00, 'B', 'e', 'g', 0x1B, 'i', 'n', 'n', '\r', '\n',
                (byte) 0xFF, '\r', '\n',
                '1', ';', '2', '\r', '\n',
                'E', 'n', 'd', 'e'};

        ArrayList<String> lines = HexAsciiHelper.bytesToLines(answer);

        // Traced: the leading \n\n give no line, "\0Beg\x1Binn" becomes "Beginn", the line holding
        // only 0xFF vanishes, and "Ende" with no \r\n is kept.
        assertEquals(Arrays.asList("ML:", "Beginn", "1;2", "Ende"), lines);
    }
}
