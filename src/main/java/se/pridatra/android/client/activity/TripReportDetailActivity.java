/*
 * Asks the server for one trip by id and fills the detail views when the answer arrives. loadTrip
 * starts the request behind a progress dialog. onEvent receives the TripReport on the request's
 * thread, then moves to the UI thread to store it in trip and call showTrip. The edit button
 * passes the same TripId on to EditTripActivity. After a RESULT_OK return, the screen passes
 * RESULT_OK on to its own caller and loads the trip again.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.MapController;
import se.pridatra.model.TripReport;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.util.Util;

/**
 * One recorded trip (int extra "TripId"), loaded from the server: its type, date, start and end,
 * distance, average speed and remarks, with the trip drawn on a map. Edit opens EditTripActivity;
 * the trip is loaded again when it returns.
 */
public class TripReportDetailActivity extends BaseActivity implements MessageListener {

	/**
	 * -1 when the extra is missing, and it is sent to the server as it is.
	 */
	private int tripId;
	private TripReport trip;
	/**
	 * Created on the first showTrip and reused on every reload, so later loads only replace the
	 * route.
	 */
	private MapController mapController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkReady()) {
			return;
		}
		setContentView(R.layout.activity_tripreport_details);
		setTitle(R.string.MY_TRIPS);
		tripId = getIntent().getIntExtra("TripId", -1);

		((Button) findViewById(R.id.tripreport_edit_button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = ActivityIntents.createIntent(TripReportDetailActivity.this, EditTripActivity.class);
				// The id is passed as an int under the same key this screen reads.
				intent.putExtra("TripId", tripId);
				ActivityIntents.startActivity(TripReportDetailActivity.this, intent);
			}
		});
		loadTrip();
	}

	private void loadTrip() {
		Request request = Request.tripReportDetails(this, tripId);
		// The progress dialog is tied to the request and is closed in onEvent.
		showProgress(null, Util.getString(326), request);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK return reloads; a cancelled edit keeps what is shown.
		if (resultCode == RESULT_OK) {
			// Passes the change on, so the screen that opened this one also learns the trip was
			// edited.
			setResult(RESULT_OK);
			loadTrip();
		}
	}

	public void onEvent(Request request, int event, final Object data) {
		// Only this event code is handled, and its data is taken as a TripReport; other events
		// leave the progress dialog open.
		if (event != 62) {
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				hideProgress();
				trip = (TripReport) data;
				showTrip();
			}
		});
	}

	private void showTrip() {
		((ImageView) findViewById(R.id.tripreport_details_icon)).setImageResource(ClientUtils.getMyTripsIcon(trip.type));
		// Without a start time, the date view keeps its layout text.
		if (trip.startTime != null) {
			Date date = new Date(trip.startTime.getMillis());
			((TextView) findViewById(R.id.tripreport_details_date)).setText(ClientUtils.formatDate(this, date) + " "
					+ ClientUtils.formatTime(this, date));
		}
		((TextView) findViewById(R.id.tripreport_details_type)).setText(trip.typeLabel);
		((TextView) findViewById(R.id.tripreport_details_from)).setText(trip.startPoint != null ? trip.getStartLabel() : "");
		((TextView) findViewById(R.id.tripreport_details_to)).setText(trip.endPoint != null ? trip.getEndLabel() : "");
		((TextView) findViewById(R.id.tripreport_details_distance)).setText(Util.formatDistance(trip.distance, false));
		((TextView) findViewById(R.id.tripreport_details_speed)).setText(ClientUtils.formatSpeed(this, trip.speed, false, true));
		((TextView) findViewById(R.id.tripreport_details_remarks)).setText(trip.remarks != null && trip.remarks.length() > 0
				? trip.remarks : getString(R.string.NO_COMMENT_INFO));

		if (mapController == null) {
			mapController = MapController.create(this, (ViewGroup) findViewById(R.id.tripreport_map), false);
		}
		mapController.setRoute(trip);
	}
}
