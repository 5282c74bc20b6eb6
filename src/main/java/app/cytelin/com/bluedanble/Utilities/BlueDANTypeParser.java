/*
 * Maps an advertised device name to a logger type by case-insensitive substring match, falling
 * back to UnknownLogger.
 */
package app.cytelin.com.bluedanble.Utilities;

import app.cytelin.com.bluedanble.datatypes.LoggerType;
import app.cytelin.com.bluedanble.logger.AmlogLogger;
import app.cytelin.com.bluedanble.logger.UnknownLogger;

public class BlueDANTypeParser {

    public static LoggerType parseType(String deviceName) {
        LoggerType loggerType = new UnknownLogger();
        // A null name throws here; a name such as "TimosBT 7" becomes "timosbt 7" and so yields
        // AmlogLogger.
        String lowerCaseDeviceName = deviceName.toLowerCase().trim();
        if (lowerCaseDeviceName.contains("amlg") ||
                lowerCaseDeviceName.contains("timosbt") ||
                lowerCaseDeviceName.contains("amlog")) {
            loggerType = new AmlogLogger();
        }
            return loggerType;
    }
}
