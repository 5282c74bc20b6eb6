package app.cytelin.com.bluedanble.events;

/**
 * Reports a finished data read-out command, holding the main command string, the command letters,
 * a line range and a series ID. getParam and paramCount expose the letters and the two line
 * numbers as an indexed list of three strings. All fields are final and set once in the
 * constructor.
 */
public class EventCommandDatenAuslesenSuccessfullyDone extends BaseTimedEvent {
    private final String mainAmlogCommand;
    private final int lineFrom;
    private final int lineTo;
    private final String commandLetters;
    private final long messreihenId;

    /**
     * The argument order differs from the field order: the letters come second, followed by
     * lineFrom, lineTo and the ID.
     */
    public EventCommandDatenAuslesenSuccessfullyDone(String amlogCommand, String letters, int lineFrom, int lineTo, long messreihenId) {
        this.mainAmlogCommand = amlogCommand;
        this.commandLetters = letters;
        this.lineFrom = lineFrom;
        this.lineTo = lineTo;
        this.messreihenId = messreihenId;
    }


    public String getMainAmlogCommand() {
        return mainAmlogCommand;
    }

    public String getCommandLetters() {
        return commandLetters;
    }

    public int getLineFrom() {
        return lineFrom;
    }

    public int getLineTo() {
        return lineTo;
    }

    /**
     * Matches the three cases handled in getParam.
     */
    public int paramCount() {
        return 3;
    }

    /**
     * Index 0 gives the letters, and 1 and 2 give the line numbers as text (lineFrom 5 gives "5").
     * Any other index returns null.
     */
    public String getParam(int index) {
        String result = null;
        switch (index) {
            case 0:
                result = commandLetters;
                break;
            case 1:
                result = "" + lineFrom;
                break;
            case 2:
                result = "" + lineTo;
                break;
        }
        return result;
    }

    public long getMessreihenId() {
        return messreihenId;
    }
}
