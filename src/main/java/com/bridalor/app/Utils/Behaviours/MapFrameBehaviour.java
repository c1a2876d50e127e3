/*
 * Sizes a map frame to the parent's full height and shifts it vertically to follow a sliding card,
 * as a CoordinatorLayout behaviour. layoutDependsOn treats any SlidingCardLayout as a dependency
 * and keeps its SlidingCardBehavior. On each later card change, offsetForCard uses that behaviour
 * to work out the frame's offset.
 */
package com.bridalor.app.Utils.Behaviours;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bridalor.app.Utils.SlidingCardLayout;

/**
 * A specific behavior to apply to the map frame
 */
public class MapFrameBehaviour extends CoordinatorLayout.Behavior
{

    /**
     * Set in attachToCard; while it is null, offsetForCard leaves the frame where it is.
     */
    SlidingCardBehavior cardBehavior;

    /**
     * Default constructor for instantiating MapFrameBehaviour.
     */
    public MapFrameBehaviour() {
        this(null, null);
    }

    /**
     * Default constructor for inflating MapFrameBehaviour from layout.
     * @param context The {@link Context}.
     * @param attrs The {@link AttributeSet}.
     */
    public MapFrameBehaviour(final Context context, final AttributeSet attrs) {
        super();

    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        return measureMapFrame(parent, (FrameLayout) child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
    }

    public boolean measureMapFrame(CoordinatorLayout parent, FrameLayout child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        int vertPadding = parent.getPaddingTop() + parent.getPaddingBottom();

        // Example: a 1920px height spec with 24px top padding, no bottom padding and nothing used
        // gives 1896px. That height is forced with EXACTLY whatever the parent's mode, and the
        // width spec is passed on unchanged.
        int height = View.MeasureSpec.getSize(parentHeightMeasureSpec) - heightUsed - vertPadding;

        parentHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);

        child.measure(parentWidthMeasureSpec, parentHeightMeasureSpec);
        // Returning true tells CoordinatorLayout the child is already measured, so it skips its
        // own measuring.
        return true;
    }

    /**
     * Check if we have the sliding card as dependency and keep its behavior
     * @param parent
     * @param child
     * @param dependency
     * @return
     */
    public boolean attachToCard(CoordinatorLayout parent, FrameLayout child, View dependency) {
        if (dependency instanceof SlidingCardLayout) {
            SlidingCardLayout card = (SlidingCardLayout) dependency;
            final ViewGroup.LayoutParams params = card.getLayoutParams();
            // Reading the card's behaviour needs CoordinatorLayout.LayoutParams, so a card nested
            // deeper fails here during layout.
            if (!(params instanceof CoordinatorLayout.LayoutParams)) {
                throw new RuntimeException("This " + card.getClass().getSimpleName() + " should be a direct child of CoordinatorLayout.");
            }
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) params;
            if (lp.getBehavior() instanceof SlidingCardBehavior) {
                cardBehavior = (SlidingCardBehavior) lp.getBehavior();
            }

            // Any SlidingCardLayout counts as a dependency, even when its behaviour is another
            // type and cardBehavior keeps its previous value.
            return true;
        }
        return false;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return attachToCard(parent, (FrameLayout) child, dependency);
    }

    public boolean offsetForCard(CoordinatorLayout parent, FrameLayout child, View dependency)
    {
        if (cardBehavior != null) {
            int expandedTop = cardBehavior.getExpandedTop(parent);
            // Integer division halves the gap: a top of 1200, a height of 800 and an expanded top
            // of 200 give (1200 - 800 - 200) / 2 = 100.
            int translationY = (dependency.getTop() - dependency.getHeight() - expandedTop) / 2;

            // Returning true only on a real change tells CoordinatorLayout the frame moved; an
            // equal value leaves it untouched.
            if (translationY != child.getTranslationY()){
                child.setTranslationY(translationY);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return offsetForCard(parent, (FrameLayout) child, dependency);
    }
}
