/*
 * Holds int arrays of attribute ids for the custom views. A view that reads its attributes with
 * obtainStyledAttributes uses indexes into these arrays, so the entries must not be reordered
 * without changing the readers.
 */
package com.bridalor.app;

/**
 * Attribute sets of the app's custom views, from res/values/attrs.xml, in the index order their
 * readers use.
 */
public final class ViewAttrs {

    public static final class Styleable {
        public static final int[] FontTextView = {R.attr.familyTypeface};
        public static final int[] SlidingCardLayout = {R.attr.initialOffset, R.attr.anchorPoint,
                R.attr.cardState, R.attr.expandedHeaderHeight, R.attr.snapToExpandedHeight,
                R.attr.collapsedHeaderHeight, R.attr.snapToCollapsedHeight};
    }
}
