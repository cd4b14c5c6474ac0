/*
 * Defines the names of the services table and its columns and creates that table. SQLiteOpenHelper
 * calls onCreate when the database file is first created, and onUpgrade when DATABASE_VERSION is
 * higher than the version stored in the file.
 */
package se.pridatra.android.client.n;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ServicesDbHelper extends SQLiteOpenHelper {

	public static final String SERVICES_TABLE = "services";
	public static final String SERVICES_COLUMN_ID = "_id";
	public static final String SERVICES_COLUMN_TYPE = "type";
	public static final String SERVICES_COLUMN_IDENTIFIER = "identifier";
	public static final String SERVICES_COLUMN_NAME = "name";
	public static final String SERVICES_COLUMN_DESCRIPTION = "description";
	public static final String SERVICES_COLUMN_YES = "yes";
	public static final String SERVICES_COLUMN_NO = "no";
	public static final String SERVICES_COLUMN_DATA = "data";
	public static final String DATABASE_NAME = "services.db";
	/**
	 * Raising this number makes onUpgrade run on existing installs, and onUpgrade discards every
	 * stored row.
	 */
	public static final int DATABASE_VERSION = 1;
	
	public ServicesDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Only type is declared not null. Identifier has no unique constraint; duplicates are kept
		// out only by the lookup in ServicesDataSource.insert.
		String prefLocalization = "create table "
			+ SERVICES_TABLE + "(" + SERVICES_COLUMN_ID + " integer primary key autoincrement, "
			+ SERVICES_COLUMN_TYPE + " integer not null, "
			+ SERVICES_COLUMN_IDENTIFIER + " text,"
			+ SERVICES_COLUMN_NAME + " text,"
			+ SERVICES_COLUMN_DESCRIPTION + " text,"
			+ SERVICES_COLUMN_YES + " text,"
			+ SERVICES_COLUMN_NO + " text,"
			+ SERVICES_COLUMN_DATA + " text"
			+ ");";
		database.execSQL(prefLocalization);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The table is dropped and created again, so every row is lost on upgrade.
		db.execSQL("DROP TABLE IF EXISTS " + SERVICES_TABLE);
		onCreate(db);
	}

}
