/*
 * Deals with a device that sends data nobody asked for. getNextMessage sends the stop-spam message
 * and waits in WAIT_FOR_FINISHED_ESCAPE. processData then judges from the size of each incoming
 * block whether the spam goes on or the line has gone quiet. There is no command text, version or
 * parsing of its own; the parse hooks return fixed values. Each path to COMPLETED posts
 * EventStopSpamCommandComplete on the service bus, at most once per instance.
 */
package app.cytelin.com.bluedanble.bluetooth.commandprocess;

import android.os.Message;
import android.util.Log;

import app.cytelin.com.bluedanble.bluetooth.AmlogCommand;
import app.cytelin.com.bluedanble.bluetooth.ReceivedDataCompleteChecker;
import app.cytelin.com.bluedanble.bluetooth.commandparser.AmlogParserResult;
import app.cytelin.com.bluedanble.events.BaseTimedEvent;
import app.cytelin.com.bluedanble.events.EventStopSpamCommandComplete;
import app.cytelin.com.bluedanble.models.BackendModel;
import app.cytelin.com.bluedanble.remote_service.AmlogService;
import app.cytelin.com.bluedanble.remote_service.MessageGenerator;

import org.joda.time.DateTime;

public class StopSpamCommandProcess extends CommandProcess {

    private static final String TAG = StopSpamCommandProcess.class.getSimpleName();
    /**
     * Reference point for the two-second quiet check in processData; updateStartTime moves it
     * forward.
     */
    private DateTime startTime;
    /**
     * Set after the done event is posted, so it is posted only once.
     */
    private boolean sendDoneEvent;
    /**
     * Set once a block over 20 bytes arrives and reported by gotSpam; nothing in this class clears
     * it.
     */
    private boolean deviceSendsUnrequestedData;


    public StopSpamCommandProcess(DateTime now) {
        // No command or version goes to the base class; the message sent comes from
        // MessageGenerator instead.
        super(AmlogCommand.NONE, null);
        startTime = now;
        deviceSendsUnrequestedData = false;
        sendDoneEvent = false;
    }

    @Override
    public BaseTimedEvent getFinishedMessageForClient() {
        return new EventStopSpamCommandComplete();
    }

    @Override
    public AmlogParserResult parseDetails(byte[] receivedData) {
        // Returns a result marked CRC-OK and answer-OK whatever the bytes hold.
        AmlogParserResult parseResult = new AmlogParserResult();
        parseResult.setCRCOK(true);
        parseResult.setIsCommandAnswerOK(true);
        return parseResult;
    }

    @Override
    public boolean persistValues(String macAddress, String deviceUUIDAsString, BackendModel inputBackendModel, AmlogParserResult inputParseResult) {
        return true;
    }

    @Override
    public boolean parseForCorrectCommandRepetition(byte[] received) {
        // All four reply checks return false, so no received data counts as an echo, an
        // unknown-command reply, a begin marker or an end marker.
        Log.e(TAG, "parseForCorrectCommandRepetition");
        return false;
    }

    @Override
    public boolean parseForUnknownCommandAnswer(byte[] receivedData) {
        Log.e(TAG, "parseForUnknownCommandAnswer");
        return false;
    }

    @Override
    public boolean parseForBeginnTag(byte[] receivedData) {
        Log.e(TAG, "parseForBeginnTag");
        return false;
    }

    @Override
    public boolean parseCorrectForEndOfAnswer(byte[] received) {
        Log.e(TAG, "parseCorrectForEndOfAnswer");
        return false;
    }

    @Override
    public void handleParseResults() {
        Log.e(TAG, "handleParseResults");
    }

    @Override
    public AmlogParserResult parse(byte[] receivedData) {
        Log.e(TAG, "parse");
        // Returns null; no parse result comes out of this process.
        return null;
    }

    @Override
    public Message getNextMessage() {
        Log.e(TAG, "getNextMessage");
        // Each call sends the stop message again, sets the current command to ESCAPE and waits in
        // WAIT_FOR_FINISHED_ESCAPE.
        Message message = MessageGenerator.createSendStopSpamMessage();
        currentAmlogCommand = "ESCAPE";
        setState(CommandProcessState.WAIT_FOR_FINISHED_ESCAPE);
        return message;
    }

    @Override
    public void start() {
        Log.v(TAG, "start command:" + currentAmlogCommand);
        // Starts in WE_GET_SPAMMED instead of waiting for a command acknowledgement.
        setState(CommandProcessState.WE_GET_SPAMMED);

    }

    @Override
    public void processData(byte[] data) {
        // A block over 20 bytes means the device is still sending, so the state returns to
        // WE_GET_SPAMMED. An empty answer completes at once. A block under 5 bytes completes only
        // after more than 2000 ms since startTime. For example, 3 bytes at 2.5 s completes, but 3
        // bytes at 1.5 s or 10 bytes at any time change nothing.
        Log.e(TAG, "processData state is:" + getState().toString());

        // Im Normalfall prüfen wir auf dem leeren Buffer, ansonsten wurden wir gespammt.
        if (data.length > 20) {
            deviceSendsUnrequestedData = true;
            setState(CommandProcessState.WE_GET_SPAMMED);
            Log.d(TAG, "Piep 1");
        } else if (ReceivedDataCompleteChecker.isEmptyAnswer(data)) {
            setState(CommandProcessState.COMPLETED);
            doSendDoneEvent();
            Log.d(TAG, "Piep 2");
        } else {
            Log.d(TAG, "Piep 3");
            if (data.length < 5) {
                if (DateTime.now().getMillis() - startTime.getMillis() > 2 * 1000) {
                    Log.d(TAG, "Piep 4");
                    setState(CommandProcessState.COMPLETED);
                    doSendDoneEvent();
                }
            }
        }


    }

    @Override
    public void handleTimeOut() {
        Log.d(TAG, "Piep 5");
        // A timeout completes at once and posts the done event.
        setState(CommandProcessState.COMPLETED);
        doSendDoneEvent();
    }

    @Override
    public void handleSpamStop() {
        Log.d(TAG, "Piep 6");
        // A spam stop also completes at once and posts the done event.
        setState(CommandProcessState.COMPLETED);
        doSendDoneEvent();
    }

    @Override
    public void generateCommandToCorrectBrokenLine() {
        Log.e(TAG, "generateCommandToCorrectBrokenLine");
    }


    public boolean gotSpam() {
        Log.e(TAG, "gotSpam");
        // True once any block over 20 bytes has arrived.
        return deviceSendsUnrequestedData;
    }

    public void updateStartTime(DateTime now) {
        Log.e(TAG, "updateStartTime");
        startTime = now;
    }

    @Override
    public boolean isExpectingMoreData() {
        Log.e(TAG, "isExpectingMoreData");
        // Always false: this process never reports that it waits for more data.
        return false;
    }

    public void doSendDoneEvent() {
        Log.e(TAG, "doSendDoneEvent");
        // Repeated completions post EventStopSpamCommandComplete only once per instance.
        if (!sendDoneEvent) {
            AmlogService.getBus().post(new EventStopSpamCommandComplete());
            sendDoneEvent = true;
        }

    }
}
