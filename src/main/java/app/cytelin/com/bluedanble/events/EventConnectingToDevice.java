/*
 * Timestamped marker; the GUIBLEDevice import is needed only for the constructor's parameter type.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;

/**
 * Signals that connecting to a device has begun. Carries no data, because the constructor argument is not kept.
 */
public class EventConnectingToDevice extends BaseTimedEvent {

    public EventConnectingToDevice(GUIBLEDevice device) {
    }
}
