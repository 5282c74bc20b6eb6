/*
 * Immutable event for one reconnect attempt. Both counts are stored as given and are not checked
 * against each other, so listeners cannot rely on currentRetryCount staying at or below
 * maxReconnectRetryCount.
 */
package app.cytelin.com.bluedanble.events;

/**
 * Signals that the device was lost and a reconnect try starts, with its count.
 */
public class EventBleDeviceDisconnectedStartReconnecting extends BaseTimedEvent {

    private final int currentRetryCount;
    private final int maxReconnectRetryCount;

    public EventBleDeviceDisconnectedStartReconnecting(int currentRetryCount, int maxReconnectRetryCount) {
        this.currentRetryCount = currentRetryCount;
        this.maxReconnectRetryCount = maxReconnectRetryCount;
    }

    public int getCurrentRetryCount() {
        return currentRetryCount;
    }

    public int getMaxReconnectRetryCount() {
        return maxReconnectRetryCount;
    }
}
