/*
 * Shows the place categories from the static TreeItem tables as a list you can browse two levels
 * deep. A chosen category, or typed text, goes into the search flow inherited from
 * LocalSearchBaseActivity. openCategory is the only state that the click handler, showCategories
 * and onBackPressed share: it is null at the top level and holds the opened category one level
 * down. A tap at the top level on a category with children opens it, and any other tap starts a
 * category search. Back from a sub-level returns to the top level instead of leaving the screen.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.core.model.SearchCategory;
import se.pridatra.model.Page;
import se.pridatra.model.TreeItem;

/**
 * Place search: the category tree, and a box for a typed search. A category with sub-categories
 * opens them, headed by an entry for the whole category; any other category is searched near the
 * place given with putPage, along the route (alongRoute extra) or near the current position.
 */
public class FindPlacesActivity extends LocalSearchBaseActivity {

	/**
	 * Holds the rows of whichever level is showing; showCategories replaces its whole content each
	 * time.
	 */
	private CompositeAdapter<TreeItem> adapter;

	private EditText queryInput;

	/**
	 * The category whose sub-categories are listed, or null for the top level.
	 */
	private TreeItem openCategory;

	/**
	 * Search near this place instead of the current position.
	 */
	public static void putPage(Intent intent, Page page) {
		// Only forwards to putDestinationExtra, so the page travels in the intent's extras and
		// must be added before the screen is started.
		putDestinationExtra(intent, page);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the base class is not ready, the layout is never set and the adapter stays null, so
		// nothing below may run.
		if (!checkReady())
			return;

		setContentView(R.layout.activity_find_places);
		setTitle(getString(R.string.BUTTON_PLACES));

		ListView listView = (ListView) findViewById(android.R.id.list);
		adapter = new CompositeAdapter<TreeItem>(this, R.layout.composite_list_item_level_1_with_icon);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TreeItem item = adapter.getItem(position);
				// Children open only at the top level. Inside an opened category every row starts
				// a search, including the entry for the whole category and any sub-category with
				// children of its own, so browsing never goes deeper than one level.
				if (openCategory == null && item.children != null && item.children.length > 0) {
					showCategories(item);
				} else {
					startSearch(new SearchCategory(item));
				}
			}
		});

		queryInput = (EditText) findViewById(R.id.find_places_query);
		// Any editor action runs the search, whatever the actionId or key event, and is reported
		// as handled.
		queryInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				searchQuery();
				return true;
			}
		});
		findViewById(R.id.find_places_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchQuery();
			}
		});

		// Starts at the top level, which also sets openCategory to null.
		showCategories(null);
	}

	/**
	 * Lists the top-level categories (in the server's order when it sent one), or the
	 * sub-categories of parent headed by an entry for all of parent.
	 */
	private void showCategories(TreeItem parent) {
		openCategory = parent;
		ArrayList<TreeItem> list = new ArrayList<TreeItem>();
		if (parent == null) {
			// The ordered list is used only when it has at least one entry; an empty ordered array
			// falls back to items, and when both are null the list stays empty.
			TreeItem[] top = TreeItem.ordered != null && TreeItem.ordered.length > 0 ? TreeItem.ordered : TreeItem.items;
			if (top != null) {
				for (int i = 0; i < top.length; i++) {
					// Hidden items and the tree's primary item never appear at the top level.
					if (!top[i].hidden && top[i] != TreeItem.primary) {
						list.add(top[i]);
					}
				}
			}
		} else {
			// The copy (titled for the whole category) needs the tree's primary item.
			list.add(TreeItem.primary != null ? parent.copy() : parent);
			// Sub-categories are filtered on hidden only and keep their order; parent.children
			// must be non-null, which the click handler ensures by opening only items whose
			// children array has entries.
			for (int i = 0; i < parent.children.length; i++) {
				if (!parent.children[i].hidden) {
					list.add(parent.children[i]);
				}
			}
		}
		// Clearing first keeps rows of the previous level from lingering, and notifyDataSetChanged
		// makes the list redraw with the new rows.
		adapter.clearItems();
		adapter.addList(list);
		adapter.notifyDataSetChanged();
	}

	private void searchQuery() {
		String query = queryInput.getText().toString().trim();
		// Blank or whitespace-only text does nothing: the keyboard stays up and no search screen
		// opens.
		if (query.length() == 0) {
			return;
		}
		ClientUtils.hideKeyboard(this);
		openDestinationSelect(query);
	}

	@Override
	public void onBackPressed() {
		// Back at a sub-level only shows the top level again; the screen is left only from the top
		// level.
		if (openCategory != null) {
			showCategories(null);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!restarting && checkReady())
			return;
	}
}
