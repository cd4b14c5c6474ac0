/*
 * Stand-in server, part of StandInServer: what the server tells a client during guidance. The traffic
 * along a route (the TrafficSituation that a route answer carries when the request asks for it with
 * tpv=10): the incidents of data/traffic.txt that lie on the route (within REACH metres of it), each
 * with its distance along the route, and a slow part of the route around each, whose delay follows from
 * the incident's level. RouteKinds writes it into its answers; TrafficKinds' avoidInfo takes the detour
 * from here: the route drawn the other way round its corner (east or west first), as RouteKinds draws
 * it for a request that names incidents to avoid.
 */
package se.pridatra.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class GuidanceKinds
{
  /** An incident this close to the route (metres) lies on it. */
  private static final double REACH = 60;
  /** The slow part of the route reaches this far (metres) on either side of an incident. */
  private static final double SLOW_REACH = 150;
  /** Speed (km/h) on the slow part by the incident's level 1, 2, 3. */
  private static final int[] SLOW_SPEED = { 30, 15, 5 };

  private GuidanceKinds()
  {
  }

  /** Metres between two points given in 1e-5 degrees (equirectangular, good enough along a route). */
  static double metres(int lat1, int lon1, int lat2, int lon2)
  {
    double x = Math.toRadians((lon2 - lon1) / 1e5) * Math.cos(Math.toRadians((lat1 + lat2) / 2e5));
    double y = Math.toRadians((lat2 - lat1) / 1e5);
    return Math.sqrt(x * x + y * y) * 6371000;
  }

  /**
   * The route's traffic as TrafficSituation.read reads it for a route (no times, not gzipped): version,
   * validity, the slow parts (point indexes, delay, level), no details, the incidents with their
   * distances along the route, no areas. lats/lons are the route's points, speed its speed in km/h.
   */
  static byte[] routeTraffic(int[] lats, int[] lons, int speed) throws IOException
  {
    int n = lats.length;
    double[] along = new double[n];
    for (int i = 1; i < n; i++)
    {
      along[i] = along[i - 1] + metres(lats[i - 1], lons[i - 1], lats[i], lons[i]);
    }
    ByteArrayOutputStream partBytes = new ByteArrayOutputStream();
    DataOutputStream parts = new DataOutputStream(partBytes);
    ByteArrayOutputStream messageBytes = new ByteArrayOutputStream();
    DataOutputStream messages = new DataOutputStream(messageBytes);
    int count = 0;
    for (String[] row : StandInServer.rows("traffic.txt", 0))
    {
      int lat = (int) Math.round(Double.parseDouble(row[4]) * 1e5);
      int lon = (int) Math.round(Double.parseDouble(row[5]) * 1e5);
      double at = onRoute(lats, lons, along, lat, lon);
      if (at < 0)
      {
        continue;
      }
      count++;
      int level = Math.max(1, Math.min(3, Integer.parseInt(row[2])));
      int first = 0;
      int last = n - 1;
      for (int i = 0; i < n; i++)
      {
        if (along[i] <= at - SLOW_REACH)
        {
          first = i;
        }
        if (along[n - 1 - i] >= at + SLOW_REACH)
        {
          last = n - 1 - i;
        }
      }
      double length = along[last] - along[first];
      parts.writeInt(first);
      parts.writeInt(last);
      parts.writeShort((int) Math.round(length * 3.6 / SLOW_SPEED[level - 1] - length * 3.6 / speed));
      parts.writeInt(0);
      parts.writeByte(level);
      parts.write(SLOW_SPEED[level - 1]);

      // Where it starts along the route, its extent, and the ranges to show and to alert (in 100 m).
      TrafficKinds.writeMessage(messages, row, row[8], null,
          new int[] { (int) Math.round(at), (int) Math.ceil(SLOW_REACH / 100), 20, 5 }, -1);
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeBoolean(false);        // no times
    out.writeInt(1);                // version
    out.writeShort(300);            // valid for five minutes
    out.writeShort(count);
    out.write(partBytes.toByteArray());
    out.writeBoolean(false);        // no details
    out.writeShort(count);
    out.write(messageBytes.toByteArray());
    out.writeByte(0);               // no areas (packed 0)
    out.flush();
    return bytes.toByteArray();
  }

  /** The distance along the route of the point nearest to (lat, lon), or -1 when it lies off the route. */
  private static double onRoute(int[] lats, int[] lons, double[] along, int lat, int lon)
  {
    double best = -1;
    double bestDistance = REACH;
    for (int i = 1; i < lats.length; i++)
    {
      double length = along[i] - along[i - 1];
      double toStart = metres(lats[i - 1], lons[i - 1], lat, lon);
      double toEnd = metres(lats[i], lons[i], lat, lon);
      // Along the segment from its start (law of cosines), kept within it.
      double t = length > 0 ? Math.max(0, Math.min(length, (toStart * toStart - toEnd * toEnd + length * length) / (2 * length))) : 0;
      double off = Math.sqrt(Math.max(0, toStart * toStart - t * t));
      if (off <= bestDistance)
      {
        bestDistance = off;
        best = along[i - 1] + t;
      }
    }
    return best;
  }

  /** Whether a route request names incidents to avoid: its legs then go east or west first. */
  static boolean avoids(StandInServer.Call call)
  {
    String avoid = call.param("avoid");
    return avoid != null && !avoid.isEmpty() && !"null".equals(avoid);
  }

  /**
   * The detour an avoidInfo request gets, as RouteInfo reads it: no title, an empty text, the extra
   * length (m) and time (s) against the route through the corner, how long it is offered (route points),
   * tolerance, its bounds, its points (east or west first, then north or south) and the anchor, level.
   */
  static void writeDetour(DataOutputStream out, StandInServer.Call call, int speed) throws IOException
  {
    int n = Integer.parseInt(call.param("ndest").trim());
    int[] lats = new int[n + 1];
    int[] lons = new int[n + 1];
    lats[0] = Integer.parseInt(call.param("fla").trim());
    lons[0] = Integer.parseInt(call.param("flo").trim());
    for (int i = 0; i < n; i++)
    {
      lats[i + 1] = Integer.parseInt(call.param("la" + i).trim());
      lons[i + 1] = Integer.parseInt(call.param("lo" + i).trim());
    }
    int[] points = new int[4 * n + 2];
    points[0] = lats[0];
    points[1] = lons[0];
    double extra = 0;
    int minLat = lats[0], maxLat = lats[0], minLon = lons[0], maxLon = lons[0];
    for (int leg = 1; leg <= n; leg++)
    {
      points[4 * leg - 2] = lats[leg - 1];
      points[4 * leg - 1] = lons[leg];
      points[4 * leg] = lats[leg];
      points[4 * leg + 1] = lons[leg];
      // Both ways round a corner are as long as each other here, but the legs are measured on their own latitudes.
      extra += metres(lats[leg - 1], lons[leg - 1], lats[leg - 1], lons[leg]) - metres(lats[leg], lons[leg - 1], lats[leg], lons[leg]);
      minLat = Math.min(minLat, lats[leg]);
      maxLat = Math.max(maxLat, lats[leg]);
      minLon = Math.min(minLon, lons[leg]);
      maxLon = Math.max(maxLon, lons[leg]);
    }
    StandInServer.writeTinyString(out, null);
    StandInServer.writeShortString(out, "");
    out.writeInt((int) Math.round(extra));
    out.writeShort((int) Math.round(extra * 3.6 / speed));
    out.writeInt(1000);
    out.writeInt(0);
    out.writeInt(minLon);
    out.writeInt(minLat);
    out.writeInt(maxLon);
    out.writeInt(maxLat);
    out.writeShort(points.length / 2);
    out.writeInt(points[0]);
    out.writeInt(points[1]);
    for (int i = 2; i < points.length; i += 2)
    {
      RouteKinds.packed(out, points[i] - points[i - 2]);
      RouteKinds.packed(out, points[i + 1] - points[i - 1]);
    }
    out.writeShort(0);
    out.writeByte(0);
  }
}
