/*
 * Timestamped marker; listeners can read only getTimeStamp about the tick.
 */
package app.cytelin.com.bluedanble.events;

/**
 * Signals that the connect timer ticked. Carries no data, because the constructor argument is not kept.
 */
public class ConnectTimerChangedEvent extends BaseTimedEvent {

    public ConnectTimerChangedEvent(int connectTicker) {
    }
}
