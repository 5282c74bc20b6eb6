/*
 * Stand-in for the Telerik UI for Android library (proprietary, not available here), written from
 * this app's calls. A vertical RecyclerView that reports taps and long presses on its items and
 * shows an empty content view while its adapter has no items.
 */
package com.telerik.widget.list;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class RadListView extends RecyclerView {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    private View emptyContent;

    private final AdapterDataObserver emptyContentObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyContent();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyContent();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyContent();
        }
    };

    public RadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));

        final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                int position = getItemPositionUnder(motionEvent);
                if (position != NO_POSITION) {
                    for (ItemClickListener itemClickListener : itemClickListeners) {
                        itemClickListener.onItemClick(position, motionEvent);
                    }
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {
                int position = getItemPositionUnder(motionEvent);
                if (position != NO_POSITION) {
                    for (ItemClickListener itemClickListener : itemClickListeners) {
                        itemClickListener.onItemLongClick(position, motionEvent);
                    }
                }
            }
        });
        // Only watches the touches; the items and the scrolling still get them.
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                return false;
            }
        });
    }

    private int getItemPositionUnder(MotionEvent motionEvent) {
        View child = findChildViewUnder(motionEvent.getX(), motionEvent.getY());
        if (child == null) {
            return NO_POSITION;
        }
        return getChildAdapterPosition(child);
    }

    public void addItemClickListener(ItemClickListener itemClickListener) {
        itemClickListeners.add(itemClickListener);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(emptyContentObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyContentObserver);
        }
        updateEmptyContent();
    }

    /**
     * The empty content is not a child (the layout manager owns all children), so this list lays
     * it out over its own area and draws it while it is VISIBLE.
     */
    public void setEmptyContent(View emptyContent) {
        this.emptyContent = emptyContent;
        updateEmptyContent();
        requestLayout();
    }

    private void updateEmptyContent() {
        if (emptyContent != null) {
            boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
            emptyContent.setVisibility(empty ? VISIBLE : GONE);
            invalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (emptyContent != null) {
            emptyContent.measure(MeasureSpec.makeMeasureSpec(right - left, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(bottom - top, MeasureSpec.EXACTLY));
            emptyContent.layout(0, 0, right - left, bottom - top);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (emptyContent != null && emptyContent.getVisibility() == VISIBLE) {
            emptyContent.draw(canvas);
        }
    }

    public interface ItemClickListener {

        void onItemClick(int itemPosition, MotionEvent motionEvent);

        void onItemLongClick(int itemPosition, MotionEvent motionEvent);
    }
}
