/*
 * Event derived from BaseTimedEvent that carries a delayed start time as a final DateTime.
 */
package app.cytelin.com.bluedanble.events;

import org.joda.time.DateTime;

public class DelayedStartTimeEvent extends BaseTimedEvent {
    private final DateTime verzoegerteStartzeit;

    public DelayedStartTimeEvent(DateTime verzoegerteStartzeit) {
        this.verzoegerteStartzeit = verzoegerteStartzeit;
    }

    public DateTime getVerzoegerteStartzeit() {
        return verzoegerteStartzeit;
    }
}
