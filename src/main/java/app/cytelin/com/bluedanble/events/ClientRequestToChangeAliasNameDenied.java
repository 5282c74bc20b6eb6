/*
 * Immutable event: the creation time from BaseTimedEvent plus the message text passed to the
 * constructor, stored unchecked, so it can be null.
 */
package app.cytelin.com.bluedanble.events;

/**
 * Signals a denied alias name change, with an internal message text.
 */
public class ClientRequestToChangeAliasNameDenied extends BaseTimedEvent {

    private final String internalErrorMessage;

    public ClientRequestToChangeAliasNameDenied(String internalErrorMessage) {
        this.internalErrorMessage = internalErrorMessage;
    }

    public String getInternalErrorMessage() {
        return internalErrorMessage;
    }
}
