/*
 * Immutable event pairing an OnlineLogFile with the finished text made from it; unlike
 * EventLogFileDataAsText, it carries no count or packet number.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;

/**
 * Carries the text made from a log file.
 */
public class EventLogFileTextDone extends BaseTimedEvent {

    private final OnlineLogFile onlineLogFile;
    private final String logFileText;

    public EventLogFileTextDone(OnlineLogFile onlineLogFile, String logFileText) {
        this.onlineLogFile = onlineLogFile;
        this.logFileText = logFileText;
    }

    public OnlineLogFile getOnlineLogFile() {
        return onlineLogFile;
    }

    public String getLogFileText() {
        return logFileText;
    }
}
