/*
 * Immutable event with the battery state as a plain int; this class gives it no unit or range.
 */
package app.cytelin.com.bluedanble.events;

/**
 * Carries the battery state read from the device.
 */
public class EventBatteryStateComplete extends BaseTimedEvent {

    private final int batteryState;

    public EventBatteryStateComplete(int batteryState) {
        this.batteryState = batteryState;
    }

    public int getBatteryState() {
        return batteryState;
    }
}
