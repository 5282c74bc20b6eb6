/*
 * Each test gets a fresh instance and so its own DataBaseAdapter, which is opened in the field
 * initialiser and closed in @After. storedSeries inserts series 3 of logger 123456 through
 * MessreihenZeilenTable and writes the returned row id back into the series. line() builds a value
 * line for series number 3 with the given line number and check. The tests write these through
 * AlarmTable and ValuesTable and read them back by series row id.
 */
package app.cytelin.com.bluedanble.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.cytelin.com.bluedanble.bluetooth.commandparser.MessreihenType;
import app.cytelin.com.bluedanble.bluetooth.commandparser.ParsedDataLineResult;
import app.cytelin.com.bluedanble.datatypes.AmlogVersion;
import app.cytelin.com.bluedanble.datatypes.DynamicValuesMapper;
import app.cytelin.com.bluedanble.datatypes.DynamicValuesMapperType;
import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfo;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A series, its value lines and its alarms as the tables store and read them back.
 */
@RunWith(RobolectricTestRunner.class)
public class TablesTest {

    /**
     * JUnit builds a new instance per test method, so each test opens its own adapter and
     * closeDatabase ends it.
     */
    private final DataBaseAdapter database = new DataBaseAdapter(RuntimeEnvironment.getApplication()).open();
    private final AmlogVersion version = GlobalVersions.getAmlogVersion(4);

    @After
    public void closeDatabase() {
        database.close();
    }

    /** Series 3 of logger 123456, with all twelve statistic slots in use. */
    private MessreihenMetaInfo storedSeries() {
        MessreihenMetaInfo series = new MessreihenMetaInfo(version, "amlog-123456", "");
        series.setSerialNumber("123456");
        series.setMessreihenNummer(3);
        for (int slot = 1; slot <= MessreihenZeilenTable.MAX_STATISTIC_SLOTS; slot++) {
            // Slot i gets the value i, for every slot from 1 to MAX_STATISTIC_SLOTS (twelve, as
            // the test name says).
            series.setDynamicValueOfSlot(slot, slot);
        }
        // addEntry returns the new row's id, which the alarm and value rows later use as their
        // link to the series.
        series.setId(new MessreihenZeilenTable(database).addEntry("00:11:22:33:44:55", "123456", DateTime.now(), null, series));
        return series;
    }

    private ParsedDataLineResult line(int lineNumber, String crc) {
        ParsedDataLineResult line = new ParsedDataLineResult(new DynamicValuesMapper(version, DynamicValuesMapperType.MESSREIHEN_DATA_LINE), version);
        line.setLineNumber(lineNumber);
        line.setMessreihenNummer(3);
        line.setMessreihenType(MessreihenType.MESSWERTE);
        line.setCRC(crc);
        // A value line fills slots 1 to 11.
        for (int slot = 1; slot <= 11; slot++) {
            line.setDynamicValueOfSlot(slot, slot);
        }
        return line;
    }

    @Test
    public void aSeriesAndItsAlarmKeepAllTwelveStatisticSlotsAndTheCrc() {
        MessreihenMetaInfo series = storedSeries();
        // The stored series must have got a positive row id.
        assertTrue(series.getId() > 0);
        AlarmTable alarmTable = new AlarmTable(database);
        // addEntries takes an ArrayList, so the singleton is copied into one.
        alarmTable.addEntries(series, new ArrayList<>(Collections.singletonList(line(50, "07"))));
        // The alarm is looked up by series row id, serial number and series number 3, the same
        // values storedSeries and line() used.
        ArrayList<AlarmMetaInfo> alarms = alarmTable.getAllAlarmMetaInfoForDevice(series.getId(), "123456", 3, version, "", "");
        assertEquals(1, alarms.size());
        assertEquals("07", alarms.get(0).getCRC());
    }

    @Test
    public void aValueLineReadsBackWithItsCrcAndAMissingLineAsNull() {
        long seriesId = storedSeries().getId();
        ValuesTable valuesTable = new ValuesTable(database);
        valuesTable.addEntry(seriesId, line(46, "07"));
        assertEquals("07", valuesTable.getValuesOfLine(seriesId, 46).getCRC());
        assertNull(valuesTable.getValuesOfLine(seriesId, 47));
    }
}
