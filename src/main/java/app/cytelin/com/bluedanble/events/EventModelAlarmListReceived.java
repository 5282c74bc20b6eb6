/*
 * Timed event reporting that an alarm list was received for one Messreihe. The Messreihe is
 * identified by its long id, the device serial number, its int number and an AmlogVersion. All
 * four values are set once in the constructor and read back through getters.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.AmlogVersion;

/**
 * Bescheid, dass die Alarmliste für eine Messreihe vom Gerät empfangen wurde und was diese ist.
 */
public class EventModelAlarmListReceived extends BaseTimedEvent {

    private final long messreihenId;
    private final String serialNumber;
    private final int messreihenNummer;
    private final AmlogVersion version;

    /**
     * The long id comes first and the int number third. Passing the int number in the id slot
     * still compiles through widening. Passing the long id in the number slot does not compile.
     */
    public EventModelAlarmListReceived(long messreihenId, String serialNumber, int messreihenNummer, AmlogVersion version){
        this.serialNumber = serialNumber;
        this.messreihenNummer = messreihenNummer;
        this.version = version;
        this.messreihenId = messreihenId;
    }

    public long getMessreihenId() {
        return messreihenId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getMessreihenNummer() {
        return messreihenNummer;
    }

    public AmlogVersion getVersion() {
        return version;
    }

}
