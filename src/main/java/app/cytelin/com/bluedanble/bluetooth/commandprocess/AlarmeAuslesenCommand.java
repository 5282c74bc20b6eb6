/*
 * Reads the alarm list of one measurement series by sending "B39 <n>" and running a two-phase
 * flow. The first phase reads the whole BEGINN...ENDE reply; if that reply is accepted but has
 * fixable broken lines, the command switches to a correction phase. The phase object drives
 * parsing, data handling and next-message generation, and it calls back into the hooks here to
 * detect the echoed command, the unknown-command marker and the BEGINN and ENDE tags. Retry and
 * timeout counters from CommandProcess decide when to restart and when to give up with COMPLETED,
 * and only completely OK lines are persisted.
 */
package app.cytelin.com.bluedanble.bluetooth.commandprocess;

import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import app.cytelin.com.bluedanble.Utilities.HexAsciiHelper;
import app.cytelin.com.bluedanble.bluetooth.AmlogCommand;
import app.cytelin.com.bluedanble.bluetooth.ByteArrayParser;
import app.cytelin.com.bluedanble.bluetooth.commandparser.AmlogParserResult;
import app.cytelin.com.bluedanble.bluetooth.commandparser.B39ParseResult;
import app.cytelin.com.bluedanble.bluetooth.commandparser.B39Parser;
import app.cytelin.com.bluedanble.bluetooth.commandparser.ParsedDataLineResult;
import app.cytelin.com.bluedanble.datatypes.AmlogVersion;
import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfo;
import app.cytelin.com.bluedanble.events.BaseTimedEvent;
import app.cytelin.com.bluedanble.events.EventRequestGetAlarmListeSuccessfullyDone;
import app.cytelin.com.bluedanble.models.BackendModel;
import app.cytelin.com.bluedanble.remote_service.MessageType;

import java.util.ArrayList;

public class AlarmeAuslesenCommand extends CommandProcess
{
    private static final String TAG = AlarmeAuslesenCommand.class.getSimpleName();

    /**
     * Joined with the series number to form the main command, e.g. series 7 gives "B39 7".
     */
    public static final String DEFAULT_COMMAND = "B39";
    private final int messreihenNummer;
    private final MessreihenMetaInfo metaInfo;

    public AlarmeAuslesenCommand(AmlogCommand command, AmlogVersion amlogVersion, MessreihenMetaInfo metaInfo)
    {
        super(command, amlogVersion);
        this.metaInfo = metaInfo;
        // metaInfo must not be null, and the series number is fixed at construction.
        this.messreihenNummer = metaInfo.getMessreihenNummer();
        currentAmlogCommand = DEFAULT_COMMAND + " " + messreihenNummer;
        setMainAmlogCommand(currentAmlogCommand);
        messageTypeForMainBLERequest = MessageType.CLIENT_REQUEST_GET_ALARM_LISTE;
    }

    @Override
    public BaseTimedEvent getFinishedMessageForClient()
    {
        return new EventRequestGetAlarmListeSuccessfullyDone(getMainAmlogCommand(), messreihenNummer);
    }

    @Override
    public boolean parseForCorrectCommandRepetition(byte[] bytes)
    {
        ByteArrayParser byteArrayParser = new ByteArrayParser(bytes);
        // The expected echo is looked up for the current command, which
        // switchToEscapeCommandToBeProcessed can change to "ESCAPE".
        String expectedCommandAnswer = getCommandToCommandAnswerMapper().getAnswer(currentAmlogCommand);

        return byteArrayParser.findString(expectedCommandAnswer);
    }

    @Override
    public boolean parseForUnknownCommandAnswer(byte[] bytes)
    {
        ByteArrayParser byteArrayParser = new ByteArrayParser(bytes);
        return byteArrayParser.findString("UNBEKANNTER BEFEHL");
    }

    @Override
    public boolean parseForBeginnTag(byte[] bytes)
    {
        ByteArrayParser byteArrayParser = new ByteArrayParser(bytes);
        return byteArrayParser.findString("BEGINN");
    }

    @Override
    public boolean parseCorrectForEndOfAnswer(byte[] bytes)
    {
        ByteArrayParser byteArrayParser = new ByteArrayParser(bytes);
        return byteArrayParser.findString("ENDE");
    }

    @Override
    public void handleParseResults()
    {
        // Phases are matched by the names "FIRST" and "CORRECTION"; any other phase takes no
        // action here.
        if (getPhase().name().equals("FIRST"))
        {
            // Correction starts only when the first reply was accepted and still has fixable
            // broken lines; otherwise the state is left as the phase set it.
            if ((mainParserResult != null) && (mainParserResult.isCommandAnswerOK()) && (mainParserResult.hasFixableBrokenLines()))
            {
                // Both counters are cleared so the correction phase starts with a full timeout and
                // retry budget.
                resetAllRetryCounter();
                switchToCorrectionPhase();
                setState(CommandProcessState.WAITS_FOR_COMMAND_ACKNOWLEDGEMENT);
            }
        }
        else if (getPhase().name().equals("CORRECTION"))
        {
            ArrayList<AmlogParserResult> parseResults = getAllParseResults();
            // Only the newest entry in the parse results, the correction reply just parsed, is
            // judged.
            if ((parseResults != null) &&
                    (parseResults.get(parseResults.size()-1).isCommandAnswerOK()) &&
                    (!parseResults.get(parseResults.size()-1).hasFixableBrokenLines()))
            {
                // A successful correction clears the counters and leaves the state unchanged.
                resetAllRetryCounter();
            }
            else if (getRetryCount() < MAX_DATA_TRANSFER_RETRY_COUNT)
            {
                /*
                Die Korrektur ist nicht geglückt, also zurücksetzen des Commands, sodaß die gesamte 'BEGINN...ENDE'-Antwort gelsen wird.
                 */
                raiseRetryCount();
                setState(CommandProcessState.WAITS_FOR_COMMAND_ACKNOWLEDGEMENT);
            }
            else
            {
                // With MAX_DATA_TRANSFER_RETRY_COUNT at 3, failures at counts 0, 1 and 2 each
                // trigger a retry, and the fourth failure ends the command.
                setState(CommandProcessState.COMPLETED);
            }
        }
    }

    @Override
    public AmlogParserResult parseDetails(final byte[] received)
    {
        // Parses against the answer expected for the current command, not the main one.
        return B39Parser.parse(amlogVersion, received, getCommandToCommandAnswerMapper().getAnswer(getCurrentAmlogCommand()));
    }

    @Override
    public boolean persistValues(String mac, String sn, BackendModel model, AmlogParserResult amlogParserResult)
    {
        // The cast expects the result to come from B39Parser; the filtered lines are stored and
        // true is always returned.
        B39ParseResult b39ParseResult = (B39ParseResult) amlogParserResult;
        model.addAlarmToDB(metaInfo, createListofValidLines(b39ParseResult));
        return true;
    }

    @NonNull
    private ArrayList<ParsedDataLineResult> createListofValidLines(B39ParseResult b39ParseResult)
    {
        ArrayList<ParsedDataLineResult> linesForInsertion = new ArrayList<>();
        for (ParsedDataLineResult parsedDataLineResult : b39ParseResult.getValues())
        {
            // Lines that are not completely OK are dropped, so the stored alarm list can be
            // shorter than the reply.
            if (parsedDataLineResult.isCompletelyOK())
            {
                linesForInsertion.add(parsedDataLineResult);
            }
        }
        return linesForInsertion;
    }

    @Override
    public AmlogParserResult parse(byte[] bytes)
    {
        Log.e(TAG, "[Beginn] Parse in phase:" + getPhase().name());

        // The phase parses and records results; the return reads the last entry, so it relies on
        // the phase having added one.
        phase.parse(bytes, this);

        Log.e(TAG, "[Ende] Parse");

        return getAllParseResults().get(getAllParseResults().size()-1);
    }

    //
    //    genertiert das nächste Kommando (wahrscheinlich für die Verarbeitungsschicht)
    //
    @Override
    public Message getNextMessage()
    {
        Log.v(TAG, "[Begin] getNextMessage in phase" + getPhase().name() + " state: " + getState().toString());

        // The message depends on whether the first or the correction phase is active.
        Message msg = phase.getNextMessage(this);

        Log.v(TAG, "[Ende] getNextMessage (" + currentAmlogCommand + " )");

        return msg;
    }

    @Override
    public void start()
    {
        Log.v(TAG, "start command:" + currentAmlogCommand);
        // Only the state is set here; the phase and counters are left as they are.
        setState(CommandProcessState.WAITS_FOR_COMMAND_ACKNOWLEDGEMENT);
    }

    @Override
    public void processData(byte[] bytes)
    {
        Log.e(TAG, "ProcessData: " + HexAsciiHelper.bytesToAsciiInvisbilesToSpace(bytes) + " in Phase:" + getPhase().toString());

        phase.processData(bytes, this);
    }

    //
    //    Bestimmt für die übergebenen Befehl, was beim Timeout zu tun ist (da es unterschiedlich ist, vor allem bei beim Kommando 'B38').
    //
    @Override
    public void handleTimeOut()
    {
        // Timeouts before the first send confirmation are ignored, because only
        // handleCommandWasSend sets this flag.
        if (commandWasSendFirstTime)
        {
            timeOutCount++;

            Log.v(TAG, "Handle Timeout set to:" + timeOutCount);

            // With MAX_TIMEOUT_RETRY_COUNT at 3, the first and second timeouts schedule a restart
            // and the third reaches the give-up branch.
            if (timeOutCount < MAX_TIMEOUT_RETRY_COUNT)
            {
                setNextStateAfterTimeOut();
            }
            else
            {
                if (phase.getPhase().name().equals("FIRST"))
                {
                    setState(CommandProcessState.COMPLETED);
                }
                else if (phase.getPhase().name().equals("CORRECTION"))
                {
                    // alle bis dahin fehlerhaften Zeilen als unfixbar markieren
                    for (int lineIndex=currentLineFrom; lineIndex<=currentLineTo; lineIndex++)
                    {
                        mainParserResult.setLineUnfixable(lineIndex);
                    }
                    // Lines outside currentLineFrom..currentLineTo can still be fixable, in which
                    // case another restart is scheduled instead of finishing.
                    if (mainParserResult.hasFixableBrokenLines())
                    {
                        setNextStateAfterTimeOut();
                    }
                    else
                    {
                        setState(CommandProcessState.COMPLETED);
                    }
                }
                else
                {
                    // Any phase other than first or correction keeps restarting, however many
                    // timeouts occur.
                    setNextStateAfterTimeOut();
                }
            }
        }
    }

    private void setNextStateAfterTimeOut()
    {
        // Only the four waiting states move to WAIT_FOR_RESTART; any other state, e.g. COMPLETED
        // or READY_FOR_PARSING, stays unchanged.
        switch (getState())
        {
            case WAITS_FOR_COMMAND_ACKNOWLEDGEMENT:
            case WAIT_FOR_BEGINN_TAG:
            case WAIT_FOR_END_TAG:
            case WAIT_FOR_FINISHED_ESCAPE:
                setState(CommandProcessState.WAIT_FOR_RESTART);
        }
    }

    @Override
    public void handleSpamStop()
    {
        Log.v(TAG, "handleSpamStop");
        // isGettingSpam reports true from this state on.
        setState(CommandProcessState.WE_GET_SPAMMED);
    }

    @Override
    public void handleCorrectionParseResult(AmlogParserResult result)
    {
        // A corrected line replaces the main result's line only when that line number is missing
        // there or not completely OK, so good lines are never overwritten.
        B39ParseResult mainB39ParseResult = (B39ParseResult) mainParserResult;
        B39ParseResult correctedB39ParseResult = (B39ParseResult) result;

        ArrayList<ParsedDataLineResult> correctResults = correctedB39ParseResult.getValues();
        for (ParsedDataLineResult correctedLine : correctResults)
        {
            if (correctedLine.isCompletelyOK())
            {
                ParsedDataLineResult lineResult = mainB39ParseResult.getLine(correctedLine.getLineNumber());
                if (lineResult == null || (!lineResult.isCompletelyOK()) )
                {
                    mainB39ParseResult.addOrReplaceValue(correctedLine);
                }
            }
        }

        // The command completes after one merge, whether or not broken lines remain.
        setState(CommandProcessState.COMPLETED);
    }

    @Override
    public void generateCommandToCorrectBrokenLine()
    {
    }
}
