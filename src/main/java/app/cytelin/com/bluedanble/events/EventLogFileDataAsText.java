/*
 * Immutable event bundling an OnlineLogFile, its values already rendered as one string, the number
 * of values and the first packet number. The count and packet number are stored as given and never
 * checked against the string's content.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;

/**
 * Carries values of a log file as text, with their count and first packet number.
 */
public class EventLogFileDataAsText extends BaseTimedEvent {

    private final OnlineLogFile onlineLogFile;
    private final String valuesAsString;
    /**
     * count is a long while firstPaketNumber is an int, so counts beyond Integer.MAX_VALUE fit
     * here but packet numbers do not.
     */
    private final long count;
    private final int firstPaketNumber;

    public EventLogFileDataAsText(OnlineLogFile onlineLogFile, String valuesAsString, long count, int firstPaketNumber) {
        this.onlineLogFile = onlineLogFile;
        this.valuesAsString = valuesAsString;
        this.count = count;
        this.firstPaketNumber = firstPaketNumber;
    }

    public OnlineLogFile getOnlineLogFile() {
        return onlineLogFile;
    }

    public String getValuesAsString() {
        return valuesAsString;
    }

    public long getCount() {
        return count;
    }

    public int getFirstPaketNumber() {
        return firstPaketNumber;
    }
}
