/*
 * Immutable event carrying both device identifiers and the attempt numbers of a finished
 * reconnect, so that listeners can show, say, "2 of 5" from retryCount and maxRetryCount.
 */
package app.cytelin.com.bluedanble.events;

/**
 * Signals a successful reconnect, with the device and the retry count it took.
 */
public class EventBackendReconnectedToDevice extends BaseTimedEvent {

    private final String serialNumber;
    private final String macAddress;
    private final int retryCount;
    /**
     * Stored as passed; this class does not check that retryCount stays within maxRetryCount.
     */
    private final int maxRetryCount;

    public EventBackendReconnectedToDevice(String serialNumber, String macAddress, int retryCount, int maxRetryCount) {
        this.serialNumber = serialNumber;
        this.macAddress = macAddress;
        this.retryCount = retryCount;
        this.maxRetryCount = maxRetryCount;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }
}
