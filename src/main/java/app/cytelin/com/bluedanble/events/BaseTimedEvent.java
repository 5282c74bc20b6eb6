/*
 * Root of the event classes; every subclass constructor runs this one and stamps the creation
 * time.
 */
package app.cytelin.com.bluedanble.events;

import org.joda.time.DateTime;

/**
 * Base class of the bus events, with the time the event was created.
 */
public abstract class BaseTimedEvent {

    private final DateTime timeStamp;

    public BaseTimedEvent() {
        // DateTime.now() uses the default time zone; Joda's DateTime is immutable, so the getter
        // can hand it out directly.
        this.timeStamp = DateTime.now();
    }

    public DateTime getTimeStamp() {
        return timeStamp;
    }
}
