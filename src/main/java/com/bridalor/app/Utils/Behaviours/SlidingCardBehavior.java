package com.bridalor.app.Utils.Behaviours;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ScrollerCompat;
import android.util.AttributeSet;
import android.view.View;

import com.bridalor.app.Utils.ScreenMetrics;
import com.bridalor.app.Utils.SlidingCardLayout;
import com.bridalor.app.Utils.SlidingCardLayout.CardListener;
import com.bridalor.app.Utils.SlidingCardLayout.CardState;

/**
 * Moves one SlidingCardLayout child between its expanded top (the parent's top padding) and its
 * hidden top (expanded top plus card height), driven by nested scrolls, flings and animations.
 * Every override casts the child to SlidingCardLayout, so the behavior must only be attached to
 * one.
 */
public class SlidingCardBehavior extends CoordinatorLayout.Behavior {

    public static final CardState DEFAULT_STATE = CardState.HIDDEN;

    // Top of the card in ANCHORED state
    private int anchorTop = 0;

    // The card state
    private CardState state = null;
    /**
     * Holds the state a drag or animation started from. settleCard compares against it to decide
     * whether to notify, and saveState stores it instead of DRAGGING.
     */
    private CardState previousState = DEFAULT_STATE;

    /**
     * -1 means unset: resolveThresholds replaces it with a 56dp default, or with 0 when it has no
     * card. The getters report an unset value as 0.
     */
    private int expandThreshold = -1;
    private int collapseThreshold = -1;

    /**
     * With 0, setState turns a COLLAPSED request into ANCHORED.
     */
    private int peekHeight = 0;

    /**
     * Created on first use and shared by animations and flings. Only the latest settler is kept,
     * so starting a new animation first removes the old settler's callback.
     */
    private ScrollerCompat scroller;
    private ScrollSettler settler;
    private SlidingCardLayout card;
    /**
     * card and parent stay null until the first layout or restore. setAnchorTop and setPeekHeight
     * dereference them.
     */
    private CardListener callback;
    private CoordinatorLayout parent;

    /**
     * Direction of the last pre-scroll, used to give fling velocities a matching sign.
     */
    private boolean scrollingUp;
    private int lastScrollOffset = 0;
    /**
     * Set on every pre-fling and cleared when the next nested scroll is accepted. While it is set,
     * a stopped nested scroll does not settle the card.
     */
    private boolean nestedFlinging;
    /**
     * While null or true, every layout moves the card to its initial offset. It becomes false once
     * a nested scroll is accepted.
     */
    private Boolean initialOffsetPending = null;

    public SlidingCardBehavior() {
        this(null, null);
    }

    public SlidingCardBehavior(Context context, AttributeSet attrs) { /* Do nothing */ }

    private int clamp(int value, int min, int max) {
        if (value > max) {
            return max;
        }

        return value < min ? min : value;
    }

    /**
     * Moves the card up by {@code dy}, keeping its top between {@code minTop} and {@code maxTop}.
     * @return the part of {@code dy} that moved the card
     */
    private int clampAndOffset(View card, int dy, int minTop, int maxTop) {
        int top = card.getTop();
        // Positive dy moves the card up. For example, top 500, dy 30, bounds 100..800 gives delta
        // -30 and returns 30. From top 110, delta is only -10 and 10 is returned.
        int delta = clamp(top - dy, minTop, maxTop) - top;

        offsetCard(card, delta);

        return -delta;
    }

    public void setAnchorTop(int anchorTop) {
        this.anchorTop = anchorTop;
        // Only an anchored card is moved; keepState true keeps it ANCHORED while it animates.
        if (state == CardState.ANCHORED) {
            animateCard(parent, card, this.anchorTop - card.getTop(), true);
        }
    }

    public int getAnchorTop() {
        return anchorTop;
    }

    public void setExpandThreshold(int expandThreshold) {
        this.expandThreshold = expandThreshold;
    }

    public int getExpandThreshold() {
        return expandThreshold < 0 ? 0 : expandThreshold;
    }

    public void setCollapseThreshold(int collapseThreshold) {
        this.collapseThreshold = collapseThreshold;
    }

    public int getCollapseThreshold() {
        return collapseThreshold < 0 ? 0 : collapseThreshold;
    }

    /**
     * Brings the card to rest once dragging or an animation has ended and notifies the callback.
     * A top within a threshold of the expanded or collapsed top is animated there.
     * @param parent CoordinatorLayout parent
     * @param card SlidingCardLayout that is being managed
     */
    protected void settleCard(CoordinatorLayout parent, SlidingCardLayout card) {
        // Resolved first so that unset -1 thresholds don't shift the ranges below.
        resolveThresholds(card);
        if (state == CardState.DRAGGING) {
            // Exact positions are checked before the threshold ranges, so branch order matters. An
            // anchorTop within expandThreshold of the expanded top is never settled at; the card
            // is pulled to expanded instead.
            if (card.getTop() == getHiddenTop(parent, card)) {
                state = CardState.HIDDEN;
                // Only a change from the pre-drag state is reported.
                if (previousState != CardState.HIDDEN) {
                    card.setVisibility(View.GONE);

                    if (callback != null) {
                        callback.onCardHidden(card);
                    }
                }
            } else if (card.getTop() == getExpandedTop(parent)) {
                state = CardState.EXPANDED;
                if (previousState != CardState.EXPANDED) {
                    if (callback != null) {
                        callback.onCardExpanded(card);
                    }
                }
            } else if (card.getTop() <= getExpandedTop(parent) + expandThreshold) {
                // Restored first because animateCard copies state into previousState, so the
                // pre-drag state stays the one compared on arrival. For example, with expanded top
                // 0 and threshold 168, a top of 120 animates by -120.
                state = previousState;

                animateCard(parent, card, getExpandedTop(parent) - card.getTop(), false);
            } else if (card.getTop() == anchorTop) {
                state = CardState.ANCHORED;
                if (previousState != CardState.ANCHORED) {
                    if (callback != null) {
                        callback.onCardAnchored(card);
                    }
                }
            } else if (card.getTop() >= getCollapsedTop(parent, card) - collapseThreshold
                    && card.getTop() < getCollapsedTop(parent, card)) {
                // Covers tops from collapsedTop - collapseThreshold up to one pixel above
                // collapsedTop.
                state = previousState;

                animateCard(parent, card, getCollapsedTop(parent, card) - card.getTop(), false);
            } else if (card.getTop() == getCollapsedTop(parent, card)) {
                state = CardState.COLLAPSED;
                if (previousState != CardState.COLLAPSED) {
                    if (callback != null) {
                        callback.onCardCollapsed(card);
                    }
                }
            } else if (card.getTop() > getCollapsedTop(parent, card)) {
                // A top below the collapsed top is pulled up with the state already COLLAPSED,
                // which the animation keeps.
                state = CardState.COLLAPSED;

                animateCard(parent, card, getCollapsedTop(parent, card) - card.getTop(), true);
            } else {
                // Any other top between the ranges stays where it is.
                state = CardState.DRAGGED;

                if (callback != null) {
                    callback.onCardDragged(card);
                }
            }
        } else if (state == CardState.COLLAPSED) {
            // Outside a drag, only COLLAPSED and ANCHORED are snapped back after layout or
            // nested scrolls move them.
            if (card.getTop() != getCollapsedTop(parent, card)) {
                animateCard(parent, card, getCollapsedTop(parent, card) - card.getTop(), true);
            }
        } else if (state == CardState.ANCHORED) {
            if (card.getTop() != anchorTop) {
                animateCard(parent, card, anchorTop - card.getTop(), true);
            }
        }
    }

    /**
     * Restores the saved card state. A card saved while dragging is restored as
     * {@link CardState#DRAGGED}.
     * @param parent CoordinatorLayout parent
     * @param card SlidingCardLayout that is being managed
     * @param ss Saved Card state
     */
    public void restoreState(CoordinatorLayout parent, SlidingCardLayout card, Parcelable ss) {
        // Only a SavedState built by saveState passes this cast.
        SavedState savedState = (SavedState) ss;

        super.onRestoreInstanceState(parent, card, ss);

        this.card = card;
        // Set here so applyState moves the card at once instead of only storing the state.
        this.parent = parent;

        // applyState throws on DRAGGING, so a saved DRAGGING is replaced.
        if (savedState.cardState != CardState.DRAGGING) {
            applyState(savedState.cardState);
        } else {
            applyState(CardState.DRAGGED);
        }
    }

    @Override
    public void onRestoreInstanceState(CoordinatorLayout parent, View child, Parcelable state) {
        restoreState(parent, (SlidingCardLayout) child, state);
    }

    /**
     * Settles the card unless a nested fling is in progress.
     * @param parent CoordinatorLayout parent
     * @param card SlidingCardLayout that is being managed
     * @param target View that initiated the nested scroll
     */
    public void onCardStopNestedScroll(CoordinatorLayout parent,
                                       SlidingCardLayout card, View target) {
        super.onStopNestedScroll(parent, card, target);

        // settleCard may start an animation, which would replace the running fling.
        if (!nestedFlinging) {
            settleCard(parent, card);
        }
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout parent, View child, View view) {
        onCardStopNestedScroll(parent, (SlidingCardLayout) child, view);
    }

    /**
     * Moves the card by the unconsumed vertical scroll, clamped between its expanded and
     * collapsed tops, and notifies its callback
     * @param parent CoordinatorLayout parent
     * @param card SlidingCardLayout that is being managed
     * @param target the descendant view of CoordinatorLayout performing the nested scroll
     * @param dxConsumed horizontal pixels consumed by target's own scrolling operation
     * @param dyConsumed vertical pixels consumed by target's own scrolling operation
     * @param dxUnconsumed horizontal pixels not consumed by target's own scrolling operation, but requested by the user
     * @param dyUnconsumed vertical pixels not consumed by target's own scrolling operation, but requested by the user
     */
    public void onCardNestedScroll(CoordinatorLayout parent, SlidingCardLayout card,
                                   View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // A return of 0 means the card is already at a bound, so neither the state nor the
        // callback changes.
        if (clampAndOffset(card, dyUnconsumed, getExpandedTop(parent), getCollapsedTop(parent, card)) != 0) {
            if (state != CardState.DRAGGING) {
                state = CardState.DRAGGING;
            }

            if (callback != null) {
                callback.onCardSlide(card, card.getTop());
            }
        }
    }

    @Override
    public void onNestedScroll(CoordinatorLayout parent, View child, View target,
                               int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        onCardNestedScroll(parent, (SlidingCardLayout) child, target,
                dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }

    /**
     * Moves the card before the target scrolls while the card is below its expanded top,
     * reports the consumed pixels and notifies its callback
     * @param parent CoordinatorLayout parent
     * @param card SlidingCardLayout that is being managed
     * @param target View that initiated dragging
     * @param dx Horizontal delta
     * @param dy Vertical delta, positive when dragging up
     * @param consumed Array to populate pixels consumed
     */
    public void onCardNestedPreScroll(CoordinatorLayout parent, SlidingCardLayout card,
                                      View target, int dx, int dy, int[] consumed) {
        // Recorded before the position check so flings get a direction even when the card is
        // expanded.
        scrollingUp = dy > 0;

        int expandedTop = getExpandedTop(parent);

        // From the expanded top the target scrolls its own content first. A downward scroll then
        // reaches onCardNestedScroll as unconsumed once the content can't scroll further.
        if (card.getTop() > expandedTop) {
            // Only the vertical part is reported; consumed[0] is left as it is.
            consumed[1] = clampAndOffset(card, dy, expandedTop, getCollapsedTop(parent, card));

            if (consumed[1] != 0) {
                if (state != CardState.DRAGGING) {
                    state = CardState.DRAGGING;
                }

                if (callback != null) {
                    callback.onCardSlide(card, card.getTop());
                }
            }
        }
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout parent, View child, View target,
                                  int dx, int dy, int[] consumed) {
        onCardNestedPreScroll(parent, (SlidingCardLayout) child, target, dx, dy, consumed);
    }

    /**
     * Offsets the card's top and bottom with the specified delta.
     * @param card card to be offset
     * @param delta offset delta in pixels
     */
    protected void offsetCard(View card, int delta) {
        // Moves the card without a layout pass; layoutCard carries the result through later
        // layouts via topMargin.
        card.offsetTopAndBottom(delta);
    }

    /**
     * Sets the height of the card that stays visible in the {@link CardState#COLLAPSED} state.
     * <p/>
     * The card animates to the new collapsed top if it is collapsed, or if it is below that
     * top and not hidden. The card must have been laid out.
     * @param peekHeight The visible height of the collapsed card
     */
    public void setPeekHeight(int peekHeight) {
        this.peekHeight = peekHeight;

        int collapsedTop = getCollapsedTop(parent, card);

        // A card below the new collapsed top is pulled up unless it is hidden. For example, height
        // 1000, expanded top 0 and peek 200 give a collapsed top of 800.
        if (state == CardState.COLLAPSED ||
                (card.getTop() > collapsedTop && state != CardState.HIDDEN)) {
            animateCard(parent, card, collapsedTop - card.getTop(), true);
        }
    }

    /**
     * Gets the height of the peeked state.
     */
    public int getPeekHeight() {
        return peekHeight;
    }

    /**
     * Gets the top offset of the Card when it is in {@link CardState#COLLAPSED} state.
     * @param parent CoordinatorLayout parent
     * @param card SlidingCardLayout that is being managed
     * @return Top offset of the Card while in collapsed state
     */
    public int getCollapsedTop(CoordinatorLayout parent, SlidingCardLayout card) {
        // For example, padding 24, height 1200 and peek 150 give 1074. A peek of 0 gives the
        // hidden top.
        return getExpandedTop(parent) + card.getHeight() - peekHeight;
    }

    /**
     * Gets the top offset of the Card when it is in {@link CardState#EXPANDED} state,
     * which is the parent's top padding.
     * @param parent CoordinatorLayout parent
     * @return Top offset of the Card while in expanded state
     */
    public int getExpandedTop(CoordinatorLayout parent) {
        return parent.getPaddingTop();
    }

    /**
     * Gets the top offset of the Card when it is in {@link CardState#HIDDEN} state.
     * @param parent CoordinatorLayout parent
     * @param card SlidingCardLayout that is being managed
     * @return Top offset of the Card while in hidden state
     */
    public int getHiddenTop(CoordinatorLayout parent, SlidingCardLayout card) {
        // For example, padding 24 and height 1200 give 1224, so the whole card sits below its
        // expanded position.
        return getExpandedTop(parent) + card.getHeight();
    }

    /**
     * Sets the {@link SlidingCardLayout.CardState} of the Card:
     * <ul>
     * <li>{@link CardState#EXPANDED},
     * <li>{@link CardState#ANCHORED},
     * <li>{@link CardState#COLLAPSED},
     * <li>{@link CardState#HIDDEN},
     * <li>{@link CardState#DRAGGED}
     * </ul>
     * Once the Card has been laid out it animates to the new state, before that the state
     * is only stored.
     * @param state new state of the Card
     */
    @SuppressWarnings("ResourceType")
    public void setState(CardState state) {
        // Same guards as applyState.
        if (state == null) {
            throw new IllegalArgumentException("Card state cannot be null");
        } else if (state == CardState.DRAGGING) {
            throw new IllegalArgumentException("Card state cannot be DRAGGING");
        }

        // Without a peek height the card is anchored instead of collapsed
        if (state == CardState.COLLAPSED && peekHeight == 0) {
            // The reassignment also controls the already-in-state check below.
            state = CardState.ANCHORED;
        }

        if (parent == null || card == null) {
            // The Card hasn't been laid out yet, just remember the state
            this.state = state;
        } else if (!card.isEnabled() || state == this.state) {
            // The Card is disabled or it is already in the state we expect it to be in,
            // no need to re-apply it
        } else {
            // Clears a pending initial offset so later layouts stop moving the card to it.
            if (initialOffsetPending != null && initialOffsetPending) {
                initialOffsetPending = false;
            }

            // The first real state is applied in place without animation.
            if (this.state == null) {
                applyState(state);
            } else {
                // settleCardAt sets DRAGGING and remembers the old state; settleCard assigns the
                // new state once the card arrives.
                switch (state) {
                    case HIDDEN:
                        settleCardAt(parent, card, getHiddenTop(parent, card) - card.getTop());

                        break;
                    case EXPANDED:
                        // Made visible first because reaching HIDDEN sets the card GONE.
                        card.setVisibility(View.VISIBLE);

                        settleCardAt(parent, card, getExpandedTop(parent) - card.getTop());

                        break;
                    case ANCHORED:
                        card.setVisibility(View.VISIBLE);

                        settleCardAt(parent, card, anchorTop - card.getTop());

                        break;
                    case COLLAPSED:
                        card.setVisibility(View.VISIBLE);

                        settleCardAt(parent, card, getCollapsedTop(parent, card) - card.getTop());

                        break;
                    // DRAGGED leaves the card where it is.
                    case DRAGGED:
                        card.setVisibility(View.VISIBLE);

                        this.state = CardState.DRAGGED;

                        if (callback != null) {
                            callback.onCardDragged(card);
                        }

                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Retrieves the {@link SlidingCardLayout.CardState} of the Card.
     * @return state of the Card.
     */
    public CardState getState() {
        return state;
    }

    public void setCallback(CardListener listener) {
        callback = listener;
    }

    public CardListener getCallback() {
        return callback;
    }

    /**
     * Used internally to resolve {@link #expandThreshold} and {@link #collapseThreshold}
     * if not set specifically through {@link #setExpandThreshold(int)} or
     * {@link #setCollapseThreshold(int)} methods.
     * @param card card whose context converts the 56dp default, or null for a default of 0
     */
    protected void resolveThresholds(SlidingCardLayout card) {
        // Without a card there is no context to convert the 56dp default.
        if (card == null) {
            if (expandThreshold == -1) {
                expandThreshold = 0;
            }

            if (collapseThreshold == -1) {
                collapseThreshold = 0;
            }
        } else if (expandThreshold == -1 || collapseThreshold == -1) {
            // Only unset thresholds take the default; explicitly set ones are kept.
            int defaultThreshold = ScreenMetrics.fromContext(
                    card.getContext()
            ).dpToPx(56.0F);

            if (expandThreshold == -1) {
                expandThreshold = defaultThreshold;
            }

            if (collapseThreshold == -1) {
                collapseThreshold = defaultThreshold;
            }
        }
    }

    /**
     * Lays out the card, applies its initial offset while it is pending and offsets it to
     * its current state.
     * @param parent CoordinatorLayout parent
     * @param card SlidingCardLayout that is being managed
     * @param layoutDirection Layout direction of the card
     * @return always true
     */
    public boolean layoutCard(CoordinatorLayout parent, SlidingCardLayout card, int layoutDirection) {
        // The first laid-out card and parent are kept; later calls don't replace them.
        if (this.card == null) {
            this.card = card;
        }

        if (this.parent == null) {
            this.parent = parent;
        }

        // Keep the card's current top through the parent's layout pass
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) card.getLayoutParams();

        layoutParams.topMargin = card.getTop();
        card.setLayoutParams(layoutParams);

        parent.onLayoutChild(card, layoutDirection);

        // An initial offset of 0 means none. Otherwise the top is moved to exactly
        // getInitialOffset().
        if ((initialOffsetPending == null || initialOffsetPending) && card.getInitialOffset() != 0) {
            offsetCard(card, card.getInitialOffset() - card.getTop());
        }

        // Before any setState, the card starts HIDDEN.
        if (state == null) {
            state = DEFAULT_STATE;
        }

        // Each layout snaps the card to its state's top and repeats that state's callback.
        // DRAGGING is skipped so a running drag or animation is not interrupted.
        if (state != CardState.DRAGGING) {
            applyState(state);
        }

        return true;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        return layoutCard(parent, (SlidingCardLayout) child, layoutDirection);
    }

    /**
     * Forces fixed height of the managed Card
     * @param parent CoordinatorLayout parent
     * @param card SlidingCardLayout that is being managed
     * @param widthSpec Required desired width
     * @param widthUsed Width already used, not used here
     * @param heightSpec Parent's height spec
     * @param heightUsed Height already used
     * @return always true
     */
    public boolean measureCard(CoordinatorLayout parent, SlidingCardLayout card,
                               int widthSpec, int widthUsed, int heightSpec, int heightUsed) {
        // The card gets exactly the parent's height minus the used height and the
        // parent's vertical padding
        int effectiveParentPadding = parent.getPaddingTop() + parent.getPaddingBottom();

        // For example, height spec 2000, heightUsed 0 and paddings 24 + 48 give exactly 1928. The
        // width spec is passed through unchanged and widthUsed is ignored.
        int parentHeight = View.MeasureSpec.getSize(heightSpec);

        card.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(
                        parentHeight - heightUsed - effectiveParentPadding, View.MeasureSpec.EXACTLY));

        return true;
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec,
                                  int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        return measureCard(parent, (SlidingCardLayout) child, parentWidthMeasureSpec, widthUsed,
                parentHeightMeasureSpec, heightUsed);
    }

    /**
     * Animates card by the {@code offset} value
     * @param parent CoordinatorLayout parent
     * @param card SlidingCardLayout that is being managed
     * @param offset vertical offset to move the card by
     * @param keepState controls the state while the animation runs.
     *                            <ul>
     *                            <li>
     *                            If {@code true}, the current state is kept.
     *                            <li>
     *                            If {@code false}, the current state is remembered and the
     *                            state becomes {@link CardState#DRAGGING} until settling.
     *                            </ul>
     * @return {@code true} if scrolling was started or is already running.
     */
    @SuppressWarnings("deprecation")
    protected boolean animateCard(CoordinatorLayout parent, SlidingCardLayout card,
                                  int offset, boolean keepState) {
        boolean advance = false;

        if (settler != null) {
            card.removeCallbacks(settler);
        }

        if (scroller == null) {
            scroller = ScrollerCompat.create(card.getContext());
        }

        // Starts at the current top and moves by offset; x stays 0.
        scroller.startScroll(
                0,
                card.getTop(),
                0,
                offset
        );

        // When computeScrollOffset() is false, no settler is posted, so the card is neither moved
        // nor settled.
        if (scroller.computeScrollOffset()) {
            // Change the state only if animation is performed
            if (!keepState) {
                // Remembered so settleCard can restore or compare against it.
                previousState = state;
                state = CardState.DRAGGING;
            }

            settler = new ScrollSettler(parent, card);

            ViewCompat.postOnAnimation(card, settler);

            advance = true;
        } else {
            settler = null;
        }

        return advance;
    }

    /**
     * Moves the card to the new {@link SlidingCardLayout.CardState} without animation and
     * notifies the callback.
     * @param state to apply
     */
    protected void applyState(@SuppressWarnings("SameParameterValue") CardState state) {
        if (state == null) {
            throw new IllegalArgumentException("Card state cannot be null");
        } else if (state == CardState.DRAGGING) {
            throw new IllegalArgumentException("Card state cannot be DRAGGING");
        }

        if (parent == null || card == null) {
            // The Card hasn't been laid out yet, just remember the state
            this.state = state;
        } else {
            switch (state) {
                case HIDDEN:
                    // Each case moves the card at once, sets the state and then notifies.
                    offsetCard(card, getHiddenTop(parent, card) - card.getTop());

                    this.state = CardState.HIDDEN;

                    // Hidden cards are GONE; every visible target in setState sets VISIBLE again.
                    card.setVisibility(View.GONE);

                    if (callback != null) {
                        callback.onCardHidden(card);
                    }

                    break;
                case EXPANDED:
                    offsetCard(card, getExpandedTop(parent) - card.getTop());

                    this.state = CardState.EXPANDED;

                    if (callback != null) {
                        callback.onCardExpanded(card);
                    }

                    break;
                case ANCHORED:
                    offsetCard(card, anchorTop - card.getTop());

                    this.state = CardState.ANCHORED;

                    if (callback != null) {
                        callback.onCardAnchored(card);
                    }

                    break;
                case COLLAPSED:
                    offsetCard(card, getCollapsedTop(parent, card) - card.getTop());

                    this.state = CardState.COLLAPSED;

                    if (callback != null) {
                        callback.onCardCollapsed(card);
                    }

                    break;
                case DRAGGED:
                    this.state = CardState.DRAGGED;

                    if (callback != null) {
                        callback.onCardDragged(card);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Smoothly animates the card by the given offset
     * @param parent CoordinatorLayout parent
     * @param card SlidingCardLayout that is being managed
     * @param offset Vertical offset in pixels to move the card by
     * @return {@code true} if scrolling was started or is already running.
     */
    protected boolean settleCardAt(CoordinatorLayout parent, SlidingCardLayout card, int offset) {
        // false puts the card in DRAGGING while it moves, so settleCard decides the final state.
        return animateCard(parent, card, offset, false);
    }

    /**
     * Determines whether the Card accepts a nested scroll: only vertical scrolls started
     * directly on the enabled card are accepted.
     * @param parent CoordinatorLayout parent
     * @param card SlidingCardLayout that is being managed
     * @param directTargetChild View in the CoordinatorLayout parent that contains the target view
     * @param target View that initiated the nested scroll
     * @param nestedScrollAxes Flags for which directions to scroll
     * @return true to drag the card, false otherwise
     */
    @SuppressWarnings("unused")
    public boolean shouldAcceptNestedScroll(CoordinatorLayout parent, SlidingCardLayout card,
                                            View directTargetChild, View target, int nestedScrollAxes) {
        // Only vertical scrolls whose direct child is the card itself are accepted, and never
        // while the card is disabled.
        return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0 && card == directTargetChild && card.isEnabled();
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, View child, View directTargetChild,
                                       View target, int nestedScrollAxes) {
        return shouldAcceptNestedScroll(parent, (SlidingCardLayout) child, directTargetChild,
                target, nestedScrollAxes);
    }

    /**
     * Flings the card if the target didn't consume the fling. The velocity's sign is
     * matched to the last scroll direction.
     * @param parent CoordinatorLayout parent
     * @param card SlidingCardLayout that is being managed
     * @param target View that initiated the nested scroll
     * @param velocityX horizontal velocity of the attempted fling
     * @param velocityY vertical velocity of the attempted fling
     * @param consumed Whether target consumed the fling event or not
     * @return true if the card fling was started
     */
    public boolean onCardNestedFling(CoordinatorLayout parent, SlidingCardLayout card, View target, float velocityX, float velocityY, boolean consumed) {
        // Forces the velocity's sign to match scrollingUp: positive when scrolling up. It is
        // negated for the scroller because a smaller top is higher. For example, -3000 with
        // scrollingUp becomes 3000 and is flung with -3000.
        if (velocityY > 0 && !scrollingUp || velocityY < 0 && scrollingUp) {
            velocityY *= -1;
        }

        // A fling the target consumed is left alone.
        return !consumed && flingCard(parent, card, getExpandedTop(parent),
                getCollapsedTop(parent, card), -velocityY);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout parent, View child, View target,
                                 float velocityX, float velocityY, boolean consumed) {
        return onCardNestedFling(parent, (SlidingCardLayout) child, target, velocityX, velocityY, consumed);
    }

    /**
     * Marks a nested fling as running and flings the card if it is below its expanded top.
     * The velocity's sign is matched to the last scroll direction.
     * @param parent CoordinatorLayout parent
     * @param card SlidingCardLayout that is being managed
     * @param target View that initiated the nested scroll
     * @param velocityX horizontal velocity of the attempted fling
     * @param velocityY vertical velocity of the attempted fling
     * @return Whether the card fling was initiated or not
     */
    public boolean onCardNestedPreFling(CoordinatorLayout parent, SlidingCardLayout card, View target, float velocityX, float velocityY) {
        if (velocityY > 0 && !scrollingUp || velocityY < 0 && scrollingUp) {
            velocityY *= -1;
        }

        // Set even when the card does not fling, so stopped nested scrolls skip settling until the
        // next accepted scroll.
        nestedFlinging = true;

        int expandedTop = getExpandedTop(parent);

        // From the expanded top the fling is left to the target.
        boolean advance = card.getTop() > expandedTop && flingCard(parent, card, expandedTop,
                getCollapsedTop(parent, card), -velocityY);

        return advance;
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout parent, View child, View target,
                                    float velocityX, float velocityY) {
        return onCardNestedPreFling(parent, (SlidingCardLayout) child, target, velocityX, velocityY);
    }

    /**
     * Flings the card with the initial velocity {@code velocityY}, keeping its top between
     * {@code topBound} and {@code bottomBound}
     * @param parent CoordinatorLayout parent
     * @param card SlidingCardLayout that is being managed
     * @param topBound lowest top the card may reach
     * @param bottomBound highest top the card may reach
     * @param velocityY initial fling velocity
     * @return true if scrolling was started
     */
    @SuppressWarnings("deprecation")
    private boolean flingCard(CoordinatorLayout parent, SlidingCardLayout card,
                              int topBound, int bottomBound, float velocityY) {
        boolean advance = false;

        if (settler != null) {
            card.removeCallbacks(settler);
        }

        if (scroller == null) {
            scroller = ScrollerCompat.create(card.getContext());
        }

        // x range 0..0 keeps the fling vertical; topBound and bottomBound clamp the top.
        scroller.fling(0, card.getTop(), 0, Math.round(velocityY),
                0, 0, topBound, bottomBound);

        if (scroller.computeScrollOffset()) {
            // If scrolling, create the scrolling settler for the fling
            settler = new ScrollSettler(parent, card);

            ViewCompat.postOnAnimation(card, settler);
            advance = true;
        } else {
            settler = null;
        }

        return advance;
    }

    /**
     * Remembers the current state and resets the pending initial offset and the fling flag
     * when a nested scroll is accepted.
     * @param parent CoordinatorLayout parent
     * @param card SlidingCardLayout that is being managed
     * @param directTargetChild View in the CoordinatorLayout parent that contains the target view
     * @param target View that initiated the nested scroll
     * @param nestedScrollAxes Flags for which directions to scroll
     */
    public void onCardNestedScrollAccepted(CoordinatorLayout parent, SlidingCardLayout card, View directTargetChild, View target, int nestedScrollAxes) {
        super.onNestedScrollAccepted(parent, card, directTargetChild, target, nestedScrollAxes);

        // Snapshot taken at the start of each gesture so settleCard can tell whether the state
        // changed.
        previousState = state;
        // A gesture stops later layouts from reapplying the initial offset.
        initialOffsetPending = false;
        nestedFlinging = false;
    }

    @Override
    public void onNestedScrollAccepted(CoordinatorLayout parent, View child, View directTargetChild,
                                       View target, int nestedScrollAxes) {
        onCardNestedScrollAccepted(parent, (SlidingCardLayout) child, directTargetChild, target, nestedScrollAxes);
    }

    /**
     * Saves the card's state; while dragging, the state before dragging is saved.
     * @param parent CoordinatorLayout parent
     * @param card SlidingCardLayout that is being managed
     * @return Wrapped card's state
     */
    public Parcelable saveState(CoordinatorLayout parent, SlidingCardLayout card) {

        Parcelable superState = super.onSaveInstanceState(parent, card);

        SavedState savedState = new SavedState(superState);

        // DRAGGING is never saved; the state the drag or animation started from is saved instead.
        if (state != CardState.DRAGGING) {
            savedState.cardState = state;
        } else {
            savedState.cardState = previousState;
        }

        return savedState;
    }

    @Override
    public Parcelable onSaveInstanceState(CoordinatorLayout parent, View child) {
        return saveState(parent, (SlidingCardLayout) child);
    }

    private static class SavedState extends View.BaseSavedState {

        CardState cardState;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);

            try {
                String cardStateString = in.readString();

                // An unknown name throws IllegalArgumentException here and falls back to
                // DEFAULT_STATE.
                cardState = Enum.valueOf(CardState.class, cardStateString);
            } catch (IllegalArgumentException iae) {
                cardState = DEFAULT_STATE; // Default is HIDDEN
            }
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            // Stored by constant name, so renaming a CardState constant makes older saved states
            // restore as HIDDEN.
            dest.writeString(cardState.toString());
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Only stored and returned here.
     */
    public void setLastScrollOffset(int scrollOffset) {
        this.lastScrollOffset = scrollOffset;
    }

    public int getLastScrollOffset() {
        return lastScrollOffset;
    }

    /**
     * Moves the card along the running scroller on each animation frame and settles it
     * when the scroller is done.
     */
    private class ScrollSettler implements Runnable {

        private final CoordinatorLayout parent;
        private final SlidingCardLayout card;

        ScrollSettler(CoordinatorLayout parent, SlidingCardLayout card) {
            this.parent = parent;
            this.card = card;
        }

        @Override
        public void run() {
            if (parent != null && this.card != null && scroller != null) {
                if (scroller.computeScrollOffset()) {
                    // Makes the card's top equal getCurrY(), so the card follows the scroller's
                    // position rather than adding a per-frame step.
                    int offset = scroller.getCurrY() - this.card.getTop();
                    offsetCard(this.card, offset);

                    // Animations started with keepState true keep their state and report
                    // no slides.
                    if (state == CardState.DRAGGING && offset != 0 && callback != null) {
                        callback.onCardSlide(this.card, this.card.getTop());
                    }

                    // Reposts itself every frame until computeScrollOffset() is false, then
                    // settles exactly once.
                    ViewCompat.postOnAnimation(this.card, this);
                } else {
                    settleCard(parent, this.card);
                }
            }
        }
    }
}
