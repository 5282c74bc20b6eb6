package app.cytelin.com.bluedanble.events;

import app.cytelin.com.bluedanble.database.AlarmMetaInfo;

/**
 * Event derived from BaseTimedEvent that carries the AlarmMetaInfo given to its constructor, held
 * as a final reference.
 */
public class EventAlarmAuslesenSuccessfullyDone extends BaseTimedEvent {
    private final AlarmMetaInfo alarmMetaInfo;

    public EventAlarmAuslesenSuccessfullyDone(AlarmMetaInfo alarmMetaInfo) {
        this.alarmMetaInfo = alarmMetaInfo;
    }

    public AlarmMetaInfo getAlarmMetaInfo() {
        return alarmMetaInfo;
    }
}
