/*
 * Reads a range of measurement lines from the device with the B28 command and repairs lines that
 * arrive broken. The constructor builds the command text and the line bounds, and processData,
 * parse and getNextMessage hand off to the current phase object. When the first answer has fixable
 * broken lines, handleParseResults switches to a CORRECTION phase. There,
 * generateCommandToCorrectBrokenLine narrows the request to one line, and
 * handleCorrectionParseResult merges each repaired line into the main result until none remain.
 * Timeouts and spam stops send the process to WAIT_FOR_RESTART or COMPLETED, depending on retry
 * and timeout counters, and persistValues stores parsed values under messreihenId.
 */
package app.cytelin.com.bluedanble.bluetooth.commandprocess;

import android.os.Message;
import android.util.Log;

import app.cytelin.com.bluedanble.bluetooth.AmlogCommand;
import app.cytelin.com.bluedanble.bluetooth.ByteArrayParser;
import app.cytelin.com.bluedanble.bluetooth.commandparser.AmlogParserResult;
import app.cytelin.com.bluedanble.bluetooth.commandparser.B38ParseResult;
import app.cytelin.com.bluedanble.bluetooth.commandparser.B38Parser;
import app.cytelin.com.bluedanble.bluetooth.commandparser.ParsedDataLineResult;
import app.cytelin.com.bluedanble.datatypes.AmlogVersion;
import app.cytelin.com.bluedanble.events.BaseTimedEvent;
import app.cytelin.com.bluedanble.events.EventCommandDatenAuslesenSuccessfullyDone;
import app.cytelin.com.bluedanble.models.BackendModel;
import app.cytelin.com.bluedanble.remote_service.MessageType;

import java.util.ArrayList;

public class DatenAuslesenCommand extends CommandProcess {


	private static final String TAG = DatenAuslesenCommand.class.getSimpleName();
	private final boolean DBG_BLE = false;
	/**
	 * Key under which persistValues stores the parsed values; the finished event reports it as
	 * well.
	 */
	protected final long messreihenId;


	@Override
	public BaseTimedEvent getFinishedMessageForClient() {
		// Reports the original main range (mainLineFrom/mainLineTo), not the single line that a
		// correction request may currently target.
		return new EventCommandDatenAuslesenSuccessfullyDone(getMainAmlogCommand(),"B28",mainLineFrom,mainLineTo,messreihenId);
	}

	public DatenAuslesenCommand(AmlogCommand cmdToSendBack, int lineFrom, int lineTo, long messreihenId, AmlogVersion amlogVersion) {
		super(cmdToSendBack,amlogVersion);
		this.messreihenId = messreihenId;
		// For lineFrom 5 and lineTo 20 this gives "B28 5,20". The main bounds keep the full range,
		// while the current bounds are later narrowed during correction.
		currentAmlogCommand = "B28 " + lineFrom + "," + lineTo;
		mainLineFrom = lineFrom;
		mainLineTo = lineTo;
		currentLineFrom = lineFrom;
		currentLineTo = lineTo;
		setMainAmlogCommand(currentAmlogCommand);
		messageTypeForMainBLERequest = MessageType.CLIENT_REQUEST_GET_VALUES_FROM_MESSREIHE;
	}


	@Override
	public  boolean parseForCorrectCommandRepetition(byte[] receivedData) {
		ByteArrayParser parser = new ByteArrayParser(receivedData);
		// Looks up the answer mapped to the current command text, which changes once correction
		// requests single lines.
		return parser.findString(getCommandToCommandAnswerMapper().getAnswer(currentAmlogCommand));
	}

	@Override
	public  boolean parseForUnknownCommandAnswer(byte[] receivedData) {
		ByteArrayParser parser = new ByteArrayParser(receivedData);
		return parser.findString("UNBEKANNTER BEFEHL");
	}

	@Override
	public  boolean parseForBeginnTag(byte[] receivedData) {
		ByteArrayParser parser = new ByteArrayParser(receivedData);
		return parser.findString("BEGINN");
	}

	@Override
	public boolean parseCorrectForEndOfAnswer(byte[] receivedData) {
		boolean result=false;
		// only the last 50 bytes are searched for the end tag; a shorter answer is searched whole
		if (receivedData.length>50) {
			byte[] theEnd = new byte[50];
			// For a 120-byte answer, bytes 70 to 119 are copied and searched.
			System.arraycopy(receivedData, receivedData.length-50, theEnd, 0, 50);
			result = new ByteArrayParser(theEnd).findString("ENDE");
		} else {
			result = new ByteArrayParser(receivedData).findString("ENDE");
		}
		return result;
	}

	@Override
	public  void handleParseResults() {

		// Phases are told apart by enum name. In FIRST, state changes only when an accepted answer
		// still has fixable broken lines.
		if (getPhase().name().equals("FIRST")) {
			if (mainParserResult!=null) {
				if (mainParserResult.isCommandAnswerOK()) {
					if (mainParserResult.hasFixableBrokenLines()) {
						// The retry counter is reset so that the correction phase starts with a
						// full retry budget.
						resetAllRetryCounter();
						switchToCorrectionPhase();
						setState(CommandProcessState.WAITS_FOR_COMMAND_ACKNOWLEDGEMENT);
					}
				}
			}
		} else if (getPhase().name().equals("CORRECTION")) {
			ArrayList<AmlogParserResult> list = getAllParseResults();
			// Only the newest parse result is judged. An accepted answer with nothing left to fix
			// resets the counters; otherwise the request is retried until
			// MAX_DATA_TRANSFER_RETRY_COUNT is reached, and then the process gives up as
			// COMPLETED.
			if (list!= null && list.get(list.size() - 1).isCommandAnswerOK() && !list.get(list.size() - 1).hasFixableBrokenLines()) {
				resetAllRetryCounter();
			} else if (getRetryCount()<MAX_DATA_TRANSFER_RETRY_COUNT){
				raiseRetryCount();
				setState(CommandProcessState.WAITS_FOR_COMMAND_ACKNOWLEDGEMENT);
			} else {
				setState(CommandProcessState.COMPLETED);
			}
		}
	}


	@Override
	public AmlogParserResult parseDetails(byte[] receivedData) {
		// Passes the current bounds, so a correction answer is checked against the single line
		// that was requested.
		return B38Parser.parse(receivedData,getCommandToCommandAnswerMapper().getAnswer(getCurrentAmlogCommand()),currentLineFrom,currentLineTo,amlogVersion);
	}


	@Override
	public boolean persistValues(String macAddress, String serialNumber, BackendModel model, AmlogParserResult result) {
		boolean persitedValues=false;
		// Only B38 results carry values; any other result type is reported as not persisted.
		if (result instanceof B38ParseResult) {
			B38ParseResult b38ParseResult = (B38ParseResult)result;
			model.addValuesToDB(messreihenId, b38ParseResult.getValues());
			persitedValues  = true;
		}
		return persitedValues;

	}




	/**
	 * Passes the received data to the current phase for parsing.
	 * @param receivedData the Data that was transmitted by the amlog
	 * @return the most recent parse result
	 */

	@Override
	public AmlogParserResult parse(byte[] receivedData) {
		Log.e(TAG,"[Beginn] Parse in phase:"+getPhase().name());
		phase.parse(receivedData,this);
		Log.e(TAG,"[Ende] Parse");
		// Returns the newest entry of the parse result list after the phase has parsed.
		return  getAllParseResults().get(getAllParseResults().size()-1);
	}


	/**
	 * @return the next Message to be send with BLE_Service, as provided by the current phase
	 */

	@Override
	public Message getNextMessage() {

		Log.v(TAG,"[Begin] getNextMessage in phase"+getPhase().name()+" state: "+ getState().toString());

		Message result = phase.getNextMessage(this);

		Log.v(TAG,"[Ende] getNextMessage ("+ currentAmlogCommand+" )");
		return result;
	}


	@Override
	public void start() {
		Log.v(TAG,"start command:"+currentAmlogCommand);
		setState(CommandProcessState.WAITS_FOR_COMMAND_ACKNOWLEDGEMENT);
	}

	/**
	 * basically propagates the processData call to the actual Phase
	 * @param data
	 */
	@Override
	public void processData(byte[] data) {
		phase.processData(data,this);
	}

	/**
	 * called when the amlog does not answer in time (REQUEST->AMLOG and RESPONSE->AMLOG)
	 */

	@Override
	public void handleTimeOut() {
		// Timeouts before the command was first sent are ignored.
		if (commandWasSendFirstTime) {
			timeOutCount++;
			Log.e(TAG,"Handle Timeout set to:"+timeOutCount);
			if (timeOutCount<MAX_TIMEOUT_RETRY_COUNT) {
			    setNextStateAfterTimeOut();
			} else {

				// After MAX_TIMEOUT_RETRY_COUNT timeouts, the FIRST phase gives up. CORRECTION
				// instead abandons the lines it is requesting and moves on while other fixable
				// lines remain. Any other phase just restarts.
				if (phase.getPhase().name().equals("FIRST")) {
					setState(CommandProcessState.COMPLETED);
				} else if (phase.getPhase().name().equals("CORRECTION")) {
					// mark all currently requested lines as unfixable in the main parser result
					for (int x=currentLineFrom;x<=currentLineTo;x++) {
						mainParserResult.setLineUnfixable(x);
					}
					if (mainParserResult.hasFixableBrokenLines()) {
						setNextStateAfterTimeOut();
					} else {
						setState(CommandProcessState.COMPLETED);
					}
				} else {
					setNextStateAfterTimeOut();
				}

			}
		}
	}

	private void setNextStateAfterTimeOut() {
		// States not listed keep their current value.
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
		Log.v(TAG,"handleSpamStop");
		// The count is raised before the comparison, so the stop that brings it to
		// MAX_DATA_TRANSFER_RETRY_COUNT ends the process instead of restarting.
		raiseRetryCount();
		if (getRetryCount()<MAX_DATA_TRANSFER_RETRY_COUNT) {
			setState(CommandProcessState.WAIT_FOR_RESTART);
		} else {
			setState(CommandProcessState.COMPLETED);
		}
	}

	@Override
	public void generateCommandToCorrectBrokenLine() {
		int brokenLine = mainParserResult.getNextBrokenLineForCorrection();
		currentAmlogCommand = "B28 " + brokenLine + "," + brokenLine;
		currentLineFrom = brokenLine;
		currentLineTo = brokenLine;
	}

	/**
	 * @return the number of broken lines that can still be corrected, 0 if nothing was parsed yet
	 */

	public int getCountOfFixableBrokenLines() {
		return mainParserResult!=null ? mainParserResult.getCountOfFixableLines() : 0;
	}

	public long getMessreihenId() {
		return messreihenId;
	}

	@Override
	public void handleCorrectionParseResult(AmlogParserResult correctionResult) {

		// The cast relies on parseDetails always producing a B38ParseResult.
		B38ParseResult result = (B38ParseResult) correctionResult;

		if (result.isSuccessfulParsed()) {
			Log.v(TAG,"correctionparseResult isSuccessfulParsed");

			// Lines are merged only when the answer contains DATEN_AUSLESEN. The local variable
			// below hides the mainParserResult field of the same name.
			if (result.getCommandAnswer().contains("DATEN_AUSLESEN")) {
				ArrayList<ParsedDataLineResult> correctedLines = result.getValues();

				AmlogParserResult mainParserResult = getMainParserResult();

				if (mainParserResult instanceof B38ParseResult) {
					B38ParseResult theMainParserResult = (B38ParseResult) mainParserResult;
					for (ParsedDataLineResult correctedLine : correctedLines) {
						theMainParserResult.updateLineWith(correctedLine);
					}
				}
			}

			AmlogParserResult mainParserResult = getMainParserResult();
			// Completion is checked after every successful parse, even when nothing was merged. A
			// failed parse changes no state here.
			if (!mainParserResult.hasFixableBrokenLines()) {
				setState(CommandProcessState.COMPLETED);
			}
		} else {
			Log.v(TAG,"correctionparseResult NOT isSuccessfulParsed");
		}
	}
}
