/*
 * Reuses the SettingsActivity layout and its addSwitches helper with a table of map-display
 * fields, then adds one check box that is not bound to a Settings field. That offline-maps switch
 * reads and writes HybridSettings instead, and saves right after every change.
 */
package se.pridatra.android.client.activity;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.hybrid.HybridSettings;

/**
 * What the map shows: traffic, landmarks, waypoints and the compass, and whether the offline maps
 * ("My maps") are used. A list screen passes the name of its result list in "listName", which is
 * shown as the subtitle.
 */
public class SettingsMapActivity extends BaseActivity {

	/**
	 * Same row shape as SettingsActivity.SWITCHES: a label resource, then the name of a public
	 * boolean field of Settings.
	 */
	static final Object[][] SWITCHES = { { R.string.SETTINGS_SHOW_TRAFFIC, "showTraffic" },
			{ R.string.SETTINGS_SHOW_LANDMARKS, "showLandmarks" }, { R.string.SETTINGS_SHOW_WAYPOINTS, "showWaypoints" },
			{ R.string.SETTINGS_SHOW_COMPASS, "showCompass" } };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkReady()) {
			return;
		}
		setContentView(R.layout.activity_settings);
		setTitle(R.string.SETTINGS_MAP);
		// Without the extra, no subtitle is set.
		String listName = getIntent().getStringExtra("listName");
		if (listName != null) {
			setSubtitle(listName);
		}
		LinearLayout container = (LinearLayout) findViewById(R.id.settings_container);
		SettingsActivity.addSwitches(this, container, SWITCHES);

		CheckBox hybrid = new CheckBox(this);
		hybrid.setText(R.string.HYBRID_SETTINGS_TITLE);
		// The state is set before the listener is attached, so showing it causes no save.
		hybrid.setChecked(HybridSettings.isEnabled());
		hybrid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// Written and saved together here, whereas the Settings switches only schedule a
				// save.
				HybridSettings.setEnabled(checked);
				HybridSettings.save();
			}
		});
		container.addView(hybrid);
	}
}
