/*
 * Route service installed as Services.routeFinder; findRoute takes a MessageListener and returns a
 * Refreshable whose cancel can be called later.
 */
package se.pridatra.support;

import java.util.Vector;

import se.pridatra.model.GeoPoint;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Refreshable;

public interface RouteFinder {
   Refreshable findRoute(GeoPoint point, float scale, int first, int second,
         Vector points, MessageListener listener);

   void applyRoute(GeoPoint point, MessageListener listener);

   boolean isActive();

   boolean canRoute(GeoPoint point);

   boolean isAvailable();
}
