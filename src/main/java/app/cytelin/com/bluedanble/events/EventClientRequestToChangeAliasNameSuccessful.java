/*
 * Immutable success counterpart of ClientRequestToChangeAliasNameDenied, carrying the serial
 * number of the device and the alias it now has, both stored unchecked.
 */
package app.cytelin.com.bluedanble.events;

/**
 * Signals that the alias name of the device with this serial number was changed.
 */
public class EventClientRequestToChangeAliasNameSuccessful extends BaseTimedEvent {

    private final String serialNumber;
    private final String newAliasName;

    public EventClientRequestToChangeAliasNameSuccessful(String serialNumber, String newAliasName) {
        this.serialNumber = serialNumber;
        this.newAliasName = newAliasName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getNewAliasName() {
        return newAliasName;
    }
}
