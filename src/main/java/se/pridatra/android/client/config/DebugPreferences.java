/*
 * Wraps the app's default SharedPreferences in a lazily created singleton for reading and writing
 * debug switches and debug connection settings. Every getter reads its key directly with a fixed
 * default (false for flags), so an unset key never fails. Setters share one editor and commit at
 * once. toString lists every stored entry for logging.
 */
package se.pridatra.android.client.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class DebugPreferences {

	/**
	 * Built from the application context by getInstance, so it does not hold on to the caller's
	 * activity.
	 */
	private static DebugPreferences instance;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	/**
	 * Synchronized so concurrent first calls cannot build two instances; only the first caller's
	 * context is ever used.
	 */
	public synchronized static DebugPreferences getInstance(Context ctx) {
		if (instance == null)
			instance = new DebugPreferences(ctx.getApplicationContext());
		return instance;
	}

	private DebugPreferences(Context ctx) {
		this.preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		// One editor is reused by every setter; each setter commits right after its put, so no
		// change is left pending between calls.
		this.editor = this.preferences.edit();
	}

	/**
	 * Master switch; the per-area getters below read their own keys and do not consult it.
	 */
	public boolean isDebugEnabled() {
		return this.preferences.getBoolean("wisepilot.debug", false);
	}

	public void setDebugEnabled(boolean enabled) {
		this.editor.putBoolean("wisepilot.debug", enabled).commit();
	}

	public boolean isGuidanceDebugEnabled() {
		return this.preferences.getBoolean("wisepilot.debug.guidance", false);
	}

	public boolean isPurchaseDebugEnabled() {
		return this.preferences.getBoolean("wisepilot.debug.purchase", false);
	}

	public boolean isMemoryDebugEnabled() {
		return this.preferences.getBoolean("wisepilot.debug.memory", false);
	}
	
	public boolean isNetworkDebugEnabled() {
		return this.preferences.getBoolean("wisepilot.debug.network", false);
	}
	
	public boolean isFpsDebugEnabled() {
		return this.preferences.getBoolean("wisepilot.debug.fps", false);
	}
	
	public boolean isRouteDebugEnabled() {
		return this.preferences.getBoolean("wisepilot.debug.route",	false);
	}
	
	public boolean isSoundDebugEnabled() {
		return this.preferences.getBoolean("wisepilot.debug.sound", false);
	}

	public boolean isHomeLayoutDebugEnabled() {
		return this.preferences.getBoolean("wisepilot.debug.home_layout", false);
	}

	public boolean isMapDebugEnabled() {
		return this.preferences.getBoolean("wisepilot.debug.map", false);
	}

	public boolean isGeneralDebugEnabled() {
		return this.preferences.getBoolean("wisepilot.debug.general", false);
	}

	public boolean isTrafficDebugEnabled(){
		return this.preferences.getBoolean("wisepilot.debug.traffic", false);
	}

	public boolean isNotificationDebugEnabled(){
		return this.preferences.getBoolean("wisepilot.debug.notification", false);
	}

	public boolean isAdsDebugEnabled(){
		return this.preferences.getBoolean("wisepilot.debug.ads", false);
	}

	public boolean isSuggestionsDebugEnabled(){
		return this.preferences.getBoolean("wisepilot.debug.suggestions", false);
	}

	public void setIpAddress(String ipAddress) {
		this.editor.putString("wisepilot.debug.ip_address", ipAddress).commit();
	}

	public void setPort(int port) {
		this.editor.putInt("wisepilot.debug.port", port).commit();
	}

	/**
	 * Returns "localhost" when no address is stored; getPort likewise falls back to 28474.
	 */
	public String getIpAddress() {
		return this.preferences.getString("wisepilot.debug.ip_address", "localhost");
	}

	public int getPort() {
		return this.preferences.getInt("wisepilot.debug.port", 28474);
	}

	/**
	 * The value is stored as a string and parsed here. An unset key gives 1, and a non-numeric
	 * stored string makes parseInt throw NumberFormatException.
	 */
	public int getNotificationSeverity() {
		String severity = this.preferences.getString("wisepilot.debug.notifications.severity","1");
		return Integer.parseInt(severity);
	}

	/**
	 * Same parsing as the severity getter, with a default of 0.
	 */
	public int getNotificationType() {
		String severity = this.preferences.getString("wisepilot.debug.notifications.type","0");
		return Integer.parseInt(severity);
	}

	public String getNotificationFlowText() {
		return this.preferences.getString("wisepilot.debug.notifications.flow_text","");
	}
	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		// Sorted map with a single "default" entry, so every line is prefixed with it; for
		// example, a key k holding true prints as default.k=true.
		Map<String, SharedPreferences> map = new TreeMap<String, SharedPreferences>();
		map.put("default", preferences);
		
		for (String key : map.keySet()) {
			SharedPreferences prefs = map.get(key);
			if (prefs != null) {
				Map<String, ?> prefsMap = prefs.getAll();
				if (prefsMap != null && prefsMap.size() > 0) {
					for (String name : prefsMap.keySet()) {
						if (prefsMap.get(name) != null) {
							sb.append(key).append('.').append(name)
									.append('=')
									.append(prefsMap.get(name).toString())
									.append("\n");
						} else {
							sb.append(key).append('.').append(name)
									.append('=').append("null\n");
						}
					}
				} else {
					// A preference set with no entries prints the single line default=empty.
					sb.append(key).append('=').append("empty\n");
				}
			} else {
				sb.append("null\n");
			}

			// Each group ends with a blank line.
			sb.append('\n');
		}

		return sb.toString();
	}
}
