/*
 * Subscribers learn only from the event's type that limits changed; the LimitsHolder and
 * LoggerType passed in are dropped.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.LimitsHolder;
import app.cytelin.com.bluedanble.datatypes.LoggerType;

/**
 * Signals new limits. Carries no data, because the constructor arguments are not kept.
 */
public class LimitsUpdateEvent extends BaseTimedEvent {

    public LimitsUpdateEvent(LimitsHolder limitsHolder, LoggerType loggerType) {
    }
}
