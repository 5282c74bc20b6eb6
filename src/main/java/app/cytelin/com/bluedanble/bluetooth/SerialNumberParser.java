/*
 * Returns the last six characters of the advertised name, or the whole name if shorter, and null
 * for a null or empty name.
 */
package app.cytelin.com.bluedanble.bluetooth;

public class SerialNumberParser {
    public static String parse(String advertisedName){
        return advertisedName!=null && advertisedName.length() > 0 ? advertisedName.substring(advertisedName.length() - Math.min(6, advertisedName.length()),advertisedName.length()) : null;
    }
}
