/*
 * Acceptance event that also tells listeners, through isOnlineRecordingRunning, whether recording
 * is running once the request has been accepted.
 */
package app.cytelin.com.bluedanble.events;

/**
 * Signals that the online logging request was accepted, and whether recording is running.
 */
public class EventOnlineLoggingRequestAccepted extends BaseTimedEvent {

    private final boolean onlineRecordingRunning;

    public EventOnlineLoggingRequestAccepted(boolean onlineRecordingRunning) {
        this.onlineRecordingRunning = onlineRecordingRunning;
    }

    public boolean isOnlineRecordingRunning() {
        return onlineRecordingRunning;
    }
}
