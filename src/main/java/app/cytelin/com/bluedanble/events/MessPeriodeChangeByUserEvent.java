/*
 * Subscribers learn from the type alone that the period changed; the abtastrate value is dropped.
 */
package app.cytelin.com.bluedanble.events;

/**
 * Signals that the user changed the Messperiode. Carries no data, because the constructor argument is not kept.
 */
public class MessPeriodeChangeByUserEvent extends BaseTimedEvent {

    public MessPeriodeChangeByUserEvent(int abtastrate) {
    }
}
