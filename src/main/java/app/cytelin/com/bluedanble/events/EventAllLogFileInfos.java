package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.views.LogFileMetaInfo;

import java.util.ArrayList;

/**
 * Event carrying a list of LogFileMetaInfo. The list reference is stored and returned as is, so
 * changes by sender or receiver show on both sides.
 */
public class EventAllLogFileInfos extends BaseTimedEvent {

    private final ArrayList<LogFileMetaInfo> logFileMetaInfos;

    public EventAllLogFileInfos(ArrayList<LogFileMetaInfo> values) {
        this.logFileMetaInfos = values;
    }

    public ArrayList<LogFileMetaInfo> getLogFileMetaInfos() {
        return logFileMetaInfos;
    }
}
