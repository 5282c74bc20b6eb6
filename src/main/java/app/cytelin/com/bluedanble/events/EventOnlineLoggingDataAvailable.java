package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.Utilities.HexAsciiHelper;

import java.io.UnsupportedEncodingException;

/**
 * Event wird geworfen wenn Daten der Online Logger Daten empfangen wurden.
 */
public class EventOnlineLoggingDataAvailable extends BaseTimedEvent {

    /**
     * This is the raw payload as received. It is turned into text only when getData is called, so
     * each call converts it again.
     */
    private final byte[] data;
    private final boolean onlineRecordingRunning;

    public EventOnlineLoggingDataAvailable(byte[] data, boolean onlineRecordingRunning){
        this.data = data;
        this.onlineRecordingRunning = onlineRecordingRunning;
    }

    /**
     * Returns ASCII text if the helper can read the bytes that way, and otherwise decodes them as
     * UTF-8. Every Java platform supports UTF-8, so the catch branch is not expected to run. If it
     * did, it would return the array's identity string rather than its contents.
     */
    public String getData() {
        String asciiText = HexAsciiHelper.bytesToAsciiMaybe(data);
        String text;
        if(asciiText != null){
            text = asciiText;
        } else {
            try {
                text = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                text = data.toString();
            }
        }
        return text;
    }

    /**
     * Gibt an, ob die Aufzeichnung laeuft.
     *
     * @return True wenn die Aufzeichnung laeuft, false wenn nicht.
     */
    public boolean isOnlineRecordingRunning() {
        return onlineRecordingRunning;
    }
}
