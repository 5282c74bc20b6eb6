/*
 * Stand-in for the Telerik UI for Android library (proprietary, not available here), written from
 * this app's calls. It holds what the app sets and draws each visible line series as a plain
 * polyline in its palette colour: no axes, labels, zoom or tooltips.
 */
package com.telerik.widget.chart.visualization.cartesianChart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.telerik.widget.chart.visualization.behaviors.ChartBehavior;
import com.telerik.widget.chart.visualization.cartesianChart.axes.DateTimeContinuousAxis;
import com.telerik.widget.chart.visualization.cartesianChart.axes.LinearAxis;
import com.telerik.widget.chart.visualization.cartesianChart.series.CartesianSeries;
import com.telerik.widget.chart.visualization.cartesianChart.series.categorical.LineSeries;
import com.telerik.widget.palettes.ChartPalette;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RadCartesianChartView extends View {

    private final List<CartesianSeries> series = new ArrayList<CartesianSeries>() {
        @Override
        public boolean add(CartesianSeries cartesianSeries) {
            cartesianSeries.setChart(RadCartesianChartView.this);
            invalidate();
            return super.add(cartesianSeries);
        }
    };
    private final List<ChartBehavior> behaviors = new ArrayList<>();
    /**
     * Starts with no coloured entries, so each line is drawn in black until the app sets a stroke,
     * whereas the library chart comes with a coloured default palette.
     */
    private ChartPalette palette = new ChartPalette();
    private DateTimeContinuousAxis horizontalAxis;
    private LinearAxis verticalAxis;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RadCartesianChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
    }

    public List<CartesianSeries> getSeries() {
        return series;
    }

    public ChartPalette getPalette() {
        return palette;
    }

    public void setPalette(ChartPalette palette) {
        this.palette = palette;
        invalidate();
    }

    public void setHorizontalAxis(DateTimeContinuousAxis horizontalAxis) {
        this.horizontalAxis = horizontalAxis;
    }

    public void setVerticalAxis(LinearAxis verticalAxis) {
        this.verticalAxis = verticalAxis;
    }

    public List<ChartBehavior> getBehaviors() {
        return behaviors;
    }

    /**
     * Scales the points of all visible line series together into the view, so the series share
     * both axes. Series i is drawn in the stroke of palette entry ("Line", i).
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        List<double[][]> pointsBySeries = new ArrayList<>();
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (CartesianSeries cartesianSeries : series) {
            double[][] points = null;
            if (cartesianSeries instanceof LineSeries && cartesianSeries.isVisible()) {
                LineSeries lineSeries = (LineSeries) cartesianSeries;
                List<?> data = lineSeries.getData();
                points = new double[data.size()][];
                for (int i = 0; i < data.size(); i++) {
                    double x = toDouble(lineSeries.getCategoryBinding().getValue(data.get(i)));
                    double y = toDouble(lineSeries.getValueBinding().getValue(data.get(i)));
                    points[i] = new double[]{x, y};
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
            pointsBySeries.add(points);
        }

        float left = getPaddingLeft();
        float bottom = getHeight() - getPaddingBottom();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // A single point or equal values would give a range of 0.
        double rangeX = maxX > minX ? maxX - minX : 1;
        double rangeY = maxY > minY ? maxY - minY : 1;

        for (int i = 0; i < pointsBySeries.size(); i++) {
            double[][] points = pointsBySeries.get(i);
            if (points == null || points.length == 0) {
                continue;
            }
            Path path = new Path();
            for (int j = 0; j < points.length; j++) {
                float x = left + (float) ((points[j][0] - minX) / rangeX * width);
                float y = bottom - (float) ((points[j][1] - minY) / rangeY * height);
                if (j == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            LineSeries lineSeries = (LineSeries) series.get(i);
            linePaint.setColor(palette.getEntry("Line", i).getStroke());
            linePaint.setStrokeWidth(lineSeries.getStrokeThickness());
            canvas.drawPath(path, linePaint);
        }
    }

    // Dates count as their millis.
    private static double toDouble(Object value) {
        if (value instanceof Calendar) {
            return ((Calendar) value).getTimeInMillis();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return ((Number) value).doubleValue();
    }
}
