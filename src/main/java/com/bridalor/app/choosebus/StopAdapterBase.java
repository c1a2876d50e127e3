/*
 * Serves as the base RecyclerView adapter for stop timeline lists and holds the Context and
 * Activity that subclasses and the helpers use. Its own adapter methods report no items and create
 * no holders, so a subclass supplies the real ones. It defines two row holders that subclasses
 * reuse, one for a timeline stop and one for the stop-count summary. It also has helpers that draw
 * a stop's bullet, show or hide the connecting lines, and format the minutes-and-distance summary.
 */
package com.bridalor.app.choosebus;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bridalor.app.R;
import com.bridalor.app.Utils.CustomTextView;
import com.bridalor.app.Utils.ScreenMetrics;

import java.text.DecimalFormat;

public class StopAdapterBase extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Public so subclasses and inner holders can read resources and colors through it; the bullet
     * helpers convert sizes through activity instead.
     */
    public Context context;
    private Activity activity;

    public StopAdapterBase(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    /**
     * With zero items, RecyclerView never asks this base class for a holder, so the null from
     * onCreateViewHolder is never used unless a subclass overrides only the count.
     */
    @Override
    public int getItemCount() {
        return 0;
    }

    /**
     * Finds every timeline part by id, so the inflated stop layout must contain all these ids for
     * the styling helpers to work.
     */
    public class TimelineViewHolder extends RecyclerView.ViewHolder {
        public CustomTextView destinationText;
        public View bulletView, upperLineMain, upperLineView, lowerLineMain, lowerLineView,
                separator;
        public CustomTextView currentStopTitle;
        LinearLayout lowerContainer, upperContainer;

        public TimelineViewHolder(View itemView) {
            super(itemView);
            destinationText = (CustomTextView) itemView.findViewById(R.id.destinationTxt);
            bulletView = itemView.findViewById(R.id.circle_bullet);
            upperLineMain = itemView.findViewById(R.id.vertical_line_main_upper);
            upperLineView = itemView.findViewById(R.id.vertical_line_view_upper);
            lowerLineMain = itemView.findViewById(R.id.vertical_line_main_lower);
            lowerLineView = itemView.findViewById(R.id.vertical_line_view_lower);
            separator = itemView.findViewById(R.id.horizontal_separator);
            currentStopTitle = (CustomTextView) itemView.findViewById(R.id.txt_current_stop_title);
            lowerContainer = (LinearLayout) itemView.findViewById(R.id.lower_container);
            upperContainer = (LinearLayout) itemView.findViewById(R.id.upper_container);
        }
    }

    /**
     * Summary row holder; bindSummary fills its ETA and distance text, and the subclass sets the
     * stop count.
     */
    public class StopSummaryViewHolder extends RecyclerView.ViewHolder {

        CustomTextView stopCountText, etaSummaryText;

        public StopSummaryViewHolder(View itemView) {
            super(itemView);
            stopCountText = (CustomTextView) itemView.findViewById(R.id.txt_stop_count);
            etaSummaryText = (CustomTextView) itemView.findViewById(R.id.txt_eta_and_distance_summary);
        }
    }

    /**
     * Needs both values positive, so zero or a negative value in either one shows the NA text.
     * Above 10 km the distance has no decimals, otherwise at most one: 12.6 gives 13 and 3.46
     * gives 3.5. DecimalFormat uses the default locale's decimal separator.
     */
    protected void bindSummary(StopSummaryViewHolder stopSummaryViewHolder, int minutes, double distanceKm) {
        DecimalFormat df = new DecimalFormat("##.#");
        DecimalFormat df2 = new DecimalFormat("##");
        if (minutes > 0 && distanceKm > 0) {
            if (distanceKm > 10)
                stopSummaryViewHolder.etaSummaryText.setText(String.format(context.getString(R.string.journey_duration_and_distance),
                        minutes, df2.format(distanceKm)));
            else
                stopSummaryViewHolder.etaSummaryText.setText(String.format(context.getString(R.string.journey_duration_and_distance),
                        minutes, df.format(distanceKm)));
            stopSummaryViewHolder.etaSummaryText.setTextColor(ContextCompat.getColor(context, R.color.white));
        } else {
            // Grey out both "NA" placeholders
            String naText = String.format(context.getString(R.string.journey_duration_and_distance), "NA", "NA");
            Spannable wordtoSpan = new SpannableString(naText);
            // The span offsets are fixed at characters 0-1 and 9-10, so they line up with the two
            // NA values only while the resource text keeps them there.
            wordtoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimaryTextDisabled)), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            wordtoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimaryTextDisabled)), 9, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            stopSummaryViewHolder.etaSummaryText.setText(wordtoSpan);
        }
    }

    protected void styleBlueBullet(TimelineViewHolder holder) {
        holder.bulletView.setBackground(ContextCompat.getDrawable(context, R.drawable.publicbus_stop_bullet_blue));
        // The cast requires the bullet's parent to be a RelativeLayout; blue and yellow bullets
        // are 16 dp across, black ones 8 dp.
        RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) holder.bulletView.getLayoutParams());
        layoutParams.height = ScreenMetrics.fromContext(activity).dpToPx(16);
        layoutParams.width = ScreenMetrics.fromContext(activity).dpToPx(16);
        holder.bulletView.setLayoutParams(layoutParams);
    }

    protected void styleYellowBullet(TimelineViewHolder holder) {
        holder.bulletView.setBackground(ContextCompat.getDrawable(context, R.drawable.yellow_circle));
        RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) holder.bulletView.getLayoutParams());
        layoutParams.height = ScreenMetrics.fromContext(activity).dpToPx(16);
        layoutParams.width = ScreenMetrics.fromContext(activity).dpToPx(16);
        holder.bulletView.setLayoutParams(layoutParams);
    }

    protected void styleBlackBullet(TimelineViewHolder holder) {
        holder.bulletView.setBackground(ContextCompat.getDrawable(context, R.drawable.publicbus_stop_bullet_black));
        RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) holder.bulletView.getLayoutParams());
        layoutParams.height = ScreenMetrics.fromContext(activity).dpToPx(8);
        layoutParams.width = ScreenMetrics.fromContext(activity).dpToPx(8);
        holder.bulletView.setLayoutParams(layoutParams);
    }

    /**
     * The separator goes with the lower line group, so it is hidden and shown with it, while the
     * upper line helpers leave it alone.
     */
    protected void hideLowerLine(TimelineViewHolder holder) {
        holder.lowerLineMain.setVisibility(View.GONE);
        holder.lowerLineView.setVisibility(View.GONE);
        holder.separator.setVisibility(View.GONE);
    }

    protected void showLowerLine(TimelineViewHolder holder) {
        holder.lowerLineMain.setVisibility(View.VISIBLE);
        holder.lowerLineView.setVisibility(View.VISIBLE);
        holder.separator.setVisibility(View.VISIBLE);
    }

    protected void hideUpperLine(TimelineViewHolder holder) {
        holder.upperLineMain.setVisibility(View.GONE);
        holder.upperLineView.setVisibility(View.GONE);
    }

    protected void showUpperLine(TimelineViewHolder holder) {
        holder.upperLineMain.setVisibility(View.VISIBLE);
        holder.upperLineView.setVisibility(View.VISIBLE);
    }
}
