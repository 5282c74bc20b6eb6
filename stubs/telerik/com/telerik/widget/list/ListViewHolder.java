/*
 * Stand-in for the Telerik UI for Android library (proprietary, not available here), written from
 * this app's calls.
 */
package com.telerik.widget.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ListViewHolder extends RecyclerView.ViewHolder {

    public ListViewHolder(View itemView) {
        super(itemView);
    }
}
