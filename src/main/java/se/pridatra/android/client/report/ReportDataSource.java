/*
 * Reads and writes reports in a local SQLite table and keeps a cached count of unsent reports in
 * ReportPrefs. The database field stays null until open() or openAsync succeeds, and most
 * accessors return an empty or neutral result while it is closed. Every change and most reads
 * refresh the unsent count, so the preference reflects the table after each operation. Rows map to
 * Report objects through the columns array, whose order readReport relies on.
 */
package se.pridatra.android.client.report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import se.pridatra.android.client.loader.CalendarTime;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Report;

public class ReportDataSource
{
	/**
	 * Null until opened; shared with the background task that opens it.
	 */
	private SQLiteDatabase database;
	private ReportDbHelper dbHelper;
	private ReportPrefs prefs = null;
	private ErrorListener listener = null;
	// Database fields
	private final String[] columns =
	{ ReportDbHelper.COLUMN_ID, ReportDbHelper.COLUMN_TYPE, ReportDbHelper.COLUMN_LAT, ReportDbHelper.COLUMN_LON, ReportDbHelper.COLUMN_MESSAGE,
			ReportDbHelper.COLUMN_TIMESTAMP, ReportDbHelper.COLUMN_OSMID, ReportDbHelper.COLUMN_SENT, ReportDbHelper.COLUMN_HEADERID, ReportDbHelper.COLUMN_SPEEDLIMIT };

	public ReportDataSource(final Context context)
	{
		dbHelper = new ReportDbHelper(context);
		prefs = ReportPrefs.getInstance(context);
	}

	/**
	 * Opens on the calling thread, which may create or upgrade the database, and then stores the
	 * initial unsent count.
	 */
	public void open() throws SQLException
	{
		database = dbHelper.getWritableDatabase();
		prefs.saveUnsent(countUnsent());
	}

	public void close()
	{
		// The count is saved only while the connection is still usable, and the helper is closed
		// in either case.
		if (database != null && database.isOpen())
		{
			prefs.saveUnsent(countUnsent());
		}
		dbHelper.close();
	}

	public boolean isOpen()
	{
		return database != null && database.isOpen();
	}

	/**
	 * Opens in the background; the listener is called on completion with null on success or with
	 * the caught Throwable.
	 */
	public void openAsync(final ErrorListener listener)
	{
		this.listener = listener;
		new OpenDatabaseTask().execute();
	}

	/**
	 * Inserts or updates a report by its id. It expects an open database and does no open check of
	 * its own.
	 */
	public void saveReport(final Report report)
	{
		final ContentValues values = new ContentValues();
		values.put(ReportDbHelper.COLUMN_TYPE, report.getType());
		values.put(ReportDbHelper.COLUMN_LAT, report.getPosition().latitude);
		values.put(ReportDbHelper.COLUMN_LON, report.getPosition().longitude);
		values.put(ReportDbHelper.COLUMN_MESSAGE, report.getMessage());
		values.put(ReportDbHelper.COLUMN_TIMESTAMP, report.getTimeStamp().getMillis());
		values.put(ReportDbHelper.COLUMN_OSMID, report.getLabelIndex());
		// The sent flag is stored as 1 or 0; readReport treats any nonzero value as sent.
		values.put(ReportDbHelper.COLUMN_SENT, report.isSent() ? 1 : 0);
		values.put(ReportDbHelper.COLUMN_HEADERID, report.getSubLabelIndex());
		values.put(ReportDbHelper.COLUMN_SPEEDLIMIT, report.getValue());

		// Checks whether a row with this id exists to choose between insert and update.
		final Cursor cursor = database.query(ReportDbHelper.TABLE_REPORTS, columns, ReportDbHelper.COLUMN_ID + " = " + report.getId(), null, null, null, null);
		if (!cursor.moveToFirst())
		{
			// insert
			final long insertId = database.insert(ReportDbHelper.TABLE_REPORTS, null, values);
			if (insertId == -1)
			{
				Log.w("ReportDataSource", "Failed to insert report");
			}
		}
		else
		{
			final int count = database.update(ReportDbHelper.TABLE_REPORTS, values, ReportDbHelper.COLUMN_ID + " = " + report.getId(), null);
			if (count == -1)
			{
				Log.w("ReportDataSource", "Failed to update report");
			}
		}
		cursor.close();
		prefs.saveUnsent(countUnsent());
	}

	public boolean deleteReport(final int id)
	{
		if (database == null || !database.isOpen())
		{
			return false;
		}
		final int count = database.delete(ReportDbHelper.TABLE_REPORTS, ReportDbHelper.COLUMN_ID + " = " + id, null);
		prefs.saveUnsent(countUnsent());
		// False when the database is closed or no row had this id.
		return (count > 0);
	}

	public List<Report> getReports(final boolean unsentOnly)
	{
		final List<Report> reports = new ArrayList<Report>();
		if (database == null || !database.isOpen())
		{
			return reports;
		}
		prefs.saveUnsent(countUnsent());
		// With unsentOnly the query keeps only rows whose sent is 0; otherwise every row is
		// returned.
		final Cursor cursor = database.query(ReportDbHelper.TABLE_REPORTS, columns, unsentOnly ? ReportDbHelper.COLUMN_SENT + " = 0" : null, null, null, null, null);

		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped.
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			final Report report = readReport(cursor);
			reports.add(report);
			cursor.moveToNext();
		}
		cursor.close();
		return reports;
	}

	public int countUnsent()
	{
		if (database == null || !database.isOpen())
		{
			// Returns 0 while closed, which also writes 0 to prefs when called through close or
			// open paths.
			return 0;
		}
		final Cursor cursor = database.rawQuery("SELECT count(*) from reports where sent = 0", null);
		final int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
		cursor.close();
		return count;
	}

	public Report getReport(final int id)
	{
		if (database == null || !database.isOpen())
		{
			return null;
		}
		prefs.saveUnsent(countUnsent());
		// Returns null when closed or when no row has this id.
		final Cursor cursor = database.query(ReportDbHelper.TABLE_REPORTS, columns, ReportDbHelper.COLUMN_ID + " = " + id, null, null, null, null);
		Report report = null;
		if (cursor.moveToFirst())
		{
			report = readReport(cursor);
		}
		cursor.close();
		return report;
	}

	private Report readReport(final Cursor cursor)
	{
		final int id = cursor.getInt(0);
		final int type = cursor.getInt(1);
		// Coordinates come back as float, matching the float fields GeoPoint is built from.
		final float lat = cursor.getFloat(2);
		final float lon = cursor.getFloat(3);
		final String message = cursor.getString(4);
		final long timeStamp = cursor.getLong(5);
		final int osmId = cursor.getInt(6);
		final int sent = cursor.getInt(7);
		final int headerId = cursor.getInt(8);
		final int speedLimit = cursor.getInt(9);

		final Report report = new Report(id, type);
		report.setPosition(new GeoPoint(lat, lon));
		report.setMessage(message);
		report.setTimeStamp(new CalendarTime(timeStamp));
		report.setSent(sent != 0);
		report.setLabelIndex(osmId);
		report.setSubLabelIndex(headerId);
		report.setValue(speedLimit);
		return report;
	}

	/**
	 * Opens the database off the UI thread; any Throwable is returned rather than thrown, so
	 * onPostExecute can report it.
	 */
	private class OpenDatabaseTask extends AsyncTask<Void, Void, Throwable>
	{
		@Override
		protected Throwable doInBackground(final Void... params)
		{
			try
			{
				database = dbHelper.getWritableDatabase();
				return null;
			}
			catch (final Throwable t)
			{
				return t;
			}
		}

		@Override
		protected void onPostExecute(final Throwable t)
		{
			if (t == null)
			{
				// Runs on the UI thread once the background open finishes; the unsent count is
				// refreshed only if the open worked.
				prefs.saveUnsent(countUnsent());
			}
			if (listener != null)
			{
				listener.onError(t);
			}
		}
	}
}
