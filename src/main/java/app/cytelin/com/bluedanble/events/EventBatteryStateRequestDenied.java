package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.BLELoggingError;

/**
 * Event type derived from BaseTimedEvent that exposes no fields or getters.
 */
public class EventBatteryStateRequestDenied extends BaseTimedEvent{
    public EventBatteryStateRequestDenied(BLELoggingError wrongDevice) {
    }
}
