/*
 * Slides a floating action button below the screen and back, driven by a sliding card and the list
 * inside it, as a CoordinatorLayout behaviour. layoutDependsOn records the card, so
 * onDependentViewChanged can hide the button whenever the card's top moves below the parent's top.
 * onLayoutChild measures the hide distance once, after the first global layout, and attaches a
 * data observer and a scroll listener to the list. Those, like onNestedScroll, show the button
 * when the list's end is reached and hide it otherwise. Every path goes through showButton and
 * hideButton, which keep buttonHidden in step with the translation.
 */
package com.bridalor.app.Utils.Behaviours;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.bridalor.app.R;
import com.bridalor.app.Utils.ScreenMetrics;
import com.bridalor.app.Utils.SlidingCardLayout;

public class FloatingButtonBehaviour extends FloatingActionButton.Behavior {

    SlidingCardLayout slidingCard;
    /**
     * True after hideButton and false after showButton; onDependentViewChanged reads it so a
     * hidden button is not animated again on each card move.
     */
    boolean buttonHidden;

    /**
     * Pixels the button moves down to hide. It stays 0 until the first global layout sets it to
     * the button height plus 16dp, so a hide before then leaves the button in place.
     */
    private int hiddenOffset;
    /**
     * Taken from the followed list in onLayoutChild and null until then; while null,
     * onNestedScroll skips its list checks.
     */
    LinearLayoutManager layoutManager;
    /**
     * The list whose adapter and scrolling the handlers below already follow.
     */
    private RecyclerView followedList;

    /**
     * Default constructor for instantiating FloatingButtonBehaviour.
     */
    public FloatingButtonBehaviour() {

    }

    /**
     * Default constructor for inflating FloatingButtonBehaviour from layout.
     *
     * @param context The {@link Context}.
     * @param attrs The {@link AttributeSet}.
     */
    public FloatingButtonBehaviour(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        SlidingCardLayout card = (SlidingCardLayout) coordinatorLayout.findViewById(R.id.sliding_card);

        if (target instanceof RecyclerView) {

            // A card moved down from the top always hides the button, whatever the list position.
            if (card.getTop() > 0) {
                hideButton(child, true);
            } else if (layoutManager != null) {
                /*The user is scrolling */
                if (layoutManager.getChildCount() < layoutManager.getItemCount()) {

                    // With 10 items, a last fully visible position of 9 gives 9+1 == 10 and shows
                    // the button, and position 8 gives 8+2 == 10 and hides it. Any other position
                    // leaves the button as it is.
                    if (layoutManager.findLastCompletelyVisibleItemPosition() + 1 == layoutManager.getItemCount()) {
                        showButton(child);
                    }
                    else if (layoutManager.findLastCompletelyVisibleItemPosition()+2 == layoutManager.getItemCount()){
                        hideButton(child, true);
                    }
                } else {
                    showButton(child);
                }
            }
        } else if(target instanceof NestedScrollView){
            // Same checks as the RecyclerView branch, still read from the followed list's layout
            // manager rather than from the scrolled view.
            if (card.getTop() > 0) {
                hideButton(child, true);
            } else if (layoutManager != null) {
                /*The user is scrolling */
                if (layoutManager.getChildCount() < layoutManager.getItemCount()) {

                    if (layoutManager.findLastCompletelyVisibleItemPosition() + 1 == layoutManager.getItemCount()) {
                        showButton(child);
                    }
                    else if (layoutManager.findLastCompletelyVisibleItemPosition()+2 == layoutManager.getItemCount()){
                        hideButton(child, true);
                    }
                } else {
                    showButton(child);
                }
            }
        }
    }

    /**
     * Slides the button back into view
     * @param child
     */
    public void showButton(FloatingActionButton child){
            child.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
            buttonHidden = false;
    }

    public void hideButton(final FloatingActionButton child , boolean animate){
        if (animate) {
            child.animate().translationY(hiddenOffset).setInterpolator(new AccelerateInterpolator(2)).start();
        }
        else{

            // Move the button out of view without animating
            child.setTranslationY(hiddenOffset);
        }
        buttonHidden = true;

    }

    @Override
    public boolean onLayoutChild(final CoordinatorLayout parent, final FloatingActionButton child, int layoutDirection) {
        // Get notified when the view is getting layout

        SlidingCardLayout card = (SlidingCardLayout) parent.findViewById(R.id.sliding_card);

        // Added only until the first global layout sets the offset, and removed when it runs, so
        // later layout passes do not re-hide the button.
        if (hiddenOffset == 0) {
            // The button's height is zero before layout, so the offset can only be measured in a
            // global layout listener.
            child.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    child.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Offset of the button height plus its 16dp margin
                    hiddenOffset = child.getHeight() + ScreenMetrics.fromContext(child.getContext()).dpToPx(16.0F) ;
                    // Hidden without animation, so the button starts off screen with no visible
                    // slide.
                    hideButton(child, false);
                }
            });
        }

        // When the card holds no such list, nothing is attached here, and only nested scrolls and
        // card moves drive the button.
        RecyclerView rv = (RecyclerView) card.findViewById(R.id.listChooseBus);
        // Each list is followed once, so later layout passes add no observers or listeners.
        if(rv != null && rv != followedList) {
            followedList = rv;
            // The cast needs a LinearLayoutManager, because the visible-position lookups here and
            // in onNestedScroll come from it.
            layoutManager = (LinearLayoutManager) rv.getLayoutManager();
            RecyclerView.Adapter adapter = rv.getAdapter();
            // A newly followed list starts with the button hidden until a data change or a scroll
            // shows it.
            hideButton(child,false);
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

                @Override
                public void onChanged() {
                    super.onChanged();

                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    // Or we have new elements and all elements have been selected
                    if(totalItemCount == 0 || totalItemCount == visibleItemCount){
                        showButton(child);
                    }
                }
            });
            rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // This acts only when scrolling stops on a list longer than its children.
                    // findLastVisibleItemPosition also counts a partly visible last item, unlike
                    // the fully visible check in onNestedScroll.
                    if (layoutManager.getChildCount() < layoutManager.getItemCount()) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE)
                            if(layoutManager.getItemCount() == layoutManager.findLastVisibleItemPosition()+1){
                                showButton(child);
                            }
                            else
                                hideButton(child, true);
                    }
                }
            });

        }
        return super.onLayoutChild(parent, child, layoutDirection);
    }



    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        // Hide the floating button when the sliding card moves down
        if(dependency instanceof SlidingCardLayout && slidingCard != null){
            if(slidingCard.getTop() > 0 && buttonHidden == false){
                hideButton(child, true);
            }
        }
        return super.onDependentViewChanged(parent, child, dependency);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes)
    {
        // Accepting every vertical nested scroll is what routes list and scroll view movement to
        // onNestedScroll.
        return (nestedScrollAxes & View.SCROLL_AXIS_VERTICAL) != 0 || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        if(dependency instanceof SlidingCardLayout){
            // Returning true makes CoordinatorLayout call onDependentViewChanged whenever this
            // card moves.
            slidingCard = (SlidingCardLayout) dependency;
            return true;
        }
        else{
            return super.layoutDependsOn(parent, child, dependency);
        }
    }
}
