/*
 * Passes the shared lock object to the stored load listener's onLoaded, and does nothing while no
 * listener is stored.
 */
package prirotor.map;

import prirotor.config.LoadListener;

public final class LayerRefresher {

	private static LoadListener environment;
	public final static Object lock = new Object();
	
	public static synchronized void refreshLayers() {
		if(environment != null) {
			environment.onLoaded(lock, (Object)null, (Object)null, (Object)null);
		}
	}

}
