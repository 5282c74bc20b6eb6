/*
 * Stand-in for the Telerik UI for Android library (proprietary, not available here), written from
 * this app's calls. The app only uses it as a List that it fills before the chart is shown.
 */
package com.telerik.android.common;

import java.util.ArrayList;

public class ObservableCollection<T> extends ArrayList<T> {
}
