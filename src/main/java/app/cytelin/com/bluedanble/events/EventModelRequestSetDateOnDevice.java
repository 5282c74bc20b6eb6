package app.cytelin.com.bluedanble.events;

/**
 * Event vom Command zum Model, damit dieses auf dem Gerät das Datum setzen kann.
 */
public class EventModelRequestSetDateOnDevice {
}
