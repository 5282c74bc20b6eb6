/*
 * Pairs a month label with a numeric result value; both are set in the constructor and can be
 * changed through setters.
 */
package app.cytelin.com.bluedanble.datatypes;

/**
 * Container für ein monatliches Ergebnis
 */
public class MonthResult {
    private double result;
    private String month;

    public MonthResult( String month, double result ) {
        this.setMonth(month);
        this.setResult(result);
    }

    public double getResult() {
        return result;
    }

    public void setResult(double result) {
        this.result = result;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }
}
