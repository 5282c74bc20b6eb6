/*
 * Immutable holder for a rate split into hours, minutes and seconds, with no behavior beyond the
 * getters.
 */
package app.cytelin.com.bluedanble.datatypes;

/**
 * Eine Abtastrate, aufgeteilt in Stunden, Minuten und Sekunden.
 */
public class Abtastrate
{
    private final int hours;
    private final int minutes;
    private final int seconds;

    /**
     * Values are kept as given, unchecked and not normalized: (0, 90, 0) stays 90 minutes rather
     * than 1 hour 30.
     */
    public Abtastrate(int hours, int minutes, int seconds)
    {
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    public int getHours()
    {
        return hours;
    }

    public int getMinutes()
    {
        return minutes;
    }

    public int getSeconds()
    {
        return seconds;
    }
}
