/*
 * Stand-in for the Telerik UI for Android library (proprietary, not available here), written from
 * this app's calls.
 */
package com.telerik.widget.chart.visualization.behaviors;

/**
 * Common type of the behaviours a chart holds. The stand-in chart does not act on them.
 */
public abstract class ChartBehavior {
}
