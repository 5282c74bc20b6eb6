/*
 * Holds a MessreihenMetaInfoList together with an integer count, both set at construction; the
 * list reference is stored as passed and returned by its getter.
 */
package app.cytelin.com.bluedanble.bluetooth;

import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfoList;

public class B37Answer {

    public B37Answer(MessreihenMetaInfoList metaInfos, int count)
    {
        this.count = count;
        this.messReihenMetaInfoList = metaInfos;
    }

    private MessreihenMetaInfoList messReihenMetaInfoList;
    private final int count;

    public MessreihenMetaInfoList getMessReihenMetaInfoList() {
        return messReihenMetaInfoList;
    }

    public int getCount() {
        return count;
    }
}
