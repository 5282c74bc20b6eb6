/*
 * Turns an AmlogCommand plus optional Bundle parameters into the raw bytes sent to the device.
 * Every frame starts with three line feeds and ends with a carriage return. Fixed commands use
 * literal arrays, while parameterised ones take the complete command line from the Bundle and wrap
 * it in the same frame.
 */
package app.cytelin.com.bluedanble.bluetooth;

import android.os.Bundle;
import android.util.Log;

import app.cytelin.com.bluedanble.remote_service.MessageKey;

public class BlueDANCommandGenerator {

    private static final String TAG = BlueDANCommandGenerator.class.getSimpleName();

    /**
     * Commands without a case, such as NONE, B1, B6 and UNKNOWN, leave the result null, so callers
     * must check it before sending.
     */
    public static byte[] generate(AmlogCommand commandEnum, Bundle params)
    {
        byte[] commandBytes = null;
        switch (commandEnum) {
            case B37: {
                commandBytes = generateB37();
                break;
            }
            case B37_0: {
                commandBytes = generate_B37_0();
                break;
            }
            // B28 and B38 share one builder; only the command line already placed in the Bundle
            // tells them apart on the wire.
            case B28: {
                commandBytes = generateDatenAuslesenCommand(params);
                break;
            }
            case B38: {
                commandBytes = generateDatenAuslesenCommand(params);
                break;
            }

            case B39: {
                commandBytes = generateAlarmeAuslesenCommand(params);
                break;
            }

            case STOP_SPAMMING_ME: {
                commandBytes = generateEscapeCommand();
                break;
            }
            case SET_DATE_DT: {
                commandBytes = generateSetDateCommand(params);
                break;
            }
            case SET_TIME_ZT: {
                commandBytes = generateSetTimeCommand(params);
                break;
            }
            case GET_VERSION: {
                commandBytes = generateGetVersionCommand(params);
                break;
            }

            default:
                break;
        }
        return commandBytes;
    }

    private static byte[] generateAlarmeAuslesenCommand(Bundle params) {
        return generateDefaultCommandFromBundleParams(params);
    }

    private static byte[] generate_B37_0()
    {
        byte[] command = {(byte)'\n',(byte)'\n',(byte)'\n','B','3','7',' ','0', '\r'};
        return command;
    }

    private static byte[] generateHelp(Bundle b)
    {
        byte[] command = {'?','\r'};
        return command;
    }

    private static byte[] generateB37()
    {
        byte[] command = {(byte)'\n',(byte)'\n',(byte)'\n','B','3','7', '\r'};
        return command;
    }

    /**
     * The octal escape '\033' is the single ESC byte 0x1B, sent between the usual line-feed prefix
     * and carriage return.
     */
    private static byte[] generateEscapeCommand() {
        byte[] command = {(byte)'\n',(byte)'\n',(byte)'\n','\033', '\r'}; //ESC
        return command;
    }

    private static byte[] generateDatenAuslesenCommand(Bundle params) {
        return generateDefaultCommandFromBundleParams(params);
    }

    private static byte[] generateSetDateCommand(Bundle params) {
        return generateDefaultCommandFromBundleParams(params);
    }

    private static byte[] generateSetTimeCommand(Bundle params) {
        return generateDefaultCommandFromBundleParams(params);
    }

    private static byte[] generateGetVersionCommand(Bundle params) {
        return generateDefaultCommandFromBundleParams(params);
    }

    /**
     * params must be non-null and hold the COMPLETE_COMMAND_LINE key. The text is encoded by
     * RFDuinoEncoder and then framed with four extra bytes.
     */
    private static byte[] generateDefaultCommandFromBundleParams(Bundle params)
    {
        String commandLine = params.getString(MessageKey.COMPLETE_COMMAND_LINE.toString());
        Log.i(TAG, "Generated CommandLine:" + commandLine);
        byte[] commandLineRaw = RFDuinoEncoder.encode(commandLine);

        // For an encoded line of 5 bytes, the frame is 9 bytes: indices 0 to 2 are line feeds, 3
        // to 7 the payload and 8 the carriage return.
        byte[] command = new byte[commandLineRaw.length + 4];
        command[0] = (byte)'\n';
        command[1] = (byte)'\n';
        command[2] = (byte)'\n';
        command[command.length - 1] = (byte)'\r';
        System.arraycopy(commandLineRaw, 0, command, 3, commandLineRaw.length);

        return command;
    }
}
