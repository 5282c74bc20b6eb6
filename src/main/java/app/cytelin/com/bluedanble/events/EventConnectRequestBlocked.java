/*
 * Carries only the target address and the creation time; why the request was blocked is not
 * recorded in this event.
 */
package app.cytelin.com.bluedanble.events;

/**
 * Signals that a connect request was blocked while connecting to this address.
 */
public class EventConnectRequestBlocked extends BaseTimedEvent {

    private final String targetDeviceAddress;

    public EventConnectRequestBlocked(String targetDeviceAddress) {
        this.targetDeviceAddress = targetDeviceAddress;
    }

    public String getTargetDeviceAddress() {
        return targetDeviceAddress;
    }
}
