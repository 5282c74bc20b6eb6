/*
 * Summary of a finished command process. It rates the data as SUCCESSFULLY, INCOMPLETE_DATA or
 * NO_DATA from the retry count, the number of unfixable broken lines, the last state and whether
 * the run ended in the first phase.
 */
package app.cytelin.com.bluedanble.bluetooth.commandprocess;

import java.util.ArrayList;

public class CommandProcessResult
{
    private boolean wasFirstPhase;

    private ArrayList<String> errors;

    private final int countOfUnfixableBrokenLines;

    private int dataTransferRetryCount;

    private CommandProcess.CommandProcessState lastState;


    public enum CommandProcessResultType
    {
        SUCCESSFULLY,
        INCOMPLETE_DATA,
        NO_DATA
    }

    private CommandProcessResultType successType;

    public CommandProcessResult(CommandProcess.CommandProcessState lastState,
                                boolean isPhaseFirst,
                                ArrayList<String> errors,
                                int countOfUnfixableBrokenLines,
                                int dataTransferRetryCount)
    {
        this.countOfUnfixableBrokenLines = countOfUnfixableBrokenLines;
        // NO_DATA stays the answer unless calcDataCompletionType picks another type.
        this.successType = CommandProcessResultType.NO_DATA;
        this.lastState = lastState;
        this.wasFirstPhase = isPhaseFirst;
        this.errors = errors;
        this.dataTransferRetryCount = dataTransferRetryCount;
    }

    /**
     * Rules in order: reaching the retry limit lets the phase decide; zero unfixable lines gives
     * SUCCESSFULLY if the last state is COMPLETED, otherwise NO_DATA; otherwise the phase decides.
     * Example: 2 retries, 0 unfixable and COMPLETED give SUCCESSFULLY, while 3 retries give
     * NO_DATA after the first phase.
     */
    public CommandProcessResultType calcDataCompletionType()
    {
        if (dataTransferRetryCount >= CommandProcess.MAX_DATA_TRANSFER_RETRY_COUNT)
        {
            successType = setTypeDependingOnPhase();
        }
        else if (countOfUnfixableBrokenLines <= 0)
        {
            if (lastState == CommandProcess.CommandProcessState.COMPLETED)
            {
                successType = CommandProcessResultType.SUCCESSFULLY;
            }
        }
        else
        {
            successType = setTypeDependingOnPhase();
        }

        return successType;
    }

    /**
     * Ending in the first phase yields NO_DATA; ending in correction yields INCOMPLETE_DATA, since
     * the first-phase data was already read.
     */
    private CommandProcessResultType setTypeDependingOnPhase()
    {
        CommandProcessResultType successType;
        if (wasFirstPhase)
        {
            successType = CommandProcessResultType.NO_DATA;
        }
        else
        {
            successType = CommandProcessResultType.INCOMPLETE_DATA;
        }
        return successType;
    }
}
