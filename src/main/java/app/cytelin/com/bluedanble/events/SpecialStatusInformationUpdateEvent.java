/*
 * Subscribers learn only from the event's type that status information arrived; the
 * SpecialStatusInformation passed in is dropped at construction.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.SpecialStatusInformation;

/**
 * Signals new special status information. Carries no data, because the constructor argument is not kept.
 */
public class SpecialStatusInformationUpdateEvent extends BaseTimedEvent {

    public SpecialStatusInformationUpdateEvent(SpecialStatusInformation specialStatusInformation) {
    }
}
