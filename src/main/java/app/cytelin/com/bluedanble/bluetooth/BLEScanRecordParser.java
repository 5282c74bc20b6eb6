/*
 * Walks a BLE advertisement record structure by structure and renders manufacturer-specific data
 * and Tx power entries as text lines; other types add nothing, and the result may be empty.
 */
package app.cytelin.com.bluedanble.bluetooth;

import app.cytelin.com.bluedanble.Utilities.HexAsciiHelper;

public class BLEScanRecordParser {
    public static String parse(byte[] scanRecord) {
        String output = "";
        int pos = 0;
        while (pos < scanRecord.length) {
            // The length byte counts the type byte plus its data. After this read, pos points at
            // the type, and pos += len lands on the next length byte; a zero length ends the walk.
            int len = scanRecord[pos++] & 0xFF;
            if (len == 0) break;
            switch (scanRecord[pos] & 0xFF) {
                case 0xFF:
                    // The data follows the type byte and the two-byte company id, so it is len - 3 bytes.
                    output += "\n  Advertisement Data: " + HexAsciiHelper.bytesToHexSpaced(scanRecord, pos+3, len - 3);
                    String asciiText = HexAsciiHelper.bytesToAsciiMaybe(scanRecord, pos+3, len - 3);
                    if(asciiText != null)
                    {
                        output += " (\"" + asciiText + "\")";
                    }

                    break;
                case 0x0A:
                    // For the bytes 02 0A C5, len is 2 and the type is 0x0A, so the signed byte
                    // 0xC5 prints as -59.
                    output += "\n  Tx Power: " + scanRecord[pos + 1];
                    break;
                default:
                    break;
            }
            pos += len;
        }
        return output;
    }
}
