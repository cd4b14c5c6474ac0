/*
 * Manages a SQLite database called "Search Cache" at schema version 5 that holds one Destination
 * table of place records keyed by poiid. A version upgrade and every open both drop the table and
 * rebuild it through onCreate, so no rows survive from one opening of the database to the next.
 */
package se.pridatra.android.client.searchbar;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SearchCacheHelper extends SQLiteOpenHelper {

	public SearchCacheHelper(Context context) {
		super(context, "Search Cache", null, 5);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		 // poiid is the primary key, so a second row with the same poiid is rejected unless the
		 // insert asks to replace it; timestamp is NULL unless a value is given.
		 db.execSQL("CREATE TABLE Destination (" + "suggest_icon_1 INT, "
                 + "name TEXT, " + "lat FLOAT, " + "lon FLOAT, "
                 + "country TEXT, " + "region TEXT, " + "city TEXT, "
                 + "citypart TEXT, " + "postalcode INTEGER, "
                 + "streetname TEXT, " + "intentaction TEXT, "
                 + "poiid INT PRIMARY KEY, " + "streetnr INT, "
                 + "timestamp TIMESTAMP DEFAULT NULL" + ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
		System.out.println("Upgrading");
        db.execSQL("DROP TABLE IF EXISTS Destination");
        onCreate(db);
	}

	// The cache table is recreated empty every time the database is opened
	@Override
	public void onOpen(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS Destination");
        onCreate(db);
	}
}
