/*
 * Immutable event handing the whole LoggerData to listeners by reference;
 * EventDataLoggerReadCompleteNoValues is the separate event for a readout without values.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.LoggerData;

/**
 * Carries the complete read out of the logger.
 */
public class EventDataLoggerReadComplete extends BaseTimedEvent {

    private final LoggerData completeDataLoggerReadout;

    public EventDataLoggerReadComplete(LoggerData completeDataLoggerReadout) {
        this.completeDataLoggerReadout = completeDataLoggerReadout;
    }

    public LoggerData getCompleteDataLoggerReadout() {
        return completeDataLoggerReadout;
    }
}
