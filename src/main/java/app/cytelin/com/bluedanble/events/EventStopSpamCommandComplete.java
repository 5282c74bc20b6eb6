package app.cytelin.com.bluedanble.events;

/**
 * Event feuert wenn der EventSpamStopOfLoggerAmlogCommand fertig ist.
 */
public class EventStopSpamCommandComplete extends BaseTimedEvent {

}
