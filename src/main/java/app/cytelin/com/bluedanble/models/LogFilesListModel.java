/*
 * Holds the sorted list of log file entries shown in a list, together with UI state: the entry
 * last clicked, two dialog-related flags and the connection flag. setLogFiles and removeLogFile
 * keep the list sorted by the entries' natural order and announce each change on the application
 * bus, so views refresh by listening for those events. All five fields are written to and read
 * back from a Parcel in one fixed order, so the whole state can be restored as a single object.
 */
package app.cytelin.com.bluedanble.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.cytelin.com.bluedanble.AmlogApplication;
import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfo;
import app.cytelin.com.bluedanble.events.EventOnlineLogFileRemoved;
import app.cytelin.com.bluedanble.events.EventOnlineLogFilesListReceived;
import app.cytelin.com.bluedanble.views.LogFileMetaInfo;

import java.util.ArrayList;
import java.util.Collections;

public class LogFilesListModel implements Parcelable {
    private static final String TAG = LogFilesListModel.class.getSimpleName();

    private ArrayList<LogFileMetaInfo> logFileMetaInfos;
    /**
     * LogFileMetaInfo, der zur Anzeige des LogFiles verwendet werden muss
     */
    private LogFileMetaInfo metaInfoOfClickedItem;

    // Damit Anzeige des Dialogs beim drehen
    // nicht sofort wieder angezeigt wird, wenn man User-disconnect (bewusst) druerckt hat
    // und gerotated hat
    private boolean userDisconnectRequestWhileReconnecting;
    // Fuer den Dialog in dem man bei Beenden des Loggings
    // gefragt wird, ob es sich um Nutzerabbruch handelt.
    private boolean waitingForCommandStopByUserAnswerMessage;

    /**
     * diese gibt an, ob wir connected sind
     */
    private boolean isConnected;

    public LogFilesListModel(){
        // Starts empty rather than null, so getLogFiles and removeLogFile work before any list has
        // arrived.
        logFileMetaInfos = new ArrayList<>();
    }

    /**
     * Logs every entry and then returns the model's own list, not a copy, so changes made by the
     * caller alter the model without re-sorting or posting an event.
     */
    public ArrayList<LogFileMetaInfo> getLogFiles() {
        for(LogFileMetaInfo logFile : logFileMetaInfos){
            Log.e(TAG, logFile.toString());
        }
        return logFileMetaInfos;
    }

    public void setLogFiles(ArrayList<LogFileMetaInfo> logFiles){
        // The passed list itself is kept and sorted in place, so the caller's list is reordered
        // too; the event is posted only after sorting, so listeners see the final order.
        logFileMetaInfos = logFiles;
        Collections.sort(logFileMetaInfos);
        AmlogApplication.getBus().post(new EventOnlineLogFilesListReceived());
    }

    public void removeLogFile(LogFileMetaInfo logFile){
        // A null argument does nothing and posts no event; otherwise remove drops only the first
        // entry equal to the argument, and the event is posted even when nothing matched.
        if (logFile != null) {
            logFileMetaInfos.remove(logFile);
            Collections.sort(logFileMetaInfos);
            AmlogApplication.getBus().post(new EventOnlineLogFileRemoved());
        }
    }

    public LogFileMetaInfo getLogFileOnPosition(int position) {
        LogFileMetaInfo logFileMetaInfo = null;

        // Out-of-range positions give null instead of throwing, e.g. with three entries both
        // position 3 and position -1 return null.
        if(logFileMetaInfos != null && position >= 0 && position < logFileMetaInfos.size()){
            logFileMetaInfo = logFileMetaInfos.get(position);
        }

        return logFileMetaInfo;
    }

    // Parcel Zeugs
    protected LogFilesListModel(Parcel in) {

        // Fields must be read in exactly the order writeToParcel writes them: list, clicked item,
        // then the three flags as single bytes.
        logFileMetaInfos = in.createTypedArrayList(LogFileMetaInfo.CREATOR);
        metaInfoOfClickedItem = in.readParcelable(MessreihenMetaInfo.class.getClassLoader());
        userDisconnectRequestWhileReconnecting = in.readByte() != 0;
        waitingForCommandStopByUserAnswerMessage = in.readByte() != 0;
        isConnected = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeTypedList(logFileMetaInfos);
        dest.writeParcelable(metaInfoOfClickedItem, flags);
        dest.writeByte((byte) (userDisconnectRequestWhileReconnecting ? 1 : 0));
        dest.writeByte((byte) (waitingForCommandStopByUserAnswerMessage ? 1 : 0));
        dest.writeByte((byte) (isConnected ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LogFilesListModel> CREATOR = new Creator<LogFilesListModel>() {
        @Override
        public LogFilesListModel createFromParcel(Parcel in) {
            return new LogFilesListModel(in);
        }

        @Override
        public LogFilesListModel[] newArray(int size) {
            return new LogFilesListModel[size];
        }
    };

    public LogFileMetaInfo getMetaInfoOfClickedItem() {
        return metaInfoOfClickedItem;
    }

    public void setMetaInfoOfClickedItem(LogFileMetaInfo metaInfoOfClickedItem) {
        this.metaInfoOfClickedItem = metaInfoOfClickedItem;
    }

    public boolean hasUserSendADisconnectRequestedWhileReconnecting() {
        return userDisconnectRequestWhileReconnecting;
    }

    public void setUserDisconnectRequestWhileReconnecting(boolean userDisconnectRequestWhileReconnecting) {
        this.userDisconnectRequestWhileReconnecting = userDisconnectRequestWhileReconnecting;
    }

    public void setWaitingForCommandStopByUserAnswerMessage(boolean waitingForCommandStopByUserAnswerMessage){
        this.waitingForCommandStopByUserAnswerMessage = waitingForCommandStopByUserAnswerMessage;
    }

    public boolean isWaitingForCommandStopByUserAnswerMessage(){
        return waitingForCommandStopByUserAnswerMessage;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

}
