/*
 * Stand-in for the Telerik UI for Android library (proprietary, not available here), written from
 * this app's calls.
 */
package com.telerik.widget.palettes;

import java.util.HashMap;
import java.util.Map;

/**
 * Palette entries by family (e.g. "Line") and series index. An entry is created on first request
 * and kept, so colours set on it stay.
 */
public class ChartPalette {

    private final Map<String, Map<Integer, PaletteEntry>> entriesByFamily = new HashMap<>();

    public PaletteEntry getEntry(String family, int index) {
        Map<Integer, PaletteEntry> entries = entriesByFamily.get(family);
        if (entries == null) {
            entries = new HashMap<>();
            entriesByFamily.put(family, entries);
        }
        PaletteEntry entry = entries.get(index);
        if (entry == null) {
            entry = new PaletteEntry();
            entries.put(index, entry);
        }
        return entry;
    }

    /**
     * A copy with copies of all entries, so changing it leaves this palette as it is.
     */
    @Override
    public ChartPalette clone() {
        ChartPalette copy = new ChartPalette();
        for (Map.Entry<String, Map<Integer, PaletteEntry>> family : entriesByFamily.entrySet()) {
            Map<Integer, PaletteEntry> entries = new HashMap<>();
            for (Map.Entry<Integer, PaletteEntry> entry : family.getValue().entrySet()) {
                entries.put(entry.getKey(), new PaletteEntry(entry.getValue()));
            }
            copy.entriesByFamily.put(family.getKey(), entries);
        }
        return copy;
    }
}
