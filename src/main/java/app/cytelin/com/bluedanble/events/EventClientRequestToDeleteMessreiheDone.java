package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;

/**
 * Signals that a delete request was handled, whether it succeeded, and the log file.
 */
public class EventClientRequestToDeleteMessreiheDone extends BaseTimedEvent {

    private final boolean success;
    private final OnlineLogFile onlineLogFile;

    public EventClientRequestToDeleteMessreiheDone(boolean success, OnlineLogFile onlineLogFile) {
        this.success = success;
        this.onlineLogFile = onlineLogFile;
    }

    public boolean isSuccess() {
        return success;
    }

    public OnlineLogFile getOnlineLogFile() {
        return onlineLogFile;
    }
}
