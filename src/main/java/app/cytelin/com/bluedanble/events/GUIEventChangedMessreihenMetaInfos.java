package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfo;

/**
 * Wird geschickt wenn Messreihen Meta Infos neu sind bzw. sich veraendert haben.
 */
public class GUIEventChangedMessreihenMetaInfos extends BaseTimedEvent {

    /**
     * One meta info object per event, used for both new and changed Messreihen. Receivers cannot
     * tell from the event which case applies.
     */
    private final MessreihenMetaInfo messreihenInfos;

    public GUIEventChangedMessreihenMetaInfos(MessreihenMetaInfo messreihenInfos){
        this.messreihenInfos = messreihenInfos;
    }

    public MessreihenMetaInfo getMessreihenInfos() {
        return messreihenInfos;
    }
}
