package app.cytelin.com.bluedanble.events;

/**
 * Event derived from BaseTimedEvent that carries an error message string set once in the
 * constructor.
 */
public class EventClientRequestToDeleteMessreiheDenied extends BaseTimedEvent {
    private final String internalErrorMessage;

    public EventClientRequestToDeleteMessreiheDenied(String internalErrorMesage) {
        this.internalErrorMessage = internalErrorMesage;
    }

    public String getInternalErrorMessage() {
        return internalErrorMessage;
    }
}
