/*
 * Binds nearby routes into bus cards that show the route name, sign, distance to the nearby stop
 * and operator. Tapping a card sends the route id, that route's current stop index and the filter
 * flag to the OnChooseBusFragmentListener that the context must implement. setRoutes replaces the
 * routes and the filter flag together and redraws every row.
 */
package com.bridalor.app.choosebus;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bridalor.app.Model.NearbyRouteModel;
import com.bridalor.app.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class NearbyRouteAdapter extends RecyclerView.Adapter {
	/**
	 * Passed through unchanged to onStopSelected for each tap.
	 */
	private boolean filterEnabled;
	ArrayList<NearbyRouteModel> routes;
	Context context;
	/**
	 * Shared by all holders of this adapter, so an accepted tap on any card blocks taps on every
	 * card for 200 ms.
	 */
	boolean clickBlocked;
	private LayoutInflater inflater;

	public NearbyRouteAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getItemCount() {
		// Before setRoutes is called the list is null, which shows as an empty list.
		return routes != null ? routes.size() : 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return createRouteViewHolder(viewGroup, i);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
		bindRoute((NearbyRouteViewHolder) viewHolder, i);
	}

	public void bindRoute(NearbyRouteViewHolder viewHolder, int i) {
		viewHolder.routeNameView.setText(routes.get(i).getName());
		viewHolder.routeAddressView.setText(String.format(context
				.getString(R.string.fromto_format), routes.get(i).getSign()));
		// The distance is rounded to whole metres before the unit is chosen. For example, 2468.4
		// becomes 2468, which is shown as "2.5" km, while 999.6 becomes 1000 and also uses
		// kilometres.
		if (Math.round(routes.get(i).getNearbyDistance()) >= 1000) {
			DecimalFormat df1 = new DecimalFormat("##.#");
			double distanceKm = Math.round(routes.get(i).getNearbyDistance()) / 1000.0;
			viewHolder.stopDistanceView.setText(String.format(context
					.getString(R.string.stop_distance_km_format), df1.format(distanceKm)));
		} else {
			viewHolder.stopDistanceView.setText(String.format(context
					.getString(R.string.stop_distance_meter_format), Math
					.round(routes.get(i).getNearbyDistance())));
		}
		viewHolder.operatorNameView.setText(routes.get(i).getOperator());
		// Only the last card shows the separator; recycled views are reset to GONE for every other
		// position.
		if (i == routes.size() - 1) {
			viewHolder.separatorView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.separatorView.setVisibility(View.GONE);
		}
	}

	public NearbyRouteViewHolder createRouteViewHolder(ViewGroup viewGroup, int i) {
		final View view = inflater.inflate(R.layout.list_item_bus_card,
				viewGroup, false);
		return new NearbyRouteViewHolder(view, context);
	}

	public void setRoutes(ArrayList<NearbyRouteModel> routes, boolean filterEnabled) {
		this.routes = routes;
		this.filterEnabled = filterEnabled;
		notifyDataSetChanged();
	}

	public ArrayList<NearbyRouteModel> getRoutes() {
		return routes;
	}

	class NearbyRouteViewHolder extends RecyclerView.ViewHolder implements
			View.OnClickListener {
		TextView routeNameView;
		TextView routeAddressView;
		TextView stopDistanceView;
		TextView operatorNameView;
		View separatorView;
		Context context;
		private ChooseBusFragment.OnChooseBusFragmentListener listener;

		public NearbyRouteViewHolder(View itemView, Context context) {
			super(itemView);
			itemView.setOnClickListener(this);
			this.context = context;
			routeNameView = (TextView) itemView.findViewById(R.id.txtBusNumber);
			routeAddressView = (TextView) itemView
					.findViewById(R.id.txtRouteAddress);
			stopDistanceView = (TextView) itemView
					.findViewById(R.id.txtStopDistance);
			operatorNameView = (TextView) itemView
					.findViewById(R.id.txtOperatorName);
			separatorView = (View) itemView
					.findViewById(R.id.horizontal_separator);
			// The context must implement OnChooseBusFragmentListener, otherwise this cast throws a
			// ClassCastException when the holder is created.
			listener = (ChooseBusFragment.OnChooseBusFragmentListener) context;
		}

		public void onClick(View view) {
			view.setSoundEffectsEnabled(false);
			// A tap is handled only when no tap was accepted in the last 200 ms. The flag is
			// cleared by a delayed runnable posted to a Handler on the current thread.
			if (!clickBlocked) {
				clickBlocked = true;
				view.setSoundEffectsEnabled(true);
				// The position is looked up again at click time, so the route matches the current
				// list even after rows have moved.
				int position = getAdapterPosition();
				NearbyRouteModel routeModel = getRoutes().get(position);
				if (routeModel != null) {
					int currentIndex = routeModel.getCurrentStopIndex();
					listener.onStopSelected(routeModel.getRouteId(),
							currentIndex, filterEnabled);
				}
				new Handler().postDelayed(new Runnable() {
					public void run() {
						clickBlocked = false;
					}
				}, 200);
			}
		}
	}
}
