/*
 * Stand-in for the Telerik UI for Android library (proprietary, not available here), written from
 * this app's calls.
 */
package com.telerik.widget.chart.visualization.cartesianChart.series.categorical;

import com.telerik.widget.chart.engine.databinding.PropertyNameDataPointBinding;
import com.telerik.widget.chart.visualization.cartesianChart.series.CartesianSeries;

import java.util.List;

public class LineSeries extends CartesianSeries {

    private PropertyNameDataPointBinding categoryBinding;
    private PropertyNameDataPointBinding valueBinding;
    private List<?> data;
    private boolean showLabels;
    private String legendTitle;
    private float strokeThickness;

    public PropertyNameDataPointBinding getCategoryBinding() {
        return categoryBinding;
    }

    public void setCategoryBinding(PropertyNameDataPointBinding categoryBinding) {
        this.categoryBinding = categoryBinding;
    }

    public PropertyNameDataPointBinding getValueBinding() {
        return valueBinding;
    }

    public void setValueBinding(PropertyNameDataPointBinding valueBinding) {
        this.valueBinding = valueBinding;
    }

    public List<?> getData() {
        return data;
    }

    public void setData(List<?> data) {
        this.data = data;
    }

    /**
     * This and the legend title are only stored; the library series draws labels by its points
     * when this is true and gives a legend this title.
     */
    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    public void setLegendTitle(String legendTitle) {
        this.legendTitle = legendTitle;
    }

    public float getStrokeThickness() {
        return strokeThickness;
    }

    public void setStrokeThickness(float strokeThickness) {
        this.strokeThickness = strokeThickness;
    }
}
