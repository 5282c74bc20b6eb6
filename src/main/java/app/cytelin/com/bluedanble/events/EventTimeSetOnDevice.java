package app.cytelin.com.bluedanble.events;

/**
 * AKTION: Zeit und Datum auf dem Device eingestellt.
 */
public class EventTimeSetOnDevice extends BaseTimedEvent {

}
