/*
 * Builds the settings screen at run time. addSwitches turns each row of a label and field-name
 * table into a check box, bound by reflection to a public boolean field of the Settings singleton,
 * and addButton adds buttons that open the sub-screens. SettingsActivity shares addSwitches with
 * SettingsMapActivity, which passes its own table. Each toggle writes the field at once and asks
 * Settings to schedule a save, so there is no separate save step.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.core.ColorPalette;
import se.pridatra.core.Settings;
import se.pridatra.support.Services;

/**
 * The app's settings: one check box per switch of the stored settings, and the way to the map and
 * speed alert settings. Every change is saved at once.
 */
public class SettingsActivity extends BaseActivity {

	/**
	 * Label and Settings field of each switch. "voiceGuidance" holds the night colours and
	 * "debugMode" the muted sound, as the guidance screen uses them.
	 */
	static final Object[][] SWITCHES = { { R.string.SETTINGS_NIGHT_COLOURS, "voiceGuidance" },
			{ R.string.SETTINGS_MUTE, "debugMode" }, { R.string.SETTINGS_AUTO_ZOOM, "autoZoom" },
			{ R.string.SETTINGS_SHOW_LANES, "showLanes" }, { R.string.SETTINGS_SHOW_SPEED_LIMIT, "showSpeedLimit" },
			{ R.string.SETTINGS_CONFIRM_EXIT, "confirmExit" } };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkReady()) {
			return;
		}
		setContentView(R.layout.activity_settings);
		setTitle(R.string.BUTTON_SETTINGS);
		LinearLayout container = (LinearLayout) findViewById(R.id.settings_container);
		addSwitches(this, container, SWITCHES);

		addButton(container, R.string.SETTINGS_MAP, SettingsMapActivity.class);
		addButton(container, R.string.SETTINGS_SPEED_ALERTS, SettingsSpeedAlertsActivity.class);
	}

	private void addButton(LinearLayout container, int label, final Class<?> target) {
		// Inflated with the container as parent but not attached, so the button gets the
		// container's layout parameters and is added explicitly below.
		Button button = (Button) getLayoutInflater().inflate(R.layout.composite_styled_button, container, false);
		button.setText(label);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ActivityIntents.startActivity(SettingsActivity.this, ActivityIntents.createIntent(SettingsActivity.this, target));
			}
		});
		container.addView(button);
	}

	/**
	 * Adds a check box for each boolean Settings field named in the table.
	 */
	static void addSwitches(BaseActivity activity, LinearLayout container, Object[][] switches) {
		// Each row is an Integer label resource and a public field name; a row of another shape,
		// an unknown name or a non-boolean field throws inside the try and is only logged, so that
		// row is skipped and the rest still appear.
		final Settings settings = Settings.getInstance();
		for (Object[] entry : switches) {
			try {
				final Field field = Settings.class.getField((String) entry[1]);
				CheckBox box = new CheckBox(activity);
				box.setText((Integer) entry[0]);
				// The box starts from the stored value, and because this happens before the
				// listener is attached, it neither writes back nor saves.
				box.setChecked(field.getBoolean(settings));
				box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton button, boolean checked) {
						try {
							// The write goes to the shared settings object, so any other code
							// reading the field sees the change at once.
							field.setBoolean(settings, checked);
						} catch (IllegalAccessException e) {
							Services.logger.error("Setting not stored", e);
							// When the write fails, both the palette change and the save are
							// skipped.
							return;
						}
						// Only this field does more than store a value: it swaps the global
						// palette at once and sets its enabled flag.
						if (field.getName().equals("voiceGuidance")) {
							ColorPalette.colors = checked ? ColorPalette.alternateColors : ColorPalette.defaultColors;
							ColorPalette.enabled = checked;
						}
						// Every successful toggle asks for a save; nothing is saved on leaving the
						// screen.
						settings.scheduleSave();
					}
				});
				container.addView(box);
			} catch (Exception e) {
				Services.logger.error("Unknown setting " + entry[1], e);
			}
		}
	}
}
