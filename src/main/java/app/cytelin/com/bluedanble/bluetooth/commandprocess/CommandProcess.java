/*
 * Base state machine for one device command exchanged over BLE. Subclasses supply reply
 * recognition, parsing, persistence and timeout handling. This class holds the shared state, the
 * current phase object, the command strings, the list of parse results and the timeout and
 * data-transfer retry counters. A process starts in state NONE and phase PhaseFirst, and
 * subclasses move it through acknowledgement, BEGINN and end-tag waiting states to COMPLETED,
 * switching to PhaseCorrection to fetch broken lines again. The state predicates expose progress
 * to the surrounding driver, and getCommandProcessResult sums up the outcome.
 */
package app.cytelin.com.bluedanble.bluetooth.commandprocess;

import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import app.cytelin.com.bluedanble.Utilities.HexAsciiHelper;
import app.cytelin.com.bluedanble.bluetooth.AmlogCommand;
import app.cytelin.com.bluedanble.bluetooth.CommandToCommandAnswerMapper;
import app.cytelin.com.bluedanble.bluetooth.commandparser.AmlogParserResult;
import app.cytelin.com.bluedanble.datatypes.AmlogVersion;
import app.cytelin.com.bluedanble.datatypes.CommandProcessPhase;
import app.cytelin.com.bluedanble.datatypes.PhaseCorrection;
import app.cytelin.com.bluedanble.datatypes.PhaseFirst;
import app.cytelin.com.bluedanble.events.BaseTimedEvent;
import app.cytelin.com.bluedanble.models.BackendModel;
import app.cytelin.com.bluedanble.remote_service.MessageGenerator;
import app.cytelin.com.bluedanble.remote_service.MessageType;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class CommandProcess
{
    private static final String TAG = CommandProcess.class.getSimpleName();
    /**
     * The command shortcut placed into BLE request messages through getAmlogCommandShortCut.
     */
    private AmlogCommand command;

    //    genertiert das nächste Kommando (wahrscheinlich für die Verarbeitungsschicht)
    public abstract Message getNextMessage();

    //    start() - gibt an, dass dieses Kommando gestartet wird und das sollte zurückgesetzt werden (sofern nötig)
    public abstract void start();

    //    verarbeitet die vom Gerät empfangenen Daten
    public abstract void processData(byte[] bytes);

    //    Bestimmt für die übergebenen Befehl, was beim Timeout zu tun ist (da es unterschiedlich ist, vor allem bei beim Kommando 'B38').
    public abstract void handleTimeOut();

    public abstract void handleSpamStop();

    //
    //    handleCommandWasSend - gibt an, dass das ENDE-T einer ausgesendeten Nachricht auseiner Schicht darunter gekommen ist
    //
    public void handleCommandWasSend()
    {
        // Only the first send confirmation clears the timeout counter; later confirmations, e.g.
        // after a restart, leave timeOutCount as it is.
        if (!commandWasSendFirstTime)
        {
            commandWasSendFirstTime = true;
            resetTimeOutCounter();
        }
    }

    
    //
    //    eine Korrektur (Resultat enthält nur fehlerfreie Ergebniszeilen)
    //
    public void handleCorrectionParseResult(AmlogParserResult correctionResult)
    {
        
    }

    public abstract void generateCommandToCorrectBrokenLine();

    /**
     * The predicates below group these states, e.g. isExpectingMoreData covers the four waiting
     * states but not WAIT_FOR_RESTART.
     */
    public enum CommandProcessState
    {
        NONE,
        WAIT_FOR_END_TAG,
        READY_FOR_PARSING,
        DONE_PARSING_CURRENT_DATA,
        COMPLETED,
        WAITS_FOR_COMMAND_ACKNOWLEDGEMENT,
        WAIT_FOR_BEGINN_TAG,
        WAIT_FOR_RESTART, // warte bis Reset ausgeführt ist
        WAIT_FOR_FINISHED_ESCAPE, // warte bis Escape-Kommando komplett beendet wurde
        WE_GET_SPAMMED
    }

    private CommandProcessState state;
    /**
     * Read by subclasses for their retry decisions and by CommandProcessResult to rate the
     * outcome.
     */
    public static final int MAX_DATA_TRANSFER_RETRY_COUNT = 3;
    public static final int MAX_TIMEOUT_RETRY_COUNT = 3;
    protected int timeOutCount;
    protected int dataTransferRetryCount;

    public void raiseRetryCount()
    {
        dataTransferRetryCount++;
        Log.v(TAG, "raised Retrycount to:" + dataTransferRetryCount);
    }

    public int getRetryCount()
    {
        return dataTransferRetryCount;
    }


    private CommandProcessResult commandProcessResult;

    protected MessageType messageTypeForMainBLERequest;

    /* Kommando, das aktuell an das Gerät gesendet wird */
    protected String currentAmlogCommand;

    /**
     * The command the process was created for; it stays set while currentAmlogCommand changes,
     * e.g. to "ESCAPE".
     */
    private String mainAmlogCommand;

    protected CommandProcessPhase phase;

    /**
     * Null until set; getCountOfUnfixableBrokenLines then counts one unfixable line and
     * getListOfErrors returns null.
     */
    protected AmlogParserResult mainParserResult; // need this for parsing function for correction block

    private CommandToCommandAnswerMapper commandToCommandAnswerMapper;
    /**
     * Filled by the phase objects; subclasses treat the last entry as the newest result.
     */
    private ArrayList<AmlogParserResult> allParseResults;

    /**
     * The line range currently requested, as opposed to the main range of the whole command below.
     */
    protected int currentLineFrom;
    protected int currentLineTo;

    protected int mainLineFrom;
    protected int mainLineTo;

    protected AmlogVersion amlogVersion;

    protected boolean commandWasSendFirstTime; // flag, gibt an, ob bereits einmal 'Sendevorgang beendet' für dieses Kommando empfangen wurde

    public CommandProcess(AmlogCommand command, AmlogVersion amlogVersion)
    {
        this.command = command;
        this.state = CommandProcessState.NONE;
        commandToCommandAnswerMapper = new CommandToCommandAnswerMapper();
        allParseResults = new ArrayList<>();
        // Every process begins in the first phase; switchToCorrectionPhase installs a new
        // PhaseCorrection, and nothing here switches back.
        setPhase(new PhaseFirst());

        this.amlogVersion = amlogVersion;
        timeOutCount = 0;
        dataTransferRetryCount = 0;
    }

    public abstract BaseTimedEvent getFinishedMessageForClient();

    public CommandProcessState getState()
    {
        return state;
    }

    public String getCurrentAmlogCommand()
    {
        return currentAmlogCommand;
    }

    public void setState(CommandProcessState state)
    {
        // Each transition is logged at error level with the concrete class name, giving a trace of
        // the state machine.
        Log.e(TAG, this.getClass().getName() + ":: Change State from:" + this.state + " to:" +  state);
        this.state = state;
    }

    public String getMainAmlogCommand()
    {
        return mainAmlogCommand;
    }

    public void setMainAmlogCommand(String mainAmlogCommand)
    {
        this.mainAmlogCommand = mainAmlogCommand;
    }

    public void setCurrentAmlogCommand(String commandString)
    {
        currentAmlogCommand = commandString;
    }


    //
    //    createBLECommandRequest - erstellt aus dem übergebenen Kommandonamen eine Nachricht für die BLE-Services, kann vom Client angefordert werden
    //                Die Nachricht hat den mainMessageType
    //
    public Message createBLECommandRequest(MessageType mainMessageType, String mainCommandString)
    {
        return MessageGenerator.createBLERequest_MainCommand(mainMessageType, mainCommandString, getAmlogCommandShortCut());
    }

    public MessageType getMessageTypeForMainBLERequest()
    {
        return messageTypeForMainBLERequest;
    }

    protected CommandProcessPhase getPhase()
    {
        return phase;
    }

    protected void setPhase(CommandProcessPhase phase)
    {
        this.phase = phase;
    }

    /**
     * Checked by type here, while subclasses and getCommandProcessResult compare the phase names
     * "FIRST" and "CORRECTION".
     */
    public boolean isCorrectionPhase()
    {
        return getPhase() instanceof PhaseCorrection;
    }

    public boolean isFirstPhase()
    {
        return getPhase() instanceof PhaseFirst;
    }

    public void setMainParserResult(AmlogParserResult mainParserResult)
    {
        this.mainParserResult = mainParserResult;
    }

    public AmlogParserResult getMainParserResult()
    {
        return mainParserResult;
    }

    public boolean isReadyForParsing()
    {
        return state == CommandProcessState.READY_FOR_PARSING;
    }

    public boolean isGettingSpam()
    {
        return state == CommandProcessState.WE_GET_SPAMMED;
    }

    public boolean isWaitingForCommandAcknowledgmentFromDevice()
    {
        return state == CommandProcessState.WAITS_FOR_COMMAND_ACKNOWLEDGEMENT;
    }

    public boolean isWaitingForBeginnTag()
    {
        return state == CommandProcessState.WAIT_FOR_BEGINN_TAG;
    }

    public boolean isWaitingForEndOfAnswer()
    {
        return state == CommandProcessState.WAIT_FOR_END_TAG;
    }

    public boolean wasCommandAcknowledgementReceived()
    {
        // True only while waiting for the BEGINN or end tag; COMPLETED and the other states return
        // false.
        return (state == CommandProcessState.WAIT_FOR_BEGINN_TAG) || (state == CommandProcessState.WAIT_FOR_END_TAG);
    }

    public boolean isCompleted()
    {
        return state == CommandProcessState.COMPLETED;
    }

    public boolean isWaitingForRestart()
    {
        return state == CommandProcessState.WAIT_FOR_RESTART;
    }

    public boolean isWaitingUntilEscapeCommandIsCompleted()
    {
        return state == CommandProcessState.WAIT_FOR_FINISHED_ESCAPE;
    }

    protected void switchToCorrectionPhase()
    {
        setPhase(new PhaseCorrection());
    }

    public boolean isExpectingMoreData()
    {
        // WAIT_FOR_RESTART, READY_FOR_PARSING and COMPLETED count as not expecting data.
        return (state == CommandProcessState.WAIT_FOR_BEGINN_TAG) ||
                (state == CommandProcessState.WAITS_FOR_COMMAND_ACKNOWLEDGEMENT) ||
                (state == CommandProcessState.WAIT_FOR_END_TAG) ||
                (state == CommandProcessState.WAIT_FOR_FINISHED_ESCAPE);
    }

    public abstract AmlogParserResult parse(byte[] bytes);

    public abstract boolean parseForCorrectCommandRepetition(byte[] bytes);

    public abstract boolean parseForUnknownCommandAnswer(byte[] bytes);

    public abstract boolean parseForBeginnTag(byte[] bytes);

    public abstract boolean parseCorrectForEndOfAnswer(byte[] bytes);

    public abstract void handleParseResults();

    /**
     * Kommando (MetaInfo liegt oftmals noch vor den Daten (wie DaDADa4))
     */
    public abstract AmlogParserResult parseDetails(byte[] bytes);

    public abstract boolean persistValues(String deviceMacAddress, String amlogDeviceSN, BackendModel dbFactsModel, AmlogParserResult amlogParserResult);

    public CommandToCommandAnswerMapper getCommandToCommandAnswerMapper()
    {
        return commandToCommandAnswerMapper;
    }

    public ArrayList<AmlogParserResult> getAllParseResults()
    {
        return allParseResults;
    }

    /**
     * Builds the stop-spam message and sets the current command to "ESCAPE", so answer lookups use
     * it while mainAmlogCommand stays unchanged; the caller must send the returned message.
     */
    public Message switchToEscapeCommandToBeProcessed()
    {
        Message msg = MessageGenerator.createSendStopSpamMessage();
        currentAmlogCommand = "ESCAPE";
        setState(CommandProcessState.WAIT_FOR_FINISHED_ESCAPE);
        return msg;
    }

    public boolean parseForTooMuchDataWithoutCommand(String sendAmlogCommand, byte[] bytes)
    {
        Log.v(TAG, "Got bytes: " + Arrays.toString(bytes) + " currentAmlogCommand:" + sendAmlogCommand);

        String expectedCommandAnswer = getCommandToCommandAnswerMapper().getAnswer(sendAmlogCommand);


        String answerString = HexAsciiHelper.bytesToAsciiInvisbilesToSpace(bytes);
        // Spaces are stripped before counting, e.g. a 5-character expected answer means more than
        // 15 remaining characters count as too much data.
        answerString = answerString.replace(" ", "");

        return answerString.length() > expectedCommandAnswer.length() * 3; // mehr als dreimal so viele Zeichen wie die erwartete Kommandoantwort
    }

    public AmlogCommand getAmlogCommandShortCut()
    {
        return command;
    }

    public CommandProcessResult getCommandProcessResult()
    {
        // The result always records COMPLETED as the last state, whatever the current state is.
        boolean isFirstPhase = getPhase().name().equals("FIRST");

        return new CommandProcessResult(CommandProcessState.COMPLETED,
                        isFirstPhase,
                        getListOfErrors(),
                        getCountOfUnfixableBrokenLines(),
                        getRetryCount());
    }

    private int getCountOfUnfixableBrokenLines()
    {
        // With no main result, one unfixable line is reported, which calcDataCompletionType rates
        // as NO_DATA in the first phase.
        return (mainParserResult == null) ? 1 : mainParserResult.getCountOfUnfixableBrokenLines();
    }

    @Nullable
    private ArrayList<String> getListOfErrors()
    {
        return (mainParserResult != null) ? mainParserResult.getErrors() : null;
    }

    protected void resetTimeOutCounter()
    {
        timeOutCount = 0;
    }

    protected void resetDataTransferRetryCount()
    {
        dataTransferRetryCount = 0;
    }

    protected void resetAllRetryCounter()
    {
        resetTimeOutCounter();
        resetDataTransferRetryCount();
    }
}
