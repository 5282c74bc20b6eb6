/*
 * Drives the correction phase of a command exchange, in which a command is sent again to repair
 * fixable broken lines in the main parse result. processData consumes incoming byte chunks and
 * moves the shared CommandProcess state from acknowledgement through the begin and end tags to
 * READY_FOR_PARSING. parse then decodes the collected answer, hands it to the process and records
 * it in the list of all parse results. getNextMessage reads that state and the main parse result
 * to decide whether to stop, send an escape or resend the current command. The phase keeps no
 * state of its own; everything lives in the CommandProcess.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.os.Message;
import android.util.Log;

import app.cytelin.com.bluedanble.bluetooth.commandparser.AmlogParserResult;
import app.cytelin.com.bluedanble.bluetooth.commandprocess.CommandProcess;

public class PhaseCorrection extends CommandProcessPhase
{
    public static final String NAME = "CORRECTION";
    private static final String TAG = PhaseCorrection.class.getSimpleName();

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public CommandProcessPhase getPhase() {
        return this;
    }


    /**
     * The process handles the correction result before it is appended, so afterwards the list of
     * all results ends with this answer; processData relies on that last entry when it marks an
     * answer as failed.
     */
    @Override
    public void parse(byte[] receivedData, CommandProcess commandProcess)
    {
        AmlogParserResult correctionParseResult = commandProcess.parseDetails(receivedData);
        commandProcess.handleCorrectionParseResult(correctionParseResult);
        commandProcess.getAllParseResults().add(correctionParseResult);
    }



    /**
     * Returns null when the main answer is OK, no fixable broken lines remain and the state is
     * COMPLETED. The fallback branch returns an escape message at once; the other branches fall
     * through to the closing check, which builds a request for the current command whenever the
     * state is not COMPLETED.
     */
    @Override
    public Message getNextMessage(CommandProcess commandProcess)
    {
        Message result = null;
        if(commandProcess.getState() == CommandProcess.CommandProcessState.WE_GET_SPAMMED)
        {
            Log.v(TAG, "6");
            Log.v(TAG, "[Ende] getNextMessage (Escape)");
            result = commandProcess.switchToEscapeCommandToBeProcessed();
        }
        else if(commandProcess.getMainParserResult().isCommandAnswerOK())
        {
            Log.v(TAG,"getNextMessage: 1");
            if(commandProcess.getMainParserResult().hasFixableBrokenLines())
            {
                // Only prepares the correction command; the request itself is built by the closing
                // check below.
                commandProcess.generateCommandToCorrectBrokenLine();
            }
            else if(commandProcess.getState() == CommandProcess.CommandProcessState.COMPLETED)
            {
                //Absolut in Ordnung
                //Zum beenden, da alles OK ist und wir keine Parsefehler bekommen haben.
                Log.v(TAG,"[Ende] getNextMessage (return null)");
                return result; //Eig. genau das NULL, was man will.
            }
            else
            {
                //Das darf so nicht passieren...
                Log.v(TAG,"Internes Problem: CommandAnswerOK. Keine BrokenLines, aber auch nicht COMPLETE. Also irgendwas ging schief. Neusenden des ursprünglichen Kommandos dannerst" +
                        "mal gar nicht falsch");
            }
        }
        else if(commandProcess.getState() == CommandProcess.CommandProcessState.WAIT_FOR_FINISHED_ESCAPE)
        {
            //Escape Hat geklappt.
            Log.v(TAG,"2");
            // After a finished escape or a restart the command goes out again, so the state
            // returns to waiting for the device to echo it.
            commandProcess.setState(CommandProcess.CommandProcessState.WAITS_FOR_COMMAND_ACKNOWLEDGEMENT);

            if(commandProcess.getMainParserResult().hasFixableBrokenLines())
            {
                commandProcess.generateCommandToCorrectBrokenLine();
            }
        }
        else if(commandProcess.getState() == CommandProcess.CommandProcessState.WAIT_FOR_RESTART)
        {
            Log.v(TAG,"3");
            commandProcess.setState(CommandProcess.CommandProcessState.WAITS_FOR_COMMAND_ACKNOWLEDGEMENT);
            if(commandProcess.getMainParserResult().hasFixableBrokenLines())
            {
                commandProcess.generateCommandToCorrectBrokenLine();
            }
        }
        else //Wenn alle Stricke reißen...
        {
            Log.v(TAG,"5");
            //Dann machen wir im Zweifelsfall einen escape.
            //TODO Muss der Escape auch irgendwann geflaggt werden, damit wir nicht in einer endlosschleife versickern?
            Log.v(TAG,"[Ende] getNextMessage (Escape)");
            return commandProcess.switchToEscapeCommandToBeProcessed();
        }

        //TODO ist das processCompleted Criterium hier irgendwie brauchbar?
        if(commandProcess.getState() != CommandProcess.CommandProcessState.COMPLETED)
        {
            result = commandProcess.createBLECommandRequest(commandProcess
                    .getMessageTypeForMainBLERequest(), commandProcess.getCurrentAmlogCommand());
        }

        return result;
    }



    /**
     * The state checks below are separate ifs, not else-ifs. One chunk that holds the echoed
     * command, the begin tag and the end tag therefore moves the state from
     * WAITS_FOR_COMMAND_ACKNOWLEDGEMENT to READY_FOR_PARSING in a single call.
     */
    @Override
    public void processData(byte[] receivedData, CommandProcess commandProcess)
    {
        if(commandProcess.getState() == CommandProcess.CommandProcessState.WAITS_FOR_COMMAND_ACKNOWLEDGEMENT)
        {
            boolean receivedCommand = commandProcess.parseForCorrectCommandRepetition(receivedData);
            if(receivedCommand)
            {
                Log.v(TAG,"Found command");
                commandProcess.setState(CommandProcess.CommandProcessState.WAIT_FOR_BEGINN_TAG);
            }
            else
            {
                Log.v(TAG,"Command not found");
            }

            // This runs even when the echo was found, so an unknown-command answer in the same
            // chunk takes precedence and the state ends as WAIT_FOR_RESTART.
            boolean earlyBreak = commandProcess.parseForUnknownCommandAnswer(receivedData);

            if(earlyBreak)
            {
                Log.v(TAG,"Found: Unbekannter Befehl");
                // Assumes the list of all parse results is not empty; the failure is recorded on
                // its last entry.
                commandProcess.getAllParseResults().get(commandProcess.getAllParseResults().size()-1).setIsCommandAnswerOK(false);
                commandProcess.setState(CommandProcess.CommandProcessState.WAIT_FOR_RESTART);
            }
            else
            {
                Log.v(TAG,"No Unbekannter Befehl or spam detected");
            }
        }


        if(commandProcess.getState() == CommandProcess.CommandProcessState.WAIT_FOR_BEGINN_TAG)
        {
            boolean receivedBeginn = commandProcess.parseForBeginnTag(receivedData);
            if(receivedBeginn)
            {
                commandProcess.setState(CommandProcess.CommandProcessState.WAIT_FOR_END_TAG);
            }
            //TODO Beginn kann verpasst werden, wenn ein Messdatenbefehl abgesetzt wurde. Handling nötig?
        }

        if(commandProcess.getState() == CommandProcess.CommandProcessState.WAIT_FOR_END_TAG)
        {
            boolean receivedEnde = commandProcess.parseCorrectForEndOfAnswer(receivedData);
            if(receivedEnde)
            {
                commandProcess.setState(CommandProcess.CommandProcessState.READY_FOR_PARSING);
            }
        }


        // The spam check runs only outside these six states, for example while still waiting for
        // acknowledgement or for a restart. Data arriving inside a tagged answer is never checked
        // for spam.
        if(commandProcess.getState() != CommandProcess.CommandProcessState.WAIT_FOR_FINISHED_ESCAPE && commandProcess
                .getState() != CommandProcess.CommandProcessState.WE_GET_SPAMMED && commandProcess
                .getState() != CommandProcess.CommandProcessState.WAIT_FOR_BEGINN_TAG && commandProcess
                .getState() != CommandProcess.CommandProcessState.WAIT_FOR_END_TAG && commandProcess
                .getState() != CommandProcess.CommandProcessState.READY_FOR_PARSING && commandProcess
                .getState() != CommandProcess.CommandProcessState.DONE_PARSING_CURRENT_DATA)
        {
            if(commandProcess.parseForTooMuchDataWithoutCommand(commandProcess
                    .getCurrentAmlogCommand(), receivedData))
            {
                Log.v(TAG,
                        "We get spammed. Probably the device did not understood the command correctly");
                commandProcess.setState(CommandProcess.CommandProcessState.WE_GET_SPAMMED);
                // Same last-entry rule as above: the most recent parse result is marked as not OK.
                commandProcess.getAllParseResults().get(commandProcess.getAllParseResults().size()-1).setIsCommandAnswerOK(false);
            }
        }
    }
}
