/*
 * Supplies the speed limit for a position and caches it until the next position update clears it.
 * The value comes from navigation first, then from a route match or from the route data last
 * delivered through onEvent.
 */
package se.pridatra.core;

import se.pridatra.model.Waypoint;
import se.pridatra.nav.route.LegacyRouteData;
import se.pridatra.nav.route.RouteMatch;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.request.RetryPolicy;
import se.pridatra.support.Services;

public class SpeedLimitProvider implements MessageListener
{
	private LegacyRouteData limitLookup;
	private RetryPolicy limitCache = new RetryPolicy();
	private int cachedSpeedLimit = -1;

	public void updatePosition(Waypoint position)
	{
		synchronized (this)
		{
			// Setting -1 forces the next getRoadClass call to look the limit up again.
			cachedSpeedLimit = -1;
		}
	}

	@Override
	public void onByteEvent(Request r, int type, byte value, Object data)
	{
		limitCache.markAttempt();
	}

	@Override
	public void onEvent(Request r, int type, Object data)
	{
		limitCache.reset();
		// The delivered data must be a LegacyRouteData or the cast throws; it replaces any earlier
		// lookup.
		limitLookup = (LegacyRouteData) data;
	}

	/**
	 * A result of 0 from navigation triggers a match. With no route loaded and no lookup data, or
	 * no match, 0 stays cached until updatePosition. If an exception is thrown before anything is
	 * set, -1 stays and the lookup is retried on the next call.
	 */
	public int getRoadClass(Waypoint position)
	{
		if (cachedSpeedLimit == -1)
		{
			try
			{
				cachedSpeedLimit = AppCore.getInstance().navigation.getSpeedLimitSource();
				if (cachedSpeedLimit == 0)
				{
					RouteMatch match = null;
					if (AppCore.getInstance().navigation.isRouteLoaded())
					{
						match = AppCore.getInstance().navigation.findRouteMatch(position);
					}
					else if (limitLookup != null)
					{
						match = limitLookup.lookup(position);
					}
					if (match != null)
					{
						cachedSpeedLimit = match.segment.speedLimit;
					}
				}
			}
			catch (Exception e)
			{
				Services.logger.error("getCurrentSpeedLimit", e);
			}
		}
		return cachedSpeedLimit;
	}
}
