package app.cytelin.com.bluedanble.events;

/**
 * Event wird geworfen wenn der User den Stop Button drückt und es nichts zu tun für uns gibt.
 */
public class EventStopCommandByUserNothingToDo extends BaseTimedEvent {


}
