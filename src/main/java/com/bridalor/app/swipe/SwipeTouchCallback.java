/*
 * ItemTouchHelper callback that allows swiping toward the start edge only, with dragging off. It
 * passes each completed swipe to a SwipeListener, along with the RecyclerView given at
 * construction and the holder's adapter position. While a swipe is in progress it slides only the
 * holder's foreground view by dX and shows the background view beneath, instead of the default
 * drawing. Every holder must therefore be a SwipeItemAdapter.ItemViewHolder.
 */
package com.bridalor.app.swipe;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.bridalor.app.adapter.SwipeItemAdapter;

public class SwipeTouchCallback extends ItemTouchHelper.Callback {

    private final SwipeListener listener;
    RecyclerView recyclerView;

    public SwipeTouchCallback(SwipeListener listener, RecyclerView recyclerView) {
        super();

        this.listener = listener;
        this.recyclerView = recyclerView;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = 0;
        int swipeFlags = ItemTouchHelper.START; // swipe towards the start edge only
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    /**
     * Never reached while the drag flags are 0, since no drag can start.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onSwiped(this.recyclerView, viewHolder, viewHolder.getAdapterPosition());
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // A dX of −120 moves the foreground 120 px to the left and shows the background, while dX
        // > 0 hides it. Other action states use the default drawing.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            ((SwipeItemAdapter.ItemViewHolder) viewHolder).foregroundView.setTranslationX(dX);

            if (dX > 0) {
                ((SwipeItemAdapter.ItemViewHolder) viewHolder).backgroundView.setVisibility(View.GONE);
            } else {
                ((SwipeItemAdapter.ItemViewHolder) viewHolder).backgroundView.setVisibility(View.VISIBLE);
            }
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }
}
