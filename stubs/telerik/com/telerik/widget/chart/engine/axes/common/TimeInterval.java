/*
 * Stand-in for the Telerik UI for Android library (proprietary, not available here), written from
 * this app's calls.
 */
package com.telerik.widget.chart.engine.axes.common;

public enum TimeInterval {
    DAY,
    HOUR,
    MINUTE,
    SECOND
}
