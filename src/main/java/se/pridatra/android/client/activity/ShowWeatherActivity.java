/*
 * Requests a weather forecast for the position passed in the intent and shows each forecast entry
 * as a title with an icon as the replies arrive. onEvent runs on the request thread, so it adds
 * entries to a shared list under a lock and signals uiHandler. The handler appends the new entries
 * to the layout only while the screen is resumed and closes the progress dialog. The screen
 * finishes as soon as it is paused.
 */
package se.pridatra.android.client.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.util.CachedBitmap;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.model.GeoPoint;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;

public class ShowWeatherActivity extends BaseActivity implements MessageListener {

    private boolean								resumed;
	private ArrayList<ForecastItem>				forecasts;
	/**
	 * Index of the first forecast not yet turned into a view; only the UI thread reads and changes
	 * it.
	 */
	private int									nextForecast;
	/**
	 * Created with no explicit looper, so it runs its messages on the thread that constructs the
	 * activity, the UI thread.
	 */
	Handler										uiHandler					= new Handler() {

																				@Override
																				public void handleMessage(Message msg) {
																					if( resumed ) {
																						addForecastViews();
																					}
																					hideProgress();
																				}
																			};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		if( !checkReady() ) return;

		float pos[] = getIntent().getFloatArrayExtra("position");

		setContentView(R.layout.activity_show_weather);

		GeoPoint p = new GeoPoint(pos[0], pos[1]);

		forecasts = new ArrayList<ForecastItem>();

		// The request is given the display width, the default text size and the foreground colour
		// without alpha.
		Request req = Request.weatherRequest(p, 5, getWindowManager().getDefaultDisplay().getWidth(), (int) new TextView(this).getTextSize(), ClientUtils
				.stripAlpha(getResources().getColor(R.color.COL_FG)), false, true, this);

		showProgress(null, getString(R.string.PROGRESSPOPUP_GETTING_WEATHER_INFORMATION), req);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if( restarting ) return;
		if( !checkReady() ) return;
		resumed = true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.resumed = false;
		// Leaving the screen ends it, so forecasts are never kept for a later resume.
		finish();
	}

	@Override
	public void onEvent(Request req, int code, Object args) {
		switch (code) {
		case 31:
			if( args != null ) {
				// The reply array holds the screen title at index 0, the item title at index 2 and
				// the icon at index 3.
				Object[] these = (Object[]) args;
				
				String descriptiveTitle 	= (String) these[0];
				String title 				= (String) these[2];
				CachedBitmap bitmap 		= (CachedBitmap) these[3];
				// The lock is needed because addForecastViews reads the list on the UI thread.
				synchronized (forecasts) {
					forecasts.add(new ForecastItem(title, bitmap));
				}
				
				if( descriptiveTitle != null ) {
					// onEvent runs on the request thread; the title is set on the UI thread.
					final String screenTitle = descriptiveTitle;
					runOnUiThread(new Runnable() {
						public void run() {
							setTitle(screenTitle);
						}
					});
				}
				
				// This asks the UI thread to show the new entry and close the progress dialog.
				uiHandler.sendEmptyMessage(0);
			}
			break;
		}
	}

	private void addForecastViews() {
		LayoutInflater vi = getLayoutInflater();

		LinearLayout forecast = (LinearLayout) findViewById(R.id.forecast);

		synchronized (forecasts) {
			// Starting at the first list position not yet handled means only forecasts not yet
			// shown are added.
			for( int i = nextForecast; i < forecasts.size(); i++ ) {
				ForecastItem item = forecasts.get(i);

				LinearLayout vg = (LinearLayout) vi.inflate(R.layout.composite_weather_item, null);

				if (item == null || item.getIcon() == null || item.getIcon().getBitmap() == null) {
					// An entry without a bitmap is skipped and still counted as handled, so it is
					// never retried.
					continue;
				}

				((TextView) vg.findViewById(R.id.headerTextView)).setText((item.getTitle()));
				((ImageView) vg.findViewById(R.id.weather_image)).setImageBitmap((item.getIcon().getBitmap()));

				forecast.addView(vg);
			}
			// For example, with 3 entries and nextForecast 1, positions 1 and 2 are added and
			// nextForecast becomes 3.
			nextForecast = forecasts.size();
		}
	}

	/**
	 * Container class for the forecast items
	 */
	private static class ForecastItem {
		private String title;
		private CachedBitmap icon;
		
		public ForecastItem(String title, CachedBitmap icon) {
			// Holds one forecast entry's title and icon for addForecastViews.
			this.title = title;
			this.icon = icon;
		}
		
		public String getTitle() {
			return this.title;
		}
		
		public CachedBitmap getIcon() {
			return this.icon;
		}
	}
}
