/*
 * Holds a category tree item's code and name for a local search; both are read once, when the
 * category is built.
 */
package se.pridatra.core.model;

import se.pridatra.model.TreeItem;

/**
 * A place category to search for, taken from an item of the category tree: its code goes to the
 * server as the category number of a local search, its name is the search text when no query is
 * typed and the title of the result screen.
 */
public class SearchCategory {

	/**
	 * The category code (the search's "cn" parameter).
	 */
	public int activeRequests;

	private String name;

	/**
	 * Reads item immediately, so a null item throws NullPointerException here, and later changes
	 * to the item are not seen.
	 */
	public SearchCategory(TreeItem item) {
		this.activeRequests = item.code;
		this.name = item.getName();
	}

	/**
	 * @return the category name
	 */
	public String dispatchResponse() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
