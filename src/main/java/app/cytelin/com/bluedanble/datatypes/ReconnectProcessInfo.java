/*
 * Per-reconnect state: the recording flag is fixed at creation, while the retry count starts at 0
 * and only grows.
 */
package app.cytelin.com.bluedanble.datatypes;

/**
 * Hält den Stand eines Reconnects: wie oft schon versucht wurde, neu zu verbinden, und ob beim
 * Verbindungsabbruch eine Online-Aufzeichnung lief.
 */
public class ReconnectProcessInfo
{
    private final boolean onlineRecordingRunning;
    private int retryCount;

    public ReconnectProcessInfo(boolean onlineRecordingRunning)
    {
        this.onlineRecordingRunning = onlineRecordingRunning;
        this.retryCount = 0;
    }

    /**
     * No upper bound is enforced here; after three calls getRetryCount returns 3.
     */
    public void increaseCount()
    {
        retryCount++;
    }

    public int getRetryCount()
    {
        return retryCount;
    }
}
