package app.cytelin.com.bluedanble.events;

import org.joda.time.DateTime;

/**
 * Event type derived from BaseTimedEvent that exposes no fields or getters.
 */
public class EventDisconnectRequestReceived extends BaseTimedEvent {

    public EventDisconnectRequestReceived(DateTime disconnectTime) {
    }

}
