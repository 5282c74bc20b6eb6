/*
 * Holds an ordered list of series metadata records and the raw bytes they came from, and can be
 * parceled as a whole. Null records are dropped on insert, and index lookups outside the list
 * return null instead of throwing. The query methods read only the list: the CRC check is true
 * only when every record reports a good CRC, the newest record is the one with the largest stop
 * date, and the next-record lookup depends on the list's own order. The Parcel constructor reads
 * the typed list and then the byte array, in the same order writeToParcel writes them.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Container Objekt für eine Messreihenliste, hält eine Liste auf MesreihenMetaInfoobjekte
 */
public class MessreihenMetaInfoList implements Parcelable{
    private ArrayList<MessreihenMetaInfo> infos;
    private byte[]                      raw;

    public MessreihenMetaInfoList() {
        infos = new ArrayList<MessreihenMetaInfo>();
    }

    public void addMessreihenInfo( MessreihenMetaInfo info ) {
        // Null records are ignored, so the list never holds null and the loops below need no null
        // check.
        if ( info != null )
        {
            infos.add(info);
        }
    }

    public MessreihenMetaInfo getMessreihenInfoByIndex( int index ) {
        MessreihenMetaInfo info = null;
        // An index outside 0 to size - 1 returns null instead of throwing.
        if ( index >= 0 && index < infos.size() ) {
            info = infos.get(index);
        }
        return info;
    }

    protected MessreihenMetaInfoList(Parcel in) {
        this.infos = in.createTypedArrayList(MessreihenMetaInfo.CREATOR);
        this.raw = in.createByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // List first, raw bytes second; the Parcel constructor relies on this order.
        dest.writeTypedList( infos );
        dest.writeByteArray( raw );
    }

    public static final Creator<MessreihenMetaInfoList> CREATOR = new Creator<MessreihenMetaInfoList>() {
        @Override
        public MessreihenMetaInfoList createFromParcel(Parcel in) {
            return new MessreihenMetaInfoList(in);
        }

        @Override
        public MessreihenMetaInfoList[] newArray(int size) {
            return new MessreihenMetaInfoList[size];
        }
    };

    public byte[] getRaw() {
        return raw;
    }

    public void setRaw(byte[] raw) {
        this.raw = raw;
    }

    public boolean calcIsCRCOK() {
        // Starts at true, so an empty list counts as CRC OK; the loop stops at the first failing
        // record.
        boolean isCRCOK = true;
        for (MessreihenMetaInfo lineInfo : infos) {
            if (!lineInfo.isCRCOK()) {
                isCRCOK = false;
                break;
            }
        }

        return isCRCOK;
    }

    public int getCount() {
        return infos.size();
    }

    public MessreihenMetaInfo getNewestInfo() {
        MessreihenMetaInfo newest = null;
        if ( infos != null && infos.size() > 0)  {
            newest = infos.get(0);
            for (MessreihenMetaInfo info : infos) {
                // Only a strictly larger stop date replaces the candidate, so on a tie the earlier
                // record in the list wins.
                if (info.getStopDateUTC() > newest.getStopDateUTC() ) {
                    newest = info;
                }
            }
        }
        return newest;
    }

    public MessreihenMetaInfo geNextInfoAfterZeilennummer( int messreihenNummer) {
        MessreihenMetaInfo next = null;
        if ( infos != null && infos.size() > 0)  {
            for ( MessreihenMetaInfo info : infos ) {
                // Returns the first record in list order whose number is strictly greater, not the
                // smallest greater number. With numbers 5, 3 and 8 and an input of 2, the result
                // is the record numbered 5.
                if ( messreihenNummer < info.getMessreihenNummer() ) {
                    next = info;
                    break;
                }
            }
        }
        return next;
    }

}
