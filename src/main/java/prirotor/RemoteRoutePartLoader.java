/*
 * Fetches a route part's bytes through the shared DataLoader, using a URL built from the base
 * path, this source's name and the part index, and hands them to the RoutePart2 passed as load
 * target; other targets and failures are only logged.
 */
package prirotor;

import com.mivalor.debug.Logger;

import prirotor.config.DataLoader;
import prirotor.config.LoadListener;

final class RemoteRoutePartLoader extends RoutePart implements LoadListener {
	
	private static final Logger log=Logger.get("prirotor.RoutePartLoaderRemote");
	
	private final String basePath;
	
	public RemoteRoutePartLoader(String base,String name) {
		super(name);
		basePath=base;
	}

	@Override
	final void load(RoutePart2 part) {
		DataLoader loader=DataLoader.getInstance();
		int index=part.getIndex();
		// The part is passed as target so onLoaded can route the bytes back to it.
		loader.reloadData(Route.buildUrl(basePath,getName(),index),null,false,this,part);
	}

	@Override
	public final void onLoaded(Object id, Object target,Object callback, Object data) {
		if (target instanceof RoutePart2) {
			((RoutePart2)target).notifyLoaded((byte[])data);
		} else {
			log.warning("Received unexpected event "+id);
		}
	}

	@Override
	public final void onFailed(Object id, Object target,Object callback, String message) {
		log.error("Unhandled error in Route: "+message);
	}
	
}
