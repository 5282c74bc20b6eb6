/*
 * Holds the text of one log file with its meta info, the last packet number and the connection
 * flag. setLogFileText announces each text change on the application bus, and the whole state is
 * written to and read back from a Parcel in one fixed order.
 */
package app.cytelin.com.bluedanble.models;

import android.os.Parcel;
import android.os.Parcelable;

import app.cytelin.com.bluedanble.AmlogApplication;
import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;
import app.cytelin.com.bluedanble.events.EventShowTextLogFileChanged;
import app.cytelin.com.bluedanble.views.LogFileMetaInfo;

/**
 * Model fuer Show Text Log
 */
public class ShowTextLogModel implements Parcelable {

    private LogFileMetaInfo metaInfo;
    private String logFileText;
    private int currentPaketNummer;

    /**
     * Flag, das angibt ob aktuell Verbindung besteht
     */
    private boolean isConnected;

    public ShowTextLogModel(){
        // Empty text instead of null lets hasLogFileData check the length before any text is set;
        // -1 marks that no packet has arrived yet.
        logFileText = "";
        currentPaketNummer = -1;
    }

    /**
     *
     * @return die infos zum Amlog Logfile
     */
    public LogFileMetaInfo getMetaInfo() {
        return metaInfo;
    }

    public void setMetaInfo(LogFileMetaInfo logFileInfo) {
        metaInfo = logFileInfo;
    }

    public String getLogFileText() {
        return logFileText;
    }

    public void setLogFileText(String content) {
        logFileText = content;
        // Posted on every call, even when the new text equals the old one.
        AmlogApplication.getBus().post(new EventShowTextLogFileChanged());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(metaInfo, flags);
        dest.writeString(logFileText);
        dest.writeInt(currentPaketNummer);

        dest.writeByte((byte) (isConnected ? 1 : 0));
    }

    public static final Creator<ShowTextLogModel> CREATOR = new Creator<ShowTextLogModel>() {
        @Override
        public ShowTextLogModel createFromParcel(Parcel in) {
            return new ShowTextLogModel(in);
        }

        @Override
        public ShowTextLogModel[] newArray(int size) {
            return new ShowTextLogModel[size];
        }
    };

    // Read the Model from the Parcel
    protected ShowTextLogModel(Parcel in) {
        // Reads must follow the write order: meta info, text, packet number, then the flag byte.
        metaInfo = in.readParcelable(OnlineLogFile.class.getClassLoader());
        logFileText = in.readString();
        currentPaketNummer = in.readInt();

        isConnected =  in.readByte() != 0;
    }

    public boolean hasLogFileData() {
        // A null metaInfo gives false. With measurement meta info, both a positive value count and
        // non-empty text are needed, e.g. a value count of 0 with text present gives false.
        // Without it, non-empty text alone is enough.
        if (metaInfo == null) {
            return false;
        }
        if (metaInfo.hasMeasurmentMetaInfo()){
            if ((metaInfo.getMessreihenMetaInfo().getValuesCount() <= 0)
                    || (logFileText.length() <= 0)) {
                return false;
            }
        }else{
            if (logFileText.length() <= 0) {
                return false;
            }
        }

        return true;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }
}
