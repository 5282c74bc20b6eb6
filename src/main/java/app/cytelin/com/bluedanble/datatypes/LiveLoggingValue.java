/*
 * Adds a calendar date to the label and y value passed to MonthResult, so a live measurement keeps
 * its time.
 */
package app.cytelin.com.bluedanble.datatypes;

import java.util.Calendar;

public class LiveLoggingValue extends MonthResult {

    private Calendar date;

    public LiveLoggingValue(String label, double yValue, Calendar date) {
        super(label, yValue);
        setDate(date);
    }

    public Calendar getDate() {
        return date;
    }

    public void setDate(Calendar value) {
        this.date = value;
    }
}
