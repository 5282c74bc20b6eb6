/*
 * Static file helpers built on java.io and Android's external storage root. readTextFile catches
 * I/O errors and only logs them under TAG, while copyFile passes them on to the caller. Both path
 * helpers resolve names against Environment.getExternalStorageDirectory(). Only
 * getStorageDirectoryPath changes the file system, by creating folders.
 */
package app.cytelin.com.bluedanble.Utilities;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Hilfen für Dateien: Text lesen, Dateien kopieren und Pfade im externen Speicher.
 */
public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    private FileUtils() {

    }

    /**
     * Liest die Datei zeilenweise, jede Zeile endet mit "\n". Kann die Datei nicht gelesen
     * werden, ist das Ergebnis der bis dahin gelesene Text, mindestens "".
     */
    public static String readTextFile(String filePath) {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = null;
        try {
            // A missing file raises FileNotFoundException, which is an IOException, so it lands in
            // the catch and the result is "".
            reader = new BufferedReader(new FileReader(filePath));
            String line;
            // readLine strips "\n", "\r" and "\r\n", so every line end becomes "\n", and a last
            // line without a terminator still gets one: "a\r\nb" becomes "a\nb\n".
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            Log.e(TAG, "readTextFile failed for " + filePath, e);
        } finally {
            // reader stays null when the FileReader constructor throws, so there is nothing to
            // close in that case.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "close failed for " + filePath, e);
                }
            }
        }
        return text.toString();
    }

    /**
     * Kopiert den ganzen Inhalt von fromFile nach toFile und schließt danach beide Streams.
     */
    public static void copyFile(FileInputStream fromFile, FileOutputStream toFile) throws IOException {
        FileChannel fromChannel = null;
        FileChannel toChannel = null;
        try {
            fromChannel = fromFile.getChannel();
            toChannel = toFile.getChannel();
            // Reads from position 0 whatever fromFile's current position is, and writes at
            // toChannel's current position.
            fromChannel.transferTo(0, fromChannel.size(), toChannel);
        } finally {
            // The nested finally closes toChannel even when closing fromChannel throws; that
            // exception still reaches the caller.
            try {
                if (fromChannel != null) {
                    fromChannel.close();
                }
            } finally {
                if (toChannel != null) {
                    toChannel.close();
                }
            }
        }
    }

    /**
     * Die Datei unter dem Pfad fileName im externen Speicher, z.B.
     * "/BlueDAN/TestInjection.sqlite". Ob es sie gibt, prüft der Aufrufer; für den Pfad wird der
     * Context nicht gebraucht.
     */
    public static File getTarget(Context context, String fileName) {
        return new File(Environment.getExternalStorageDirectory(), fileName);
    }

    /**
     * Der absolute Pfad des Ordners directory im externen Speicher, z.B. "/amlog/LogFiles/Temp/".
     * Der Ordner wird angelegt, wenn es ihn noch nicht gibt.
     */
    public static String getStorageDirectoryPath(String directory) {
        File folder = new File(Environment.getExternalStorageDirectory(), directory);
        // When mkdirs fails, only a log entry is written and the path is returned anyway, so the
        // result does not show whether the folder exists.
        if (!folder.exists() && !folder.mkdirs()) {
            Log.e(TAG, "Could not create " + folder.getAbsolutePath());
        }
        return folder.getAbsolutePath();
    }
}
