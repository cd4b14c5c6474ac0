/*
 * Adds route callbacks to MessageListener: a tick with three ints, an array of long sizes, and an
 * accept query that returns a boolean.
 */
package se.pridatra.request;

import se.pridatra.nav.route.RouteData;
import se.pridatra.speech.DriveRoute;

public interface ExtendedListener extends MessageListener {
   void onTick(DriveRoute route, int first, int second, int third);

   void onSizes(DriveRoute route, long[] sizes);

   boolean onAccept(DriveRoute route, RouteData data, int first, int second,
         int third);
}
