/*
 * Wraps a MessreihenMetaInfo or an AlarmMetaInfo in LogFileMetaInfo, writes it to a Parcel and
 * reads it back. The copy must keep the fields the views read: which kind it wraps, the series id,
 * the line numbers, the alias, the version, the alarm state and the download flag. Two further
 * tests check that compareTo returns 0 for series and for OnlineLogFile objects whose end dates
 * are both unset or both the same.
 */
package app.cytelin.com.bluedanble.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import app.cytelin.com.bluedanble.database.AlarmMetaInfo;
import app.cytelin.com.bluedanble.database.GlobalVersions;
import app.cytelin.com.bluedanble.datatypes.AlarmType;
import app.cytelin.com.bluedanble.datatypes.AmlogVersion;
import app.cytelin.com.bluedanble.datatypes.MessreihenMetaInfo;
import app.cytelin.com.bluedanble.datatypes.OnlineLogFile;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogFileMetaInfoTest {

    private static final AmlogVersion VERSION = GlobalVersions.getAmlogVersion(4);

    private static LogFileMetaInfo parcelRoundTrip(LogFileMetaInfo info) {
        Parcel parcel = Parcel.obtain();
        // writeParcelable records the class name before the fields, and readParcelable uses the
        // given class loader to find it again.
        parcel.writeParcelable(info, 0);
        // Writing leaves the position at the end, so it must go back to 0 or the read finds no
        // data.
        parcel.setDataPosition(0);
        LogFileMetaInfo copy = parcel.readParcelable(LogFileMetaInfo.class.getClassLoader());
        // Recycling after the read is possible because the copy is already fully built from the
        // parcel.
        parcel.recycle();
        return copy;
    }

    @Test
    public void measurement_survivesParcel() {
        MessreihenMetaInfo messreihe = new MessreihenMetaInfo(VERSION, "amlog-123456", "Kühlraum");
        messreihe.setId(7);
        messreihe.setSerialNumber("123456");
        messreihe.setFirstLineNumber(41);
        messreihe.setLastLineNumber(90);
        // With lower bits "0" and upper bits "4", the copy must report a temperature alarm.
        messreihe.setAlarmBitsLowerLimit("0");
        messreihe.setAlarmBitsUpperLimit("4");
        messreihe.setCompletelyDownloaded(true);

        LogFileMetaInfo copy = parcelRoundTrip(new LogFileMetaInfo(messreihe));

        assertTrue(copy.hasMeasurmentMetaInfo());
        assertEquals(7, copy.getMessreihenId());
        assertEquals(41, copy.getFirstLineNumber());
        assertEquals("Kühlraum", copy.getAliasName());
        // With null as the argument, the stored last line, 90, comes back.
        assertEquals(90, copy.getLastLineNumber(null));
        assertEquals(VERSION.getName(), copy.getVersion().getName());
        assertTrue(copy.hasAlarm(AlarmType.TEMP));
        assertTrue(copy.isCompletelyDownloaded());
    }

    @Test
    public void alarm_survivesParcel() {
        AlarmMetaInfo alarm = new AlarmMetaInfo();
        alarm.setFkIdToMessreihe(7);
        alarm.setLineNumber(55);
        alarm.setSerialNumber("123456");
        alarm.setAliasDeviceName("Kühlraum");
        alarm.setVersion(VERSION);
        alarm.setAlarmBitsLowerLimit("0");
        alarm.setAlarmBitsUpperLimit("4");
        // A millisecond timestamp that must come back unchanged.
        alarm.setTimeStampUTC(1464775200000L);
        alarm.setWasDownloaded(true);

        LogFileMetaInfo copy = parcelRoundTrip(new LogFileMetaInfo(alarm));

        // Built from an alarm, the copy must not claim to hold series data.
        assertFalse(copy.hasMeasurmentMetaInfo());
        // For an alarm, the series id comes from its link to the series, 7.
        assertEquals(7, copy.getMessreihenId());
        assertEquals(55, copy.getAlarmMetaInfo().getLineNumber());
        assertEquals(1464775200000L, copy.getAlarmMetaInfo().getTimeStampUTC());
        assertEquals("Kühlraum", copy.getAliasName());
        // The firmware version comes from the version set on the alarm, which is carried through
        // the parcel.
        assertEquals(VERSION.getFirmwareVersion(), copy.getFirmwareVersion());
        assertTrue(copy.hasAlarm(AlarmType.TEMP));
        // The alarm's wasDownloaded flag comes back as isCompletelyDownloaded.
        assertTrue(copy.isCompletelyDownloaded());
    }

    @Test
    public void measurements_withoutAlarmLimitsOrWithTheSameStopDateAreEqual() {
        MessreihenMetaInfo first = new MessreihenMetaInfo(VERSION, "amlog-123456", "Kühlraum");
        MessreihenMetaInfo second = new MessreihenMetaInfo(VERSION, "amlog-123456", "Kühlraum");
        // Two series built alike, with no alarm limits set, must be equal and compare as 0.
        assertEquals(first, second);
        assertEquals(0, first.compareTo(second));
        first.setStopDateUTC(1464775200000L);
        second.setStopDateUTC(1464775200000L);
        // Equal stop dates still compare as 0.
        assertEquals(0, first.compareTo(second));
    }

    @Test
    public void onlineLogFiles_withoutOrWithTheSameEndDateCompareEqual() {
        OnlineLogFile first = new OnlineLogFile("123456");
        OnlineLogFile second = new OnlineLogFile("123456");
        // Without a to-date the comparison gives 0, and the same to-date on both must keep it at
        // 0.
        assertEquals(0, first.compareTo(second));
        first.setToDate(new DateTime(1464775200000L));
        second.setToDate(new DateTime(1464775200000L));
        assertEquals(0, first.compareTo(second));
    }
}
