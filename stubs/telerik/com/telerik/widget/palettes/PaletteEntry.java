/*
 * Stand-in for the Telerik UI for Android library (proprietary, not available here), written from
 * this app's calls.
 */
package com.telerik.widget.palettes;

import android.graphics.Color;

/**
 * The colours of one series (or of its point indicators) in a chart palette.
 */
public class PaletteEntry {

    // Series whose entry was never coloured are drawn in black.
    private int stroke = Color.BLACK;
    private int fill;
    private int additionalFill;

    PaletteEntry() {
    }

    PaletteEntry(PaletteEntry other) {
        stroke = other.stroke;
        fill = other.fill;
        additionalFill = other.additionalFill;
    }

    public int getStroke() {
        return stroke;
    }

    public void setStroke(int stroke) {
        this.stroke = stroke;
    }

    public void setFill(int fill) {
        this.fill = fill;
    }

    public void setAdditionalFill(int additionalFill) {
        this.additionalFill = additionalFill;
    }
}
