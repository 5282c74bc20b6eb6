/*
 * Formats epoch-millisecond times and parses date strings with Joda-Time patterns for GUI text,
 * log files, database keys and data logger messages. It also turns a sampling rate in seconds into
 * a clamped HH:MM:SS text. Each method builds a fresh formatter from a pattern, so there is no
 * shared mutable state and no required call order. Unless a method sets a zone, Joda prints in the
 * JVM default zone; formatTimeForDB, convertPresentationToAmlogFormat and the two today methods
 * use UTC.
 */
package app.cytelin.com.bluedanble.Utilities;

import android.support.annotation.NonNull;

import app.cytelin.com.bluedanble.datatypes.Abtastrate;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TimeUtils {


    public static final String DEFAULT_FORMAT_YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
    public static final String LOG_FILE_DATA_FORMAT_DD_MM_YYYY_HH_MM_SS = "dd.MM.yyyy HH:mm:ss";

    /**
     * The yy patterns print and parse only a two-digit year, followed by the time with or without
     * seconds.
     */
    private static final String DATA_LOGGER_START_TIME_FORMAT_DD_MM_YY_HH_MM_SS = "dd.MM.yy HH:mm:ss";
    private static final String DATA_LOGGER_START_TIME_FORMAT_DD_MM_YY_HH_MM = "dd.MM.yy HH:mm";
    private static final String AMLOG_TIME_FORMAT_DD_MM_YYYY_HH_MM_SS = "dd.MM.yyyy HH:mm:ss";
    private static final String LOG_FILE_NAME_FORMAT_YYYY_MM_DD = "yyyy_MM_dd";
    private static final String DB_DAY_DATE_FORMAT_YYYY_MM_DD = "yyyy-MM-dd" ;
    private static final String MESSREIHEN_RECORDING_NAME_FORMAT_YYYY_MM_DD = "yyyy_MM_dd_HH_mm_ss";


    private TimeUtils(){

    }

    public static String getTimeStamp() {
        DateTime nowDateTime = DateTime.now();
        DateTimeFormatter formatter = DateTimeFormat.forPattern(DEFAULT_FORMAT_YYYY_MM_DD_HH_MM_SS);
        return formatter.print(nowDateTime);
    }

    public static String convertToGermanFormat(long dateTime){
        DateTimeFormatter formatter = DateTimeFormat.forPattern(DATA_LOGGER_START_TIME_FORMAT_DD_MM_YY_HH_MM_SS);
        // Prints the millis in the default time zone with a two-digit year.
        return formatter.print(dateTime);
    }
    public static String convertUTCToGermanFormatForGUI(long utcDateTime){
        DateTimeFormatter formatter = DateTimeFormat.forPattern(DATA_LOGGER_START_TIME_FORMAT_DD_MM_YY_HH_MM_SS);
        // withLocale only affects locale-dependent text such as month names, which this numeric
        // pattern lacks, so the output matches convertToGermanFormat and the zone is still the
        // default one.
        return formatter.withLocale(Locale.getDefault()).print(utcDateTime);
    }
    public static String convertPresentationToAmlogFormat(long utcDateTime){
        DateTimeFormatter formatter = DateTimeFormat.forPattern(AMLOG_TIME_FORMAT_DD_MM_YYYY_HH_MM_SS);
        // withZoneUTC prints UTC fields whatever the device zone is, with a four-digit year unlike
        // the GUI format.
        return formatter.withZoneUTC().print(utcDateTime);
    }


    public static String convertToGermanFormatWithoutSeconds(long dateTime){
        DateTimeFormatter formatter = DateTimeFormat.forPattern(DATA_LOGGER_START_TIME_FORMAT_DD_MM_YY_HH_MM);
        return formatter.print(dateTime);
    }

    public static String formatTimeForDB(long time) {

        // Converting to UTC first makes the stored text the same on devices set to different
        // zones.
        DateTime databaseUTCDate = new DateTime(time).toDateTime(DateTimeZone.UTC);
        DateTimeFormatter formatter = DateTimeFormat.forPattern(DEFAULT_FORMAT_YYYY_MM_DD_HH_MM_SS);
        return formatter.print(databaseUTCDate);
    }

    public static long getTimeStampInMillis() {
        return DateTime.now().getMillis();
    }

    public static String formatTimeForLogFile(long timeUTCInMs) {
        DateTime dateInstanceForLogFile = new DateTime(timeUTCInMs);
        DateTimeFormatter formatter = DateTimeFormat.forPattern(LOG_FILE_DATA_FORMAT_DD_MM_YYYY_HH_MM_SS);
        return formatter.print(dateInstanceForLogFile);
    }

    public static String formatTimeForLogFileName(long timeUTCInMs) {
        DateTime dateTimeForLogFileName = new DateTime(timeUTCInMs);
        // Underscores and no time part give one name per local calendar day.
        DateTimeFormatter dateTimeFormatterForFileName= DateTimeFormat.forPattern(LOG_FILE_NAME_FORMAT_YYYY_MM_DD);
        return dateTimeFormatterForFileName.print(dateTimeForLogFileName);
    }

    public static String formatToDateWithoutTime(long timeUTCInMs) {
        DateTime dateTimeForDBSearch = new DateTime(timeUTCInMs);
        DateTimeFormatter dateTimeFormatterForDBSearch = DateTimeFormat.forPattern(DB_DAY_DATE_FORMAT_YYYY_MM_DD);
        return dateTimeFormatterForDBSearch.print(dateTimeForDBSearch);
    }

    public static DateTime getDateTime(String timeAsString, String formatPattern) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern(formatPattern);
        // parseDateTime throws IllegalArgumentException when the text does not match, as
        // forPattern does for an invalid pattern; neither is caught here.
        return formatter.parseDateTime(timeAsString);

    }

    public static DateTime toDataLoggerTime(String timeAsString) {
        // Requires the two-digit-year form with seconds; text without seconds fails to parse.
        return getDateTime(timeAsString, DATA_LOGGER_START_TIME_FORMAT_DD_MM_YY_HH_MM_SS);
    }

    public static Abtastrate getHourMinAndSecondValuesOfAbtastrate(int abtastrate) {
        // Negative rates are treated as 0 seconds.
        int abtastRateInSeconds = Math.max(0,abtastrate);
        // 359999 s is 99 h 59 min 59 s, the most that two-digit hour, minute and second fields can
        // show.
        final int maxValueOfTwoDigitSetting = 359999;
        final Abtastrate abtastrate1;
        // Strictly less, so exactly 359999 takes the else branch, which yields the same 99:59:59.
        if (abtastRateInSeconds<maxValueOfTwoDigitSetting) {
            // Example: 3725 s gives 3725/3600 = 1 h, 125/60 = 2 min and 125%60 = 5 s.
            final int hours = abtastRateInSeconds / 3600;
            final int minutes = abtastRateInSeconds % 3600 / 60;
            final int seconds = abtastRateInSeconds % 3600 % 60;
            abtastrate1 = new Abtastrate(hours , minutes , seconds);
        }else{
            abtastrate1 = new Abtastrate(99 , 59 , 59);
        }
        return abtastrate1;
    }

    /**
     * Erzeugt für Hours, Minutes, Seconds jeweils eine 2 digit Repräsentation.
     * @param abtastrateInSeconds Abtastrate in Sekunden
     * @return String representation in Format HH:MM:SS
     */
    public static String generateTimeRepForAbtastRate(int abtastrateInSeconds) {
        // Example: 3725 yields "01:02:05", and any value of 359999 or more yields "99:59:59".
        final Abtastrate abtastrate = getHourMinAndSecondValuesOfAbtastrate(abtastrateInSeconds);
        String hourString = makeTwoDigitRepOfInt(abtastrate.getHours());
        String minString =  makeTwoDigitRepOfInt(abtastrate.getMinutes());
        String secString = makeTwoDigitRepOfInt(abtastrate.getSeconds());
        return hourString+":"+minString+":"+secString;
    }

    @NonNull
    private static String makeTwoDigitRepOfInt(int numbers) {
        String twoDigitRep = ""+numbers;
        if (numbers < 10){
           twoDigitRep = "0"+numbers;

        }
        if (numbers>99){
            twoDigitRep = "99";
        }
        return twoDigitRep;
    }

    public static String formatTimeForMessreihenName(long time) {
        DateTime dateTime = new DateTime(time);
        // Includes the time to the second, so names made within the same second come out
        // identical.
        DateTimeFormatter formatter = DateTimeFormat.forPattern(MESSREIHEN_RECORDING_NAME_FORMAT_YYYY_MM_DD);
        return formatter.print(dateTime);
    }

    public static String formatTimeISO8601(long timeInMS, boolean withTimeZoneValue) {
        String timeZoneValueUTC = "+00:00";
        String formattedISO8601TS= "yyyy-MM-dd'T'HH:mm:ss";
        DateTime dateTime = new DateTime(timeInMS);
        DateTimeFormatter formatter = DateTimeFormat.forPattern(formattedISO8601TS);
        // The suffix +00:00 is appended as literal text; the formatter itself prints no offset.
        return withTimeZoneValue?formatter.print(dateTime)+timeZoneValueUTC:formatter.print(dateTime);
    }

    public static String todayDateUTC_GermanFormat() {
        // UTC is used here and in todayTimeUTC_GermanFormat, so near midnight the date can differ
        // from the device's local date.
        DateTime dateTimeUTCNow = DateTime.now(DateTimeZone.UTC);
        DateTimeFormatter forPattern = DateTimeFormat.forPattern("dd.MM.yy");
        return forPattern.print(dateTimeUTCNow);
    }
    /**
     * Current time of day
     *
     * @return time in UTC as String (HH:mm:ss)
     */
    public static String todayTimeUTC_GermanFormat() {
        DateTime dateTimeForNow = DateTime.now(DateTimeZone.UTC);
        DateTimeFormatter forPattern = DateTimeFormat.forPattern("HH:mm:ss");
        return forPattern.print(dateTimeForNow);
    }
}
