/*
 * Resolves a street address for a GeoPoint on a new background thread through the hybrid map
 * manager, and reports to a listener as event 22. A single instance handles one request at a time:
 * start claims the slot by storing the listener, and run frees it under the same lock when it
 * finishes.
 */
package se.pridatra.android.hybrid;

import se.pridatra.model.Address;
import se.pridatra.model.GeoPoint;
import se.pridatra.request.MessageListener;

public final class MapLoader2 implements Runnable {

	private static MapLoader2 instance;

	private MessageListener listener;
	private GeoPoint request;

	public synchronized static MapLoader2 getInstance() {

		if (MapLoader2.instance == null) {
			MapLoader2.instance = new MapLoader2();
		}

		return MapLoader2.instance;
	}

	private MapLoader2() {
	}

	public synchronized void start(final GeoPoint request, final MessageListener listener) {

		// A call while a request is running, or a call with a null listener, is dropped without
		// any callback.
		if (this.listener == null && listener != null) {

			this.request = request;
			this.listener = listener;

			try {

				new Thread(this).start();
			} catch (final Exception e) {

				// When the thread fails to start, the slot is freed so a later request is
				// accepted.
				this.listener = null;
			}
		}

	}

	@Override
	public void run() {

		try {
			// A resolved address goes to onEvent; an empty result or any Throwable is reported
			// through onByteEvent as -1 with a null payload.
			final Address address = HybridMapManager.getInstance().getAddress(this.request);

			if (address.getStreet() != null || address.getCity() != null || address.getRegion() != null && this.listener != null) {

				this.listener.onEvent(null, 22, address);
			} else {

				this.listener.onByteEvent(null, 22, (byte) -1, null);
			}

		} catch (final Throwable t) {

			this.listener.onByteEvent(null, 22, (byte) -1, null);

		} finally {

			// Clearing the listener under the same lock as start is what allows the next request
			// in.
			synchronized (this) {

				this.listener = null;
			}
		}
	}
}
