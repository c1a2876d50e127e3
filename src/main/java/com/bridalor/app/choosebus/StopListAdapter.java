/*
 * Feeds a RecyclerView that shows a bus route in one of two layouts, chosen by journeyStarted.
 * Before the journey starts it lists each stop after the passed stop up to the destination, then a
 * start row. That row's progress bar animates and, when it ends, fires onStartClick(null) as if
 * the button were pressed. Once started it shows four rows: the current stop, a remaining-stop
 * count with time and distance from setProgress, the destination, and the start row. getItemCount,
 * getItemViewType and onBindViewHolder must agree on these positions, and setJourneyStarted sends
 * the matching change notifications.
 */
package com.bridalor.app.choosebus;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ProgressBar;

import com.bridalor.app.R;
import com.bridalor.app.Model.RouteModel;
import com.bridalor.app.Model.Stop;
import com.bridalor.app.Utils.AppUtils;
import com.bridalor.app.Utils.ProgressBarAnimation;

public class StopListAdapter extends StopAdapterBase {

    // region ========== Variables & Constants ==========

    private LayoutInflater inflater;
    /**
     * Read at every bind and count; with passed index P and destination D, the not-started list
     * has D−P+1 rows.
     */
    private RouteModel route;
    /**
     * Shared by every StopHolder, so one accepted tap blocks taps on all stop rows for 200 ms.
     */
    private boolean clickLocked;
    private boolean journeyStarted;

    /**
     * Only shown in the count row, which exists only after the journey has started.
     */
    private int minutesRemaining;
    private double distanceKm;

    public ClickListener listener;

    // endregion

    // region ========== Init ==========

    public StopListAdapter(RouteModel route, Context context, Activity activity, ClickListener listener) {
        super(context, activity);

        this.route = route;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    // endregion

    // region ========== Implementation ==========

    // region > Override this methods

    // restarts the start-journey progress animation for the start item
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof StartHolder) {
            StartHolder startHolder = (StartHolder) holder;
            animateProgress(startHolder.progressBar);
        }
        super.onViewAttachedToWindow(holder);
    }

    // endregion

    private int computeAnimationDuration(int firstProgress) {
        // With a first progress of 2000 the duration is the waiting-time resource minus 3000 ms,
        // so a bar already partway along finishes sooner.
        return context.getResources().getInteger(R.integer.progress_start_journey_waiting_time) -
                (int) (firstProgress * 1.5);
    }

    /**
     * Called from both onBindViewHolder and onViewAttachedToWindow, so the animation starts again
     * each time the start row is bound or reattached; when it ends the listener gets onStartClick
     * with a null view.
     */
    private void animateProgress(ProgressBar progressBar) {
        ProgressBarAnimation anim = new ProgressBarAnimation(progressBar, progressBar.getProgress(), 10000f);
        anim.setDuration(computeAnimationDuration(progressBar.getProgress()));
        anim.setFillAfter(false);

        progressBar.startAnimation(anim);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null)
                    listener.onStartClick(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * The first row hides the upper connector line, the last row hides the lower one, and middle
     * rows show both. The current stop gets a blue bullet and a visible title; otherwise the first
     * row is black and the last yellow. Stops before the current one get translucent text.
     */
    private void bindStopState(StopHolder holder, boolean isFirstItemPosition, boolean isLastItemPosition, boolean isInProgress, boolean isInThePast, boolean isJourneyStarted) {

        if (isInProgress) {
            holder.currentStopTitle.setVisibility(View.VISIBLE);

            styleBlueBullet(holder);

            if (isFirstItemPosition) {
                hideUpperLine(holder);
                showLowerLine(holder);
            } else if (isLastItemPosition) {
                showUpperLine(holder);
                hideLowerLine(holder);
            } else {
                showUpperLine(holder);
                showLowerLine(holder);
            }
        } else {
            holder.currentStopTitle.setVisibility(View.GONE);

            if (isFirstItemPosition) {
                styleBlackBullet(holder);
                hideUpperLine(holder);
                showLowerLine(holder);
            } else if (isLastItemPosition) {
                styleYellowBullet(holder);
                showUpperLine(holder);
                hideLowerLine(holder);
            } else {
                styleBlackBullet(holder);
                showUpperLine(holder);
                showLowerLine(holder);
            }
        }

        if (isInThePast) {
            holder.destinationText.setTextColor(ContextCompat.getColor(context, R.color.white_transparent));
        } else {
            holder.destinationText.setTextColor(ContextCompat.getColor(context, R.color.white));
        }
    }

    // region > Public

    public void setProgress(int minutesRemaining, double distanceKm) {
        // Rebinds position 1, which is the count row only while journeyStarted; before that it is
        // the second stop row and is just redrawn.
        this.minutesRemaining = minutesRemaining;
        this.distanceKm = distanceKm;

        notifyItemChanged(1);
    }

    public void setJourneyStarted(boolean _journeyStarted) {
        // Calls with the unchanged value send no notifications. The removed and inserted counts
        // must add up to the new getItemCount(): in the 5-row example, 5 − 3 + 2 = 4, and back
        // again, 4 − 2 + 3 = 5.
        if (journeyStarted != _journeyStarted) {
            journeyStarted = _journeyStarted;

            if (journeyStarted) {
                // Example with passed stop 2 and destination 6: the list had 5 rows, stops 3–6
                // then start. The 3 stop rows after the first go (D−P−1 from position 1), and the
                // count and destination rows come in at positions 1 and 2 of the four-row layout,
                // before the start row at 3.
                notifyItemRangeRemoved(1, route.getDestinationStopIndex() - route.getPassedStopIndex() - 1);
                notifyItemRangeInserted(1, 2);
                notifyItemChanged(3);// journey start item
            } else {
                // Reverse of the above: the count and destination rows go, D−P−1 stop rows come in
                // from position 1, then the start row at D−P and the destination row at D−P−1 of
                // the full list.
                notifyItemRangeRemoved(1, 2);
                notifyItemRangeInserted(1, route.getDestinationStopIndex() - route.getPassedStopIndex() - 1);
                notifyItemChanged(route.getDestinationStopIndex() - route.getPassedStopIndex()); // journey start item
                notifyItemChanged(route.getDestinationStopIndex() - route.getPassedStopIndex() -1);
            }

            // Position 0 exists in both layouts but changes from the first upcoming stop to the
            // current stop, so it is rebound either way.
            notifyItemChanged(0);
        }
    }

    // endregion

    // endregion

    // region ========== Event handling ==========

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {

            case 1: // stop item
                StopHolder stopHolder = (StopHolder) holder;
                // Holders are recycled across both layouts, so each branch resets the background;
                // here the drawable is cleared before a solid dark colour is set.
                if (journeyStarted) {
                    stopHolder.currentStopTitle.setText(context.getString(R.string.journey_tracking_you_are_here));
                    stopHolder.itemView.setBackground(null);
                    stopHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_dark));

                    // Positions 0 and 2 are the only type-1 rows in the started layout: the
                    // current stop as a first, in-progress row, and the destination as a last,
                    // upcoming row.
                    if (position == 0) {
                        stopHolder.destinationText.setText(route.getStops().get(route.getCurrentStopIndex()).getName());
                        bindStopState(stopHolder, true, false, true, false, true);
                    } else if (position == 2) {
                        stopHolder.destinationText.setText(route.getStops().get(route.getDestinationStopIndex()).getName());
                        bindStopState(stopHolder, false, true, false, false, true);
                    }
                } else {
                    // Position p maps to stop P + p + 1: with passed index 2, position 0 is stop 3
                    // and position 3 is stop 6, the destination, which is styled as the last row.
                    int index = route.getPassedStopIndex() + position + 1;
                    stopHolder.itemView.setBackgroundColor(Color.WHITE);
                    stopHolder.itemView.setBackground(ContextCompat.getDrawable(context, R.drawable.stop_background));

                    Stop stop = route.getStops().get(index);
                    stopHolder.destinationText.setText(stop.getName());


                    boolean isInProgress = index == route.getCurrentStopIndex();
                    boolean isInThePast = index < route.getCurrentStopIndex();

                    // index == 0 holds only when the passed index is −1 and position is 0, so only
                    // then is the first-row styling used here.
                    bindStopState(stopHolder, index == 0, index == route.getDestinationStopIndex(), isInProgress, isInThePast, false);
                }
                break;

            case 2: // stop count item
                CountHolder countHolder = (CountHolder) holder;

                // Remaining stops are the destination index minus the current index: current 4 and
                // destination 6 give 2.
                countHolder.stopCountText.setText(String.format(context.getString(R.string.tracking_outbound_stop_count), route.getDestinationStopIndex() - route.getCurrentStopIndex()));
                bindSummary(countHolder, minutesRemaining, distanceKm);
                countHolder.itemView.setBackground(null);
                countHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_dark));
                break;


            case 3: // journey start item
                StartHolder startHolder = (StartHolder) holder;
                animateProgress(startHolder.progressBar);
                break;
        }
    }

    /**
     * onStartClick receives the button view when tapped and null when the start-row animation
     * ends, so implementations cannot assume a view.
     */
    interface ClickListener {
        void onStopClick(View v);
        void onCountClick(View v);
        void onStartClick(View v);
    }

    // endregion

    @Override
    public int getItemViewType(int position) {
        // Not started: every position except D−P is a stop row, and D−P, the last position, is the
        // start row. Started: position 1 is the count, 3 is the start row, and 0 and 2 are stops.
        if (!journeyStarted) {
            if (position != (route.getDestinationStopIndex() - route.getPassedStopIndex())) {
                return 1;
            } else {
                return 3;
            }
        } else {
            if (position == 1) {
                return 2;
            } else if (position == 3) {
                return 3;
            } else {
                return 1;
            }
        }
    }

    @Override
    public int getItemCount() {
        if (journeyStarted) {
            return 4;
        } else {
            // Stops P+1 through D plus the start row: P of 2 and D of 6 give 5.
            return (route.getDestinationStopIndex() - route.getPassedStopIndex()) + 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // All three layouts are inflated on each call and only the one for viewType is used; an
        // unknown type falls back to a stop row.
        View stopItemView = inflater.inflate(R.layout.publicbus_stop_item, parent, false);
        View stopCountItemView = inflater.inflate(R.layout.publicbus_stop_count_item, parent, false);
        View startItemView = inflater.inflate(R.layout.public_bus_journey_start_layout, parent, false);
        RecyclerView.ViewHolder holder;

        switch (viewType) {
            case 1:
                holder = new StopHolder(stopItemView);
                break;
            case 2:
                holder = new CountHolder(stopCountItemView);
                break;
            case 3:
                holder = new StartHolder(startItemView);
                break;
            default:
                holder = new StopHolder(stopItemView);
                break;
        }
        return holder;
    }

    // endregion

    // region ========== View holders ==========

    public class StopHolder extends TimelineViewHolder implements View.OnClickListener {

        public StopHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View view) {
            // Sound effects are turned off for taps that arrive while locked and back on for
            // accepted ones.
            view.setSoundEffectsEnabled(false);
            if (!clickLocked) {
                clickLocked = true;
                view.setSoundEffectsEnabled(true);
                if (listener != null)
                    listener.onStopClick(view);

                // The Handler posts to the looper of the thread handling the click, and after 200
                // ms it clears the lock for all stop rows.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clickLocked = false;
                    }
                }, 200L);
            }
        }
    }

    public class CountHolder extends StopSummaryViewHolder implements View.OnClickListener {

        public CountHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null)
                listener.onCountClick(view);
        }
    }

    public class StartHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ProgressBar progressBar;

        public StartHolder(View itemView) {
            super(itemView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_start_journey);
            // Integer.toHexString writes the ARGB colour int as hex, so 0xFF336699 becomes
            // "#ff336699".
            AppUtils.setProgressColor(progressBar, "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.dark_green)));

            Button button = (Button) itemView.findViewById(R.id.start_tracking_button);
            button.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null)
                listener.onStartClick(view);
        }
    }

    // endregion

}
