/*
 * Only defines a row holder whose two public view fields are left null by its constructor, so the
 * code that builds a row must assign foregroundView and backgroundView itself.
 */
package com.bridalor.app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Rows that can be swiped: a foreground layer that moves with the finger over a background layer.
 */
public class SwipeItemAdapter {

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public View foregroundView;
        public View backgroundView;

        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }
}
