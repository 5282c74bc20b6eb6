/*
 * Timed event that carries a log file's meta info and a file path, both stored as given.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.views.LogFileMetaInfo;

public class EventLogFileForEmailCreated extends BaseTimedEvent {

    private LogFileMetaInfo metaInfo;
    private String path;

    public EventLogFileForEmailCreated(LogFileMetaInfo metaInfo, String path){
        this.metaInfo = metaInfo;
        this.path = path;
    }

    public LogFileMetaInfo getMessreihenMetaInfo(){
        return metaInfo;
    }

    /**
     * Returns the path exactly as passed in; nothing here checks that it is absolute.
     */
    public String getAbsolutePath() {
        return path;
    }
}
