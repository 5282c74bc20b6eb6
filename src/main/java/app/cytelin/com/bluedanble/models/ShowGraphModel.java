/*
 * Turns received measurement packets into one list of time-stamped points per sensor and wraps
 * those lists in Telerik line series for a chart. The sensor layout, and the slot each sensor's
 * value is read from, come from the version in metaInfo, so metaInfo must be set before values are
 * added. The lists are created lazily on the first addTimedOnlineValues call;
 * bindAndGetLineSeriesForTelerikChart then builds series over them, and updateOurOnlineLogFile
 * derives the date range from the first series. emptyModelForRestart drops this lazy state so the
 * next batch rebuilds it.
 */
package app.cytelin.com.bluedanble.models;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import app.cytelin.com.bluedanble.AmlogApplication;
import app.cytelin.com.bluedanble.R;
import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.bluetooth.commandparser.MessreihenType;
import app.cytelin.com.bluedanble.datatypes.DynamicValuesMapper;
import app.cytelin.com.bluedanble.datatypes.LiveLoggingValue;
import app.cytelin.com.bluedanble.datatypes.SensorType;
import app.cytelin.com.bluedanble.datatypes.ValueDAO;
import app.cytelin.com.bluedanble.events.GUIEventOnlineLogFileChanged;
import app.cytelin.com.bluedanble.views.LogFileMetaInfo;

import com.telerik.android.common.ObservableCollection;
import com.telerik.widget.chart.engine.databinding.PropertyNameDataPointBinding;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.LineSeries;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Model fuer View zur Anzeige der Graphen oder zum live Mitloggen (es werden
 * halt einfach immer mehr Daten in der Serie)
 */
public class ShowGraphModel {
    private static final String TAG = ShowGraphModel.class.getSimpleName();

    /**
     * aktuelle/letzte verarbeitete Paketnummer
     */
    private int currentPaketNummer = -1;

    /**
     * Index j in this list, in sensorTypeMap and as key of the slot map all refer to the same
     * sensor.
     */
    private ArrayList<List<LiveLoggingValue>> allSerieses;
    private ArrayList<LineSeries> lineSeries;

    private LogFileMetaInfo metaInfo;
    private ArrayList<SensorType> sensorTypeMap;

    private int rotation;
    private int naturalOrientation;
    private DisplayMetrics displayMetrics;
    /**
     * Vom Datum der ersten Datenzeile
     */
    private DateTime fromDate;
    /**
     * Vom Datum der letzten Datenzeile
     */
    private DateTime toDate;

    /**
     * Flag, das angibt ob aktuell Verbindung besteht
     */
    private boolean isConnected;

    public LogFileMetaInfo getMetaInfo() {
        return metaInfo;
    }

    public void setMetaInfo(LogFileMetaInfo metaInfo) {
        this.metaInfo = metaInfo;
    }

    public ArrayList<SensorType> getSensorTypeMap() {
        return sensorTypeMap;
    }

    /**
     * Es werden nun die Timed Online Value lists durchgegangen und die Werte
     * der telerik chart series zugewiesen.
     *
     * @param newReceivedValues einfach hier reingeben, was diese View empfangen hat.
     * @param maxCountOfValues  wird aktuell nicht verwendet
     */
    public void addTimedOnlineValues(
            ArrayList<ValueDAO> newReceivedValues, long maxCountOfValues) {
        Log.e(TAG, "Add values and put them in the telerik chart series etc. Received Value count:"
                + newReceivedValues.size());
        // Both inits act only on first use, so later batches append to the existing lists;
        // sensorTypeMap stays null while metaInfo is not set.
        initLoggerTypeMap();
        initSeriesValueLists();

        HashMap<Integer, String> mapSeriesToSlot = DynamicValuesMapper.getSeriesToSlotMap(metaInfo
                .getVersion());

        int valueEntryCount = newReceivedValues.size();
        int configuredSensorCount = allSerieses.size();
        for (int i = 0; i < valueEntryCount; i++) {
            ValueDAO value = newReceivedValues.get(i);

            // wir brauchen also nur Messwerte-Pakete
            if (value.getType() == MessreihenType.MESSWERTE) {
                // One Calendar per packet, holding its timestamp in milliseconds and shared by all
                // sensor points of that packet.
                Calendar calendar = new GregorianCalendar();
                long millis = value.getTimeStamp();
                calendar.setTime(new Date(millis));
                for (int j = 0; j < configuredSensorCount; j++) {
                    // Datenpunkte sind mit Timestamp
                    allSerieses.get(j).add(
                            new LiveLoggingValue("Oct", value
                                    .getDynamicValueFor(mapSeriesToSlot
                                            .get(j)),
                                    calendar));

                }
            }
        }
    }

    /**
     * Creates one empty ObservableCollection per sensor type in sensorTypeMap order; the lists are
     * kept until emptyModelForRestart sets them to null.
     */
    private void initSeriesValueLists() {
        // Lazy init, damit die Serien erst erzeugt werden, wenn die
        // Amlog version bekannt ist
        if (allSerieses == null) {
            allSerieses = new ArrayList<>();
            for (SensorType type : sensorTypeMap) {
                allSerieses.add(new ObservableCollection<LiveLoggingValue>());
            }

        }

    }

    /**
     * The sensor layout is read only once until the next restart, and only when metaInfo exists.
     */
    private void initLoggerTypeMap() {
        if (sensorTypeMap == null && metaInfo != null) {
            sensorTypeMap = DynamicValuesMapper.getSensorTypeMap(metaInfo.getVersion());
        }
    }

    /**
     * @return die telerik ChartSerie liste
     */
    public ArrayList<List<LiveLoggingValue>> getAllSerieses() {
        return allSerieses;
    }

    /**
     * Each call adds one new LineSeries per sensor to lineSeries, which only emptyModelForRestart
     * clears, so a second call appends a second set. Without a sensor map it logs and returns the
     * current list, which is null if nothing was bound before.
     */
    public ArrayList<LineSeries> bindAndGetLineSeriesForTelerikChart(Resources res) {

        if (sensorTypeMap != null) {
            int i = 0;
            for (SensorType type : sensorTypeMap) {
                initTelerikChartLineSerie(allSerieses.get(i), type.toString(), res);
                i++;
            }
        } else {
            Log.e(TAG, "sensorTypeMap is null");
        }

        return lineSeries;
    }

    /**
     * Generiert aus den vom Amlog (serverseitigen) Datenpunkte, die
     * Datenlisten die die Telerik chart Library zur darstellung benoetig
     *
     */
    private void initTelerikChartLineSerie(List<LiveLoggingValue> serie, String label, Resources res) {

        LineSeries lineSerie = new LineSeries();
        // Category and value are bound by property name, so each point is read through its "Date"
        // and "Result" properties; the series holds the same list that addTimedOnlineValues
        // appends to.
        lineSerie.setCategoryBinding(new PropertyNameDataPointBinding("Date"));
        lineSerie.setValueBinding(new PropertyNameDataPointBinding("Result"));
        lineSerie.setData(serie);
        lineSerie.setShowLabels(false);
        lineSerie.setLegendTitle(label);
        lineSerie.setStrokeThickness(res
                .getDimension(R.dimen.live_logging_view_graph_stroke_thickness));
        // lineSeries is created on first use here, so it is null before any binding and after
        // emptyModelForRestart.
        if (lineSeries == null) {
            lineSeries = new ArrayList<LineSeries>();
        }
        lineSeries.add(lineSerie);

    }

    /**
     * Uebernimmt Start- und Enddatum aus der ersten Serie und meldet die
     * Aenderung des LogFiles
     */
    public void updateOurOnlineLogFile() {
        // Only the first series is used, with points taken in the order they were appended: with
        // five points, fromDate comes from index 0 and toDate from index 4. With no points,
        // nothing changes and no event is posted.
        if (allSerieses != null && allSerieses.size() > 0) {
            if (allSerieses.get(0) != null && allSerieses.get(0).size() > 0) {
                fromDate = new DateTime(allSerieses.get(0).get(0).getDate()
                        .getTimeInMillis());
                int countOfValues = allSerieses.get(0).size();
                toDate = new DateTime(allSerieses.get(0)
                        .get(countOfValues - 1).getDate().getTimeInMillis());
                Log.e(TAG, "toDate:" + toDate.getMillis() + " "
                        + TimeUtils.convertPresentationToAmlogFormat(toDate.getMillis())
                        + " German:" + TimeUtils.convertToGermanFormat(toDate.getMillis()));

                AmlogApplication.getBus().post(new GUIEventOnlineLogFileChanged());

            }
        }

    }

    /**
     * All series grow together, so the size of the first equals the point count per sensor; the
     * result is 0 while allSerieses is null.
     */
    public long getCount() {
        long count = 0;
        if (allSerieses != null) {

            if (allSerieses.get(0) != null) {
                count = allSerieses.get(0).size();

            }
        }
        return count;
    }

    /**
     * @return Groesse in Pixeln fuer die horizontale Achse, abhaengig von
     * Rotation und natuerlicher Orientierung des Geraets
     */
    public int getSizeInPixelForChartViewsHorizontalAxis() {
        // Returns heightPixels for rotation 0 or 2 with naturalOrientation 2, and for rotation 1
        // or 3 with naturalOrientation 1; every other case gives widthPixels. For example,
        // rotation 1 with naturalOrientation 2 gives widthPixels. displayMetrics must be set
        // first.
        if ((((rotation == 0 || rotation == 2) && naturalOrientation == 2) || ((rotation == 1 || rotation == 3) && naturalOrientation == 1))) {
            // portrait ->height
            return displayMetrics.heightPixels;
        }
        // horizontaler Modus, also Breite
        return displayMetrics.widthPixels;
    }

    public void setDisplayMetrics(DisplayMetrics displayMetrics) {
        this.displayMetrics = displayMetrics;
    }

    public DisplayMetrics getDisplayMetrics() {
        return displayMetrics;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setNaturalOrientation(int orientation) {
        naturalOrientation = orientation;
    }

    public int getCurrentPaketNummer() {
        return currentPaketNummer;
    }

    public void setCurrentPaketNummer(int currentPaketNummer) {
        this.currentPaketNummer = currentPaketNummer;
    }

    public ArrayList<SensorType> getGetLoggerTypeMap() {
        return sensorTypeMap;
    }

    public DateTime getFromDate() {
        return fromDate;
    }

    public DateTime getToDate() {
        return toDate;
    }

    /**
     * metaInfo must be set, since its alias is read directly.
     */
    public String getAlias() {
        return metaInfo.getAliasName();
    }

    /**
     * Reset fuer Wieder-Empfangsstart
     */
    public void emptyModelForRestart() {
        // metaInfo, the date range, the connection flag and the display settings are kept; the
        // next addTimedOnlineValues rebuilds the sensor map and series from the current metaInfo
        // version.
        currentPaketNummer = -1;
        allSerieses = null;
        lineSeries = null;
        sensorTypeMap = null;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }
}
