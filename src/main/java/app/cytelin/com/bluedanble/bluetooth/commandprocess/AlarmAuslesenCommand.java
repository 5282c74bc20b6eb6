/*
 * Download step for one alarm's data that reuses the line-range reading of DatenAuslesenCommand.
 * On a B38 result it stores the values through the BackendModel and marks the alarm as downloaded,
 * and it reports completion with an event carrying the same AlarmMetaInfo.
 */
package app.cytelin.com.bluedanble.bluetooth.commandprocess;

import app.cytelin.com.bluedanble.bluetooth.AmlogCommand;
import app.cytelin.com.bluedanble.bluetooth.commandparser.AmlogParserResult;
import app.cytelin.com.bluedanble.bluetooth.commandparser.B38ParseResult;
import app.cytelin.com.bluedanble.database.AlarmMetaInfo;
import app.cytelin.com.bluedanble.datatypes.AmlogVersion;
import app.cytelin.com.bluedanble.events.BaseTimedEvent;
import app.cytelin.com.bluedanble.events.EventAlarmAuslesenSuccessfullyDone;
import app.cytelin.com.bluedanble.models.BackendModel;

public class AlarmAuslesenCommand extends DatenAuslesenCommand
{
    private static final String TAG = AlarmAuslesenCommand.class.getSimpleName();
    /**
     * The same instance is flagged, handed to the backend and put into the finished event, so
     * holders of it see wasDownloaded change.
     */
    private final AlarmMetaInfo alarmMetaInfo;

    public AlarmAuslesenCommand(AmlogCommand command,
                                int currentLineFrom,
                                int currentLineTo,
                                long nodeId,
                                AmlogVersion amlogVersion,
                                AlarmMetaInfo alarmMetaInfo)
    {
        super(command, currentLineFrom, currentLineTo, nodeId, amlogVersion);
        this.alarmMetaInfo = alarmMetaInfo;
    }

    @Override
    public BaseTimedEvent getFinishedMessageForClient()
    {
        return new EventAlarmAuslesenSuccessfullyDone(alarmMetaInfo);
    }

    @Override
    public boolean persistValues(String deviceMacAddress,
                                 String amlogDeviceSN,
                                 BackendModel backendModel,
                                 AmlogParserResult result)
    {
        boolean parseResultIsOK = false;
        // Any result type other than B38ParseResult leaves the database untouched and returns
        // false.
        if (result instanceof B38ParseResult)
        {
            B38ParseResult b38ParseResult = (B38ParseResult) result;
            // messreihenId comes from the parent class; the values are stored before the alarm is
            // flagged and saved as downloaded.
            backendModel.addValuesToDB(messreihenId, b38ParseResult.getValues());
            alarmMetaInfo.setWasDownloaded(true);
            backendModel.setAlarmAsDownloaded(alarmMetaInfo);
            parseResultIsOK = true;
        }
        return parseResultIsOK;
    }
}
