/*
 * Fills a spinner with an off entry followed by one entry per alert value for the unit now in use,
 * and stores the chosen position in Settings.uiTheme. The spinner position and the stored value
 * are the same number, so the entries must stay in this order: off first, then the value array in
 * its own order.
 */
package se.pridatra.android.client.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.core.Settings;
import se.pridatra.util.Util;

/**
 * The speed alert: how far over the speed limit the alert sounds, or off. The choice is stored as
 * a position in Settings.uiTheme, 0 meaning off and n meaning the n-th value of the alert values
 * for the unit in use (the speed notification offers the same list).
 */
public class SettingsSpeedAlertsActivity extends BaseActivity {

	// SpeedWarner's margin at position n: n steps of 5 km/h, or of 4.8 km/h (3 mph) in imperial units.
	public static int[] kmhAlertValues = { 5, 10, 15, 20, 25, 30 };
	/**
	 * Has the same length as kmhAlertValues, so a position chosen under one unit stays in range
	 * under the other.
	 */
	public static int[] mphAlertValues = { 3, 6, 9, 12, 15, 18 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkReady()) {
			return;
		}
		setContentView(R.layout.activity_settings_speed_alerts);
		setTitle(R.string.SETTINGS_SPEED_ALERTS);

		final Settings settings = Settings.getInstance();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);
		adapter.add(Util.getString(705));
		boolean imperial = settings.isImperialUnits();
		int[] values = imperial ? mphAlertValues : kmhAlertValues;
		// With imperial units, positions 1 to 6 read "+ 3 " to "+ 18 " followed by the unit text;
		// position 0 is the off entry.
		String unit = Util.getString(imperial ? 143 : 144);
		for (int speed : values) {
			adapter.add("+ " + speed + " " + unit);
		}

		Spinner spinner = (Spinner) findViewById(R.id.speed_alert_spinner);
		spinner.setAdapter(adapter);
		// A stored value outside 0 to count-1 is ignored, so the spinner shows its default first
		// entry.
		if (settings.uiTheme >= 0 && settings.uiTheme < adapter.getCount()) {
			spinner.setSelection(settings.uiTheme);
		}
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner also reports its initial selection once it is laid out; the
				// comparison keeps that report from scheduling a save when nothing changed.
				if (settings.uiTheme != position) {
					settings.uiTheme = position;
					settings.scheduleSave();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
}
