package app.cytelin.com.bluedanble.events;

/**
 * Das Modell hat die Alarm Liste vom Gerät empfangen.
 */
public class EventModelReceivedAlarmList extends BaseTimedEvent{
}
