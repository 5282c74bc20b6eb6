/*
 * Stand-in for the Telerik UI for Android library (proprietary, not available here), written from
 * this app's calls.
 */
package com.telerik.widget.chart.visualization.behaviors;

public class ChartPanAndZoomBehavior extends ChartBehavior {

    private ChartZoomStrategy zoomStrategy;
    private int panMode;
    private int zoomMode;

    public void setZoomStrategy(ChartZoomStrategy zoomStrategy) {
        this.zoomStrategy = zoomStrategy;
    }

    public void setPanMode(int panMode) {
        this.panMode = panMode;
    }

    public void setZoomMode(int zoomMode) {
        this.zoomMode = zoomMode;
    }
}
