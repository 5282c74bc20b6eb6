/*
 * Lets list screens, parcels, sorting and equality treat a stored measurement series and an alarm
 * as one kind of entry. hasMeasurmentMetaInfo is the only kind test, and almost every getter
 * dereferences the alarm info whenever the series info is null, so callers must pass a non-null
 * argument to either constructor. A Parcel round trip keeps the kind, and equals and hashCode use
 * only row IDs, so a copy that comes back from another activity still matches the list entry. The
 * alarm branches of getLastLineNumber and getCount need a BackendModel to reach the alarm's series
 * or values.
 */
package app.cytelin.com.bluedanble.views;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import app.cytelin.com.bluedanble.R;
import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.database.AlarmMetaInfo;
import app.cytelin.com.bluedanble.datatypes.AlarmType;
import app.cytelin.com.bluedanble.datatypes.AmlogVersion;
import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfo;
import app.cytelin.com.bluedanble.datatypes.ValueDAO;
import app.cytelin.com.bluedanble.models.BackendModel;

/**
 * Ein Eintrag der Log-File-Listen: entweder eine Messreihe (MessreihenMetaInfo) oder ein Alarm
 * (AlarmMetaInfo). Genau eins von beiden ist gesetzt; die Getter geben an das gesetzte weiter.
 */
public class LogFileMetaInfo implements Parcelable, Comparable<LogFileMetaInfo> {

    /**
     * Non-null for a series entry; because only this field is tested, it alone decides which
     * branch every getter takes.
     */
    private MessreihenMetaInfo messreihenMetaInfo;
    /**
     * Set for an alarm entry; never read while the series field is set.
     */
    private AlarmMetaInfo alarmMetaInfo;

    public LogFileMetaInfo(MessreihenMetaInfo messreihenMetaInfo) {
        this.messreihenMetaInfo = messreihenMetaInfo;
    }

    public LogFileMetaInfo(AlarmMetaInfo alarmMetaInfo) {
        this.alarmMetaInfo = alarmMetaInfo;
    }

    /**
     * Reads in the order writeToParcel writes: the measurement info, then the alarm info, one of
     * them null.
     */
    protected LogFileMetaInfo(Parcel in) {
        // Each nested class's own loader is given so that its Parcelable creator can be found when
        // reading.
        messreihenMetaInfo = in.readParcelable(MessreihenMetaInfo.class.getClassLoader());
        alarmMetaInfo = in.readParcelable(AlarmMetaInfo.class.getClassLoader());
    }

    /**
     * Android rebuilds entries through this creator, for example when a LogFileMetaInfo travels as
     * an Intent extra.
     */
    public static final Creator<LogFileMetaInfo> CREATOR = new Creator<LogFileMetaInfo>() {
        @Override
        public LogFileMetaInfo createFromParcel(Parcel in) {
            return new LogFileMetaInfo(in);
        }

        @Override
        public LogFileMetaInfo[] newArray(int size) {
            return new LogFileMetaInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable records a null marker for the unset field, which readParcelable turns
        // back into null, so the copy has the same kind as the original.
        dest.writeParcelable(messreihenMetaInfo, flags);
        dest.writeParcelable(alarmMetaInfo, flags);
    }

    /**
     * True means a series entry; false means an alarm entry.
     */
    public boolean hasMeasurmentMetaInfo() {
        return messreihenMetaInfo != null;
    }

    public MessreihenMetaInfo getMessreihenMetaInfo() {
        return messreihenMetaInfo;
    }

    public AlarmMetaInfo getAlarmMetaInfo() {
        return alarmMetaInfo;
    }

    public AmlogVersion getVersion() {
        return hasMeasurmentMetaInfo() ? messreihenMetaInfo.getVersion() : alarmMetaInfo.getVersion();
    }

    /**
     * Die Row-ID der Messreihe in MessreihenZeilenTable, auf die ValuesTable verweist; bei einem
     * Alarm die der Messreihe, zu der er gehört.
     */
    public long getMessreihenId() {
        return hasMeasurmentMetaInfo() ? messreihenMetaInfo.getId() : alarmMetaInfo.getFkIdToMessreihe();
    }

    public String getSerialNumber() {
        return hasMeasurmentMetaInfo() ? messreihenMetaInfo.getSerialNumber() : alarmMetaInfo.getSerialNumber();
    }

    public String getDeviceName() {
        return hasMeasurmentMetaInfo() ? messreihenMetaInfo.getDeviceName() : alarmMetaInfo.getDeviceName();
    }

    public String getAliasName() {
        // The two classes name the alias differently; the alarm side reads getAliasDeviceName.
        return hasMeasurmentMetaInfo() ? messreihenMetaInfo.getAliasName() : alarmMetaInfo.getAliasDeviceName();
    }

    public String getMessreihenName() {
        return hasMeasurmentMetaInfo() ? messreihenMetaInfo.getMessreihenName() : alarmMetaInfo.getMessreihenName();
    }

    /**
     * The prefix names entries without a user name; the resources are not needed for the name.
     */
    public String getMessreihenNameForGUI(Resources resources, String defaultMessreihenNamePrefix) {
        return hasMeasurmentMetaInfo()
                ? messreihenMetaInfo.getMessreihenNameForGUI(defaultMessreihenNamePrefix)
                : alarmMetaInfo.getMessreihenNameForGUI(defaultMessreihenNamePrefix);
    }

    public String getEmailMessreihenName(String defaultPrefix) {
        return hasMeasurmentMetaInfo()
                ? messreihenMetaInfo.getEmailMessreihenName(defaultPrefix)
                : alarmMetaInfo.getEmailMessreihenName(defaultPrefix);
    }

    /**
     * Start - Stop einer Messreihe oder der Zeitpunkt eines Alarms. Zeiten von 0 oder weniger
     * erscheinen als der Text für ein unbekanntes Datum.
     */
    public String getDateInfo(Resources resources) {
        if (hasMeasurmentMetaInfo()) {
            // A series with a stop time of 0 shows its formatted start, then " - ", then the
            // unknown-date text.
            return formatDate(resources, messreihenMetaInfo.getStartDateUTC()) + " - "
                    + formatDate(resources, messreihenMetaInfo.getStopDateUTC());
        }
        return formatDate(resources, alarmMetaInfo.getTimeStampUTC());
    }

    private static String formatDate(Resources resources, long dateUTC) {
        // Only positive times are formatted; 0 and negative values give the resource text instead.
        return dateUTC > 0 ? TimeUtils.convertToGermanFormat(dateUTC) : resources.getString(R.string.activity_log_files_unknown_date);
    }

    /**
     * Ein Alarm ist eine einzelne Zeile und hat die Dauer 00:00:00.
     */
    public String getDurationAsString() {
        return hasMeasurmentMetaInfo() ? messreihenMetaInfo.getDurationAsString() : TimeUtils.generateTimeRepForAbtastRate(0);
    }

    /**
     * Bei einem Alarm 1, seine Alarmzeile.
     */
    public int getValuesCount() {
        return hasMeasurmentMetaInfo() ? messreihenMetaInfo.getValuesCount() : 1;
    }

    public String getValuesCountAsString() {
        // Concatenation with the empty string turns 15 into "15".
        return "" + getValuesCount();
    }

    /**
     * Die erste Zeile der Messreihe, bei einem Alarm seine Alarmzeile.
     */
    public int getFirstLineNumber() {
        return hasMeasurmentMetaInfo() ? messreihenMetaInfo.getFirstLineNumber() : alarmMetaInfo.getLineNumber();
    }

    /**
     * Die letzte Zeile der Messreihe. Das Model wird nur für einen Alarm gebraucht: dann ist es
     * die letzte Zeile der Messreihe, zu der er gehört. Bei einer Messreihe darf model null sein.
     */
    public int getLastLineNumber(BackendModel model) {
        if (hasMeasurmentMetaInfo()) {
            return messreihenMetaInfo.getLastLineNumber();
        }
        // Only here is the model used, so it must be non-null for an alarm; the series is looked
        // up by the alarm's series ID and serial number.
        return model.getMessreihenMetaInfo(getMessreihenId(), getSerialNumber()).getLastLineNumber();
    }

    /**
     * Wie viele Werte BackendModel.getLogFileData über alle Pakete liefert. Bei einer Messreihe
     * die gespeicherten Zeilen von der ersten bis zur letzten bekannten (0 ohne Zeilen), bei einem
     * Alarm die Werte seines Fensters, wie BackendModel.getAllValues sie liest.
     */
    public long getCount(BackendModel model) {
        if (!hasMeasurmentMetaInfo()) {
            // The alarm path loads every value in the alarm's window only to count them.
            return model.getAllValues(this, false).size();
        }
        ValueDAO lastKnownLine = model.getLastKnownLineOfMessreihe(getMessreihenId());
        return lastKnownLine == null ? 0 : lastKnownLine.getLineNumber() - messreihenMetaInfo.getFirstLineNumber() + 1;
    }

    public String getHardwareVersion() {
        // getVersion delegates, so the version comes from whichever info is set.
        return getVersion().getHardwareVersion();
    }

    public String getFirmwareVersion() {
        return getVersion().getFirmwareVersion();
    }

    public boolean hasAlarm(AlarmType alarmType) {
        return hasMeasurmentMetaInfo() ? messreihenMetaInfo.hasAlarm(alarmType) : alarmMetaInfo.hasAlarm(alarmType);
    }

    public boolean isCompletelyDownloaded() {
        // For an alarm the downloaded flag stands in for complete download.
        return hasMeasurmentMetaInfo() ? messreihenMetaInfo.isCompletelyDownloaded() : alarmMetaInfo.wasDownloaded();
    }

    public void setCompletelyDownloaded(boolean completelyDownloaded) {
        // Writes through to the wrapped object, so every other holder of that same object sees the
        // change.
        if (hasMeasurmentMetaInfo()) {
            messreihenMetaInfo.setCompletelyDownloaded(completelyDownloaded);
        } else {
            alarmMetaInfo.setWasDownloaded(completelyDownloaded);
        }
    }

    /**
     * Der Zeitpunkt, nach dem sortiert wird: das Stoppdatum einer Messreihe, der Zeitpunkt eines
     * Alarms.
     */
    private long getSortDateUTC() {
        return hasMeasurmentMetaInfo() ? messreihenMetaInfo.getStopDateUTC() : alarmMetaInfo.getTimeStampUTC();
    }

    /**
     * Neueste zuerst, wie MessreihenMetaInfo; Einträge ohne Datum (0 oder weniger) kommen ans
     * Ende.
     */
    @Override
    public int compareTo(@NonNull LogFileMetaInfo another) {
        // An undated entry becomes Long.MIN_VALUE, which ranks below every real date; two undated
        // entries compare equal.
        long thisDate = getSortDateUTC() > 0 ? getSortDateUTC() : Long.MIN_VALUE;
        long anotherDate = another.getSortDateUTC() > 0 ? another.getSortDateUTC() : Long.MIN_VALUE;
        // Arguments are swapped for descending order: this at 100 and another at 200 gives
        // Long.compare(200, 100) = 1, so this sorts after the newer entry.
        return Long.compare(anotherDate, thisDate);
    }

    /**
     * Gleich sind Einträge derselben gespeicherten Messreihe bzw. desselben Alarms (Row-IDs), so
     * findet die Liste einen Eintrag wieder, der als Parcel zurückkommt.
     */
    @Override
    public boolean equals(Object o) {
        // A series and an alarm are never equal, even when their IDs match.
        if (!(o instanceof LogFileMetaInfo) || hasMeasurmentMetaInfo() != ((LogFileMetaInfo) o).hasMeasurmentMetaInfo()) {
            return false;
        }
        LogFileMetaInfo another = (LogFileMetaInfo) o;
        // Only IDs are compared; names, dates and download state are ignored, so an edited or
        // parcelled copy still finds its entry.
        return hasMeasurmentMetaInfo()
                ? messreihenMetaInfo.getId() == another.messreihenMetaInfo.getId()
                : alarmMetaInfo.getId() == another.alarmMetaInfo.getId();
    }

    @Override
    public int hashCode() {
        // The long ID is cast to int, keeping its low 32 bits; equal entries share an ID and
        // therefore a hash.
        return (int) (hasMeasurmentMetaInfo() ? messreihenMetaInfo.getId() : alarmMetaInfo.getId());
    }

    @Override
    public String toString() {
        // Delegates, so log output shows the wrapped object's own text.
        return hasMeasurmentMetaInfo() ? messreihenMetaInfo.toString() : alarmMetaInfo.toString();
    }
}
