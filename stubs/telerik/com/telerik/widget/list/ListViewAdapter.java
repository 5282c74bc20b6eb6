/*
 * Stand-in for the Telerik UI for Android library (proprietary, not available here), written from
 * this app's calls. A RecyclerView adapter over the list it is given. Subclasses create and bind
 * the rows.
 */
package com.telerik.widget.list;

import android.support.v7.widget.RecyclerView;

import java.util.List;

public abstract class ListViewAdapter extends RecyclerView.Adapter<ListViewHolder> {

    private final List<?> items;

    public ListViewAdapter(List<?> items) {
        this.items = items;
    }

    public List<?> getItems() {
        return items;
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The rows of this app carry their swipe content themselves (LogFilesAdapter casts the row's
     * root and fills its second child), so the swipe content is bound right after the row.
     */
    @Override
    public void onBindViewHolder(ListViewHolder holder, int position, List<Object> payloads) {
        onBindViewHolder(holder, position);
        onBindSwipeContentHolder(holder, position);
    }

    public void onBindSwipeContentHolder(ListViewHolder holder, int position) {
    }
}
