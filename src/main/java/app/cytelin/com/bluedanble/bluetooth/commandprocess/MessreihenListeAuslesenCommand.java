/*
 * Runs the "B37 0" request that reads a device's Messreihen list. It does this in a FIRST phase
 * and, when needed, a CORRECTION phase. The command enters CORRECTION when the first answer is OK
 * but still has fixable broken lines; there it re-requests line ranges around each broken line and
 * merges the replies into mainParserResult. processData, parse and getNextMessage hand off to the
 * current phase object and pass this command along, and setState steers what happens next.
 * persistValues stores the parsed list in the BackendModel. Timeouts and spam stops count retries
 * and end in COMPLETED at their limits.
 */
package app.cytelin.com.bluedanble.bluetooth.commandprocess;

import android.os.Message;
import android.util.Log;

import app.cytelin.com.bluedanble.Utilities.HexAsciiHelper;
import app.cytelin.com.bluedanble.bluetooth.AmlogCommand;
import app.cytelin.com.bluedanble.bluetooth.ByteArrayParser;
import app.cytelin.com.bluedanble.bluetooth.commandparser.AmlogParserResult;
import app.cytelin.com.bluedanble.bluetooth.commandparser.B37ParseResult;
import app.cytelin.com.bluedanble.bluetooth.commandparser.B37Parser;
import app.cytelin.com.bluedanble.datatypes.AmlogVersion;
import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfo;
import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfoList;
import app.cytelin.com.bluedanble.events.BaseTimedEvent;
import app.cytelin.com.bluedanble.events.EventRequestGetMessreihenListeSuccessfullyDone;
import app.cytelin.com.bluedanble.models.BackendModel;
import app.cytelin.com.bluedanble.remote_service.MessageType;

import java.util.ArrayList;

public class MessreihenListeAuslesenCommand extends CommandProcess {

    private static final String TAG = MessreihenListeAuslesenCommand.class.getSimpleName();


    /**
     * Base request sent in the FIRST phase. generateCommandToCorrectBrokenLine builds each
     * correction request from it by swapping the 0 for a line number and appending an end line.
     */
    public static final String DEFAULT_COMMAND = "B37 0";
    /**
     * Device name and alias are handed to B37Parser on every parse; serialNumber only goes into
     * the finished event for the client.
     */
    private String deviceName;
    private String deviceAliasName;
    private String serialNumber;


    public MessreihenListeAuslesenCommand(AmlogCommand inputAmlogCommand, AmlogVersion inputChosenAmlogVersion, String inputSerialNumber, String inputDeviceName, String inputDeviceAliasName) {
        // Whatever command inputAmlogCommand holds, DEFAULT_COMMAND becomes both the current and
        // the main command, and the BLE request is tagged CLIENT_REQUEST_GET_MESSREIHEN_LISTE.
        super(inputAmlogCommand, inputChosenAmlogVersion);
        currentAmlogCommand = DEFAULT_COMMAND;
        setMainAmlogCommand(currentAmlogCommand);
        messageTypeForMainBLERequest = MessageType.CLIENT_REQUEST_GET_MESSREIHEN_LISTE;
        serialNumber = inputSerialNumber;
        deviceName = inputDeviceName;
        deviceAliasName = inputDeviceAliasName;
    }

    @Override

    public BaseTimedEvent getFinishedMessageForClient() {
        return new EventRequestGetMessreihenListeSuccessfullyDone(serialNumber);
    }

    @Override
    public boolean parseForCorrectCommandRepetition(byte[] received) {

        ByteArrayParser parser = new ByteArrayParser(received);

        // True when the reply contains the answer text the mapper gives for the current command.
        // During CORRECTION the expected text therefore follows the changed currentAmlogCommand.
        return parser.findString(getCommandToCommandAnswerMapper().getAnswer(currentAmlogCommand));

    }

    @Override
    public boolean parseForUnknownCommandAnswer(byte[] receivedData) {
        ByteArrayParser byteArrayParser = new ByteArrayParser(receivedData);

        // Detects the device's reply to a command it does not accept.
        return byteArrayParser.findString("UNBEKANNTER BEFEHL");
    }

    @Override
    public boolean parseForBeginnTag(byte[] receivedData) {
        // A list answer counts as started once the received bytes contain BEGINN;
        // parseCorrectForEndOfAnswer below treats it as complete once ENDE appears.
        ByteArrayParser byteArrayParser = new ByteArrayParser(receivedData);

        return byteArrayParser.findString("BEGINN");
    }

    @Override
    public boolean parseCorrectForEndOfAnswer(byte[] received) {

        ByteArrayParser parser = new ByteArrayParser(received);

        return parser.findString("ENDE");

    }

    @Override
    public void handleParseResults() {

        // In FIRST, only a correct answer that still has fixable broken lines leads into
        // CORRECTION. Retry counters are reset first so the corrections start from zero retries.
        // Any other outcome leaves the state untouched here.
        if (getPhase().name().equals("FIRST")) {
            if (mainParserResult != null) {
                // Wir wechseln in die Correction Phase, wenn die FIRST Phase erfolgreich ausgeführt wurde
                // aber wenn noch defekte bzw unvollständige Datensätze vorhanden sind
                if (mainParserResult.isCommandAnswerOK() && mainParserResult.hasFixableBrokenLines()) {
                    resetAllRetryCounter();
                    switchToCorrectionPhase();
                    setState(CommandProcessState.WAITS_FOR_COMMAND_ACKNOWLEDGEMENT);
                }
            }

        } else if (getPhase().name().equals("CORRECTION")) {

            // In CORRECTION only the most recent parse result decides. If it is OK with no fixable
            // lines left, retries are reset. Otherwise the request is repeated until getRetryCount
            // reaches MAX_DATA_TRANSFER_RETRY_COUNT, and then the command completes.
            ArrayList<AmlogParserResult> validParserResults = getAllParseResults();

            if (validParserResults != null && validParserResults.get(validParserResults.size() - 1).isCommandAnswerOK()
                    && !validParserResults.get(validParserResults.size() - 1).hasFixableBrokenLines()) {

                // gut, dann war alles OK.
                resetAllRetryCounter();
            } else {
                if (getRetryCount() < MAX_DATA_TRANSFER_RETRY_COUNT) {
                    raiseRetryCount();
                    setState(CommandProcessState.WAITS_FOR_COMMAND_ACKNOWLEDGEMENT);
                } else {
                    setState(CommandProcessState.COMPLETED);
                }
            }
        }
    }

    @Override
    public AmlogParserResult parseDetails(byte[] receivedData) {
        // The reply is checked against the answer expected for the current command, so a
        // correction reply is matched against the correction request, not "B37 0".
        return B37Parser.parse(amlogVersion, receivedData, getCommandToCommandAnswerMapper().getAnswer(getCurrentAmlogCommand()), deviceName, deviceAliasName);
    }

    @Override
    public boolean persistValues(String macAddress, String deviceUUIDAsString, BackendModel inputBackendModel, AmlogParserResult inputParseResult) {

        boolean successfulPersisted = false;

        // Only a B37ParseResult carries a Messreihen list. Any other result stores nothing and
        // returns false.
        if (inputParseResult instanceof B37ParseResult) {

            B37ParseResult parseResult = (B37ParseResult) inputParseResult;

            inputBackendModel.addMessreihenZeilenOfDeviceToDB(macAddress, deviceUUIDAsString, parseResult.getMessreihenMetaInfoList());

            successfulPersisted = true;
        }

        return successfulPersisted;
    }

    @Override
    public AmlogParserResult parse(byte[] receivedData) {
        Log.e(TAG, "[Beginn] Parse in phase:" + getPhase().name());
        // The phase appends to the list of parse results, and the newest entry is returned, so
        // phase.parse must leave at least one result.
        phase.parse(receivedData, this);
        Log.e(TAG, "[Ende] Parse");
        return getAllParseResults().get(getAllParseResults().size() - 1);
    }

    @Override
    public Message getNextMessage() {

        Log.v(TAG, "[Begin] getNextMessage in phase" + getPhase().name() + " state: " + getState().toString());

        Message message = phase.getNextMessage(this);

        Log.v(TAG, "[Ende] getNextMessage (" + currentAmlogCommand + " )");

        return message;

    }

    @Override
    public void start() {
        Log.v(TAG, "start command:" + currentAmlogCommand);
        setState(CommandProcessState.WAITS_FOR_COMMAND_ACKNOWLEDGEMENT);
    }

    @Override
    public void processData(byte[] data) {
        Log.e(TAG, "ProcessData: " + HexAsciiHelper.bytesToAsciiInvisbilesToSpace(data) + " in Phase:" + getPhase().toString());
        phase.processData(data, this);
    }


    @Override
    public void handleTimeOut() {
        Log.e(TAG, "Handle Timeout");
        // Below MAX_TIMEOUT_RETRY_COUNT, a timeout only sends waiting states to WAIT_FOR_RESTART.
        // At the limit, FIRST completes. CORRECTION instead gives up on the line being corrected
        // (currentLineFrom) and completes only if no fixable line remains.
        timeOutCount++;
        if (timeOutCount < MAX_TIMEOUT_RETRY_COUNT) {

            setNextStateAfterTimeOut();

        } else {
            if (phase.getPhase().name().equals("FIRST")) {
                setState(CommandProcessState.COMPLETED);
            } else if (phase.getPhase().name().equals("CORRECTION")) {
                mainParserResult.setLineUnfixable(currentLineFrom);
                if (!mainParserResult.hasFixableBrokenLines()) {
                    setState(CommandProcessState.COMPLETED);
                }
            } else {
                setNextStateAfterTimeOut();
            }
        }
        // Runs after every branch. COMPLETED is not one of its cases, so a state set to COMPLETED
        // above stays COMPLETED.
        setNextStateAfterTimeOut();
    }


    // private methods
    private void setNextStateAfterTimeOut() {
        // Only the four waiting states move to WAIT_FOR_RESTART; any other state is left
        // unchanged.
        switch (getState()) {
            case WAITS_FOR_COMMAND_ACKNOWLEDGEMENT:
            case WAIT_FOR_BEGINN_TAG:
            case WAIT_FOR_END_TAG:
            case WAIT_FOR_FINISHED_ESCAPE:
                setState(CommandProcessState.WAIT_FOR_RESTART);
                break;
        }
    }


    @Override
    public void handleSpamStop() {
        Log.v(TAG, "handleSpamStop");
        // The retry is counted before the limit check, so the spam stop that reaches
        // MAX_DATA_TRANSFER_RETRY_COUNT completes the command instead of restarting it.
        raiseRetryCount();
        if (getRetryCount() < MAX_DATA_TRANSFER_RETRY_COUNT) {
            setState(CommandProcessState.WAIT_FOR_RESTART);
        } else {
            setState(CommandProcessState.COMPLETED);
        }

    }


    @Override
    public void generateCommandToCorrectBrokenLine() {
        int line = mainParserResult.getNextBrokenLineForCorrection();

        if (line == 0) {

            currentAmlogCommand = DEFAULT_COMMAND;
            MessreihenMetaInfoList currentMessreihenMetaInfoList = ((B37ParseResult) mainParserResult).getMessreihenMetaInfoList();

            currentLineFrom = 0;
            currentLineTo = 0;

            if (currentMessreihenMetaInfoList != null && currentMessreihenMetaInfoList.getCount() > 0) {
                currentAmlogCommand += "," + (String.valueOf(currentMessreihenMetaInfoList.getMessreihenInfoByIndex(0).getMessreihenNummer() - 1));
                currentLineTo = currentMessreihenMetaInfoList.getMessreihenInfoByIndex(0).getMessreihenNummer() - 1;
            }
        } else {
            currentAmlogCommand = DEFAULT_COMMAND.replace("0", String.valueOf(line));

            currentLineFrom = line;
            currentLineTo = line;

            MessreihenMetaInfoList currentMessreihenMetaInfoList = ((B37ParseResult) mainParserResult).getMessreihenMetaInfoList();

            // Gibt es einen Nachfolger der kaputten Zeile, so endet der Bereich vor diesem
            MessreihenMetaInfo messreihenMetaInfo = currentMessreihenMetaInfoList.geNextInfoAfterZeilennummer(line);
            if (messreihenMetaInfo != null) {
                currentAmlogCommand += "," + (String.valueOf(messreihenMetaInfo.getMessreihenNummer() - 1));
                currentLineTo = messreihenMetaInfo.getMessreihenNummer() - 1;
            }
        }

    }

    /**
     * Returns the main result's fixable-line count, the same value as
     * getCountOfFixableBrokenLines, or 0 before a main result exists.
     */
    public int getNumberOfBrokenLines() {
        if (mainParserResult != null) {
            return mainParserResult.getCountOfFixableLines();
        } else {
            return 0;
        }
    }

    public int getCountOfFixableBrokenLines() {
        if (mainParserResult != null) {
            return mainParserResult.getCountOfFixableLines();
        } else {
            return 0;
        }
    }

    @Override
    public void handleCorrectionParseResult(AmlogParserResult correctionParseResult) {
        B37ParseResult correctedResultB37 = (B37ParseResult) correctionParseResult;

        // A correction is merged into the main result only if it parsed at least one entry and its
        // answer contains the text expected for the current correction command. Whenever entries
        // were parsed, the command completes once no fixable lines remain. A correction with no
        // entries changes nothing.
        if (correctedResultB37.getMessreihenMetaInfoList() != null && correctedResultB37.getMessreihenMetaInfoList().getCount() > 0) {
            Log.v(TAG, "correctionparseResult isSuccessfulParsed");
            if (correctedResultB37.getCommandAnswer().contains(getCommandToCommandAnswerMapper().getAnswer(getCurrentAmlogCommand()))) {

                B37ParseResult mainParseResult = (B37ParseResult) getMainParserResult();
                mainParseResult.applyCorrection(correctedResultB37);

            }

            // Sind jetzt noch fixable Zeilen enthalten? Wenn nicht, sind wir fertig
            AmlogParserResult mainParserResult = getMainParserResult();
            if (!mainParserResult.hasFixableBrokenLines()) {
                setState(CommandProcessState.COMPLETED);
            }
        }

    }
}
