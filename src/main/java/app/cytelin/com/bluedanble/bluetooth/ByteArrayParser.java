/*
 * Wraps a received byte array for text searches and for locating its last carriage return.
 */
package app.cytelin.com.bluedanble.bluetooth;

import app.cytelin.com.bluedanble.Utilities.HexAsciiHelper;

public class ByteArrayParser {

    private final byte[] raw;

    public ByteArrayParser(byte[] raw)
    {
        this.raw = raw;
    }

    /**
     * Case-insensitive: non-printable bytes become spaces, and both sides are upper-cased before
     * the substring test.
     */
    public boolean findString(String text)
    {
        String rawAsString = HexAsciiHelper.bytesToAsciiInvisbilesToSpace(raw).toUpperCase();
        String textUpperCase = text.toUpperCase();
        return rawAsString.contains(textUpperCase);
    }

    /**
     * Only raw is upper-cased, so text must already be upper case to match; returns -1 when
     * absent.
     */
    public int getPosOfString(String text)
    {
        String rawAsString = HexAsciiHelper.bytesToAsciiInvisbilesToSpace(raw).toUpperCase();
        return rawAsString.indexOf(text);
    }

    /**
     * Scans backward for 0x0D, so "AB\rC\r" gives 4; returns -1 when there is no carriage return.
     */
    public int findLastPosOfEndLine()
    {
        int pos = -1;
        for(int i = raw.length - 1; i >=0; --i)
        {
            if(raw[i] == 0xd)
            {
                pos = i;
                break;
            }
        }

        return pos;

    }
}
