/*
 * Static byte helpers with no state; the private constructor keeps the class from being
 * instantiated.
 */
package app.cytelin.com.bluedanble.Utilities;

/**
 * Hilfen für Byte-Arrays.
 */
public class ByteManipulator {

    private ByteManipulator() {

    }

    /**
     * Neues Array mit den Bytes von first, danach denen von second.
     */
    public static byte[] concat(byte[] first, byte[] second) {
        // A null argument throws NullPointerException here; empty arrays are fine, so {} and {1}
        // give {1}.
        byte[] result = new byte[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Zwei Bytes als vorzeichenlose Zahl, das höherwertige zuerst: (0x12, 0xAB) wird zu 0x12AB.
     */
    public static int convert2BytesToInt(byte high, byte low) {
        // The 0xFF masks stop sign extension: (byte) 0xAB is -85 and would otherwise fill the
        // upper bits. Results range from 0 to 65535.
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }
}
