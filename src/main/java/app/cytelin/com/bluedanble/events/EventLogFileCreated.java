package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.views.LogFileMetaInfo;

/**
 * Event derived from BaseTimedEvent that holds a LogFileMetaInfo and an absolute path string. Both
 * are set in the constructor and returned as is.
 */
public class EventLogFileCreated extends BaseTimedEvent {

    private LogFileMetaInfo metaInfo;
    private String absolutePath;

    public EventLogFileCreated(LogFileMetaInfo metaInfo, String absolutePath) {
        this.metaInfo = metaInfo;
        this.absolutePath = absolutePath;
    }

    public LogFileMetaInfo getMetaInfo() {
        return metaInfo;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }
}
