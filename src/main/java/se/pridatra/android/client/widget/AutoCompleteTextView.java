/*
 * Suggestions come from RecentHistory, read when setCacheId or refreshSuggestions is called. A
 * country change only drops the adapter, so the field shows nothing until refreshSuggestions runs
 * again. Duplicates are removed as the list is built.
 */
package se.pridatra.android.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Vector;

import se.pridatra.model.ItemTable;
import se.pridatra.model.RecentHistory;

/**
 * A search field that suggests what was searched before in the same field: the entries of the
 * recent-history bucket given as its cache id (the ids AddCacheContainer stores under). Changing
 * the country clears the suggestions until they are refreshed.
 */
public class AutoCompleteTextView extends android.widget.AutoCompleteTextView {

	/**
	 * -1 means no bucket; refreshSuggestions then sets an empty adapter.
	 */
	private int cacheId = -1;
	private ItemTable country;

	public AutoCompleteTextView(Context context) {
		super(context);
		// A threshold of 1 shows suggestions after the first typed character.
		setThreshold(1);
	}

	public AutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setThreshold(1);
	}

	public void setCacheId(int cacheId) {
		this.cacheId = cacheId;
		refreshSuggestions();
	}

	public void setCountry(ItemTable country) {
		// This is a reference comparison, so setting the same table again keeps the current
		// suggestions.
		if (country != this.country) {
			this.country = country;
			// The null adapter clears the dropdown; it stays empty until refreshSuggestions is
			// called.
			setAdapter((ArrayAdapter<String>) null);
		}
	}

	/**
	 * Reloads the suggestions from the history bucket, newest first.
	 */
	public void refreshSuggestions() {
		ArrayList<String> values = new ArrayList<String>();
		if (cacheId >= 0) {
			Vector bucket = RecentHistory.INSTANCE.getBucket(cacheId);
			if (bucket != null) {
				for (int i = 0; i < bucket.size(); i++) {
					// String.valueOf turns a null element into the text "null".
					String value = String.valueOf(bucket.elementAt(i));
					// Keeps only the first occurrence of each value, so bucket order is preserved.
					if (!values.contains(value)) {
						values.add(value);
					}
				}
			}
		}
		setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, values));
	}
}
