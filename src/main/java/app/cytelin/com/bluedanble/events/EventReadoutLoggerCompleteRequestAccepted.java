package app.cytelin.com.bluedanble.events;

/**
 * Signals that the request to read out the whole logger was accepted.
 */
public class EventReadoutLoggerCompleteRequestAccepted extends BaseTimedEvent {
}
