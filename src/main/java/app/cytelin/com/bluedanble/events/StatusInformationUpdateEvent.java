/*
 * Timed event that bundles received StatusInformation with three flags: feuchte logging, temp
 * logging and grenzwert use. Subscribers get the status and the flag values together in one
 * object. Every value is fixed when the object is constructed and is only read back through
 * getters.
 */
package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.datatypes.StatusInformation;

/**
 * Fired when status information has been received.
 */
public class StatusInformationUpdateEvent extends BaseTimedEvent {

    private final StatusInformation statusInformation;
    private final boolean feuchteLoggingOn;
    private final boolean tempLoggingOn;
    /**
     * Unlike the other fields this one is not final, but no method here changes it after
     * construction.
     */
    private boolean grenzwertNutzenOn;

    /**
     * The last argument, isGrenzwertNutzenOn, fills grenzwertNutzenOn and is returned by
     * isGrenzwertNutzenOn().
     */
    public StatusInformationUpdateEvent(StatusInformation statusInformation, boolean feuchteLoggingOn,
                                        boolean tempLoggingOn, boolean isGrenzwertNutzenOn){
        this.statusInformation = statusInformation;
        this.feuchteLoggingOn = feuchteLoggingOn;
        this.tempLoggingOn = tempLoggingOn;
        this.grenzwertNutzenOn = isGrenzwertNutzenOn;
    }

    public StatusInformation getStatusInformation() {
        return statusInformation;
    }

    public boolean isFeuchteLoggingOn() {
        return feuchteLoggingOn;
    }

    public boolean isTempLoggingOn() {
        return tempLoggingOn;
    }

    public boolean isGrenzwertNutzenOn() {
        return grenzwertNutzenOn;
    }
}
