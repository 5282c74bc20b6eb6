package app.cytelin.com.bluedanble.events;

/**
 * Signals that the log file text in the model changed.
 */
public class EventShowTextLogFileChanged extends BaseTimedEvent {
}
