/*
 * Serves a fixed set of four firmware version records from a static map. The map is filled lazily
 * by populate on the first call to either getter that finds it empty.
 */
package app.cytelin.com.bluedanble.database;

import app.cytelin.com.bluedanble.datatypes.AmlogVersion;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Known firmware versions of the devices, keyed by version id
 */
public class GlobalVersions {

    private static Map<Integer,AmlogVersion> versions = new HashMap<Integer,AmlogVersion>();


    private static void populate()
    {

        // Each map key equals the last constructor argument of its AmlogVersion, so the lookup id
        // and the stored id agree.
        versions.put(1, new AmlogVersion(
                "AMLOG-TRANSPORT-MONITORING-2 H:1.3.MSP430F149 F:1.08 Example Devices Ltd Springfield 02. Juni 2016",
                "1.3.MSP430F149",
                "1.08",
                1,
                1L));

        versions.put(2,new AmlogVersion(
                "AMLOG-TRANSPORT-MONITORING-2 H:1.3.MSP430F149 F:1.09 Example Devices Ltd Springfield 13. Juni 2016",
                "1.3.MSP430F149",
                "1.09",
                1,
                2L));

        versions.put(3,new AmlogVersion(
                "AMLOG-TRANSPORT-MONITORING-2 H:1.3.MSP430F149 F:1.10 Example Devices Ltd Springfield 16. August 2016",
                "1.3.MSP430F149",
                "1.10",
                1,
                3L));

        versions.put(4,new AmlogVersion(
                "AMLOG-TRANSPORT-MONITORING-2 H:1.3.MSP430F149 F:1.11 Example Devices Ltd Springfield 25. April 2017",
                "1.3.MSP430F149",
                "1.11",
                1,
                4L));

    }

    public static AmlogVersion getAmlogVersion(int fkIdVersion)
    {
        // Ids other than 1 to 4 return null from the HashMap lookup.
        if(versions.size() == 0 ){
            populate();
        }
        return versions.get(fkIdVersion);
    }

    public static Collection<AmlogVersion> getAllVersionNames() {

        if(versions.size() == 0 ){
            populate();
        }
        // Returns the map's live values view in HashMap order, not key order.
        return versions.values();
    }

}
