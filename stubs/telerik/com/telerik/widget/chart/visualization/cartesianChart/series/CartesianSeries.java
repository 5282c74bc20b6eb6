/*
 * Stand-in for the Telerik UI for Android library (proprietary, not available here), written from
 * this app's calls.
 */
package com.telerik.widget.chart.visualization.cartesianChart.series;

import android.view.View;

public abstract class CartesianSeries {

    private boolean visible = true;
    private View chart;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (chart != null) {
            chart.invalidate();
        }
    }

    /**
     * Set by the chart the series is added to, which is redrawn when the visibility changes.
     */
    public void setChart(View chart) {
        this.chart = chart;
    }
}
