package app.cytelin.com.bluedanble.events;

/**
 * Signals that the log file in the model changed.
 */
public class GUIEventOnlineLogFileChanged extends BaseTimedEvent {
}
