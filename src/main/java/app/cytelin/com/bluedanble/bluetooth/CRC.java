/*
 * Computes checksums for device frames: a 16-bit CRC with polynomial 0x1021, its two-byte form, a
 * check of a CRC appended to data, and a one-byte XOR over command text.
 */
package app.cytelin.com.bluedanble.bluetooth;

import android.util.Log;

import app.cytelin.com.bluedanble.Utilities.ByteManipulator;

public class CRC
{
    private final static String TAG =  CRC.class.getSimpleName();
    // CRC-CCITT polynomial
    public static final int polynomial = 0x1021;

    /**
     * Bits are fed most significant first, starting from zero with no final XOR. Bit 15 before the
     * shift, XORed with the input bit, decides whether the polynomial is applied. The final mask
     * drops bits shifted past 16, and empty input yields 0.
     */
    public static int calc(byte[] bb)
    {
        int crc = 0x0000; // intialised with 0x0000
        for (byte b : bb)
        {
            for (int i = 0; i < 8; i++)
            {
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit) {
                    crc ^= polynomial;
                }
            }
        }

        crc = crc & 0xffff;

        return crc;
    }

    public static byte[] calcInBytes(byte[] bb)
    {
        byte[] crc = new byte[2];
        int crcAsInt = calc(bb);

        // High byte first: 0x1234 becomes {0x12, 0x34}.
        crc[0] =(byte)(crcAsInt >> 8);
        crc[1] =(byte)crcAsInt;

        return crc;
    }

    /**
     * The last two bytes are the received CRC and the rest is payload, so data needs at least two
     * bytes.
     */
    public static boolean checkCRCInData(byte[] data)
    {
        int receivedCRC = ByteManipulator.convert2BytesToInt(data[data.length - 2], data[data.length - 1]);

        byte[] payLoad = new byte[data.length - 2];
        System.arraycopy(data, 0, payLoad, 0, data.length - 2);
        int calculatedCRC = CRC.calc(payLoad);

        Log.v(TAG, "isComplete calcedCRC:" + calculatedCRC + "vs. receivedCRC"+ receivedCRC);

        return calculatedCRC == receivedCRC;
    }

    /**
     * Each char is XORed in and truncated to a byte; "AB" gives 0x41 ^ 0x42 = 0x03.
     */
    public static byte calcXORCRC(String command)
    {
        byte xorCRC = 0;
        for(int i = 0; i < command.length(); ++i)
        {
            xorCRC = (byte)(command.charAt(i) ^ xorCRC);
        }
        return xorCRC;
    }

}
