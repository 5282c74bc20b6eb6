/*
 * Asks the device for its version with "ver" and accepts it only after the same version has
 * arrived twice. Each parse that adds a new result records its non-null version in
 * receivedVersions and requests a restart until two entries share an fkId. While no match exists,
 * getNextMessage sends the command again whenever the phase has nothing to send. The answer needs
 * no begin tag and ends at a line end after the "Ltd" text. persistValues stores the version in
 * the model for the session; timeouts lead to WAIT_FOR_RESTART, and a spam stop leads to
 * WE_GET_SPAMMED.
 */
package app.cytelin.com.bluedanble.bluetooth.commandprocess;

import android.os.Message;
import android.util.Log;

import app.cytelin.com.bluedanble.Utilities.HexAsciiHelper;
import app.cytelin.com.bluedanble.bluetooth.AmlogCommand;
import app.cytelin.com.bluedanble.bluetooth.ByteArrayParser;
import app.cytelin.com.bluedanble.bluetooth.commandparser.AmlogParserResult;
import app.cytelin.com.bluedanble.bluetooth.commandparser.GetVersionCommandResult;
import app.cytelin.com.bluedanble.bluetooth.commandparser.GetVersionParser;
import app.cytelin.com.bluedanble.datatypes.AmlogVersion;
import app.cytelin.com.bluedanble.events.BaseTimedEvent;
import app.cytelin.com.bluedanble.events.EventGotVersionOfDevice;
import app.cytelin.com.bluedanble.models.BackendModel;
import app.cytelin.com.bluedanble.remote_service.MessageGenerator;
import app.cytelin.com.bluedanble.remote_service.MessageType;

import java.util.ArrayList;

public class GetVersionCommand extends CommandProcess {

    private static final String TAG = GetVersionCommand.class.getSimpleName();
	private static final boolean DBG_BLE = true;

	/**
	 * Collects the version from each new parse result; hasFoundTwoOfSameVersion searches it for a
	 * repeat.
	 */
	private ArrayList<AmlogVersion> receivedVersions = new ArrayList<>();

	public GetVersionCommand(AmlogCommand commandToSend) {
		// No version is passed, since the version is what this command asks for.
		super(commandToSend,null);
		currentAmlogCommand = "ver";
		setMainAmlogCommand(currentAmlogCommand);
		messageTypeForMainBLERequest = MessageType.SERVICE_REQUEST_VERSION;
	}

	@Override
	public BaseTimedEvent getFinishedMessageForClient() {
		Log.e(TAG,"getFinishedMessageForClient");
		return new EventGotVersionOfDevice();
	}


	@Override
	public AmlogParserResult parseDetails(byte[] receivedData) {
		Log.e(TAG,"ParseDetails expecting: "+ getCommandToCommandAnswerMapper().getAnswer(getCurrentAmlogCommand()));
		return GetVersionParser.parse(receivedData,getCommandToCommandAnswerMapper().getAnswer(getCurrentAmlogCommand()));
	}

	@Override
	public boolean persistValues(String macAddress, String serialNumber, BackendModel model, AmlogParserResult result) {
		Log.e(TAG,"persistValues");
		// The cast relies on parseDetails returning a GetVersionCommandResult.
		GetVersionCommandResult versionResult = (GetVersionCommandResult)result;
		model.setAmlogVersionForThisSession(versionResult.getAmlogVersion());
		return true;
	}

	@Override
	public  boolean parseForCorrectCommandRepetition(byte[] received) {
		Log.e(TAG,"parseForCorrectCommandRepetition");
		ByteArrayParser parser = new ByteArrayParser(received);
		// The echo check looks for the literal "VERSION:" instead of the mapped answer.
		return parser.findString("VERSION:");
	}

	@Override
	public  boolean parseForUnknownCommandAnswer(byte[] receivedData) {
		Log.e(TAG,"parseForUnknownCommandAnswer");
		ByteArrayParser parser = new ByteArrayParser(receivedData);
		return parser.findString("UNBEKANNTER BEFEHL");
	}

	@Override
	public  boolean parseForBeginnTag(byte[] receivedData) {
		// the version answer has no begin tag
		Log.e(TAG,"parseForBeginnTag");

		return true;
	}

	@Override
	public boolean parseCorrectForEndOfAnswer(byte[] receivedData) {
		Log.e(TAG,"parseCorrectForEndAnswer");
		boolean result=false;
		ByteArrayParser parser = new ByteArrayParser(receivedData);
		// The answer counts as complete only when a line end follows the maker text ("Ltd") that
		// every GlobalVersions name holds. Data ending
		// right after the marker is still incomplete.
		if (parser.findString("Ltd")) {
			int pos = parser.getPosOfString("LTD");
			int posOfLineEnd = parser.findLastPosOfEndLine();
			// With the marker at position 40 and the last line end at 45, the answer is complete;
			// if the last line end lies before position 40, more data is still expected.
			if  (pos < posOfLineEnd) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public void handleParseResults() {
		Log.e(TAG,"TODO handleParseResults ... wir müssen ja zweimal dasselbe bekommen - Idee: Switch to correction phase und prüfe, dann ob beim zweiten mal alles gleich ist,wenn nicht, fange wieder von vorn an (in Phase First) ... würde auch komplett in einer Phase gehen, denke ich");
		// Every call requests a restart whatever the result; accepting a version is handled in
		// parse and getNextMessage.
		setState(CommandProcessState.WAIT_FOR_RESTART);
	}

	@Override
	public AmlogParserResult parse(byte[] receivedData) {
		Log.e(TAG,"[Beginn] Parse in phase:"+getPhase().name());

		// The size before and after the phase parse shows whether a new result was added.
		int oldCountOfParseResults = getAllParseResults().size();
		phase.parse(receivedData,this);

		Log.e(TAG,"[Ende] Parse");
		if (getAllParseResults().size()>oldCountOfParseResults) {
			// we have a new parseResult
			GetVersionCommandResult getVersionCommandResult = (GetVersionCommandResult) getAllParseResults().get(getAllParseResults().size() -1);
				// A missing version or an unconfirmed one forces a restart. Once two entries
				// match, the state is left to the phase.
				if (getVersionCommandResult.getAmlogVersion() != null) {
					receivedVersions.add(getVersionCommandResult.getAmlogVersion());
					if (!hasFoundTwoOfSameVersion()) {
   					setState(CommandProcessState.WAIT_FOR_RESTART);
					}
				} else {
					setState(CommandProcessState.WAIT_FOR_RESTART);
				}
		}
		return  getAllParseResults().get(getAllParseResults().size()-1);
	}

	/**
	 * For each entry, counts the entries with the same fkId, itself included. For fkIds [3, 5, 3],
	 * the first entry counts 2 and the method returns true; [3, 5] and an empty list give false.
	 */
	private boolean hasFoundTwoOfSameVersion() {
			int count=0;
			for (AmlogVersion versionToSearchFor : receivedVersions) {
					count=0;
					for (int i=0;i<receivedVersions.size();i++) {
						if (versionToSearchFor.getFkId()==receivedVersions.get(i).getFkId()) {
							count++;
							if (count>=2) {
                 return true;
							}
						}
					}
			}
			return count>=2;
	}


	/**
	 * @return the next Message to be send with BLE_Service; requests the version again
	 * as long as the same version has not been received twice
	 */

	@Override
	public Message getNextMessage() {

		Log.v(TAG,"[Begin] getNextMessage in phase"+getPhase().name()+" state: "+ getState().toString());
		Message result = phase.getNextMessage(this);
		// Keeps re-sending the main request until a version has been seen twice, even when the
		// phase would stop.
		if (result == null && !hasFoundTwoOfSameVersion()) {
			// the phase has nothing to send, but the version is not confirmed yet
			result = MessageGenerator.createBLERequest_MainCommand(getMessageTypeForMainBLERequest(),getCurrentAmlogCommand(),getAmlogCommandShortCut());
		}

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
		Log.e(TAG,"ProcessData: " + HexAsciiHelper.bytesToAsciiInvisbilesToSpace(data)+ " in Phase:"+getPhase().toString());
		phase.processData(data,this);
	}

	/**
	 * called when the amlog does not answer in time (REQUEST->AMLOG and RESPONSE->AMLOG)
	 */

	@Override
	public void handleTimeOut() {
		if (commandWasSendFirstTime) {
			timeOutCount++;
			Log.e(TAG,"handleTimeOut");
			// The timeout count is raised but never limited here, so every timeout in a waiting
			// state leads to another restart.
			switch (getState()) {
				case WAITS_FOR_COMMAND_ACKNOWLEDGEMENT:
				case WAIT_FOR_BEGINN_TAG:
				case WAIT_FOR_END_TAG:
				case WAIT_FOR_FINISHED_ESCAPE:
					setState(CommandProcessState.WAIT_FOR_RESTART);
					break;
			}
		}
	}


	@Override
	public void handleSpamStop() {
		Log.v(TAG,"handleSpamStop");
		// Unlike the data reading command, a spam stop gives no retry and sets WE_GET_SPAMMED
		// right away.
		setState(CommandProcessState.WE_GET_SPAMMED);
	}

	@Override
	public void generateCommandToCorrectBrokenLine() {
		// No line correction exists for the version answer; the call only logs.
		Log.e(TAG,"generateCommandToCorrectBrokenLine");
	}
}
