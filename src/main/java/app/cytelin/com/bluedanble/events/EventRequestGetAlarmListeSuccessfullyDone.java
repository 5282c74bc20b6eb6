package app.cytelin.com.bluedanble.events;

/**
 * Event, wenn der Command zum Empfangen der Alarmliste erfolgreich auf dem Amlog ausgefuehrt wurde.
 */
public class EventRequestGetAlarmListeSuccessfullyDone extends BaseTimedEvent {

    /**
     * The Amlog command string that was run, kept exactly as it was passed in.
     */
    private final String mainAmlogCommand;
    /**
     * The Messreihe number on the device whose alarm list was fetched.
     */
    private final int messreihenNummer;

    public EventRequestGetAlarmListeSuccessfullyDone(String mainAmlogCommand, int messreihenNummer){
        this.mainAmlogCommand = mainAmlogCommand;
        this.messreihenNummer = messreihenNummer;
    }

    public String getMainAmlogCommand() {
        return mainAmlogCommand;
    }

    public int getMessreihenNummer(){
        return messreihenNummer;
    }
}
