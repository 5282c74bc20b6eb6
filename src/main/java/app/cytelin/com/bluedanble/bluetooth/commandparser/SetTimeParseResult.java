/*
 * Subclass of AmlogParserResult that adds nothing; its constructor only calls super.
 */
package app.cytelin.com.bluedanble.bluetooth.commandparser;

public class SetTimeParseResult extends AmlogParserResult {
    public SetTimeParseResult() {
        super();
    }
}
