/*
 * Stand-in for the Telerik UI for Android library (proprietary, not available here), written from
 * this app's calls.
 */
package com.telerik.widget.chart.visualization.cartesianChart.axes;

import com.telerik.widget.chart.engine.axes.common.AxisLabelFitMode;
import com.telerik.widget.chart.engine.axes.common.TimeInterval;

import java.text.DateFormat;

public class DateTimeContinuousAxis {

    private AxisLabelFitMode labelFitMode;
    private DateFormat dateTimeFormat;
    private TimeInterval majorStepUnit;
    private long majorStep;

    public void setLabelFitMode(AxisLabelFitMode labelFitMode) {
        this.labelFitMode = labelFitMode;
    }

    /**
     * Only stored: no tick labels are drawn here, whereas the library axis formats its labels with
     * this.
     */
    public void setDateTimeFormat(DateFormat dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    public void setMajorStepUnit(TimeInterval majorStepUnit) {
        this.majorStepUnit = majorStepUnit;
    }

    public void setMajorStep(long majorStep) {
        this.majorStep = majorStep;
    }
}
