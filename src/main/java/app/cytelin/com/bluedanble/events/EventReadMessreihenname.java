/*
 * Immutable event with the Messreihen name read from the device, stored as given, which includes
 * null.
 */
package app.cytelin.com.bluedanble.events;

/**
 * Carries the Messreihen name read from the device.
 */
public class EventReadMessreihenname extends BaseTimedEvent {

    private final String messreihenName;

    public EventReadMessreihenname(String messreihenName) {
        this.messreihenName = messreihenName;
    }

    public String getMessreihenName() {
        return messreihenName;
    }
}
