/*
 * Stores notices in a local SQLite table and reads them back as Notice objects. A caller
 * constructs it, then opens it, either with open or with openAsync and a listener. After that it
 * calls insert, clear or getAll, and finally close. The database field is shared by these methods:
 * insert and clear use it directly and need an open database first, while getAll returns an empty
 * list when the database is not open yet.
 */
package se.pridatra.android.client.n;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import se.pridatra.model.Notice;

public class ServicesDataSource {

	/**
	 * Null until open or the background open task assigns it; the task writes it from a worker
	 * thread.
	 */
	private SQLiteDatabase database;
	private ServicesDbHelper helper;
	
	private DatabaseErrorListener listener = null;

	/**
	 * The order matters because readRow reads by position: index 0 is the id and index 7 is data.
	 */
	private String[] columns = {
			ServicesDbHelper.SERVICES_COLUMN_ID, ServicesDbHelper.SERVICES_COLUMN_TYPE,
			ServicesDbHelper.SERVICES_COLUMN_IDENTIFIER, ServicesDbHelper.SERVICES_COLUMN_NAME,
			ServicesDbHelper.SERVICES_COLUMN_DESCRIPTION, ServicesDbHelper.SERVICES_COLUMN_YES,
			ServicesDbHelper.SERVICES_COLUMN_NO, ServicesDbHelper.SERVICES_COLUMN_DATA
	};

	public ServicesDataSource(Context context) {
		helper = new ServicesDbHelper(context);
	}

	public void open() throws android.database.SQLException {
		database = helper.getWritableDatabase();
	}
	
	/**
	 * Returns at once and replaces any earlier listener. The listener hears the outcome on the
	 * main thread once the open finishes.
	 */
	public void openAsync(DatabaseErrorListener listener) {
		this.listener = listener;
		new OpenDatabaseTask().execute();
	}

	public void close() {
		helper.close();
	}

	/**
	 * Deletes every row; the database must already be open.
	 */
	public void clear() {
		database.delete(ServicesDbHelper.SERVICES_TABLE, null, null);
	}

	/**
	 * Rows are deduplicated by identifier. If a row with this title already exists, nothing
	 * changes, even when its other fields differ.
	 */
	public void insert(Notice notice) {
		Cursor existingCursor = database.query(ServicesDbHelper.SERVICES_TABLE, columns, ServicesDbHelper.SERVICES_COLUMN_IDENTIFIER + " = ?", new String[] { String.valueOf(notice.title) }, null, null, null);
		if (!existingCursor.moveToFirst()) {
			ContentValues values = new ContentValues();
			values.put(ServicesDbHelper.SERVICES_COLUMN_TYPE, notice.type);
			values.put(ServicesDbHelper.SERVICES_COLUMN_IDENTIFIER, notice.title);
			values.put(ServicesDbHelper.SERVICES_COLUMN_NAME, notice.text);
			values.put(ServicesDbHelper.SERVICES_COLUMN_DESCRIPTION, notice.extra);
			values.put(ServicesDbHelper.SERVICES_COLUMN_YES, notice.detail);
			values.put(ServicesDbHelper.SERVICES_COLUMN_NO, notice.subtitle);
			values.put(ServicesDbHelper.SERVICES_COLUMN_DATA, notice.code);
			// insert returns -1 on failure; the failure is only logged, never thrown.
			long result = database.insert(ServicesDbHelper.SERVICES_TABLE, null, values);
			if (result == -1) {
				Log.w("ServicesDataSource", "Failed to insert service");
			}
		}
		existingCursor.close();
	}

	public List<Notice> getAll() {
		List<Notice> result = new ArrayList<Notice>();
		// This guard lets callers ask for rows before the asynchronous open has completed.
		if (database == null || !database.isOpen()) {
			return result;
		}
		Cursor cursor = database.query(ServicesDbHelper.SERVICES_TABLE, columns, null, null, null, null, null);
		// On an empty table moveToFirst fails and isAfterLast is true, so the loop is skipped and
		// an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Notice notice = readRow(cursor);
			result.add(notice);
			cursor.moveToNext();
		}
		cursor.close();
		return result;
	}

	/**
	 * Column 0, the id, is not read, and type is narrowed to short. The data column is put back
	 * into code, the field that insert stored it from.
	 */
	private Notice readRow(Cursor cursor) {
		int type = cursor.getInt(1);
		String identifier = cursor.getString(2);
		String name = cursor.getString(3);
		String description = cursor.getString(4);
		String yes = cursor.getString(5);
		String no = cursor.getString(6);
		String data = cursor.getString(7);
		Notice notice = new Notice((short)type, identifier, name, description, yes, no);
		notice.code = data;
		return notice;
	}
	
	private class OpenDatabaseTask extends AsyncTask<Void, Void, Throwable> {

		@Override
		protected Throwable doInBackground(Void... params) {
			try {
				// Any Throwable, errors included, is caught and handed to onPostExecute instead of
				// ending the worker thread.
				database = helper.getWritableDatabase();
			} catch (Throwable e) {
				return e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Throwable result) {
			// Runs on the main thread and passes null on success, so the listener is called on
			// every outcome.
			notifyError(result);
		}
		
		protected void notifyError(Throwable error) {
			if (listener != null) {
				listener.onError(error);
			}
		}
	}

}
