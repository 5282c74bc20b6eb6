package app.cytelin.com.bluedanble.events;

/**
 * Event, wenn der Command zum Empfangen der Messreihenliste erfolgreich auf dem Amlog ausgefuehrt wurde.
 */
public class EventRequestGetMessreihenListeSuccessfullyDone extends BaseTimedEvent {

    /**
     * Only the serial number travels with this event. The Messreihen list itself is not part of
     * it.
     */
    private final String serialNumber;

    /**
     *
     * @param serialNumber SerialNumber des Geräts bei dem, die MessreihenListe gespeichert werden muss.
     */
    public EventRequestGetMessreihenListeSuccessfullyDone(String serialNumber){
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
