/*
 * Lists a route's stops from the stop after passedStopIndex to the end. It marks the current stop
 * and draws the timeline line ends for the first and last stops. Row positions map to route stop
 * indices by adding passedStopIndex plus one. A tap on any stop other than the current one records
 * it as the destination and reports it with the latest ETA.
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

import com.bridalor.app.Model.EtaModel;
import com.bridalor.app.Model.RouteModel;
import com.bridalor.app.Model.Stop;
import com.bridalor.app.R;

public class RouteStopAdapter extends StopAdapterBase {
	private RouteModel route;
	private EtaModel eta;
	/**
	 * Shared by all holders of this adapter, so an accepted tap blocks taps on every row for 200
	 * ms.
	 */
	private boolean clickBlocked;
	private LayoutInflater inflater;

	public RouteStopAdapter(RouteModel route, Context context, Activity activity) {
		super(context, activity);
		this.route = route;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getItemCount() {
		// Counts the stops after the passed index; for example, 10 stops with passed index 2 give
		// 7 rows, covering stops 3 to 9.
		int stops = route.getStops().size();
		int passedStopIndex = route.getPassedStopIndex();
		return stops - passedStopIndex - 1;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
		StopViewHolder stopViewHolder = (StopViewHolder) viewHolder;
		int stopOffset = route.getPassedStopIndex();
		// offsetPosition plus one is the route stop index; for example, with passed index 2, row 0
		// shows stop 3.
		int offsetPosition = i + stopOffset;
		Stop stop = route.getStops().get(offsetPosition + 1);
		stopViewHolder.destinationText.setText(stop.getName());
		boolean isCurrentStop = false, isPreviousStop = false;
		if (offsetPosition + 1 == route.getCurrentStopIndex())
			isCurrentStop = true;
		// Stops before the current one get dimmed text; this happens only when passedStopIndex
		// lies more than one below the current index.
		if (offsetPosition + 1 < route.getCurrentStopIndex())
			isPreviousStop = true;
		// The first-stop flag is true only for stop index 0, which appears only when
		// passedStopIndex is -1.
		bindStopState(stopViewHolder, (offsetPosition + 1 == 0),
				offsetPosition + 1 == route.getStops().size() - 1,
				isCurrentStop, isPreviousStop);
	}

	/**
	 * Stores the ETA for the next tap without redrawing; until an ETA arrives, taps report null.
	 */
	public void setEta(EtaModel model) {
		this.eta = model;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		final View view = inflater.inflate(R.layout.publicbus_stop_item,
				viewGroup, false);
		return new StopViewHolder(view, context);
	}

	public class StopViewHolder extends TimelineViewHolder implements
			View.OnClickListener {
		private ChooseDestinationFragment.ChooseDestinationListener listener;

		public StopViewHolder(View view, Context context) {
			super(view);
			view.setOnClickListener(this);
			listener = (ChooseDestinationFragment.ChooseDestinationListener) context;
		}

		@Override
		public void onClick(View view) {
			view.setSoundEffectsEnabled(false);
			if (!clickBlocked) {
				clickBlocked = true;
				view.setSoundEffectsEnabled(true);
				// Uses the same position-to-stop mapping as onBindViewHolder. Tapping the current
				// stop reports nothing but still starts the 200 ms block. The destination index is
				// written to the route before the listener is called.
				int relativeOffset = route.getPassedStopIndex() + 1;
				int currentPosition = getAdapterPosition();
				int offsetPosition = currentPosition + relativeOffset;
				if (offsetPosition != route.getCurrentStopIndex()) {
					if (listener != null) {
						route.setDestinationStopIndex(relativeOffset
								+ getAdapterPosition());
						listener.onStopSelected(offsetPosition, eta);
					}

				}
				new Handler().postDelayed(new Runnable() {
					public void run() {
						clickBlocked = false;
					}
				}, 200);
			}
		}
	}

	/**
	 * The current stop gets a title, a blue bullet and a grey background; other stops get a black
	 * bullet and the stop_background drawable. That drawable replaces the white colour set just
	 * before it. The first stop hides its upper line and the last stop hides its lower line; for a
	 * single stop the first-stop case applies.
	 */
	private void bindStopState(StopViewHolder holder, boolean isFirstStop,
			boolean isLastStop, boolean isCurrentStop, boolean isPreviousStop) {
		if (isCurrentStop) {
			holder.currentStopTitle.setVisibility(View.VISIBLE);
			styleBlueBullet(holder);
			holder.itemView.setBackground(null);
			holder.itemView.setBackgroundColor(ContextCompat.getColor(context,
					R.color.grey_dark));
		} else {
			holder.currentStopTitle.setVisibility(View.GONE);
			styleBlackBullet(holder);
			holder.itemView.setBackgroundColor(Color.WHITE);
			holder.itemView.setBackground(ContextCompat.getDrawable(context,
					R.drawable.stop_background));
		}
		if (isFirstStop) {
			hideUpperLine(holder);
			showLowerLine(holder);
		} else if (isLastStop) {
			showUpperLine(holder);
			hideLowerLine(holder);
		} else {
			showUpperLine(holder);
			showLowerLine(holder);
		}
		if (isPreviousStop) {
			holder.destinationText.setTextColor(ContextCompat.getColor(context,
					R.color.white_transparent));
		} else {
			holder.destinationText.setTextColor(ContextCompat
					.getColor(context, R.color.white));
		}
	}

}
