/*
 * Decides whether routing from a position is possible with the hybrid map data, by searching for
 * road objects in a small box around the position. The answer is cached and recomputed at most
 * every 30 seconds unless the position jumps, and a hysteresis filter smooths it. updatePosition
 * lets callers supply a result directly, which also restarts the cache timer. Route finding and
 * applying are handed to the tile and map loaders.
 */
package se.pridatra.android.client;

import java.util.Vector;

import se.pridatra.android.hybrid.HybridMapManager;
import se.pridatra.android.hybrid.HybridSettings;
import se.pridatra.android.hybrid.MapLoader2;
import se.pridatra.android.hybrid.TileLoader;
import se.pridatra.model.BoundingBox;
import se.pridatra.model.GeoPoint;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Refreshable;
import se.pridatra.support.RouteFinder;
import se.pridatra.support.Services;

public class RoadChecker implements RouteFinder {

	/**
	 * A threshold of 1 flips on the first differing reading; a larger threshold would need that
	 * many differing readings in a row.
	 */
	private Hysteresis hysteresis = new Hysteresis(1);
	private GeoPoint lastPosition;
	private long lastCheckTime;

	@Override
	public boolean isActive() {
		return Application.isBuildSupported();
	}

	@Override
	public boolean isAvailable() {
		return HybridSettings.isEnabled();
	}

	@Override
	public boolean canRoute(GeoPoint position) {

		// A disabled hybrid setting or a null position gives false at once and leaves the cache
		// and the filter unchanged.
		if (HybridSettings.isEnabled() && position != null) {
			// re-check at most every 30 seconds unless the position moved more than 1000 units
			if (lastPosition == null || System.currentTimeMillis() - lastCheckTime > 30000 || position.distanceTo(lastPosition) > 1000) {
				lastPosition = new GeoPoint(position);
				lastCheckTime = System.currentTimeMillis();
				boolean can = hasRoadNear(position);
				hysteresis.update(can);
			}

			// Between re-checks the last filtered state is returned unchanged.
			return hysteresis.getState();
		} else {
			return false;
		}
	}

	private boolean hasRoadNear(GeoPoint position) {
		// Half-size of the search box in degrees, so the box is about 0.006 degrees high.
		float delta = 0.003f;
		float cos = Services.mathUtil.cosLatitude(position.latitude);
		float latDelta = delta;
		// Longitude is widened by 1 / cos(latitude) to cover similar ground; e.g. at cos 0.5 the
		// longitude half-size becomes 0.006.
		float lonDelta = delta / cos;
		BoundingBox bb = new BoundingBox(position.latitude - latDelta, position.longitude - lonDelta, position.latitude + latDelta, position.longitude + lonDelta);
		BoundingBox nearBB = new BoundingBox();
		Vector found = new Vector();
		HybridMapManager.getInstance().getRoadObjects(nearBB, bb, "Road", found, null, null, 0, 0, 0);
		return found.size() > 0;
	}

	public void updatePosition(GeoPoint position, boolean can) {
		lastPosition = new GeoPoint(position);
		lastCheckTime = System.currentTimeMillis();
		hysteresis.update(can);
	}

	@Override
	public void applyRoute(GeoPoint position, MessageListener listener) {
		MapLoader2.getInstance().start(position, listener);
	}

	@Override
	public Refreshable findRoute(GeoPoint position, float bearing, int order, int range, Vector rs, MessageListener listener) {
		TileLoader loader = TileLoader.getInstance();
		// Without a tile sink, tiles are requested and the loader is returned so the caller can
		// refresh it.
		if (!loader.hasTileSink()) {
			loader.requestTiles(position, bearing, order, range, rs, listener, null);
			return loader;
		} else {
			// With a sink present the listener is notified at once with the given list, and no
			// refreshable is returned.
			listener.onByteEvent(null, 32, (byte) 0, rs);
			return null;
		}
	}

	private class Hysteresis {

		private boolean state;
		private boolean first = true;
		private int threshold;
		private int counter;

		public Hysteresis(int threshold) {
			this.threshold = threshold;
			this.counter = threshold;
		}

		/**
		 * The first reading is taken directly; after that a differing reading lowers the counter
		 * and flips the state when it reaches 0, while any matching reading resets the counter.
		 */
		public Hysteresis update(boolean newState) {
			if (first) {
				this.state = newState;
				first = false;
			} else if (newState != state) {
				counter --;
				if (counter <= 0) {
					this.state = newState;
					counter = threshold;
				}
			} else {
				counter = threshold;
			}
			return this;
		}

		public boolean getState() {
			return state;
		}

	}

}
