/*
 * Keeps a Toolbar clear of a SlidingCardLayout sibling in a CoordinatorLayout. layoutDependsOn
 * picks out the card and caches its SlidingCardBehavior, so later card moves call
 * onDependentViewChanged. That call shifts the toolbar up by as much as the card's top reaches
 * into the toolbar's band below the expanded top. Removing the card resets the toolbar to its
 * untranslated position.
 */
package com.bridalor.app.Utils.Behaviours;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.bridalor.app.Utils.SlidingCardLayout;

public class SlidingCardToolbarBehavior extends CoordinatorLayout.Behavior {

    /**
     * Set only in layoutDependsOnCard; while null, translateToolbar leaves the toolbar alone and
     * returns false.
     */
    SlidingCardBehavior cardBehavior;

    public SlidingCardToolbarBehavior() {
        this(null, null);
    }

    @SuppressWarnings("SameParameterValue")
    public SlidingCardToolbarBehavior(Context context, AttributeSet attrs) { /* Do nothing */}

    public boolean layoutDependsOnCard(CoordinatorLayout parent, Toolbar toolbar, View dependency) {
        if (dependency instanceof SlidingCardLayout) {
            SlidingCardLayout card = (SlidingCardLayout) dependency;
            ViewGroup.LayoutParams lp = card.getLayoutParams();

            // The card must sit directly in the CoordinatorLayout, otherwise this throws.
            if (!(lp instanceof CoordinatorLayout.LayoutParams)) {
                throw new RuntimeException("This " +
                        card.getClass().getSimpleName() +
                        " should be a direct child of CoordinatorLayout."
                );
            }

            if (((CoordinatorLayout.LayoutParams) lp).getBehavior() instanceof SlidingCardBehavior) {
                cardBehavior = (SlidingCardBehavior)((CoordinatorLayout.LayoutParams) lp).getBehavior();
            }

            // Any SlidingCardLayout counts as a dependency, even one whose behavior is not a
            // SlidingCardBehavior.
            return true;
        }

        return false;
    }

    public boolean translateToolbar(CoordinatorLayout parent, Toolbar toolbar, View dependency) {
        if (cardBehavior != null) {
            // Example: expanded top 0, toolbar height 56, card top 20 gives -36, moving the
            // toolbar up 36px; card top 80 gives 24, so the toolbar returns to 0.
            int distance = (dependency.getTop() - (cardBehavior.getExpandedTop(parent) + toolbar.getHeight()));

            // Push the toolbar up while the card overlaps it
            if (distance < 0 && distance != toolbar.getTranslationY()) {
                toolbar.setTranslationY(distance);
                // True reports a changed toolbar to the CoordinatorLayout; an unchanged
                // translation returns false.
                return true;
            } else if (distance >= 0 && toolbar.getTranslationY() != 0) {
                toolbar.setTranslationY(0);
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return layoutDependsOnCard(parent, (Toolbar) child, dependency);
    }

    public void resetToolbarTranslation(CoordinatorLayout parent, Toolbar toolbar, View dependency) {
        toolbar.setTranslationY(0);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return translateToolbar(parent, (Toolbar) child, dependency);
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
        resetToolbarTranslation(parent, (Toolbar) child, dependency);
    }
}
