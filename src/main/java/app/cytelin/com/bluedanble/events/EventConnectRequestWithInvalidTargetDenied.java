/*
 * Holds the rejected address unchecked, so it can be null or malformed; besides it, listeners get
 * only the creation time.
 */
package app.cytelin.com.bluedanble.events;

/**
 * Signals that a connect request without a valid target was denied.
 */
public class EventConnectRequestWithInvalidTargetDenied extends BaseTimedEvent {

    private final String targetDeviceAddress;

    public EventConnectRequestWithInvalidTargetDenied(String targetDeviceAddress) {
        this.targetDeviceAddress = targetDeviceAddress;
    }

    public String getTargetDeviceAddress() {
        return targetDeviceAddress;
    }
}
