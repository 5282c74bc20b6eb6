/*
 * Tracks facts for one session: whether the device version arrived, the version itself, and
 * whether time and date were set on the device. The constructor runs reset, so a new session and a
 * reset one start the same way, with all flags false and no version.
 */
package app.cytelin.com.bluedanble.models;

import app.cytelin.com.bluedanble.datatypes.AmlogVersion;

public class Session {
    private boolean receivedAmlogVersionInThisSession;
    private AmlogVersion amlogVersion;
    private boolean wasTimeOnDeviceSet;
    private boolean wasDateOnDeviceSet;

    public Session() {
        reset();
    }

    public AmlogVersion getAmlogVersion() {
        return amlogVersion;
    }

    public boolean getWasDateOnDeviceSet() {
        return wasDateOnDeviceSet;
    }

    public boolean getReceivedAmlogVersionInThisSession() {
        return receivedAmlogVersionInThisSession;
    }

    public void setWasDateOnDeviceSet(boolean wasDateOnDeviceSet) {
        this.wasDateOnDeviceSet = wasDateOnDeviceSet;
    }

    public void setWasTimeOnDeviceSet(boolean wasTimeOnDeviceSet) {
        this.wasTimeOnDeviceSet = wasTimeOnDeviceSet;
    }

    public void setReceivedAmlogVersionInThisSession(boolean receivedAmlogVersionInThisSession) {
        this.receivedAmlogVersionInThisSession = receivedAmlogVersionInThisSession;
    }

    /**
     * Clears every field, including the stored version, so getAmlogVersion returns null until
     * setAmlogVersion is called again.
     */
    public void reset() {
        receivedAmlogVersionInThisSession = false;
        wasTimeOnDeviceSet = false;
        wasDateOnDeviceSet = false;
        amlogVersion = null;
    }

    public void setAmlogVersion(AmlogVersion ver) {
        amlogVersion = ver;
    }

    public boolean getWasTimeOnDeviceSet() {
        return wasTimeOnDeviceSet;
    }
}
