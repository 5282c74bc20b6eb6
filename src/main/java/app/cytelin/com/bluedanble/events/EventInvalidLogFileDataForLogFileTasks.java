package app.cytelin.com.bluedanble.events;

/**
 * Signals that the log file data given for a log file task is invalid.
 */
public class EventInvalidLogFileDataForLogFileTasks extends BaseTimedEvent {
}
