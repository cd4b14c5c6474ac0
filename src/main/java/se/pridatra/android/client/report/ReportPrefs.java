/*
 * Process-wide singleton over the "reportPrefs" SharedPreferences file that stores the last report
 * location, a timestamp and the unsent report count. One shared editor is reused for every write,
 * and each write commits at once.
 */
package se.pridatra.android.client.report;

import android.content.Context;
import android.content.SharedPreferences;

import se.pridatra.model.GeoPoint;

public class ReportPrefs
{
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private static ReportPrefs instance = null;

	public synchronized static ReportPrefs getInstance(final Context context)
	{
		if (instance == null)
		{
			// Holds the application context rather than the caller's, so no activity is kept alive
			// by the singleton.
			instance = new ReportPrefs(context.getApplicationContext());
		}
		return instance;
	}

	private ReportPrefs(final Context context)
	{
		prefs = context.getSharedPreferences("reportPrefs", Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	public void saveLocation(final GeoPoint location)
	{
		editor.putFloat("report.location.lat", location.latitude);
		editor.putFloat("report.location.lon", location.longitude);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	public GeoPoint getLocation()
	{
		// Before any save this returns the point 0, 0.
		final float lat = prefs.getFloat("report.location.lat", 0.0f);
		final float lon = prefs.getFloat("report.location.lon", 0.0f);
		return new GeoPoint(lat, lon);
	}

	public void saveTimestamp(final long timestamp)
	{
		editor.putLong("report.timestamp", timestamp).commit();
	}

	public long getTimestamp()
	{
		// -1 means no timestamp has been saved.
		return prefs.getLong("report.timestamp", -1l);
	}

	public void saveUnsent(final int unsent)
	{
		editor.putInt("report.unsent", unsent).commit();
	}

	public int getUnsent()
	{
		return prefs.getInt("report.unsent", 0);
	}

}
