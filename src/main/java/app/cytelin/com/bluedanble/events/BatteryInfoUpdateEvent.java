/*
 * Timestamped marker event; through getTimeStamp, listeners learn only when the update happened.
 */
package app.cytelin.com.bluedanble.events;

/**
 * Signals a new battery level. Carries no data, because the constructor argument is not kept.
 */
public class BatteryInfoUpdateEvent extends BaseTimedEvent {

    public BatteryInfoUpdateEvent(int batteryInfo) {
    }
}
