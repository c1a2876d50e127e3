/*
 * Receives a swiped row's RecyclerView, holder and adapter position.
 */
package com.bridalor.app.swipe;

import android.support.v7.widget.RecyclerView;

public interface SwipeListener {

    void onSwiped(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int itemPosition);
}
