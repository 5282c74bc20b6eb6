package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.ValueDAO;
import app.cytelin.com.bluedanble.views.LogFileMetaInfo;

import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Event carrying the contents of a log file: its meta info, a list of ValueDAO rows, a data count,
 * the first packet number, and start and stop DateTimes. All values come from one constructor, and
 * the getters only read them. The row list is kept by reference, so the receiver sees the sender's
 * list object.
 */
public class EventLogFileData extends BaseTimedEvent {

    private final LogFileMetaInfo metaInfo;
    private final ArrayList<ValueDAO> values;
    /**
     * Stored separately from the list, so nothing here makes it equal to values.size().
     */
    private long dataCount;
    private int firstPaketNumber;
    private final DateTime startDate;
    private final DateTime stopDate;

    public EventLogFileData(LogFileMetaInfo metaInfo, ArrayList<ValueDAO> values, long dataCount, int firstPaketNumber, DateTime startDate, DateTime stopDate) {
        this.metaInfo = metaInfo;
        this.values = values;
        this.dataCount = dataCount;
        this.firstPaketNumber = firstPaketNumber;
        this.startDate = startDate;
        this.stopDate = stopDate;
    }

    public LogFileMetaInfo getMetaInfo() {
        return metaInfo;
    }

    public ArrayList<ValueDAO> getValues() {
        return values;
    }

    public long getDataCount() {
        return dataCount;
    }

    /**
     * The getter spells "Packet" while the field spells "Paket"; both refer to the same value.
     */
    public int getFirstPacketNumber() {
        return firstPaketNumber;
    }

    public DateTime getStartDate() {
        return startDate;
    }

    public DateTime getStopDate() {
        return stopDate;
    }
}
