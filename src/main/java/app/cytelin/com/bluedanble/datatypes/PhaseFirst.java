/*
 * Drives the first phase of a command exchange, in which the main command is sent and its answer
 * becomes the process's main parse result. processData moves the shared CommandProcess state from
 * acknowledgement through the begin and end tags to READY_FOR_PARSING, and counts unknown-command
 * answers as retries. parse then decodes the answer and marks the process COMPLETED or
 * DONE_PARSING_CURRENT_DATA. getNextMessage uses that state and the main result to return null, an
 * escape, or a main-command request built by MessageGenerator. The phase holds no fields besides
 * its name and log tag.
 */
package app.cytelin.com.bluedanble.datatypes;

import android.os.Message;
import android.util.Log;

import app.cytelin.com.bluedanble.bluetooth.commandparser.AmlogParserResult;
import app.cytelin.com.bluedanble.bluetooth.commandprocess.CommandProcess;
import app.cytelin.com.bluedanble.remote_service.MessageGenerator;

public class PhaseFirst extends CommandProcessPhase
{
    public static final String NAME = "FIRST";
    private static final String TAG = PhaseFirst.class.getSimpleName();

    @Override
    public String name() {
        return NAME;
    }


    @Override
    public CommandProcessPhase getPhase() {
        return this;
    }


    /**
     * A fully parsed answer with no fixable broken lines completes the process. Anything else
     * leaves it at DONE_PARSING_CURRENT_DATA, for example a parsed answer that still has one
     * fixable broken line.
     */
    @Override
    public void parse(byte[] receivedData, CommandProcess commandProcess)
    {
        AmlogParserResult mainParserResult = commandProcess.parseDetails(receivedData);
        commandProcess.setMainParserResult(mainParserResult);
        commandProcess.getAllParseResults().add(mainParserResult);

        if((!mainParserResult.hasFixableBrokenLines()) && mainParserResult.isSuccessfulParsed())
        {
            commandProcess.setState(CommandProcess.CommandProcessState.COMPLETED);
        }
        else
        {
            commandProcess.setState(CommandProcess.CommandProcessState.DONE_PARSING_CURRENT_DATA);
        }
    }

    /**
     * Outside the spam case, an OK main answer ends in null whether or not the state is COMPLETED.
     * When the main result exists but is not OK, only WAIT_FOR_RESTART leads to a resend; any
     * other state returns an escape message at once.
     */
    @Override
    public Message getNextMessage(CommandProcess commandProcess)
    {
        Message result = null;
        if(commandProcess.getState() == CommandProcess.CommandProcessState.WE_GET_SPAMMED)
        {
            Log.v(TAG, "7");
            Log.v(TAG, "[Ende] getNextMessage (Escape)");
            result = commandProcess.switchToEscapeCommandToBeProcessed();
        }
        else if(commandProcess.getMainParserResult() != null)
        {
            Log.v(TAG,"mainParserResult != null");
            if(commandProcess.getMainParserResult().isCommandAnswerOK())
            {
                if(commandProcess.getState() == CommandProcess.CommandProcessState.COMPLETED)
                {
                    //Absolut in Ordnung
                    //Zum beenden, da alles OK ist und wir keine Parsefehler bekommen haben.
                    Log.v(TAG, "[Ende] getNextMessage (null 2)");
                    return result; //Eig. genau das NULL, was man will.
                }
                else
                {
                    //Das darf so nicht passieren...
                    Log.e(TAG,"wir sind in der FirstPhase mit einem OK CommandAnswer... Die Frage ist warum sind wir dann noch hier. Entweder alles ist fertig oder es gibt Fehler.");
                    Log.v(TAG, "[Ende] getNextMessage (null 3)");
                    return result;
                }
            }
            else if(commandProcess.getState() == CommandProcess.CommandProcessState.WAIT_FOR_RESTART)
            {
                // Resets the current command to the main command, so a restart sends the original
                // request again.
                commandProcess.setCurrentAmlogCommand(commandProcess.getMainAmlogCommand());
            }
            else //Wenn alle Stricke reißen...
            {
                //Dann machen wir im Zweifelsfall einen escape.
                Log.v(TAG, "[Ende] getNextMessage (Escape 2)");
                return commandProcess.switchToEscapeCommandToBeProcessed();
            }
        }
        else
        {
            Log.v(TAG,"mainParserResult == null");
            // With no main result yet, both a fresh process in state NONE and a restart begin from
            // the main command; other states keep the current command as it is.
            if(commandProcess.getState() == CommandProcess.CommandProcessState.WAIT_FOR_RESTART ||
                    commandProcess.getState() == CommandProcess.CommandProcessState.NONE)
            {
                commandProcess.setCurrentAmlogCommand(commandProcess.getMainAmlogCommand());
            }
        }

        //um diesen parallel zum neuen Handling mit der ResultList zu laufen, rufen wir
        //direkt einen BLERequest auf und umgehen so das generateNextMessage hier
        //TODO irgendwann wäre es besser, den auch zu berücksichtigen.
        Log.v(TAG,"GetNextMessage Command returned:" + commandProcess.getCurrentAmlogCommand()
                + "Shortcut: "  + commandProcess.getAmlogCommandShortCut());
        // The request carries the current command together with its shortcut. The correction phase
        // instead goes through the process's own request builder.
        result = MessageGenerator.createBLERequest_MainCommand(commandProcess.getMessageTypeForMainBLERequest(), commandProcess.getCurrentAmlogCommand(), commandProcess.getAmlogCommandShortCut());
        return result;
    }

    /**
     * Follows the same tag-tracking sequence as the correction phase, but here an unknown-command
     * answer also counts as a retry and can end the process.
     */
    @Override
    public void processData(byte[] receivedData, CommandProcess commandProcess)
    {
        if(commandProcess.getState() == CommandProcess.CommandProcessState.WAITS_FOR_COMMAND_ACKNOWLEDGEMENT)
        {
            boolean receivedCommand = commandProcess.parseForCorrectCommandRepetition(receivedData);
            if(receivedCommand)
            {
                commandProcess.setState(CommandProcess.CommandProcessState.WAIT_FOR_BEGINN_TAG);
            }

            boolean earlyBreak = commandProcess.parseForUnknownCommandAnswer(receivedData);

            if(earlyBreak)
            {
                // A rejection can arrive before any answer has been parsed. An empty result is
                // created to hold the failed flag, so that getNextMessage takes its main-result
                // branches.
                if(commandProcess.getMainParserResult() == null)
                {
                    commandProcess.setMainParserResult(new AmlogParserResult());
                }

                commandProcess.getMainParserResult().setIsCommandAnswerOK(false);

                commandProcess.raiseRetryCount();

                // The rejection that raises the count to MAX_DATA_TRANSFER_RETRY_COUNT completes
                // the process and returns at once, skipping the tag and spam checks for this
                // chunk. Earlier rejections lead to WAIT_FOR_RESTART.
                if(commandProcess.getRetryCount() >= CommandProcess.MAX_DATA_TRANSFER_RETRY_COUNT)
                {
                    commandProcess.setState(CommandProcess.CommandProcessState.COMPLETED);
                    return;
                }
                else
                {
                    commandProcess.setState(CommandProcess.CommandProcessState.WAIT_FOR_RESTART);
                }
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


        // Unlike in the correction phase, detected spam only changes the state here and leaves the
        // parse results untouched.
        if(commandProcess.getState() != CommandProcess.CommandProcessState.WAIT_FOR_FINISHED_ESCAPE && commandProcess
                .getState() != CommandProcess.CommandProcessState.WE_GET_SPAMMED)
        {
            if((commandProcess.getState() != CommandProcess.CommandProcessState.WAIT_FOR_BEGINN_TAG) &&
                    (commandProcess.getState() != CommandProcess.CommandProcessState.WAIT_FOR_END_TAG) &&
                    (commandProcess.getState() != CommandProcess.CommandProcessState.READY_FOR_PARSING) &&
                    (commandProcess.getState() != CommandProcess.CommandProcessState.DONE_PARSING_CURRENT_DATA))
            {
                if (commandProcess.parseForTooMuchDataWithoutCommand(commandProcess
                        .getCurrentAmlogCommand(), receivedData))
                {
                    Log.v(TAG,"We get spammed. Probably the device did not understood the command correctly");
                    commandProcess.setState(CommandProcess.CommandProcessState.WE_GET_SPAMMED);
                }
            }
        }
        else
        {
            //TODO Handle WAIT_FOR_FINISHED_ESCAPE falls nötig
            Log.v(TAG,"TODO Handle WAIT_FOR_FINISHED_ESCAPE falls nötig");
        }
    }
}
