/*
 * Sets the device clock by sending "zt " followed by the given time text, and finishes after one
 * reply. The reply counts as the command's answer once it contains UHRZEIT:, and no begin or end
 * markers are needed. Any parsed reply moves the state to WAIT_FOR_RESTART. Nothing is stored and
 * there is no broken-line correction. A spam stop only sets WE_GET_SPAMMED, without counting
 * retries.
 */
package app.cytelin.com.bluedanble.bluetooth.commandprocess;

import android.os.Message;
import android.util.Log;

import app.cytelin.com.bluedanble.bluetooth.AmlogCommand;
import app.cytelin.com.bluedanble.bluetooth.ByteArrayParser;
import app.cytelin.com.bluedanble.bluetooth.commandparser.AmlogParserResult;
import app.cytelin.com.bluedanble.bluetooth.commandparser.SetTimeParser;
import app.cytelin.com.bluedanble.datatypes.AmlogVersion;
import app.cytelin.com.bluedanble.events.BaseTimedEvent;
import app.cytelin.com.bluedanble.events.EventTimeSetOnDevice;
import app.cytelin.com.bluedanble.models.BackendModel;
import app.cytelin.com.bluedanble.remote_service.MessageType;

public class SetTimeCommand extends CommandProcess {

    private static final String TAG = SetTimeCommand.class.getSimpleName();
    private static final boolean DBG_BLE = false;



    public SetTimeCommand(AmlogCommand inputAmlogCommand, String timeAsString, AmlogVersion chosenAmlogVersion) {
        super(inputAmlogCommand, chosenAmlogVersion);
        // timeAsString is appended unchanged; no format check happens here.
        currentAmlogCommand = "zt " + timeAsString;
        setMainAmlogCommand(currentAmlogCommand);
        messageTypeForMainBLERequest = MessageType.SERVICE_REQUEST_SET_TIME;

    }

    @Override
    public BaseTimedEvent getFinishedMessageForClient() {
        return new EventTimeSetOnDevice();
    }


    @Override
    public AmlogParserResult parseDetails(byte[] receivedData) {
        // SetTimeParser judges the reply against the answer the mapper gives for the full current
        // command text.
        return SetTimeParser.parse(receivedData, getCommandToCommandAnswerMapper().getAnswer(getCurrentAmlogCommand()), amlogVersion);
    }

    @Override
    public boolean persistValues(String macAddress, String deviceUUIDAsString, BackendModel inputBackendModel, AmlogParserResult inputParseResult) {
        // Nothing is written to the backend; the step is always reported as persisted.
        return true;
    }

    @Override
    public boolean parseForCorrectCommandRepetition(byte[] received) {

        ByteArrayParser parser = new ByteArrayParser(received);

        // The reply is taken as the command's answer once it contains UHRZEIT:.
        return parser.findString("UHRZEIT:");
    }

    @Override
    public boolean parseForUnknownCommandAnswer(byte[] receivedData) {
        ByteArrayParser byteArrayParser = new ByteArrayParser(receivedData);

        return byteArrayParser.findString("UNBEKANNTER BEFEHL");
    }

    @Override
    public boolean parseForBeginnTag(byte[] receivedData) {
        // Always true: no BEGINN or ENDE is awaited for this reply, so any received data passes
        // both this check and the end check below.
        return true;
    }

    @Override
    public boolean parseCorrectForEndOfAnswer(byte[] received) {
        return true;
    }

    @Override
    public void handleParseResults() {
        // One reply is enough: whatever the parse result says, the command moves to
        // WAIT_FOR_RESTART.
        setState(CommandProcessState.WAIT_FOR_RESTART);
    }

    @Override
    public AmlogParserResult parse(byte[] receivedData) {
        Log.e(TAG, "[Beginn] Parse in phase:" + getPhase().name());
        phase.parse(receivedData, this);
        Log.e(TAG, "[Ende] Parse");
        // Returns the newest result the phase added, so phase.parse must leave at least one.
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
        phase.processData(data, this);
    }

    @Override
    public void handleTimeOut() {
        // Only the four waiting states restart, and other states are kept. Unlike the list
        // command, no timeout count limits the restarts.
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
        // No retry is counted here; the state is simply set to WE_GET_SPAMMED.
        setState(CommandProcessState.WE_GET_SPAMMED);
    }

    @Override
    public void generateCommandToCorrectBrokenLine() {
        // this Command hat no Use-Correction after Crc check failed
    }



}
