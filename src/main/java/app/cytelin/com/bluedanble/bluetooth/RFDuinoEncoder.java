/*
 * Turns a string into one byte per character, mapping the degree sign to 0xF8 and any other
 * character to the first byte of its default-charset encoding.
 */
package app.cytelin.com.bluedanble.bluetooth;

public class RFDuinoEncoder {

    public static byte[] encode(String dataAsString) {

        byte[] dataAsByteArr = new byte[dataAsString.length()];

        for (int i = 0; i < dataAsString.length(); i++) {

            String character = dataAsString.substring(i, i + 1);

            if (character.equals("\u00B0")) {

                dataAsByteArr[i] = (byte) 0xF8;
            }else{

                dataAsByteArr[i] = character.getBytes()[0];
            }
        }

        return dataAsByteArr;
    }
}
