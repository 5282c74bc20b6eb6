package app.cytelin.com.bluedanble.events;

/**
 * Event vom Command zum Model, damit dieses auf dem Gerät die Zeit setzen kann.
 */
public class EventModelRequestSetTimeOnDevice extends BaseTimedEvent {

}
