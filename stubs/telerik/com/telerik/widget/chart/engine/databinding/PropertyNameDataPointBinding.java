/*
 * Stand-in for the Telerik UI for Android library (proprietary, not available here), written from
 * this app's calls.
 */
package com.telerik.widget.chart.engine.databinding;

/**
 * Reads the named property of a data item through its getter, e.g. "Date" through getDate().
 */
public class PropertyNameDataPointBinding {

    private final String propertyName;

    public PropertyNameDataPointBinding(String propertyName) {
        this.propertyName = propertyName;
    }

    public Object getValue(Object instance) {
        try {
            return instance.getClass().getMethod("get" + propertyName).invoke(instance);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No readable property " + propertyName + " on " + instance.getClass(), e);
        }
    }
}
