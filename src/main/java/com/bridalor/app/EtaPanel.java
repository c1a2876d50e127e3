/*
 * Fills a bus arrival card from ETA models: bindViews looks up the card's views first, then
 * showLoadingState shows a blinking loading text until displayEta, bindEtaModel or displayNextEta
 * switches to the time layout. Arrival strings are parsed to a Calendar and shown as a 12-hour
 * clock time with a separate AM/PM label, or as the due text while the bus counts as arriving.
 * bindEtaModel posts one delayed runnable on the handler to switch between clock and due text at
 * the right moment, and onStop drops any that is pending. The calendars and formatted strings are
 * kept in fields so those runnables can show them later.
 */
package com.bridalor.app;

import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridalor.app.Model.EtaModel;
import com.bridalor.app.Model.NextEtaModel;
import com.bridalor.app.Utils.AppUtils;
import com.bridalor.app.Utils.CustomTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class EtaPanel extends CardBaseFragment {
    /**
     * The Z letter takes a numeric offset such as +0700; a string in another form throws
     * ParseException, which each caller catches.
     */
    protected static final SimpleDateFormat isoDateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");   // ISO 8601 date with time zone offset
    /**
     * Gives the 12-hour clock with a dot, so 14:05 formats as 2.05; the AM/PM label is worked out
     * separately from HOUR_OF_DAY.
     */
    protected static final SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("h.mm");
    /**
     * Set only when an arrival string parses; a failed parse leaves the previous value in place.
     */
    protected Calendar arrivalCalendar;
    /**
     * Null when the model has no previous arrival, when it fails to parse, or for a scheduled
     * ETA.
     */
    protected Calendar prevArrivalCalendar;
    LinearLayout naLayout, timetableBox;
    LinearLayout scheduleEtaLayout;
    RelativeLayout realTimeEtaLayout;
    TextView etaNaText;
    TextView timeText;
    CustomTextView minutesView;
    CustomTextView hoursView;
    CustomTextView minView;
    CustomTextView hourView;
    CustomTextView amPmText;
    CustomTextView busArrivalText;
    CustomTextView loadingEtaText;
    /**
     * Kept so timeRunnable can put the clock text back after the due text replaced it.
     */
    String arrivalTimeString;
    String amPmString;
    public TextView busNumberView;
    public CustomTextView routeSignView;
    public TextView operatorNameView;
    private ImageView etaTypeIcon;
    /**
     * Posts the two runnables; scheduleRefresh removes both before posting, so at most one is
     * pending at a time.
     */
    private Handler handler = new Handler();
    /**
     * Switches the card to the due text. It fires once and only does anything while isAdded()
     * holds.
     */
    private Runnable dueRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                showDueText();
            }
        }
    };

    /**
     * Puts the clock time back once the arriving window has passed. It fires once and only does
     * anything while isAdded() holds.
     */
    private Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                showTimeText();
            }
        }
    };

    /**
     * Checks the current image first so an unchanged icon is not set again.
     */
    private void showRealTimeIcon() {
        if (!AppUtils.isImageResource(getActivity(), etaTypeIcon, R.drawable.ic_rt_icon)) {
            etaTypeIcon.setImageResource(R.drawable.ic_rt_icon);
        }
    }

    private void showScheduledIcon() {
        if (!AppUtils.isImageResource(getActivity(), etaTypeIcon, R.drawable.ic_sc_icon)) {
            etaTypeIcon.setImageResource(R.drawable.ic_sc_icon);
        }
    }

    private void hideNaLayout() {
        naLayout.setVisibility(View.GONE);
        if (etaNaText.getVisibility() != View.GONE) {
            etaNaText.setVisibility(View.GONE);
        }
    }

    /**
     * Empties the AM/PM label, since the due text carries no period.
     */
    private void showDueText() {
        timeText.setText(getString(R.string.due_eta));
        amPmText.setText("");
    }

    private void showTimeText() {
        timeText.setText(arrivalTimeString);
        amPmText.setText(amPmString);
    }

    /**
     * Prev arrival is parsed only for real-time ETAs. A missing or unreadable value clears the
     * field, so isArrivingNow uses only the window around the arrival.
     */
    private void parsePrevArrival(EtaModel eta) {
        if (eta.getPrevArrivalTime() != null) {
            try {
                Date prevArrivalDate = isoDateParser.parse(eta.getPrevArrivalTime());
                prevArrivalCalendar = Calendar.getInstance();
                prevArrivalCalendar.setTime(prevArrivalDate);
            } catch (ParseException e) {
                e.printStackTrace();
                prevArrivalCalendar = null;
            }
        } else {
            prevArrivalCalendar = null;
        }
    }

    /**
     * Cancels both runnables, then posts at most one. While the bus is arriving, timeRunnable is
     * set to restore the clock a minute past arrival; for a later arrival, dueRunnable is set for
     * a minute before it; an arrival already past and outside the window posts nothing. With
     * arrival 300 s away and interval 60 s, the bus is not arriving, so the due text is posted
     * after 300000 - 60000 = 240000 ms.
     */
    private void scheduleRefresh(int arrivalInterval) {
        handler.removeCallbacks(timeRunnable);
        handler.removeCallbacks(dueRunnable);
        if (isArrivingNow(arrivalCalendar, prevArrivalCalendar, arrivalInterval)) {
            // For example, a secondsBetween result of 30 gives 30000 + 60000 = 90000 ms before the
            // clock text returns.
            long delay = (AppUtils.secondsBetween(Calendar.getInstance().getTime(), arrivalCalendar.getTime()) * 1000L) + 60000L;  // delay 1 minute more
            handler.postDelayed(timeRunnable, delay);
        } else if (arrivalCalendar.after(Calendar.getInstance())) {
            // A bus that has already gone gets no due text.
            long delay = (AppUtils.secondsBetween(Calendar.getInstance().getTime(), arrivalCalendar.getTime()) * 1000L) - 60000L;  // delay 1 minute before real arrival time to show due text
            // A delay below zero makes postDelayed run the runnable as soon as the handler gets to
            // it.
            handler.postDelayed(dueRunnable, delay);
        }
    }

    /**
     * Hides both ETA layouts and starts the blink on the loading text; showArrivalText later
     * replaces that text.
     */
    protected void showLoadingState() {
        naLayout.setVisibility(View.VISIBLE);
        if (etaNaText.getVisibility() != View.VISIBLE) {
            etaNaText.setVisibility(View.VISIBLE);
        }

        if (scheduleEtaLayout.getVisibility() != View.GONE) {
            scheduleEtaLayout.setVisibility(View.GONE);
        }

        if (realTimeEtaLayout.getVisibility() != View.GONE) {
            realTimeEtaLayout.setVisibility(View.GONE);
        }

        loadingEtaText.setText(getString(R.string.loading));
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                R.anim.blink_loading_eta);
        loadingEtaText.startAnimation(myFadeInAnimation);
    }

    /**
     * Must run before any other method here, since they all use these fields; it also starts the
     * loading blink.
     */
    protected void bindViews(LinearLayout busPanel) {
        busNumberView = (TextView) busPanel.findViewById(R.id.txtBusNumber);
        operatorNameView = (TextView) busPanel.findViewById(R.id.txtOperatorName);
        routeSignView = (CustomTextView) busPanel.findViewById(R.id.txt_route_sign);
        operatorNameView = (TextView) busPanel.findViewById(R.id.txtOperatorName);
        etaNaText = (TextView) busPanel.findViewById(R.id.eta_na);
        timetableBox = (LinearLayout) busPanel.findViewById(R.id.timetable_box);

        realTimeEtaLayout = (RelativeLayout) busPanel.findViewById(R.id.realTime_eta_layout);
        scheduleEtaLayout = (LinearLayout) busPanel.findViewById(R.id.schedule_eta_layout);
        etaTypeIcon = (ImageView) busPanel.findViewById(R.id.image_eta_type);
        naLayout = (LinearLayout) busPanel.findViewById(R.id.na_layout);
        busArrivalText = (CustomTextView) busPanel.findViewById(R.id.txt_bus_arrival);
        timeText = (TextView) busPanel.findViewById(R.id.time);
        amPmText = (CustomTextView) busPanel.findViewById(R.id.time_period_pm_am);
        minutesView = (CustomTextView) busPanel.findViewById(R.id.txtMinutes);
        hoursView = (CustomTextView) busPanel.findViewById(R.id.txtHour);
        minView = (CustomTextView) busPanel.findViewById(R.id.min);
        hourView = (CustomTextView) busPanel.findViewById(R.id.hour);
        loadingEtaText = (CustomTextView) busPanel.findViewById(R.id.loading_eta);

        Animation myFadeInAnimation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(),
                R.anim.blink_loading_eta);
        loadingEtaText.startAnimation(myFadeInAnimation);
    }

    /**
     * A null model leaves the card unchanged.
     */
    protected void displayEta(EtaModel etaModel) {
        if (etaModel != null) {
            bindEtaModel(etaModel);
        }
    }

    /**
     * Shows the real-time icon and the stop-arrival label; unlike bindEtaModel it neither checks
     * for due text nor schedules a refresh, and a runnable posted by an earlier bind stays
     * pending.
     */
    protected void displayNextEta(NextEtaModel nextEtaModel) {
        hideNaLayout();

        if (realTimeEtaLayout.getVisibility() != View.GONE) {
            realTimeEtaLayout.setVisibility(View.GONE);
        }

        if (scheduleEtaLayout.getVisibility() != View.VISIBLE) {
            scheduleEtaLayout.setVisibility(View.VISIBLE);
        }

        busArrivalText.setText(getString(R.string.eta_stop_arrival));

        timeText.setTextColor(ContextCompat.getColor(getContext(), R.color.normal_green));

        Date arrivalDate = null;
        String arrivalTime;

        try {
            // If parsing fails, arrivalTimeString keeps its previous value and the texts below are
            // not touched.
            arrivalDate = isoDateParser.parse(nextEtaModel.getNextArrivalTime());
            arrivalTime = hourMinuteFormat.format(arrivalDate.getTime());
            arrivalTimeString = arrivalTime;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        showRealTimeIcon();

        if (arrivalDate != null) {
            arrivalCalendar = Calendar.getInstance();
            arrivalCalendar.setTime(arrivalDate);

            int hr = arrivalCalendar.get(Calendar.HOUR_OF_DAY);
            amPmString = "";
            // HOUR_OF_DAY runs 0 to 23, so one of the two branches sets the label each time; 14
            // gives PM.
            if (hr >= 0 && hr < 12) {
                amPmString = "AM";
            } else if (hr >= 12) {
                amPmString = "PM";
            }
            timeText.setText(arrivalTimeString);
            amPmText.setText(amPmString);
        }

    }

    /**
     * The first check is symmetric, so the arrival counts when it lies within arrivalInterval
     * seconds of now on either side; when a previous arrival is known, it also counts if
     * secondsBetween from that arrival to now is between 0 and the interval. With interval 60, an
     * arrival 45 s away counts as arriving, while one 90 s away does not unless the previous
     * arrival qualifies.
     */
    protected boolean isArrivingNow(Calendar arrivalTime, Calendar prevArrivalTime, int arrivalInterval) {

        boolean isArrivingNow = false;
        long secondsFromArrival = AppUtils.secondsBetween(Calendar.getInstance().getTime(), arrivalTime.getTime());
        boolean isArrivingNowLatest = -arrivalInterval <= secondsFromArrival && secondsFromArrival <= arrivalInterval;
        if (prevArrivalTime == null) {
            isArrivingNow = isArrivingNowLatest;
        } else {
            long secondsFromPrevArrival = AppUtils.secondsBetween(prevArrivalTime.getTime(), Calendar.getInstance().getTime());
            isArrivingNow = (0 <= secondsFromPrevArrival && secondsFromPrevArrival <= arrivalInterval) || isArrivingNowLatest;
        }

        return isArrivingNow;
    }

    /**
     * Order matters: prevArrivalCalendar is set before isArrivingNow reads it, and the scheduled
     * branch clears it so a value from an earlier real-time model is not reused.
     */
    protected void bindEtaModel(EtaModel etaModel) {
        hideNaLayout();

        if (realTimeEtaLayout.getVisibility() != View.GONE) {
            realTimeEtaLayout.setVisibility(View.GONE);
        }

        if (scheduleEtaLayout.getVisibility() != View.VISIBLE) {
            scheduleEtaLayout.setVisibility(View.VISIBLE);
        }

        busArrivalText.setText(getString(R.string.eta_bus_arrival));

        if (etaModel.isRealTime()) {
            showRealTimeIcon();
            timeText.setTextColor(ContextCompat.getColor(getContext(), R.color.normal_green));
            parsePrevArrival(etaModel);
        } else {
            showScheduledIcon();
            timeText.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            prevArrivalCalendar = null;
        }

        Date arrivalDate = null;
        String arrivalTime;

        try {
            arrivalDate = isoDateParser.parse(etaModel.getArrivalTime());
            arrivalTime = hourMinuteFormat.format(arrivalDate.getTime());
            arrivalTimeString = arrivalTime;
        } catch (ParseException e) {
            e.printStackTrace();
        }


        // Without a parsed date the texts and timers from the last bind stay as they were.
        if (arrivalDate != null) {
            arrivalCalendar = Calendar.getInstance();
            arrivalCalendar.setTime(arrivalDate);
            int hr = arrivalCalendar.get(Calendar.HOUR_OF_DAY);
            amPmString = "";
            if (hr >= 0 && hr < 12) {
                amPmString = "AM";
            } else if (hr >= 12) {
                amPmString = "PM";
            }

            if (isArrivingNow(arrivalCalendar, prevArrivalCalendar, etaModel.getIsArrivingInterval())) {
                timeText.setText(R.string.due_eta);
                amPmText.setText("");
            } else {
                timeText.setText(arrivalTimeString);
                amPmText.setText(amPmString);
            }
            // Uses the same interval as the check above, so the posted runnable matches the text
            // just shown: clock restore when due, due text otherwise.
            scheduleRefresh(etaModel.getIsArrivingInterval());
        }

    }


    /**
     * Drops pending runnables so no text changes while the fragment is stopped.
     */
    @Override
    public void onStop() {
        handler.removeCallbacks(dueRunnable);
        handler.removeCallbacks(timeRunnable);
        super.onStop();
    }

    /**
     * Clears the loading text's animation and shows the stop or bus arrival label in that same
     * view.
     */
    protected void showArrivalText(boolean isInTimetable) {
        loadingEtaText.setAnimation(null);
        if (isInTimetable) {
            loadingEtaText.setText(getString(R.string.eta_stop_arrival));
        } else {
            loadingEtaText.setText(getString(R.string.eta_bus_arrival));
        }
    }

}
