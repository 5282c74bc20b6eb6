/*
 * One event covers both outcomes of a delete: listeners branch on isSuccess and get the
 * LogFileMetaInfo either way, held by reference as passed.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.views.LogFileMetaInfo;

/**
 * Signals that a delete request was handled, whether it succeeded, and the log file.
 */
public class EventClientRequestToDeleteMessreiheDone extends BaseTimedEvent {

    private final boolean success;
    private final LogFileMetaInfo logFile;

    public EventClientRequestToDeleteMessreiheDone(boolean success, LogFileMetaInfo logFile) {
        this.success = success;
        this.logFile = logFile;
    }

    public boolean isSuccess() {
        return success;
    }

    public LogFileMetaInfo getLogFile() {
        return logFile;
    }
}
