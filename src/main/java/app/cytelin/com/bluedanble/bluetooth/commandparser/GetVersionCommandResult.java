/*
 * AmlogParserResult that also carries the device version GetVersionParser matched, or null when
 * none matched.
 */
package app.cytelin.com.bluedanble.bluetooth.commandparser;

import app.cytelin.com.bluedanble.datatypes.AmlogVersion;

public class GetVersionCommandResult extends AmlogParserResult {
    private AmlogVersion amlogVersion;
    public AmlogVersion getAmlogVersion() {
        return amlogVersion;
    }

    public void setAmlogVersion(AmlogVersion amlogVersion) {
        this.amlogVersion = amlogVersion;
    }

}
