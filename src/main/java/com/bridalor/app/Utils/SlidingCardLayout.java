/*
 * A FrameLayout that must sit directly in a CoordinatorLayout and hands its sliding settings to a
 * SlidingCardBehavior. The constructor reads initial offset, anchor, state, header heights and
 * snap heights from XML attributes into local fields. The first onLayout that finds a
 * SlidingCardBehavior copies them into it once. From then on each getter and setter except
 * getInitialOffset goes straight to the attached behavior, falling back to the local field when
 * none is attached.
 */
package com.bridalor.app.Utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.bridalor.app.R;
import com.bridalor.app.Utils.Behaviours.SlidingCardBehavior;
import com.bridalor.app.ViewAttrs;

/**
 * CoordinatorLayout attaches a SlidingCardBehavior to this view when its layout params name no
 * other behavior.
 */
@CoordinatorLayout.DefaultBehavior(SlidingCardBehavior.class)
public class SlidingCardLayout extends FrameLayout {
    /**
     * Callbacks for card movement and state changes; this class only stores the listener and
     * passes it to the behavior as its callback.
     */
    public interface CardListener {
        void onCardHidden(View panel);
        void onCardSlide(View view, int offset);
        void onCardExpanded(View view);
        void onCardAnchored(View view);
        void onCardCollapsed(View view);
        void onCardDragged(View view);
    }

    /**
     * The order of constants matters: the XML state attribute is read as an index into values().
     */
    public enum CardState {
        HIDDEN,
        EXPANDED,
        ANCHORED,
        COLLAPSED,
        DRAGGING,
        DRAGGED
    }

    /**
     * Cached once resolved; onLayout resolves it again on each pass.
     */
    private CoordinatorLayout.LayoutParams behaviorParams;
    /**
     * Set on the first layout that has a SlidingCardBehavior, so the XML values are copied into it
     * only once.
     */
    private boolean layoutInitialized;

    private int initialOffset = 0;
    private int anchorPoint   = 0;

    private CardState cardState = SlidingCardBehavior.DEFAULT_STATE;

    /**
     * expandedHeaderHeight maps to the behavior's last scroll offset, collapsedHeaderHeight to its
     * peek height, and the two snap heights to its expand and collapse thresholds.
     */
    private int expandedHeaderHeight = 0;
    private int snapToExpandedHeight = 0;

    private int collapsedHeaderHeight = 0;
    private int snapToCollapsedHeight = 0;

    private CardListener cardListener = null;

    public SlidingCardLayout(Context context) {
        this(context, null);
    }

    public SlidingCardLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingCardLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = null;
        try {
            typedArray = context.getTheme().obtainStyledAttributes(new int[]{R.attr.actionBarSize});
            // Default height is the theme's actionBarSize, or 56dp when the theme has none; at
            // density 2.0 that is 112px.
            int defaultHeight = typedArray.getDimensionPixelSize(0, Math.round(56 * context.getResources().getDisplayMetrics().density));
            // Recycled before the variable is reused, since the finally block only recycles the
            // array the variable holds last.
            typedArray.recycle();

            // Attributes are read by index in this order: initial offset, anchor, state, expanded
            // header, snap to expanded, collapsed header, snap to collapsed.
            typedArray = context.getTheme().obtainStyledAttributes(attrs, ViewAttrs.Styleable.SlidingCardLayout, 0, 0);

            initialOffset = typedArray.getDimensionPixelSize(0, 0);
            anchorPoint = typedArray.getDimensionPixelSize(1, 0);
            // The stored int must be a valid CardState ordinal, 0 to 5; any other value throws
            // ArrayIndexOutOfBoundsException.
            cardState = CardState.values()[typedArray.getInt(2,
                    SlidingCardBehavior.DEFAULT_STATE.ordinal())];
            // The collapsed header defaults to 0, the other three heights to the action bar
            // height.
            expandedHeaderHeight = typedArray.getDimensionPixelSize(3, defaultHeight);
            snapToExpandedHeight = typedArray.getDimensionPixelSize(4, defaultHeight);
            collapsedHeaderHeight = typedArray.getDimensionPixelSize(5, 0);
            snapToCollapsedHeight = typedArray.getDimensionPixelSize(6, defaultHeight);
        }
        finally {
            if (typedArray != null) {
                typedArray.recycle();
            }
        }
    }

    /**
     * Throws when the view has no layout params yet or its parent is not a CoordinatorLayout, so
     * the getters and setters that call this fail if used before the view is added to one.
     */
    private void resolveBehaviorParams() {
        if (!(getLayoutParams() instanceof CoordinatorLayout.LayoutParams)) {
            throw new RuntimeException("This " + getClass().getSimpleName() + " should be a direct " +
                    "child of CoordinatorLayout.");
        }
        behaviorParams = (CoordinatorLayout.LayoutParams) getLayoutParams();
    }

    /**
     * Each getter and setter from here on follows one pattern: resolve the params if needed, then
     * use the attached SlidingCardBehavior if there is one, else the local field.
     */
    public int getAnchorPoint() {
        if (behaviorParams  == null) {
            resolveBehaviorParams();
        }

        if (behaviorParams.getBehavior() != null && behaviorParams.getBehavior() instanceof SlidingCardBehavior) {
            return ((SlidingCardBehavior) behaviorParams.getBehavior()).getAnchorTop();
        }
        else {
            return anchorPoint;
        }
    }

    public CardListener getCardListener() {
        if (behaviorParams  == null) {
            resolveBehaviorParams();
        }

        if (behaviorParams.getBehavior() != null && behaviorParams.getBehavior() instanceof SlidingCardBehavior) {
            return ((SlidingCardBehavior) behaviorParams.getBehavior()).getCallback();
        }
        else {
            return cardListener;
        }
    }

    public CardState getCardState() {
        if (behaviorParams  == null) {
            resolveBehaviorParams();
        }

        if (behaviorParams.getBehavior() != null && behaviorParams.getBehavior() instanceof SlidingCardBehavior) {
            return ((SlidingCardBehavior) behaviorParams.getBehavior()).getState();
        }
        else {
            return cardState;
        }
    }

    public int getCollapsedHeaderHeight() {
        if (behaviorParams  == null) {
            resolveBehaviorParams();
        }

        if (behaviorParams.getBehavior() != null && behaviorParams.getBehavior() instanceof SlidingCardBehavior) {
            return ((SlidingCardBehavior) behaviorParams.getBehavior()).getPeekHeight();
        }
        else {
            return collapsedHeaderHeight;
        }
    }

    public int getExpandedHeaderHeight() {
        if (behaviorParams  == null) {
            resolveBehaviorParams();
        }

        if (behaviorParams.getBehavior() != null && behaviorParams.getBehavior() instanceof SlidingCardBehavior) {
            // Returns the behavior's last scroll offset, the value onLayout set from
            // expandedHeaderHeight.
            return ((SlidingCardBehavior) behaviorParams.getBehavior()).getLastScrollOffset();
        }
        else {
            return expandedHeaderHeight;
        }
    }

    /**
     * Only set from XML; it is neither copied into the behavior nor changed after construction.
     */
    public int getInitialOffset() {
        return initialOffset;
    }

    public int getSnapToCollapsedHeight() {
        if (behaviorParams  == null) {
            resolveBehaviorParams();
        }

        if (behaviorParams.getBehavior() != null && behaviorParams.getBehavior() instanceof SlidingCardBehavior) {
            return ((SlidingCardBehavior) behaviorParams.getBehavior()).getCollapseThreshold();
        }
        else {
            return snapToCollapsedHeight;
        }
    }

    public int getSnapToExpandedHeight() {
        if (behaviorParams  == null) {
            resolveBehaviorParams();
        }

        if (behaviorParams.getBehavior() != null && behaviorParams.getBehavior() instanceof SlidingCardBehavior) {
            return ((SlidingCardBehavior) behaviorParams.getBehavior()).getExpandThreshold();
        }
        else {
            return snapToExpandedHeight;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Resolved on every layout so a changed params object is picked up before the behavior is
        // read.
        resolveBehaviorParams();

        // On that first copy the local fields replace the behavior's values, including any set on
        // it directly before this layout.
        if (behaviorParams.getBehavior() instanceof SlidingCardBehavior && !layoutInitialized) {
            layoutInitialized = true;

            // Copies anchor, state, expanded and collapsed heights, snap heights and listener into
            // the behavior. The initial offset is not copied here.
            SlidingCardBehavior sheetBehavior = (SlidingCardBehavior) behaviorParams.getBehavior();
            sheetBehavior.setAnchorTop(anchorPoint);
            sheetBehavior.setState(cardState);
            sheetBehavior.setLastScrollOffset(expandedHeaderHeight);
            sheetBehavior.setPeekHeight(collapsedHeaderHeight);
            sheetBehavior.setExpandThreshold(snapToExpandedHeight);
            sheetBehavior.setCollapseThreshold(snapToCollapsedHeight);
            sheetBehavior.setCallback(cardListener);
        }
    }

    public void setAnchorPoint(int anchorPoint) {
        if (behaviorParams  == null) {
            resolveBehaviorParams();
        }

        if (behaviorParams.getBehavior() != null && behaviorParams.getBehavior() instanceof SlidingCardBehavior) {
            ((SlidingCardBehavior) behaviorParams.getBehavior()).setAnchorTop(anchorPoint);
        }
        else {
            // Without a behavior the value is only kept here, and reaches a behavior attached
            // later on its first layout.
            this.anchorPoint = anchorPoint;
        }
    }

    public void setCardListener(CardListener listener) {
        if (behaviorParams  == null) {
            resolveBehaviorParams();
        }

        if (behaviorParams.getBehavior() != null && behaviorParams.getBehavior() instanceof SlidingCardBehavior) {
            ((SlidingCardBehavior) behaviorParams.getBehavior()).setCallback(listener);
        }
        else {
            cardListener = listener;
        }
    }

    public void setCardState(CardState state) {
        if (behaviorParams  == null) {
            resolveBehaviorParams();
        }

        if (behaviorParams.getBehavior() != null && behaviorParams.getBehavior() instanceof SlidingCardBehavior) {
            ((SlidingCardBehavior) behaviorParams.getBehavior()).setState(state);
        }
        else {
            cardState = state;
        }
    }

    public void setCollapsedHeaderHeight(int collapsedHeaderHeight) {
        if (behaviorParams  == null) {
            resolveBehaviorParams();
        }

        if (behaviorParams.getBehavior() != null && behaviorParams.getBehavior() instanceof SlidingCardBehavior) {
            ((SlidingCardBehavior) behaviorParams.getBehavior()).setPeekHeight(collapsedHeaderHeight);
        }
        else {
            this.collapsedHeaderHeight = collapsedHeaderHeight;
        }
    }

    public void setExpandedHeaderHeight(int expandedHeaderHeight) {
        if (behaviorParams  == null) {
            resolveBehaviorParams();
        }

        if (behaviorParams.getBehavior() != null && behaviorParams.getBehavior() instanceof SlidingCardBehavior) {
            ((SlidingCardBehavior) behaviorParams.getBehavior()).setLastScrollOffset(expandedHeaderHeight);
        }
        else {
            this.expandedHeaderHeight = expandedHeaderHeight;
        }
    }

    public void setSnapToCollapsedHeight(int snapToCollapsedHeight) {
        if (behaviorParams  == null) {
            resolveBehaviorParams();
        }

        if (behaviorParams.getBehavior() != null && behaviorParams.getBehavior() instanceof SlidingCardBehavior) {
            ((SlidingCardBehavior) behaviorParams.getBehavior()).setCollapseThreshold(snapToCollapsedHeight);
        }
        else {
            this.snapToCollapsedHeight = snapToCollapsedHeight;
        }
    }

    public void setSnapToExpandedHeight(int snapToExpandedHeight) {
        if (behaviorParams  == null) {
            resolveBehaviorParams();
        }

        if (behaviorParams.getBehavior() != null && behaviorParams.getBehavior() instanceof SlidingCardBehavior) {
            ((SlidingCardBehavior) behaviorParams.getBehavior()).setExpandThreshold(snapToExpandedHeight);
        }
        else {
            this.snapToExpandedHeight = snapToExpandedHeight;
        }
    }
}
