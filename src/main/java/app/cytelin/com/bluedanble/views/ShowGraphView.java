/*
 * Custom layout that shows a logger's recorded data as a Telerik line chart, with a header of up
 * to three clickable legend entries and a meta-info block. After inflation, onFinishInflate binds
 * the child views, and setModel must be called before the chart, meta-info or legend methods run,
 * since they read the model without checking it (only updateMetaInfoTextView skips a null model).
 * showOnlineLogViewChart adds the model's series and colors palette slot i, legend slot i+1 and
 * series i from the same sensor type. Clicking a legend entry hides or shows series i. Otto bus
 * registration makes meta-info changes refresh the header.
 */
package app.cytelin.com.bluedanble.views;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cytelin.com.bluedanble.AmlogApplication;
import app.cytelin.com.bluedanble.R;
import app.cytelin.com.bluedanble.Utilities.TimeUtils;
import app.cytelin.com.bluedanble.datatypes.SensorType;
import app.cytelin.com.bluedanble.datatypes.SensorTypeToGUIMappings;
import app.cytelin.com.bluedanble.events.GUIEventOnlineLogFileChanged;
import app.cytelin.com.bluedanble.models.ShowGraphModel;

import com.squareup.otto.Subscribe;
import com.telerik.widget.chart.engine.axes.common.AxisLabelFitMode;
import com.telerik.widget.chart.engine.axes.common.TimeInterval;
import com.telerik.widget.chart.visualization.behaviors.ChartPanAndZoomBehavior;
import com.telerik.widget.chart.visualization.behaviors.ChartTooltipBehavior;
import com.telerik.widget.chart.visualization.behaviors.ChartZoomStrategy;
import com.telerik.widget.chart.visualization.cartesianChart.RadCartesianChartView;
import com.telerik.widget.chart.visualization.cartesianChart.axes.DateTimeContinuousAxis;
import com.telerik.widget.chart.visualization.cartesianChart.axes.LinearAxis;
import com.telerik.widget.chart.visualization.cartesianChart.series.CartesianSeries;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.LineSeries;
import com.telerik.widget.palettes.ChartPalette;
import com.telerik.widget.palettes.PaletteEntry;

import java.text.DateFormat;
import java.util.ArrayList;

public class ShowGraphView extends RelativeLayout implements Toolbar.OnMenuItemClickListener, View.OnClickListener {

    private final static String TAG = ShowGraphView.class.getSimpleName();

    private Toolbar toolbar;

    private TextView emptyDataTextView;
    private RadCartesianChartView chartView;
    private ViewListener viewListener;
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    /**
     * Source of the series, sensor types, dates and meta info; null until setModel is called.
     */
    private ShowGraphModel model;

    // Layout for the legendView display items in the header
    private RelativeLayout legendViewType1;
    private TextView legendViewText1;
    private RelativeLayout legendViewType2;
    private TextView legendViewText2;
    private RelativeLayout legendViewType3;
    private TextView legendViewText3;
    private LinearLayout metaInfoLayout;
    private TextView messreihenNameView;
    private TextView dateFromToView;
    private TextView aliasNameView;
    private TextView serialNumberView;
    private TextView modusView;
    private TextView loggerType;
    /**
     * One flag per legend slot; all start true because every added series is visible at first, and
     * each click on a slot flips its flag.
     */
    private boolean legendViewSensorType1Enabled = true;
    private boolean legendViewSensorType2Enabled = true;
    private boolean legendViewSensorType3Enabled = true;

    public ShowGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The toolbar gets no menu inflated here, so settings clicks only arrive if a menu is
        // added to it elsewhere.
        toolbar = (Toolbar) findViewById(R.id.show_graph_log_activity_toolbar);
        toolbar.setTitle(R.string.show_graph_activity_title);
        toolbar.setOnMenuItemClickListener(this);
        emptyDataTextView = (TextView) findViewById(R.id.activity_show_graph_empty_chart_view);
        chartView = (RadCartesianChartView) findViewById(R.id.show_graph_log_chart_view);
        legendViewType1 = (RelativeLayout) findViewById(R.id.show_graph_legendview_layout_item_1);
        legendViewType1.setOnClickListener(this);
        legendViewText1 = (TextView) findViewById(R.id.show_graph_legendview_text_item_1);
        legendViewType2 = (RelativeLayout) findViewById(R.id.show_graph_legendview_layout_item_2);
        legendViewType2.setOnClickListener(this);
        legendViewText2 = (TextView) findViewById(R.id.show_graph_legendview_text_item_2);
        legendViewType3 = (RelativeLayout) findViewById(R.id.show_graph_legendview_layout_item_3);
        legendViewType3.setOnClickListener(this);
        legendViewText3 = (TextView) findViewById(R.id.show_graph_legendview_text_item_3);
        metaInfoLayout = (LinearLayout) findViewById(R.id.show_graph_meta_info);
        modusView = (TextView) findViewById(R.id.activity_show_graph_item_modus);
        messreihenNameView = (TextView) findViewById(R.id.activity_show_graph_messreihenname);
        dateFromToView = (TextView) findViewById(R.id.activity_show_graph_from_date);
        aliasNameView = (TextView) findViewById(R.id.activity_show_graph_item_name);
        serialNumberView = (TextView) findViewById(R.id.activity_show_graph_item_serialnumber);
        loggerType = (TextView) findViewById(R.id.activity_show_graph_item_logger_type);
    }

    public void setViewListener(ViewListener viewListener) {
        this.viewListener = viewListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {

        // Only the settings item is handled, and viewListener must be set by then or this call
        // fails.
        switch (menuItem.getItemId()) {
            case R.id.action_settings:
                viewListener.onSettings();
                break;

            default:
                break;
        }

        // Returning false leaves the click unconsumed by this listener.
        return false;
    }

    /**
     * Zeigt die MetaInfo des Models an oder blendet den Bereich aus, wenn keine vorhanden ist.
     */
    public void updateMetaInfoTextView() {

        // With no model yet, nothing changes and the block keeps its current visibility.
        if (model != null) {
            LogFileMetaInfo metaInfo = model.getMetaInfo();

            if (metaInfo != null) {
                // holt das LinearLayout nochmal
                ((LinearLayout) findViewById(R.id.show_graph_meta_info)).setVisibility(VISIBLE);

                // The leading space separates the name from a label that is presumably next to it
                // in the layout.
                messreihenNameView.setText(" " + metaInfo.getMessreihenName());
                // Shows the recording period as start and end dates, each converted from epoch
                // millis by TimeUtils.
                dateFromToView.setText(TimeUtils.convertToGermanFormat(model.getFromDate().getMillis()) + " - " + TimeUtils.convertToGermanFormat(model.getToDate().getMillis()));

                aliasNameView.setText(model.getAlias());

                // The serial number field is always cleared.
                serialNumberView.setText("");

            } else {
                metaInfoLayout.setVisibility(GONE);
            }
        }
    }

    /**
     * TelerikChart initialisieren und Daten binden
     */
    public void showOnlineLogViewChart(LogFileMetaInfo metaInfo) {

        // If the chart view was not found after inflation, nothing is drawn and no dialog appears.
        if (chartView != null) {

            // Daten, Reihen, etc. holen
            ArrayList<LineSeries> telerikLineSeries = model.bindAndGetLineSeriesForTelerikChart(getResources());
            // A null list means there is no data: an alert is shown and the chart is hidden
            // instead.
            if (telerikLineSeries != null) {
                for (LineSeries lineSeries : telerikLineSeries) {
                    chartView.getSeries().add(lineSeries);
                }

                // Farben stimmen lassen
                ChartPalette customPalette = chartView.getPalette().clone();

                {
                    ArrayList<SensorType> sensorTypeMap = model.getSensorTypeMap();
                    // Series index i, sensorTypeMap index i, palette slot i and legend slot i+1
                    // must refer to the same sensor. Up to three are handled, so types beyond the
                    // third get no legend entry or custom color.
                    if (sensorTypeMap.size() >= 1) {
                        SensorType sensorTypeForSlot = sensorTypeMap.get(0);
                        prepareLegendViewEntrySlot1(sensorTypeForSlot);
                        setColorForLine(customPalette, sensorTypeForSlot, 0);
                    }

                    if (sensorTypeMap.size() >= 2) {
                        SensorType sensorTypeForSlot = sensorTypeMap.get(1);
                        prepareLegendViewEntrySlot2(sensorTypeForSlot);
                        setColorForLine(customPalette, sensorTypeForSlot, 1);
                    }
                    if (sensorTypeMap.size() >= 3) {
                        SensorType sensorTypeForSlot = sensorTypeMap.get(2);
                        prepareLegendViewEntrySlot3(sensorTypeForSlot);
                        setColorForLine(customPalette, sensorTypeForSlot, 2);
                    }
                }
                chartView.setPalette(customPalette);

                // Horizontale Achse final einstellen
                DateTimeContinuousAxis horizontalAxis = new DateTimeContinuousAxis();
                // ROTATE is only a default, because every duration branch below replaces it with
                // MULTI_LINE.
                horizontalAxis.setLabelFitMode(AxisLabelFitMode.ROTATE);
                // Labels show the time of day in the medium style of the default locale; day-wise
                // ticks show the date instead.
                horizontalAxis.setDateTimeFormat(DateFormat.getTimeInstance(DateFormat.MEDIUM));

                // Ein Tick für 100 Pixel der horizontalen Achse
                int widthInPixel = model.getSizeInPixelForChartViewsHorizontalAxis();
                Log.e(TAG, "WIDTH=" + widthInPixel);
                // Integer division gives the number of 100-pixel tick slots, e.g. 1000 px gives 10
                // ticks.
                int onTickFor100Pixel = widthInPixel / 100;

                // Anzeigeart für DateTimeAxis abhängig von der Erfassungsdauer
                long seconds = (model.getToDate().getMillis() - model.getFromDate().getMillis()) / 1000;
                // tageweise
                if (seconds > 24 * 60 * 60) {
                    horizontalAxis.setMajorStepUnit(TimeInterval.DAY);
                    // Labels spanning several days show the date instead of the time of day.
                    horizontalAxis.setDateTimeFormat(DateFormat.getDateInstance(DateFormat.MEDIUM));
                    long days = seconds / (24 * 60 * 60);
                    long value = Math.max(days / onTickFor100Pixel, 1);
                    horizontalAxis.setMajorStep(value);
                    horizontalAxis.setLabelFitMode(AxisLabelFitMode.MULTI_LINE);

                }

                // stundenweise
                else if (seconds > 12 * 60 * 60) {
                    horizontalAxis.setMajorStepUnit(TimeInterval.HOUR);
                    long hours = seconds / (60 * 60);
                    long value = Math.max(hours / onTickFor100Pixel, 1);
                    horizontalAxis.setMajorStep(value);
                    horizontalAxis.setLabelFitMode(AxisLabelFitMode.MULTI_LINE);
                }
                // minutenweise
                else if (seconds > 1 * 60 * 60) {
                    horizontalAxis.setMajorStepUnit(TimeInterval.MINUTE);
                    long minutes = seconds / 60;
                    long value = Math.max(minutes / onTickFor100Pixel, 1);
                    horizontalAxis.setMajorStep(value);
                    horizontalAxis.setLabelFitMode(AxisLabelFitMode.MULTI_LINE);
                } else if (seconds > 5 * 60) {
                    horizontalAxis.setMajorStepUnit(TimeInterval.MINUTE);
                    long minutes = seconds / 60;
                    long value = Math.max(minutes / onTickFor100Pixel, 1);
                    horizontalAxis.setMajorStep(value);
                    horizontalAxis.setLabelFitMode(AxisLabelFitMode.MULTI_LINE);
                } else// sekundenweise
                {
                    // Example: 200 s / 10 ticks gives a label every 20 seconds, and very short
                    // recordings get a step of at least 1 second.
                    horizontalAxis.setMajorStepUnit(TimeInterval.SECOND);
                    long onTickForXPixel = Math.max(seconds / onTickFor100Pixel, 1);
                    horizontalAxis.setMajorStep(onTickForXPixel);
                    horizontalAxis.setLabelFitMode(AxisLabelFitMode.MULTI_LINE);
                }

                chartView.setHorizontalAxis(horizontalAxis);

                // Vertikale achse noch einstellen, sie wird geraten
                LinearAxis verticalAxis = new LinearAxis();
                chartView.setVerticalAxis(verticalAxis);

                // Zoom und Scrollen einstellen. Man kann also links, rechts vertikal und horizontal Scrollen und auch in der X und Y Achse Zoomen
                ChartPanAndZoomBehavior panZoomBehavior = new ChartPanAndZoomBehavior();
                // IMMEDIATE applies the zoom while the gesture is in progress.
                panZoomBehavior.setZoomStrategy(ChartZoomStrategy.IMMEDIATE);
                // 3 = horizontal und vertikal
                panZoomBehavior.setPanMode(3);
                panZoomBehavior.setZoomMode(3);
                chartView.getBehaviors().add(panZoomBehavior);

                // Tooltip
                ChartTooltipBehavior tooltipBehavior = new ChartTooltipBehavior(getContext());
                // The tooltip behavior shows point details when a data point is tapped.
                chartView.getBehaviors().add(tooltipBehavior);
            } else {
                // The alert appears, but the meta-info header and legend stay as they were.
                showAlertDialog(R.string.dialog_confirm_no_data_title, R.string.dialog_confirm_no_data_message);
                chartView.setVisibility(GONE);
            }
        }
    }

    /*
    * ZeroBased Arrays habe nun mal bei 0 angefangen zu zählen. Vielleicht lag es an der Tastatur ;-)
    * */
    private void prepareLegendViewEntrySlot3(SensorType sensorTypeForSlot) {
        // Fills legend slot 3 with the sensor type's selector background, display name and left
        // icon. It also makes the slot visible, since unused slots keep the visibility from the
        // layout.
        Drawable selector = SensorTypeToGUIMappings.GetTypeSelectorDrawable(sensorTypeForSlot, getResources());
        Drawable icon = SensorTypeToGUIMappings.GetTypeIconDrawable(sensorTypeForSlot, getResources());
        legendViewType3.setVisibility(VISIBLE);
        // A null selector keeps the layout's background, but the slot is still shown.
        if (selector != null) {
            legendViewType3.setBackground(selector);
        }
        legendViewText3.setText(SensorTypeToGUIMappings.GetGuiName(sensorTypeForSlot, getResources()));
        legendViewText3.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    /*
    * ZeroBased Arrays habe nun mal bei 0 angefangen zu zählen. Vielleicht lag es an der Tastatur ;-)
    * */
    private void prepareLegendViewEntrySlot2(SensorType sensorTypeForSlot) {
        // Same as slot 3, but for the second legend entry, matching series 1.
        Drawable selector = SensorTypeToGUIMappings.GetTypeSelectorDrawable(sensorTypeForSlot, getResources());
        Drawable icon = SensorTypeToGUIMappings.GetTypeIconDrawable(sensorTypeForSlot, getResources());
        legendViewType2.setVisibility(VISIBLE);
        if (selector != null) {
            legendViewType2.setBackground(selector);
        }
        legendViewText2.setText(SensorTypeToGUIMappings.GetGuiName(sensorTypeForSlot, getResources()));
        legendViewText2.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    /*
     * ZeroBased Arrays habe nun mal bei 0 angefangen zu zählen. Vielleicht lag es an der Tastatur ;-)
     * */
    private void prepareLegendViewEntrySlot1(SensorType sensorTypeForSlot) {
        // Same as the other slots, for the first legend entry, matching series 0; here the
        // background is set before visibility, which has the same result.
        Drawable selector = SensorTypeToGUIMappings.GetTypeSelectorDrawable(sensorTypeForSlot, getResources());
        Drawable icon = SensorTypeToGUIMappings.GetTypeIconDrawable(sensorTypeForSlot, getResources());
        if (selector != null) {
            legendViewType1.setBackground(selector);
        }
        legendViewType1.setVisibility(VISIBLE);
        legendViewText1.setText(SensorTypeToGUIMappings.GetGuiName(sensorTypeForSlot, getResources()));
        legendViewText1.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    /* TODO
     * verschiedene DetailStufen für ChartPointStyle einstellbar ohne PNGs... zur Not doch mit PNGs
     */
    private void setColorForLine(ChartPalette customPalette, SensorType sensorTypeForSlot, int slot) {
        // Linienfarbe
        PaletteEntry stroke1Entry = customPalette.getEntry("Line", slot);
        int guiColor = SensorTypeToGUIMappings.GetGuiColor(sensorTypeForSlot, getResources());
        stroke1Entry.setStroke(guiColor);

        PaletteEntry fill3Entry = customPalette.getEntry("DataPointIndicators", slot);

        int indicatorColor = SensorTypeToGUIMappings.GetGuiDataPointIndicatorColor(sensorTypeForSlot, getResources());

        fill3Entry.setStroke(guiColor); // Rahmen
        fill3Entry.setAdditionalFill(indicatorColor);
        fill3Entry.setFill(indicatorColor);
    }

    /**
     * für das Daten-Handling.
     */
    public void setModel(ShowGraphModel model) {
        // Must happen before showOnlineLogViewChart, updateMetaInfoTextView or any legend click.
        this.model = model;
    }

    @Override
    public void onClick(View v) {

        // The legend slot numbers 1 to 3 map to series indexes 0 to 2 in
        // toggleSensorTypeVisibility.
        switch (v.getId()) {

            case R.id.show_graph_legendview_layout_item_1:
                toggleSensorTypeVisibility(1);
                break;

            case R.id.show_graph_legendview_layout_item_2:
                toggleSensorTypeVisibility(2);

                break;
            case R.id.show_graph_legendview_layout_item_3:
                toggleSensorTypeVisibility(3);

                break;
            default:
                break;
        }
    }

    /**
     * Flips the slot's flag, then either restores the sensor type's selector and shows the series,
     * or sets the disabled background and hides the series. The type is read from
     * getGetLoggerTypeMap at index slot-1, and the chart must already hold a series at that index.
     */
    private void toggleSensorTypeVisibility(int sensorType) {

        switch (sensorType) {
            case 1:
                legendViewSensorType1Enabled = !legendViewSensorType1Enabled;

                // In slot 1, a null logger type map leaves the flag flipped but the background and
                // series unchanged.
                if (model.getGetLoggerTypeMap() != null) {

                    if (legendViewSensorType1Enabled) {
                        Drawable background = SensorTypeToGUIMappings.GetTypeSelectorDrawable(SensorType.fromInt(model.getGetLoggerTypeMap().get(0).getID()), getResources());
                        legendViewType1.setBackground(background);
                        ((CartesianSeries) chartView.getSeries().get(0)).setVisible(true);
                    } else {
                        legendViewType1.setBackground(getResources().getDrawable(R.drawable.logger_layout_selector_disabled));
                        ((CartesianSeries) chartView.getSeries().get(0)).setVisible(false);
                    }
                }
                break;
            case 2:
                legendViewSensorType2Enabled = !legendViewSensorType2Enabled;

                if (legendViewSensorType2Enabled) {
                    Drawable background = SensorTypeToGUIMappings.GetTypeSelectorDrawable(SensorType.fromInt(model.getGetLoggerTypeMap().get(1).getID()), getResources());
                    legendViewType2.setBackground(background);
                    ((CartesianSeries) chartView.getSeries().get(1)).setVisible(true);
                } else {
                    legendViewType2.setBackground(getResources().getDrawable(R.drawable.logger_layout_selector_disabled));
                    ((CartesianSeries) chartView.getSeries().get(1)).setVisible(false);
                }
                break;
            case 3:
                legendViewSensorType3Enabled = !legendViewSensorType3Enabled;

                if (legendViewSensorType3Enabled) {
                    Drawable background = SensorTypeToGUIMappings.GetTypeSelectorDrawable(SensorType.fromInt(model.getGetLoggerTypeMap().get(2).getID()), getResources());
                    legendViewType3.setBackground(background);
                    ((CartesianSeries) chartView.getSeries().get(2)).setVisible(true);
                } else {
                    legendViewType3.setBackground(getResources().getDrawable(R.drawable.logger_layout_selector_disabled));
                    ((CartesianSeries) chartView.getSeries().get(2)).setVisible(false);
                }
                break;
            default:
        }
    }

    public void showProgressDialog(int titleResourceId, int messageResourceId, int maximum) {
        // Any earlier dialog is cancelled first, so that a new call never stacks two progress
        // dialogs.
        if (progressDialog != null) {
            cancelProgressBar();
        }

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(titleResourceId);
        progressDialog.setMessage(getResources().getString(messageResourceId));
        // maximum sets the scale for the values later passed to updateProgressDialog.
        progressDialog.setMax(maximum);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(true);
        progressDialog.show();

        // The message view is looked up only after show(), since the dialog builds its content
        // then. The null check skips styling if it is absent.
        TextView view = (TextView) progressDialog.findViewById(android.R.id.message);
        if (view != null) {
            view.setTextAppearance(getContext(), R.style.TextAppearance_Medium);
        }
    }

    /**
     * The field is not cleared, so a later updateProgressDialog finds it not showing and does
     * nothing.
     */
    public void cancelProgressBar() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    public void updateProgressDialog(int value, String newMessage) {
        // Updates after the dialog is cancelled, dismissed or never created are silently ignored.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setProgress(value);
            // A null message keeps the current text, so callers can update only the progress
            // value.
            if (newMessage != null) {
                progressDialog.setMessage(newMessage);
            }
        }
    }

    public void showAlertDialog(int titleResourceId, int messageResourceId) {
        // Keeps at most one alert open by dismissing the previous one first.
        cancelAlertDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getResources().getString(messageResourceId));
        builder.setTitle(titleResourceId);
        // The OK button only closes the dialog, which AlertDialog does by itself after the empty
        // handler.
        builder.setPositiveButton(R.string.default_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialog = builder.create();
        alertDialog.show();
    }

    public void cancelAlertDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }


    /**
     * Must be paired with unRegisterFromBusEvents. While registered, the bus delivers
     * GUIEventOnlineLogFileChanged to the handler below.
     */
    public void registerBusEvents() {
        AmlogApplication.getBus().register(this);
    }

    public void unRegisterFromBusEvents() {
        AmlogApplication.getBus().unregister(this);
    }

    @Subscribe
    public void answerGUIEventOnlineLogFileChanged(GUIEventOnlineLogFileChanged Event) {
        updateMetaInfoTextView();
    }

    /**
     * Implemented by the hosting screen to react to the settings menu item.
     */
    public interface ViewListener {

        void onSettings();
    }

}
