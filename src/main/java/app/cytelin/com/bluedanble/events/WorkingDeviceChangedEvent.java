/*
 * Subscribers learn only from the type that the working device changed; the passed device is
 * dropped.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.GUIBLEDevice;

/**
 * Signals that the working device was set. Carries no data, because the constructor argument is not kept.
 */
public class WorkingDeviceChangedEvent extends BaseTimedEvent {

    public WorkingDeviceChangedEvent(GUIBLEDevice device) {
    }
}
