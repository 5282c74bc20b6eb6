/*
 * Decides whether the bytes gathered for a command form a whole answer: B1 and B6 answers need
 * more than two bytes and a passing CRC, while B37 and B38 count as done when they are blank or
 * hold BEGIN, ENDE and +MESSREIHEN_LISTE:. Any other command always gets false.
 */
package app.cytelin.com.bluedanble.bluetooth;

import app.cytelin.com.bluedanble.Utilities.HexAsciiHelper;

public class ReceivedDataCompleteChecker {
    private final static String TAG = ReceivedDataCompleteChecker.class.getSimpleName();

    public static boolean isComplete(byte[] data, AmlogCommand command) {
        boolean result = false;
        switch (command) {
            case B1:
            case B6:
                // Two bytes or fewer are never complete, whatever their content.
                if (data.length <= 2) {
                    result = false;
                } else {
                    result = CRC.checkCRCInData(data);
                }
                break;
            case B37:
            case B38:
                // complete if the answer is empty or contains the full list markers
                if (data != null) {
                    String content = HexAsciiHelper.bytesToAsciiInvisbilesToSpace(data);
                    if (isEmptyAnswer(data) || content.trim().isEmpty()) {
                        result = true;
                    }
                    if (content.toUpperCase().contains("BEGIN") && content.toUpperCase().contains("ENDE")  && content.toUpperCase().contains("+MESSREIHEN_LISTE:")) {
                        result = true;
                    }
                }
                break;
        }

        return result;
    }

    public static boolean isEmptyAnswer(byte[] data) {
        // True only for at least 20 bytes that are all 0x0d; 20 such bytes give true, 19 give
        // false.
        if (data != null && data.length >= 20) {
            for (byte b : data) {
                if (b != 0x0d) return false;
            }
            return true;
        }
        return false;
    }
}
