package app.cytelin.com.bluedanble.events;

/**
 * Data-free event type derived from BaseTimedEvent; only its class tells it apart.
 */
public class EventDateSetOnDevice extends BaseTimedEvent {

    public EventDateSetOnDevice() {
    }

}
