package app.cytelin.com.bluedanble.events;

/**
 * Signals that the log file data for a log file task is missing.
 */
public class EventMissingLogfileDataForLogFileTasks extends BaseTimedEvent {
}
