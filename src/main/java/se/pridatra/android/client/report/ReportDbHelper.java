/*
 * Creates and versions the SQLite file holding the single reports table. The column-name constants
 * are shared with ReportDataSource, which builds its queries and column list from them.
 */
package se.pridatra.android.client.report;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReportDbHelper extends SQLiteOpenHelper
{

	// Database fields
	public static final String TABLE_REPORTS = "reports";
	/**
	 * Named _id and declared autoincrement, so new rows get increasing ids that are not reused
	 * after deletes.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_LAT = "lat";
	public static final String COLUMN_LON = "lon";
	public static final String COLUMN_MESSAGE = "message";
	public static final String COLUMN_TIMESTAMP = "timestamp";
	public static final String COLUMN_OSMID = "osmid";
	public static final String COLUMN_SENT = "sent";
	public static final String COLUMN_HEADERID = "headerid";
	public static final String COLUMN_SPEEDLIMIT = "speedlimit";
	private static final String DATABASE_NAME = "reports.db";
	/**
	 * Raising this runs onUpgrade on existing installs.
	 */
	private static final int DATABASE_VERSION = 1;
	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " + TABLE_REPORTS + "(" + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_TYPE
			+ " integer not null, " + COLUMN_LAT + " float," + COLUMN_LON + " float," + COLUMN_MESSAGE + " text," + COLUMN_TIMESTAMP + " BIGINT," + COLUMN_OSMID
			+ " integer," + COLUMN_SENT + " boolean," + COLUMN_HEADERID + " integer," + COLUMN_SPEEDLIMIT + " integer);";

	public ReportDbHelper(final Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase database)
	{
		database.execSQL(DATABASE_CREATE);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		// Upgrades drop the table and every stored report in it, then recreate it empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_REPORTS);
		onCreate(db);
	}

}
