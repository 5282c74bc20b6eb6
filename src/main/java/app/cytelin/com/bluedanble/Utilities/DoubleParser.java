/*
 * Parses a string to Double, returning NaN instead of throwing for null or unparsable input;
 * "abc", for example, prints a stack trace and gives NaN.
 */
package app.cytelin.com.bluedanble.Utilities;

public class DoubleParser {


    public static Double fromString(String doubleAsString) {
        Double value = Double.NaN;
        if (doubleAsString!=null) {
            try {
                value = Double.parseDouble(doubleAsString);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                value =  Double.NaN;
            }
        }
        return value;
    }
}
