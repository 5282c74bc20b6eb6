package app.cytelin.com.bluedanble.events;

/**
 * Signals that the logger was read out completely and held no values.
 */
public class EventDataLoggerReadCompleteNoValues extends BaseTimedEvent {
}
