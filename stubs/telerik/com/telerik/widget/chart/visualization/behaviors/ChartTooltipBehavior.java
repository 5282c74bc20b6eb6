/*
 * Stand-in for the Telerik UI for Android library (proprietary, not available here), written from
 * this app's calls.
 */
package com.telerik.widget.chart.visualization.behaviors;

import android.content.Context;

public class ChartTooltipBehavior extends ChartBehavior {

    public ChartTooltipBehavior(Context context) {
    }
}
