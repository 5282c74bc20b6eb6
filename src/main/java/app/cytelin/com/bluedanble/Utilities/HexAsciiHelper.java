/*
 * Static conversions between received bytes, text and hex, with no state. The single isPrintable
 * test decides what counts as text in every bytes-to-text method, so changing its range changes
 * all of them. The hex parsers rely on Integer.parseInt with radix 16 and throw
 * NumberFormatException on bad input, which isAStringAsHexLengthOfTwo can rule out beforehand.
 */
package app.cytelin.com.bluedanble.Utilities;

import java.util.ArrayList;

/**
 * Wandelt empfangene Bytes in Text und Hex-Darstellungen und Hex-Text zurück in Zahlen.
 * Druckbar sind die ASCII-Zeichen 0x20 bis 0x7E, ein Byte ist immer ein Zeichen.
 */
public class HexAsciiHelper {

    private HexAsciiHelper() {

    }

    private static boolean isPrintable(byte b) {
        // Java bytes are signed, so 0x80 to 0xFF arrive as -128 to -1 and fail the lower bound;
        // they are never printable.
        return b >= 0x20 && b <= 0x7E;
    }

    /**
     * Ein Zeichen je Byte, nicht druckbare Bytes (auch \r und \n) werden zu ' '. Die Positionen im
     * Text sind so die Positionen im Byte-Array.
     */
    public static String bytesToAsciiInvisbilesToSpace(byte[] data) {
        StringBuilder result = new StringBuilder(data.length);
        for (byte b : data) {
            result.append(isPrintable(b) ? (char) b : ' ');
        }
        return result.toString();
    }

    /**
     * Teilt die Antwort an \r und \n in Zeilen. Andere nicht druckbare Bytes werden weggelassen,
     * leere Zeilen kommen nicht in die Liste, so folgt z.B. auf das Echo gleich die Beginn-Zeile.
     */
    public static ArrayList<String> bytesToLines(byte[] data) {
        ArrayList<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (byte b : data) {
            // A "\r\n" pair ends only one line, because the second terminator finds an empty
            // builder: "AB\r\n\r\nC" gives ["AB", "C"].
            if (b == '\r' || b == '\n') {
                if (line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
            } else if (isPrintable(b)) {
                line.append((char) b);
            }
        }
        // Flushes text after the last terminator; without this a reply that does not end in "\r"
        // or "\n" would lose its last line.
        if (line.length() > 0) {
            lines.add(line.toString());
        }
        return lines;
    }

    /**
     * Der Text der Bytes, wenn alle druckbar sind, sonst null.
     */
    public static String bytesToAsciiMaybe(byte[] data) {
        return bytesToAsciiMaybe(data, 0, data.length);
    }

    /**
     * Der Text von length Bytes ab offset, wenn alle druckbar sind, sonst null.
     */
    public static String bytesToAsciiMaybe(byte[] data, int offset, int length) {
        // An empty range gives "" rather than null; a range outside data throws
        // ArrayIndexOutOfBoundsException.
        StringBuilder result = new StringBuilder(length);
        for (int i = offset; i < offset + length; i++) {
            // Returns at the first unprintable byte and drops the text built so far.
            if (!isPrintable(data[i])) {
                return null;
            }
            result.append((char) data[i]);
        }
        return result.toString();
    }

    /**
     * length Bytes ab offset als Hex, durch Leerzeichen getrennt, z.B. "0A FF 12".
     */
    public static String bytesToHexSpaced(byte[] data, int offset, int length) {
        StringBuilder result = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            if (i > offset) {
                result.append(' ');
            }
            // The mask turns byte -1 into int 255, which formats as "FF"; an int -1 would give
            // "FFFFFFFF".
            result.append(String.format("%02X", data[i] & 0xFF));
        }
        return result.toString();
    }

    /**
     * "A5" wird zu (byte) 0xA5. Groß- und Kleinbuchstaben gehen beide.
     */
    public static byte hexStringToByte(String hex) {
        // Values from 0x80 to 0xFF wrap to negative bytes, so "FF" gives -1; parseInt also accepts
        // a sign, so "-1" gives -1 too.
        return (byte) Integer.parseInt(hex, 16);
    }

    /**
     * "0D" wird zu 13.
     */
    public static int hexStringToInt(String hex) {
        return Integer.parseInt(hex, 16);
    }

    /**
     * true, wenn der Text genau zwei Hex-Ziffern hat.
     */
    public static boolean isAStringAsHexLengthOfTwo(String text) {
        return text != null && text.length() == 2
                && Character.digit(text.charAt(0), 16) != -1
                && Character.digit(text.charAt(1), 16) != -1;
    }

    /**
     * 255 wird zu "0xFF".
     */
    public static String convertIntToHexRep(int value) {
        // There is no padding, and negatives appear in two's complement: 10 gives "0xA", -1 gives
        // "0xFFFFFFFF".
        return "0x" + Integer.toHexString(value).toUpperCase();
    }
}
