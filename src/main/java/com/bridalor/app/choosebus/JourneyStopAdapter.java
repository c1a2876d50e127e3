/*
 * Feeds a RecyclerView with a journey timeline built from a RouteModel, in one of two row layouts
 * chosen by the expanded flag and the mode value. With expanded set, which is the default, modes 0
 * and 1 show four rows (current stop, stop-count summary, destination, bottom status) and mode 2
 * shows two. With it cleared, one stop row follows for every stop after the passed index up to the
 * destination, ending in the status row. getItemCount, getItemViewType and onBindViewHolder must
 * agree on this position map, and setExpanded, setMode, setStatusText and setProgress tell the
 * RecyclerView what changed.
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
import android.view.animation.AnimationUtils;

import com.bridalor.app.Model.RouteModel;
import com.bridalor.app.Model.Stop;
import com.bridalor.app.R;
import com.bridalor.app.Utils.CustomTextView;

public class JourneyStopAdapter extends StopAdapterBase {

    /**
     * Callbacks for taps: onStopClick comes from stop rows, onCountClick from the summary row, and
     * onStartClick from the bottom row or its status text.
     */
    interface StopClickListener {
        void onStopClick(View view);

        void onCountClick(View view);

        void onStartClick(View view);
    }

    private LayoutInflater inflater;
    private RouteModel routeModel;
    private String statusText;
    /**
     * Selects the layout together with expanded; the shown code handles 0, 1 and 2, and only mode
     * 0 shows the info text in the bottom row.
     */
    private int mode;
    /**
     * Set to true in the constructor; while true the list is the short fixed layout, while false
     * it lists every remaining stop.
     */
    private boolean expanded;
    /**
     * May be null; each holder checks it before forwarding a click.
     */
    public StopClickListener listener;
    /**
     * Shared by all stop rows, so one accepted click blocks taps on every stop row for the next
     * 200 ms, not only on the tapped one.
     */
    private boolean clickLocked;
    /**
     * Set by setProgress and read when a summary row is bound; both stay 0 until then, which
     * bindSummary shows as NA.
     */
    private int minutesRemaining;
    private double distanceKm;

    /**
     * Summary row; a tap anywhere on it goes to onCountClick.
     */
    public class StopCountViewHolder extends StopSummaryViewHolder implements View.OnClickListener {

        public StopCountViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null)
                listener.onCountClick(v);
        }
    }

    public class StopItemViewHolder extends TimelineViewHolder implements View.OnClickListener {

        public StopItemViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Sound is switched off before the lock check and back on only when the click is
            // accepted, so an ignored click leaves it off until the next accepted one.
            v.setSoundEffectsEnabled(false);
            // Ignore repeated clicks for 200 ms
            if (!clickLocked) {
                clickLocked = true;
                v.setSoundEffectsEnabled(true);
                if (listener != null)
                    listener.onStopClick(v);
                // Handler() binds to the looper of the calling thread, the UI thread for a click,
                // so the unlock runs there after 200 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clickLocked = false;
                    }
                }, 200);
            }
        }
    }

    /**
     * Bottom status row; taps on the row and on its status text both go to onStartClick.
     */
    public class BottomViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CustomTextView statusText;
        CustomTextView infoText;

        public BottomViewHolder(View itemView) {
            super(itemView);
            statusText = (CustomTextView) itemView.findViewById(R.id.txt_journey_bottom_status);
            infoText = (CustomTextView) itemView.findViewById(R.id.txt_journey_bottom_info);
            itemView.setOnClickListener(this);
            statusText.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null)
                listener.onStartClick(v);
        }
    }

    /**
     * The route is kept by reference and its stop indices are read at bind time, so index changes
     * show up after the next notify call.
     */
    public JourneyStopAdapter(RouteModel routeModel, Context context, Activity activity, int mode,
                              String statusText, StopClickListener listener) {
        super(context, activity);
        this.routeModel = routeModel;
        this.statusText = statusText;
        this.mode = mode;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        expanded = true;
    }

    @Override
    public int getItemCount() {
        // Expanded modes 0 and 1 give 4 rows, and mode 2 gives 2 whatever expanded is. Otherwise
        // there is one row per stop from passed+1 to the destination plus the status row: passed 3
        // and destination 8 give 8 - 3 + 1 = 6 rows.
        return (expanded && (mode == 0 || mode == 1))
                ? 4
                : (expanded && mode == 2) || mode == 2
                ? 2
                : routeModel.getDestinationStopIndex() - routeModel.getPassedStopIndex() + 1;
    }

    /**
     * Stores the values for the summary row and, while expanded, rebinds position 1, which is the
     * summary row in modes 0 and 1 and the status row in mode 2; collapsed, nothing is refreshed.
     */
    public void setProgress(int minutesRemaining, double distanceKm) {
        this.minutesRemaining = minutesRemaining;
        this.distanceKm = distanceKm;
        if (expanded) notifyItemChanged(1);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on getItemViewType, so each cast below matches the holder onCreateViewHolder
        // made for that type.
        switch (getItemViewType(position)) {
            case 1:
                StopItemViewHolder stopItemViewHolder = (StopItemViewHolder) holder;
                // Expanded stop rows sit on a grey_dark background, and the position picks which
                // stop they show.
                if (expanded) {
                    stopItemViewHolder.itemView.setBackground(null);
                    stopItemViewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_dark));
                    // Mode 2 has a single stop row, shown as the destination with the title
                    // visible, a blue bullet and no lines (see styleStopItem).
                    if (mode == 2) {
                        stopItemViewHolder.currentStopTitle.setText(context.getString(R.string.journey_tracking_you_arrived));
                        stopItemViewHolder.destinationText.setText(routeModel.getStops().get(routeModel.getDestinationStopIndex()).getName());
                        styleStopItem(stopItemViewHolder, true, true, true, false, true);
                    } else {
                        stopItemViewHolder.currentStopTitle.setText(context.getString(R.string.journey_tracking_you_are_here));
                        // Position 0 is the current stop as the first timeline point and position
                        // 2 the destination as the last; passing isCurrent false there gives the
                        // destination a yellow bullet and no lower line.
                        if (position == 0) {
                            stopItemViewHolder.destinationText.setText(routeModel.getStops().get(routeModel.getCurrentStopIndex()).getName());
                            styleStopItem(stopItemViewHolder, true, false, true, false, true);
                        } else if (position == 2) {
                            stopItemViewHolder.destinationText.setText(routeModel.getStops().get(routeModel.getDestinationStopIndex()).getName());
                            styleStopItem(stopItemViewHolder, false, true, false, false, true);
                        }
                    }
                } else {
                    // Collapsed rows start one past the passed stop: with passed 3, position 0
                    // shows stop 4 and position 4 shows stop 8.
                    int stopIndex = routeModel.getPassedStopIndex() + position + 1;
                    Stop stop = routeModel.getStops().get(stopIndex);
                    stopItemViewHolder.itemView.setBackgroundColor(Color.WHITE);
                    stopItemViewHolder.itemView.setBackground(ContextCompat.getDrawable(context, R.drawable.stop_background));
                    stopItemViewHolder.destinationText.setText(stop.getName());
                    // In mode 2 the name set above is replaced by the destination's name.
                    if (mode == 2) {
                        stopItemViewHolder.currentStopTitle.setText(context.getString(R.string.journey_tracking_you_arrived));
                        stopItemViewHolder.destinationText.setText(routeModel.getStops().get(routeModel.getDestinationStopIndex()).getName());
                    } else {
                        stopItemViewHolder.currentStopTitle.setText(context.getString(R.string.journey_tracking_you_are_here));
                    }
                    // Flags are recomputed on every bind because holders are recycled between
                    // positions; isFirst is true only for the route's stop 0.
                    boolean isCurrent = stopIndex == routeModel.getCurrentStopIndex();
                    boolean isPassed = stopIndex < routeModel.getCurrentStopIndex();
                    styleStopItem(stopItemViewHolder, stopIndex == 0, stopIndex == routeModel.getDestinationStopIndex(), isCurrent, isPassed, false);
                }
                break;
            case 2:
                StopCountViewHolder stopCountViewHolder = (StopCountViewHolder) holder;
                // Stops left are counted from the current stop, not the passed one: current 5 and
                // destination 8 show 3.
                stopCountViewHolder.stopCountText.setText(String.format(context.getString(R.string.tracking_outbound_stop_count),
                        routeModel.getDestinationStopIndex() - routeModel.getCurrentStopIndex()));
                bindSummary(stopCountViewHolder, minutesRemaining, distanceKm);
                break;
            case 3:
                BottomViewHolder bottomViewHolder = (BottomViewHolder) holder;
                // The blink animation is set again on each bind, and once more in
                // onViewAttachedToWindow.
                bottomViewHolder.statusText.setText(statusText);
                bottomViewHolder.statusText.setAnimation(AnimationUtils.loadAnimation(context, R.anim.blink));
                if (mode == 0) {
                    bottomViewHolder.infoText.setVisibility(View.VISIBLE);
                } else bottomViewHolder.infoText.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Sets bullet, line visibility, title visibility and text color on every call, because a
     * recycled holder keeps whatever an earlier position set. Mode 2 overrides the position flags
     * with a blue bullet and no lines. Otherwise the current stop gets the blue bullet and the
     * title, and other stops get black bullets, except a non-current last stop, which gets a
     * yellow one. The first stop drops its upper line and the last stop its lower line.
     */
    private void styleStopItem(StopItemViewHolder stopItemViewHolder, boolean isFirst, boolean isLast, boolean isCurrent, boolean isPassed, boolean isEmphasized) {
        if (mode == 2) {
            stopItemViewHolder.currentStopTitle.setVisibility(View.VISIBLE);
            styleBlueBullet(stopItemViewHolder);
            hideUpperLine(stopItemViewHolder);
            hideLowerLine(stopItemViewHolder);
        } else {
            if (isCurrent) {
                stopItemViewHolder.currentStopTitle.setVisibility(View.VISIBLE);
                styleBlueBullet(stopItemViewHolder);
                if (isFirst) {
                    hideUpperLine(stopItemViewHolder);
                    showLowerLine(stopItemViewHolder);
                } else if (isLast) {
                    showUpperLine(stopItemViewHolder);
                    hideLowerLine(stopItemViewHolder);
                } else {
                    showUpperLine(stopItemViewHolder);
                    showLowerLine(stopItemViewHolder);
                }
            } else {
                stopItemViewHolder.currentStopTitle.setVisibility(View.GONE);
                if (isFirst) {
                    styleBlackBullet(stopItemViewHolder);
                    hideUpperLine(stopItemViewHolder);
                    showLowerLine(stopItemViewHolder);
                } else if (isLast) {
                    styleYellowBullet(stopItemViewHolder);
                    showUpperLine(stopItemViewHolder);
                    hideLowerLine(stopItemViewHolder);
                } else {
                    styleBlackBullet(stopItemViewHolder);
                    showUpperLine(stopItemViewHolder);
                    showLowerLine(stopItemViewHolder);
                }
            }
        }
        // Passed stops get white_transparent and all others white, which also resets the color
        // left on a recycled row.
        if (isPassed) stopItemViewHolder.destinationText.setTextColor(ContextCompat.getColor(context, R.color.white_transparent));
        else stopItemViewHolder.destinationText.setTextColor(ContextCompat.getColor(context, R.color.white));
    }

    /**
     * Rebinds every row, since the status text lives in the bottom row, whose position differs
     * between layouts.
     */
    public void setStatusText(String statusText) {
        this.statusText = statusText;
        notifyDataSetChanged();
    }

    /**
     * Does nothing when the flag is unchanged. Both directions use dest - passed - 2 as the row
     * count at position 1: passed 3 and destination 8 remove or insert 3 rows. Collapsing then
     * refreshes positions 4 and 3 in that example, and both directions refresh position 0.
     */
    public void setExpanded(boolean newExpandedMode) {
        if (expanded != newExpandedMode) {
            expanded = newExpandedMode;
            if (expanded) {
                notifyItemRangeRemoved(1, routeModel.getDestinationStopIndex() - routeModel.getPassedStopIndex() - 2);
                notifyItemChanged(2);
                notifyItemChanged(3);
            } else {
                notifyItemRangeInserted(1, routeModel.getDestinationStopIndex() - routeModel.getPassedStopIndex() - 2);
                notifyItemChanged(routeModel.getDestinationStopIndex() - routeModel.getPassedStopIndex() - 1);
                notifyItemChanged(routeModel.getDestinationStopIndex() - routeModel.getPassedStopIndex() - 2);
            }
            notifyItemChanged(0);
        }
    }

    // 1: stop item, 2: stop count summary, 3: bottom status view
    @Override
    public int getItemViewType(int position) {
        // Expanded modes 0 and 1 put the summary at position 1, the status at 3 and stops at 0 and
        // 2; expanded mode 2 has the stop at 0 and the status at 1. Collapsed mode 2 has a stop at
        // 0 and the status after it. Other collapsed modes put the status at position dest -
        // passed, e.g. 5 for passed 3 and destination 8, with stops at every position before it.
        return expanded
                ? mode == 2 ? position == 1 ? 3 : 1 : position == 1 ? 2 : position == 3 ? 3 : 1
                : mode == 2 ? position == 0 ? 1 : 3 : position == routeModel.getDestinationStopIndex() - routeModel.getPassedStopIndex() ? 3 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // All three layouts are inflated on every call, and only the one matching viewType is
        // wrapped; an unknown type falls back to a stop row.
        RecyclerView.ViewHolder holder = null;
        View stopItemView = inflater.inflate(R.layout.publicbus_stop_item, parent, false);
        View stopCountItemView = inflater.inflate(R.layout.publicbus_stop_count_item, parent, false);
        View bottomStatusView = inflater.inflate(R.layout.public_bus_tracking_bottom_view, parent, false);
        switch (viewType) {
            case 1:
                holder = new StopItemViewHolder(stopItemView);
                break;
            case 2:
                holder = new StopCountViewHolder(stopCountItemView);
                break;
            case 3:
                holder = new BottomViewHolder(bottomStatusView);
                break;
            default:
                holder = new StopItemViewHolder(stopItemView);
        }
        return holder;
    }

    // Restarts the blinking status and refreshes the info visibility of the bottom view
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof BottomViewHolder) {
            BottomViewHolder viewHolder = (BottomViewHolder) holder;
            viewHolder.statusText.setAnimation(AnimationUtils.loadAnimation(context, R.anim.blink));
            if (mode == 0)
                viewHolder.infoText.setVisibility(View.VISIBLE);
            else viewHolder.infoText.setVisibility(View.GONE);
        }
        super.onViewAttachedToWindow(holder);
    }

    /**
     * A mode change alters the row count and the view types, so every row is rebound rather than a
     * single range.
     */
    public void setMode(int mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

}
