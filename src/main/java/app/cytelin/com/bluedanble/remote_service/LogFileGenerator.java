package app.cytelin.com.bluedanble.remote_service;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import app.cytelin.com.bluedanble.AmlogApplication;
import app.cytelin.com.bluedanble.R;
import app.cytelin.com.bluedanble.Utilities.FileUtils;
import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.bluetooth.commandparser.MessreihenType;
import app.cytelin.com.bluedanble.datatypes.DynamicValuesMapper;
import app.cytelin.com.bluedanble.datatypes.ValueDAO;
import app.cytelin.com.bluedanble.events.EventInvalidLogFileDataForLogFileTasks;
import app.cytelin.com.bluedanble.events.EventLogFileCreated;
import app.cytelin.com.bluedanble.events.EventLogFileData;
import app.cytelin.com.bluedanble.events.EventLogFileForEmailCreated;
import app.cytelin.com.bluedanble.events.EventMissingLogfileDataForLogFileTasks;
import app.cytelin.com.bluedanble.models.BackendModel;
import app.cytelin.com.bluedanble.views.LogFileMetaInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.DateTime;

/**
 * Generator, der LogFiles, in Temp File schreibt und Daten für diverse Anzeigen
 * aus der Message für den Versand heraussucht
 */
public class LogFileGenerator {
    private static final String TAG = LogFileGenerator.class.getSimpleName();

    /**
     * Wie soll die Datei formatiert sein?
     */
    private enum LogFileSaveFormat {LOGFILE, EMAIL}

    /**
     * Faktische Durchführung der Erstellung einer temporären Logdatei
     * für diverse Zwecke
     *
     * @param model           Datenmodell des Access Services
     * @param messageData     Bundle mit den benötigten Informationen über die
     *                        die Messreihe, bei der die Daten gespeichert werden sollen
     * @param delimeter       Trennzeichen,das sich von Format zu Format unterscheidet
     * @param logFileSortDesc Sollen die LogDateien vom Ende zum Anfang ausgelesen werden
     * @param fileSaveFormat  Das Format, das die Datei haben soll
     * @return Die erstellte Datei oder null, wenn Modell, Daten oder Metainformationen fehlen oder
     *         die Datei nicht geöffnet oder geschrieben werden konnte
     */
    private static File createTempFileOfLogFile(BackendModel model, Bundle messageData, String delimeter, boolean logFileSortDesc, LogFileSaveFormat fileSaveFormat) {
        // Null is returned when the model, the bundle or the meta info is missing or the file
        // cannot be opened or written; each case posts its error event. Callers post their
        // created-event for any non-null result.
        File tempFile = null;
        if (model != null && messageData != null) {
            LogFileMetaInfo fileInfo = messageData.getParcelable(MessageKey.FILE_INFO.toString());

            if (fileInfo != null) {
                // logFileSortDesc only sets the order in which the rows are written later.
                ArrayList<ValueDAO> valuesList = model.getAllValues(fileInfo, logFileSortDesc);

                String destPath = FileUtils.getStorageDirectoryPath("/amlog/LogFiles/Temp/");

                // This is the fallback name prefix when no application Context or Resources are
                // available.
                String prefix = "Measurement";
                if (getResources() != null) {
                    prefix = getResources().getString(R.string.default_messreihen_name_prefix);
                }
                String logFileName = fileInfo.getEmailMessreihenName(prefix);
                tempFile = new File(destPath, logFileName);

                if (tempFile.exists()) {
                    //Löschen, damit garantiert eine neue datei geschrieben wird
                    tempFile.delete();
                }
                if (!saveValuesInFile(tempFile, fileInfo, valuesList, delimeter, fileSaveFormat, null)) {
                    //Datei konnte nicht geschrieben werden
                    tempFile = null;
                    AmlogService.getBus().post(new EventInvalidLogFileDataForLogFileTasks());
                }
            }
            else {
                //Datei wird nicht angelegt, wenn keine Metainformationen vorliegen
                AmlogService.getBus().post(new EventMissingLogfileDataForLogFileTasks());
            }
        }
        else {
            //Datei wird nicht angelegt, wenn keine Daten
            AmlogService.getBus().post(new EventInvalidLogFileDataForLogFileTasks());
        }

        return tempFile;
    }

    /**
     * Schreibt zuerst die Metadaten und danach die Messwerte zeilenweise in die Datei.
     *
     * @param tempFile       Ziel der Datei, die erstellt werden soll
     * @param fileInfo       Informationen über die Datei, aus der Daten gesammelt werden sollen
     * @param valuesList     Values, die in die Datei geschreiben werden sollen
     * @param delimeter      Trennzeichen, das bei der Erstellung der Datei verwendet werden soll
     * @param fileSaveFormat Das Format, das die Datei haben soll
     * @param unitTexts      Texte zur Darstellung der Einheit
     * @return false, wenn die Datei nicht geöffnet oder geschrieben werden konnte
     */
    private static boolean saveValuesInFile(File tempFile, LogFileMetaInfo fileInfo, ArrayList<ValueDAO> valuesList, String delimeter, LogFileSaveFormat fileSaveFormat, ArrayList<String> unitTexts) {
        // If the stream cannot be opened, tempFile is set to null. That skips all writing, and the
        // method returns false.
        FileOutputStream fileOs = null;
        try {
            fileOs = new FileOutputStream(tempFile);
        }
        catch (Exception e) {
            Log.e(TAG, "Error opening outputstream for + " + tempFile.getAbsolutePath(), e);
            tempFile = null;
        }

        //Dateistream korrekt: Rest der Datei bearbeiten
        if (tempFile != null) {
            // "#.00" always writes two decimals and no leading zero, for example 3.5 becomes
            // "3.50" and 0.25 becomes ".25". The decimal separator follows the default locale.
            DecimalFormat format = new DecimalFormat("#.00");
            try {
                // The meta header always comes first, before any column header or value rows.
                addCSVMetaHeader(fileInfo, fileOs);

                if (fileSaveFormat == LogFileSaveFormat.EMAIL) {
                    //Spaltenüberschriften nur im eMail-Format
                    String headerLine = DynamicValuesMapper.getHeaderLineForCSV(fileInfo.getVersion(), unitTexts);

                    fileOs.write(headerLine.getBytes());
                }

                String rowText = "";
                // Slots are looked up by index 0..size-1, so the keys of both maps must run
                // contiguously from 0 for every version.
                HashMap<Integer, String> slotToSeriesMap = DynamicValuesMapper.getSeriesToSlotMap(fileInfo.getVersion());
                // These unit strings are appended straight after each value in the LOGFILE format
                // only.
                HashMap<Integer, String> slotToUnitResourceMap = DynamicValuesMapper.getSeriesToUnitResourceMap(fileInfo.getVersion());
                int slotCount = slotToSeriesMap.size();
                int valuesCount = valuesList.size();
                // Rows are written in list order, which getAllValues already set through
                // logFileSortDesc.
                for (int j = 0; j < valuesCount; j++) {
                    ValueDAO value = valuesList.get(j);
                    if (value.getType() == MessreihenType.MESSWERTE) {
                        // Each row starts with the formatted timestamp followed by one delimiter.
                        rowText = TimeUtils.formatTimeForLogFile(value.getTimeStamp()) + delimeter;

                        if (fileSaveFormat == LogFileSaveFormat.EMAIL) {
                            for (int i = 0; i < slotCount; i++) {
                                rowText += format.format(value.getDynamicValueFor(slotToSeriesMap.get(i)));
                                // The delimiter goes only between slots, never after the last one.
                                // For example, with three slots and ";" the row is
                                // "t;1.00;2.00;3.00".
                                if (i + 1 < slotCount) {
                                    rowText += delimeter;
                                }
                            }

                        }
                        else {
                            for (int i = 0; i < slotCount; i++) {
                                // An exact zero is written as the literal "0,00", because "#.00"
                                // would otherwise produce ".00".
                                if (value.getDynamicValueFor(slotToSeriesMap.get(i)) == 0) {
                                    rowText += "0,00";
                                }
                                else {
                                    rowText += format.format(value.getDynamicValueFor(slotToSeriesMap.get(i)));
                                }
                                // The unit has no separator before it, for example "12.50"
                                // directly followed by the unit text.
                                rowText += slotToUnitResourceMap.get(i);

                                if (i + 1 < slotCount) {
                                    rowText += delimeter;
                                }
                            }
                        }
                        rowText = rowText + "\n";
                        fileOs.write(rowText.getBytes());
                    }
                }
                fileOs.flush();
                fileOs.close();
            }
            catch (Exception e) {
                Log.e(TAG, "Error writing TempFile + " + tempFile.getAbsolutePath(), e);
                tempFile = null;
                try {
                    fileOs.close();
                }
                catch (IOException closeError) {
                    //Der Schreibfehler ist schon protokolliert
                }
            }
        }
        return tempFile != null;
    }

    /**
     * Schreibt die Kopfzeilen mit den Metadaten in die Datei
     *
     * @param fileInfo Die Meta-Informationen für diese Datei
     * @param fileOs   Der OutputStream, in den die Daten geschrieben werden
     */
    private static void addCSVMetaHeader(LogFileMetaInfo fileInfo, FileOutputStream fileOs) throws IOException {
        // Resources are null when there is no application Context. In that case the built-in
        // English labels below are used.
        Resources resources = getResources();
        String serialNumberFormat = "Serial: ";
        String nameSerialFormat = "Name: ";
        String aliasSerialFormat = "Alias: ";
        String hardware = "Hardware: ";
        String firmware = "Firmware: ";
        if (resources != null) {
            serialNumberFormat = resources.getString(R.string.label_csv_header_serial_number);
            nameSerialFormat = resources.getString(R.string.activity_log_files_list_label_device_name);
            aliasSerialFormat = resources.getString(R.string.device_details_view_label_alias);
            resources.getString(R.string.label_csv_header_min_value);
            resources.getString(R.string.label_csv_header_max_value);
            hardware = resources.getString(R.string.label_csv_header_hardwareversion);
            firmware = resources.getString(R.string.label_csv_header_firmwareversion);
        }

        String row = serialNumberFormat + fileInfo.getSerialNumber() + "\n";
        fileOs.write(row.getBytes());

        row = nameSerialFormat + fileInfo.getDeviceName() + "\n";
        fileOs.write(row.getBytes());

        // The alias line has an extra space after the label and falls back to the device name when
        // there is no alias.
        row = aliasSerialFormat + " ";
        if (fileInfo.getAliasName() != null) {
            row += fileInfo.getAliasName();
        }
        else {
            row += fileInfo.getDeviceName();
        }
        row += "\n";
        fileOs.write(row.getBytes());

        row = hardware + fileInfo.getVersion().getHardwareVersion() + "\n";
        fileOs.write(row.getBytes());

        row = firmware + fileInfo.getVersion().getFirmwareVersion() + "\n";
        fileOs.write(row.getBytes());

        // Min and max lines, plus the blank separator line, are written only when measurement meta
        // info is present.
        if (fileInfo.hasMeasurmentMetaInfo()) {
            //Minimal- und Maximalwerte der Messreihe
            String minMaxHeader = DynamicValuesMapper.getMinMaxValueLines(fileInfo.getMessreihenMetaInfo(), getResources());
            fileOs.write(minMaxHeader.getBytes());
            //Als Trenner noch eine leere Zeile einfügen
            String emptyLine = "\n";
            fileOs.write(emptyLine.getBytes());
        }
    }

    /**
     * Erstellen einer Datei für ein Anzeigeinstrument!
     *
     * @param model       Datenmodel des Access Service
     * @param messageData Das Bundle mit den notwendigen Informationen für die Erstellung
     * der Datei
     */
    public static void processRequestCreateTempFileOfLogFile(BackendModel model, Bundle messageData) {

        // This is the display file: values are read from end to start, separated by " | ", with
        // units appended and no column header line.
        File tempPath = createTempFileOfLogFile(model, messageData, " | ", true, LogFileSaveFormat.LOGFILE);

        if (tempPath != null) {
            // fileInfo is non-null here, because createTempFileOfLogFile returns a file only when
            // FILE_INFO was present in the bundle.
            LogFileMetaInfo fileInfo = messageData.getParcelable(MessageKey.FILE_INFO.toString());
            EventLogFileCreated logFileCreated = new EventLogFileCreated(fileInfo, tempPath.getAbsolutePath());
            AmlogService.getBus().post(logFileCreated);
        }
    }

    /**
     * Erstellen einer Datei für einen eMail-Anhang!
     *
     * @param model       Datenmodel des Access Service
     * @param messageData Das Bundle mit den notwendigen Informationen für die Erstellung
     * der Datei
     */
    public static void processRequestCreateEmailFileOfLogFile(BackendModel model, Bundle messageData) {

        // This is the email attachment: values are in ascending order, separated by ";", with a
        // column header line and no units in the value cells.
        File tempPath = createTempFileOfLogFile(model, messageData, ";", false, LogFileSaveFormat.EMAIL);

        if (tempPath != null) {
            LogFileMetaInfo fileInfo = messageData.getParcelable(MessageKey.FILE_INFO.toString());
            EventLogFileForEmailCreated logFileForEmailCreated = new EventLogFileForEmailCreated(fileInfo, tempPath.getAbsolutePath());
            AmlogService.getBus().post(logFileForEmailCreated);
        }
    }

    /**
     * Auslesen der Daten eines Paketes samt Gesamtanzahl sowie Start- und Endzeitpunkt
     *
     * @param model       Datenmodel des Access Services
     * @param messageData Die Informationen, die notwendig sind, damit das
     *                    Paket korrekt identifiziert wird
     */
    public static void processRequestGetLogFileData(BackendModel model, Bundle messageData) {
        if (model != null && messageData != null) {
            LogFileMetaInfo fileInfo = messageData.getParcelable(MessageKey.FILE_INFO.toString());

            if (fileInfo != null) {
                // This is the total count for the whole series, independent of the packet read
                // below.
                long countOfValues = fileInfo.getCount(model);
                // Bundle.getInt returns 0 when the key is absent, so a missing packet number
                // requests packet 0.
                int currentPaketNumber = messageData.getInt(MessageKey.ONLINE_LOG_VALUES_REQUEST_FIRST_PAKET_NUMBER.toString());
                // Reads one packet of at most 500 values in ascending order.
                ArrayList<ValueDAO> valuesList = model.getLogFileData(fileInfo, currentPaketNumber, AmlogApplication.MAX_VALUE_PAKET_SIZE, false);

                // An empty packet reports the epoch (0 ms) as both start and end.
                DateTime startDate = new DateTime(0l);
                DateTime endDate = new DateTime(0l);
                if(valuesList.size() > 0) {
                    // With ascending order, the first entry is the earliest and the last entry is
                    // the latest timestamp of the packet.
                    startDate = new DateTime(valuesList.get(0).getTimeStamp());
                    endDate = new DateTime(valuesList.get(valuesList.size()-1).getTimeStamp());
                }

                EventLogFileData logFileCreated = new EventLogFileData(fileInfo, valuesList, countOfValues, currentPaketNumber, startDate, endDate);
                AmlogService.getBus().post(logFileCreated);
            }
            else {
                //Ohne Metainformationen werden keine Daten ausgelesen
                AmlogService.getBus().post(new EventMissingLogfileDataForLogFileTasks());
            }
        }
        else {
            //Ohne Modell oder Daten werden keine Daten ausgelesen
            AmlogService.getBus().post(new EventInvalidLogFileDataForLogFileTasks());
        }
    }

    /**
     * Returns null while the application Context is unavailable. Every caller must handle null
     * Resources.
     */
    private static Resources getResources() {
        Resources result = null;
        final Context context = AmlogApplication.getContext();
        if (context != null) {
            result = context.getResources();
        }

        return result;
    }
}
