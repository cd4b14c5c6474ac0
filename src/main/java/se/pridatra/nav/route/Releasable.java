/*
 * Lets RouteData.clear drop a segment's point data before discarding it.
 */
package se.pridatra.nav.route;

public interface Releasable {
	public void release ();
}
