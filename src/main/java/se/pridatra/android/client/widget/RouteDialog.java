/*
 * A ProgressDialog whose only addition is setWalking, which picks the dialog icon.
 */
package se.pridatra.android.client.widget;

import android.app.ProgressDialog;
import android.content.Context;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

/**
 * The progress dialog shown while a route waits for a position: spinner, message and a
 * "continue" button; its icon tells driving from walking.
 */
public class RouteDialog extends ProgressDialog {

	private boolean walking = false;

	public RouteDialog(Context context) {
		super(context);
	}

	public RouteDialog(Context context, int theme) {
		super(context, theme);
	}

	public void setWalking(boolean walking) {
		this.walking = walking;
		// The pedestrian icon is used for walking and the car icon otherwise.
		setIcon(walking ? R.drawable.pedestrian : R.drawable.my_trips_car_private);
	}
}
