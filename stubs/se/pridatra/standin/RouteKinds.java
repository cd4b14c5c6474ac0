/*
 * Stand-in for the app's routing engine on its server: the Route servlet's route12, altroute12,
 * reroute12 and mapcompl7 kinds (client request types 6, 6, 7 and 9). The real engine can't be had;
 * this one draws plain geometry from the points the request carries: from the start (fla, flo)
 * to each destination (la<i>, lo<i>) in turn, each leg running north or south first and then east
 * or west, with a turn instruction at each corner and an arrival at each stop. Lengths follow from
 * the points, times from a speed (50 km/h driving, 5 km/h walking: rm=7), road names from sn<i>
 * (a turn's sign shows the road it leads onto). Each turn has lane data: the road before it has two
 * lanes, the one on the turn's side to take.
 * Vector map chunks (one road segment per straight stretch, readMaps' RouteData records) go with
 * the answer, mcs at most, the rest by mapcompl7; the routes are kept by timestamp while it runs.
 * A request that asks for traffic (tpv=10) gets the incidents on the route (GuidanceKinds); one that
 * names incidents to avoid goes round the other side of each corner.
 * The trip report sent when guidance ends (tripReport6) is taken by MoreKinds, which keeps it here too.
 */
package se.pridatra.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class RouteKinds
{
  /** Longest step between two route points, 1e5 degrees (about 110 m north-south). */
  private static final int STEP = 100;
  /** Instruction kinds (DriveRoute.read's look-ahead byte): plain, turn, straight on, arrival. */
  private static final int PLAIN = 52;
  private static final int TURN = 8;
  private static final int STRAIGHT = 12;
  private static final int ARRIVAL = 64;
  /** How far before its turn the lane data shows, metres. */
  private static final int LANE_REACH = 500;

  private static final AtomicLong clock = new AtomicLong(System.currentTimeMillis());
  /** The map chunks of each route computed, by route timestamp, for mapcompl7. */
  private static final Map<Long, List<byte[]>> maps = new ConcurrentHashMap<>();
  /** Each user's last route, {lats, lons} of its points, for the local search along it (SearchKinds). */
  static final Map<String, int[][]> lastRoutes = new ConcurrentHashMap<>();

  /** The trip reports (tripReport6 bodies) each server got, as sent. */
  private static final Map<StandInServer, List<byte[]>> tripReports = Collections.synchronizedMap(new WeakHashMap<>());

  private RouteKinds()
  {
  }

  /** The trip reports this server got while it runs, oldest first. */
  public static List<byte[]> tripReports(StandInServer s)
  {
    return tripReports.computeIfAbsent(s, k -> new CopyOnWriteArrayList<>());
  }

  static void register(StandInServer s)
  {
    s.on("Route", "route12", 6, RouteKinds::route);
    s.on("Route", "altroute12", 6, RouteKinds::route);
    s.on("Route", "reroute12", 7, RouteKinds::route);
    s.on("Route", "mapcompl7", 9, RouteKinds::mapComplete);
  }

  /** A point of the route: 1e5 degrees, and whether an instruction stands there. */
  private static final class Node
  {
    final int lat;
    final int lon;
    /** -1 for a plain point, else the instruction's kind and direction. */
    int turn = -1;
    String text;
    String road;
    /** The stop this instruction arrives at (index among the request's destinations), or -1. */
    int stop = -1;

    Node(int lat, int lon)
    {
      this.lat = lat;
      this.lon = lon;
    }
  }

  private static int num(StandInServer.Call call, String name)
  {
    String v = call.param(name);
    if (v == null)
    {
      throw new IllegalArgumentException("route request without " + name);
    }
    return Integer.parseInt(v.trim());
  }

  private static StandInServer.Reply route(StandInServer.Call call) throws IOException
  {
    int n = num(call, "ndest");
    if (n < 1)
    {
      return StandInServer.Reply.error("No destination given");
    }
    int[] lats = new int[n + 1];
    int[] lons = new int[n + 1];
    String[] names = new String[n + 1];
    lats[0] = num(call, "fla");
    lons[0] = num(call, "flo");
    for (int i = 0; i < n; i++)
    {
      lats[i + 1] = num(call, "la" + i);
      lons[i + 1] = num(call, "lo" + i);
      names[i + 1] = call.param("sn" + i);
    }
    boolean walking = "7".equals(call.param("rm"));
    int speed = walking ? 5 : 50;

    List<Node> nodes = path(lats, lons, names, GuidanceKinds.avoids(call));
    long timestamp = clock.incrementAndGet();
    List<byte[]> chunks = chunks(nodes, speed);
    maps.put(timestamp, chunks);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    writeRoute(out, nodes, names[n], timestamp, speed);
    out.writeByte(0);               // no size table
    out.writeBoolean(false);
    int first = 0;
    int count = "1".equals(call.param("nms")) ? 0 : chunks.size();
    int last = Math.min(count, num(call, "mcs")) - 1;
    int[] pointLats = new int[nodes.size()];
    int[] pointLons = new int[nodes.size()];
    for (int i = 0; i < nodes.size(); i++)
    {
      pointLats[i] = nodes.get(i).lat;
      pointLons[i] = nodes.get(i).lon;
    }
    lastRoutes.put(String.valueOf(call.param("user")), new int[][] {pointLats, pointLons});
    writeMaps(out, chunks, first, last, count,
        "10".equals(call.param("tpv")) ? GuidanceKinds.routeTraffic(pointLats, pointLons, speed) : null);
    out.flush();
    return StandInServer.Reply.ok(bytes.toByteArray());
  }

  /** mapcompl7: the chunks fmid..lmid of a route computed before. */
  private static StandInServer.Reply mapComplete(StandInServer.Call call) throws IOException
  {
    List<byte[]> chunks = maps.get(Long.parseLong(call.param("routeTimestamp").trim()));
    if (chunks == null)
    {
      return StandInServer.Reply.error("Unknown route");
    }
    int first = num(call, "fmid");
    int last = Math.min(num(call, "lmid"), chunks.size() - 1);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    writeMaps(out, chunks, first, last, chunks.size(), null);
    out.flush();
    return StandInServer.Reply.ok(bytes.toByteArray());
  }

  /**
   * The route's points: each leg north/south, then east/west (the other way round when it avoids
   * something), in steps; instructions at the corners and stops.
   */
  private static List<Node> path(int[] lats, int[] lons, String[] names, boolean eastFirst)
  {
    List<Node> nodes = new ArrayList<>();
    Node start = new Node(lats[0], lons[0]);
    start.turn = PLAIN;
    start.text = "Start";
    nodes.add(start);
    for (int leg = 1; leg < lats.length; leg++)
    {
      int lat = lats[leg - 1];
      int lon = lons[leg - 1];
      int cornerLat = eastFirst ? lat : lats[leg];
      int cornerLon = eastFirst ? lons[leg] : lon;
      step(nodes, lat, lon, cornerLat, cornerLon);
      step(nodes, cornerLat, cornerLon, lats[leg], lons[leg]);
      Node stop = nodes.get(nodes.size() - 1);
      stop.stop = leg - 1;
      stop.text = leg == lats.length - 1 ? "Destination" : "Waypoint";
      stop.road = names[leg];
      stop.turn = leg == lats.length - 1 ? ARRIVAL : -1;
    }
    // The corners and the stops between legs: turns whose side follows from the two headings.
    for (int i = 1; i < nodes.size() - 1; i++)
    {
      Node a = nodes.get(i - 1);
      Node b = nodes.get(i);
      Node c = nodes.get(i + 1);
      long cross = (long) (b.lon - a.lon) * (c.lat - b.lat) - (long) (b.lat - a.lat) * (c.lon - b.lon);
      if (cross != 0)
      {
        // Direction 2 is right (Sound.encodeUnit), 1 left; north is +lat, east is +lon.
        b.turn = TURN | (cross < 0 ? 2 : 1);
        b.text = cross < 0 ? "Turn right" : "Turn left";
      }
      else if (b.stop >= 0)
      {
        b.turn = STRAIGHT;
      }
      if (b.turn >= 0 && b.road == null)
      {
        b.road = roadAfter(nodes, i, names);
      }
    }
    return nodes;
  }

  /** The road a turn leads onto: the name of the stop the stretch after it reaches. */
  private static String roadAfter(List<Node> nodes, int index, String[] names)
  {
    for (int i = index + 1; i < nodes.size(); i++)
    {
      if (nodes.get(i).stop >= 0)
      {
        return names[nodes.get(i).stop + 1];
      }
    }
    return null;
  }

  /** Points from (lat0, lon0), exclusive, to (lat1, lon1), inclusive, at most STEP apart. */
  private static void step(List<Node> nodes, int lat0, int lon0, int lat1, int lon1)
  {
    int length = Math.max(Math.abs(lat1 - lat0), Math.abs(lon1 - lon0));
    int steps = (length + STEP - 1) / STEP;
    for (int k = 1; k <= steps; k++)
    {
      nodes.add(new Node(lat0 + (int) ((long) (lat1 - lat0) * k / steps), lon0 + (int) ((long) (lon1 - lon0) * k / steps)));
    }
  }

  /** The route as DriveRoute.read reads it. */
  private static void writeRoute(DataOutputStream out, List<Node> nodes, String title, long timestamp, int speed)
      throws IOException
  {
    int links = 0;
    int turns = 0;
    int instructions = 0;
    for (Node node : nodes)
    {
      if (node.turn >= 0)
      {
        instructions++;
        if (node.turn != PLAIN)
        {
          turns++;
        }
        if (node.stop >= 0)
        {
          links++;
        }
      }
    }
    out.writeByte(1);               // version
    StandInServer.writeTinyString(out, title);
    out.writeShort(-1);             // no subtitle
    StandInServer.writeTinyString(out, null);                // no note
    out.writeLong(timestamp);
    out.writeByte(links);
    out.writeShort(turns);
    out.writeShort(instructions);
    out.writeInt(nodes.size());
    int i = 0;
    while (i < nodes.size())
    {
      Node node = nodes.get(i);
      out.writeInt(node.lat);
      out.writeInt(node.lon);
      StandInServer.writeTinyString(out, node.text);
      out.writeByte(80);            // kind of road
      out.writeByte(speed / 2);     // read doubled: km/h
      out.writeByte(0);
      out.write(node.turn);
      StandInServer.writeTinyString(out, node.road);
      StandInServer.writeTinyString(out, null);
      out.writeByte(node.stop);
      byte[] lanes = lanes(node);
      out.writeByte(lanes.length);
      if (lanes.length > 0)
      {
        out.write(lanes);
        out.writeShort(LANE_REACH);
      }
      StandInServer.writeTinyString(out, null);              // no junction picture
      if (node.turn != PLAIN)
      {
        out.writeShort(-1);         // no speech key
        out.write(0);               // no sub-segments
        out.writeByte(0);
        out.write(0);
        StandInServer.writeTinyString(out, node.road);
      }
      // The plain points up to the next instruction, as deltas.
      int j = i + 1;
      while (j < nodes.size() && nodes.get(j).turn < 0)
      {
        j++;
      }
      out.writeShort(j - i - 1);
      for (int k = i + 1; k < j; k++)
      {
        packed(out, nodes.get(k).lat - nodes.get(k - 1).lat);
        packed(out, nodes.get(k).lon - nodes.get(k - 1).lon);
      }
      i = j;
    }
    for (int k = 0; k < 4; k++)
    {
      out.writeInt(0);
    }
  }

  /**
   * A turn's lanes, the rightmost first (GuidanceActivity draws them from the last, on the left),
   * bit 0 set on the lane to take; none for other instructions.
   */
  private static byte[] lanes(Node node)
  {
    if ((node.turn & ~3) != TURN)
    {
      return new byte[0];
    }
    return (node.turn & 3) == 2 ? new byte[] {1, 0} : new byte[] {0, 1};
  }

  /** One chunk per straight stretch between instructions: a road (RouteData type 5) along it. */
  private static List<byte[]> chunks(List<Node> nodes, int speed) throws IOException
  {
    List<byte[]> chunks = new ArrayList<>();
    int from = 0;
    for (int i = 1; i < nodes.size(); i++)
    {
      if (nodes.get(i).turn < 0)
      {
        continue;
      }
      int minLat = Integer.MAX_VALUE, minLon = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE, maxLon = Integer.MIN_VALUE;
      for (int k = from; k <= i; k++)
      {
        minLat = Math.min(minLat, nodes.get(k).lat);
        maxLat = Math.max(maxLat, nodes.get(k).lat);
        minLon = Math.min(minLon, nodes.get(k).lon);
        maxLon = Math.max(maxLon, nodes.get(k).lon);
      }
      // The map reaches a step beyond the road, so a position beside it still finds it.
      minLat -= STEP;
      minLon -= STEP;
      maxLat += STEP;
      maxLon += STEP;
      ByteArrayOutputStream raw = new ByteArrayOutputStream();
      DataOutputStream road = new DataOutputStream(raw);
      road.writeShort(1);           // one segment
      road.writeByte(5);            // a road
      road.writeByte(1);            // colour
      road.writeByte(0);            // both ways
      road.writeByte(speed / 2);
      road.writeByte(speed / 2);
      packed(road, i - from + 1);
      // Latitude first here and in the bounds: RouteData and VectorMap take the first of a pair as the
      // latitude (held in fields named after longitude, as in BoundingBox).
      road.writeShort(nodes.get(from).lat - minLat);
      road.writeShort(nodes.get(from).lon - minLon);
      for (int k = from + 1; k <= i; k++)
      {
        packed(road, nodes.get(k).lat - nodes.get(k - 1).lat);
        packed(road, nodes.get(k).lon - nodes.get(k - 1).lon);
      }
      road.flush();
      ByteArrayOutputStream chunk = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(chunk);
      out.writeInt(minLat);
      out.writeInt(minLon);
      out.writeInt(maxLat);
      out.writeInt(maxLon);
      out.writeShort(raw.size());   // readVariableInt: a short when it isn't -1
      out.write(raw.toByteArray());
      out.flush();
      chunks.add(chunk.toByteArray());
      from = i;
    }
    return chunks;
  }

  /**
   * The maps block (Request.readMaps): chunks first..last of total, none reused or missing, none
   * gzipped; after the first chunk the route's traffic when the request asked for it (GuidanceKinds).
   */
  private static void writeMaps(DataOutputStream out, List<byte[]> chunks, int first, int last, int total,
      byte[] traffic) throws IOException
  {
    out.writeShort(first);
    out.writeShort(last);
    out.writeShort(total);
    out.writeShort(0);
    out.writeShort(0);
    out.writeShort(total);
    if (last < first && total > 0 && traffic != null)
    {
      // No chunk this time: the traffic situation alone.
      out.write(traffic);
    }
    for (int i = first; i <= last && i < total; i++)
    {
      out.write(chunks.get(i));
      if (i == first && traffic != null)
      {
        out.write(traffic);
      }
    }
  }

  static void packed(DataOutputStream out, int v) throws IOException
  {
    if (v >= -64 && v < 64)
    {
      out.writeByte(v << 1);
    }
    else
    {
      if (v < -16384 || v >= 16384)
      {
        throw new IOException("Step too long for a packed number: " + v);
      }
      out.writeByte(((v >> 8) << 1) | 1);
      out.write(v & 0xFF);
    }
  }
}
