/*
 * Lists fixed choice rows followed by the saved recent destinations, and turns a tap into either a
 * returned result or a further picker screen. The mode extra, set with setTargetMode or
 * setHomeMode before the start, decides the title and whether the current-location row exists.
 * onCreate records the number of fixed rows in fixedRows and keeps the recent pages in recent, so
 * a list position can be mapped back to a Page. Results go out through deliverResult or
 * pickDestination, and the screen closes through ActivityIntents.finishWithResults only when
 * delivery reports success.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Vector;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.EmptyHolder;
import se.pridatra.core.Settings;
import se.pridatra.model.Page;

/**
 * Picks the start or the destination of a trip (or the home place): my current location, a
 * saved place, a search, or one of the recent destinations. The pick goes back to the waiting
 * screen through the result receivers of the intent: a Page, or an EmptyHolder for my current
 * location.
 */
public class GetDestinationActivity extends BaseActivity
{
	/**
	 * The extra name always goes through extraKey, in both setters and in onCreate, so the key
	 * that is read is the one that was written.
	 */
	private static final String MODE_KEY = "getDestinationMode";
	private static final int MODE_FROM = 0;
	private static final int MODE_TO = 1;
	private static final int MODE_HOME = 2;

	/**
	 * Row numbers as laid out when the current-location row is present; in home mode a position is
	 * shifted by one before it is compared with them.
	 */
	private static final int ROW_CURRENT_LOCATION = 0;
	private static final int ROW_FAVOURITES = 1;
	private static final int ROW_SEARCH = 2;

	/**
	 * Parallel to the recent rows of the list: recent.get(i) is the page shown at position
	 * fixedRows + i.
	 */
	private final ArrayList<Page> recent = new ArrayList<Page>();
	/**
	 * Either 3, or 2 in home mode; positions from this value on are recent destinations.
	 */
	private int fixedRows;

	/**
	 * @param isDestination true to pick where to go, false where to start
	 */
	public static void setTargetMode(Intent intent, boolean isDestination)
	{
		intent.putExtra(extraKey(MODE_KEY), isDestination ? MODE_TO : MODE_FROM);
	}

	/**
	 * Picks the home place; my current location is not offered.
	 */
	public static void setHomeMode(Intent intent)
	{
		intent.putExtra(extraKey(MODE_KEY), MODE_HOME);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!checkReady())
		{
			return;
		}
		setContentView(R.layout.activity_get_destination);
		// An intent without the mode extra behaves as a destination pick.
		final int mode = getIntent().getIntExtra(extraKey(MODE_KEY), MODE_TO);
		setTitle(getString(mode == MODE_FROM ? R.string.GENERAL_FROM : mode == MODE_HOME ? R.string.GENERAL_HOME : R.string.GENERAL_TO));

		ArrayList<String> rows = new ArrayList<String>();
		if (mode != MODE_HOME)
		{
			rows.add(getString(R.string.GENERAL_MY_CURRENT_LOCATION));
		}
		rows.add(getString(R.string.BUTTON_FAVOURITES));
		rows.add(getString(R.string.BUTTON_FIND));
		fixedRows = rows.size();
		// The recent destinations are read once at creation, so later changes to the settings show
		// only when the screen is built again.
		Vector recentDestinations = Settings.getInstance().recentDestinations;
		for (int i = 0; i < recentDestinations.size(); i++)
		{
			Page page = (Page) recentDestinations.elementAt(i);
			recent.add(page);
			rows.add(page.getName());
		}

		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// without the current location row the fixed rows move up by one
				int row = mode == MODE_HOME ? position + 1 : position;
				// Recent rows are checked first, on the raw position. For example, in home mode
				// fixedRows is 2, so position 2 is recent.get(0), while position 1 becomes row 2
				// and opens the search.
				if (position >= fixedRows)
				{
					choose(recent.get(position - fixedRows));
				}
				else if (row == ROW_CURRENT_LOCATION)
				{
					// The empty holder stands for the current location; the screen stays open when
					// delivery fails.
					if (deliverResult(new EmptyHolder(), EmptyHolder.class))
					{
						ActivityIntents.finishWithResults(GetDestinationActivity.this);
					}
				}
				else if (row == ROW_FAVOURITES)
				{
					open(FavouritesActivity.class);
				}
				else if (row == ROW_SEARCH)
				{
					open(FindActivity.class);
				}
			}
		});
	}

	private void choose(Page page)
	{
		// The screen closes only when the page was accepted; otherwise it stays for another pick.
		if (pickDestination(page))
		{
			ActivityIntents.finishWithResults(this);
		}
	}

	/**
	 * Opens a screen that picks a place; it inherits the receivers, so its pick goes straight to
	 * the waiting screen and passes back through this one.
	 */
	private void open(Class<?> picker)
	{
		Intent intent = ActivityIntents.createIntent(this, picker);
		// The request code is always 0, and this class defines no onActivityResult of its own.
		ActivityIntents.startActivityForRequest(this, intent, 0);
	}
}
