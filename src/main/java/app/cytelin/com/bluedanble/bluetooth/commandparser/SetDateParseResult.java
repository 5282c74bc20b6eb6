/*
 * Subclass of AmlogParserResult returned by SetDateParser; it adds no fields or behavior.
 */
package app.cytelin.com.bluedanble.bluetooth.commandparser;

public class SetDateParseResult extends AmlogParserResult {

    public SetDateParseResult() {
        super();
    }
}
