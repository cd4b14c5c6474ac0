/*
 * Stand-in server, part of StandInServer: the message kinds of the traffic, weather and public
 * transport screens. Each answer is computed from the request and the data files beside this class:
 * data/traffic.txt (incidents; the ones inside the asked box are sent), data/weather.txt (stations;
 * the nearest one gives the forecast, its images drawn here as PNG), data/transit.txt (stops and
 * lines; journeys between the stops nearest to the two points, with at most one change).
 *
 *   Traffic  type=traffic10  (10)  incidents in a box (mila/mala carry longitudes, milo/malo latitudes)
 *   Traffic  type=details2   (11)  description and address of the incidents asked for
 *   Route    cmd=avoidInfo   (38)  a detour (GuidanceKinds) and the avoided incidents named back
 *   Traffic  type=weather    (31)  the forecast of the nearest station, one image a day
 *   PublicTransport cmd=search (45) journeys between two points
 */
package se.pridatra.standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

final class TrafficKinds
{
  /** Walking speed between a point and a stop, metres a minute. */
  private static final double WALK_PER_MINUTE = 80;
  /** Points closer than this to each other make no trip. */
  private static final double TOO_CLOSE_METRES = 300;
  /** Journeys sent for one search. */
  private static final int JOURNEYS = 3;

  private TrafficKinds()
  {
  }

  static void register(StandInServer s)
  {
    s.on("Traffic", "traffic10", 10, TrafficKinds::traffic);
    s.on("Traffic", "details2", 11, TrafficKinds::details);
    s.on("Route", "avoidInfo", 38, TrafficKinds::avoid);
    s.on("Traffic", "weather", 31, TrafficKinds::weather);
    s.on("PublicTransport", "search", 45, TrafficKinds::publicTransport);
  }

  // ---- data files ----

  /** The lines of a data file split by '|', comments and blank lines left out. */
  private static List<String[]> rows(String file) throws IOException
  {
    return StandInServer.rows(file, 0);
  }

  private static double number(Map<String, String> params, String name, double scale) throws IOException
  {
    String value = params.get(name);
    if (value == null)
    {
      throw new IOException("no " + name + " in the request");
    }
    return Integer.parseInt(value.trim()) / scale;
  }

  /** Metres between two points (equirectangular, good enough in a town). */
  private static double metres(double lat1, double lon1, double lat2, double lon2)
  {
    double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
    double y = Math.toRadians(lat2 - lat1);
    return Math.sqrt(x * x + y * y) * 6371000;
  }

  private static int micro(String degrees)
  {
    return (int) Math.round(Double.parseDouble(degrees) * 1e5);
  }

  // ---- traffic ----

  /**
   * traffic10 for a box: bool withTime, i16 n, then (gzip) n messages as TrafficMessage reads them
   * without route data, and a packed count of areas (none). Only the box form is served: the
   * stand-in keeps no routes to measure distances along.
   */
  private static StandInServer.Reply traffic(StandInServer.Call call) throws IOException
  {
    if (call.param("mila") == null)
    {
      return StandInServer.Reply.error("Stand-in server: traffic along a route is not served, only in an area");
    }
    // BoundingBox keeps latitudes in its *Lon fields, so mila/mala are longitudes.
    double minLon = number(call.params, "mila", 1e5);
    double minLat = number(call.params, "milo", 1e5);
    double maxLon = number(call.params, "mala", 1e5);
    double maxLat = number(call.params, "malo", 1e5);
    List<String[]> inside = new ArrayList<>();
    for (String[] row : rows("traffic.txt"))
    {
      double lat = Double.parseDouble(row[4]);
      double lon = Double.parseDouble(row[5]);
      if (lat >= Math.min(minLat, maxLat) && lat <= Math.max(minLat, maxLat)
          && lon >= Math.min(minLon, maxLon) && lon <= Math.max(minLon, maxLon))
      {
        inside.add(row);
      }
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeBoolean(false);
    out.writeShort(inside.size());
    if (inside.isEmpty())
    {
      out.write(0); // no areas
    }
    else
    {
      ByteArrayOutputStream messages = new ByteArrayOutputStream();
      DataOutputStream m = new DataOutputStream(messages);
      for (String[] row : inside)
      {
        // no short description: the client asks for it with details2
        writeMessage(m, row, null, row[6], null, 0);
      }
      m.write(0); // no areas
      m.flush();
      out.write(StandInServer.gzip(messages.toByteArray()));
    }
    out.flush();
    return StandInServer.Reply.ok(bytes.toByteArray());
  }

  /**
   * One incident of data/traffic.txt as TrafficMessage reads it, with the given short description and road
   * sign (or none), and with route data when along is not null: the metres along the route where it starts,
   * then its extent and the ranges to show and to alert it (in 100 m); the point's heading last.
   */
  static void writeMessage(DataOutputStream m, String[] row, String description, String sign, int[] along,
      int heading) throws IOException
  {
    m.writeInt(Integer.parseInt(row[0]));
    m.write(Integer.parseInt(row[1]));
    m.write(0);
    StandInServer.writeTinyString(m, description);
    m.writeInt(0);
    m.write(Integer.parseInt(row[2]));
    StandInServer.writeTinyString(m, row[7]);
    m.writeBoolean("1".equals(row[3]));
    // road sign: text, fill, frame and text colours
    StandInServer.writeTinyString(m, sign);
    if (sign != null)
    {
      m.writeInt(0x2E7D32);
      m.writeInt(0xFFFFFF);
      m.writeInt(0xFFFFFF);
    }
    m.writeBoolean(false);
    m.write(0);
    m.write(0); // no attributes
    if (along != null)
    {
      m.writeInt(along[0]);
      m.writeShort(along[1]);
      m.writeShort(along[2]);
      m.writeShort(along[3]);
    }
    m.write('P');
    m.writeInt(micro(row[4]));
    m.writeInt(micro(row[5]));
    m.write(heading);
  }

  /** details2, ids=n,id,...: u8 n, then (i32 id, tstr description, tstr address) for the known ids. */
  private static StandInServer.Reply details(StandInServer.Call call) throws IOException
  {
    String[] ids = call.param("ids").split(",");
    Map<String, String[]> byId = new HashMap<>();
    for (String[] row : rows("traffic.txt"))
    {
      byId.put(row[0], row);
    }
    List<String[]> found = new ArrayList<>();
    for (int i = 1; i < ids.length; i++)
    {
      String[] row = byId.get(ids[i].trim());
      if (row != null)
      {
        found.add(row);
      }
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.write(found.size());
    for (String[] row : found)
    {
      out.writeInt(Integer.parseInt(row[0]));
      StandInServer.writeTinyString(out, row[8]);
      StandInServer.writeTinyString(out, row[9]);
    }
    out.flush();
    return StandInServer.Reply.ok(bytes.toByteArray());
  }

  /**
   * avoidInfo: sstr title, tstr text, bool route, i16 n, n x i32. No title; when avoid= names incidents
   * it knows, the detour round them (GuidanceKinds.writeDetour) and those incidents, which the client
   * then drops from the route's traffic.
   */
  private static StandInServer.Reply avoid(StandInServer.Call call) throws IOException
  {
    List<Integer> known = new ArrayList<>();
    String avoid = call.param("avoid");
    if (avoid != null)
    {
      List<String> ids = new ArrayList<>();
      for (String[] row : rows("traffic.txt"))
      {
        ids.add(row[0]);
      }
      for (String id : avoid.split(","))
      {
        if (ids.contains(id.trim()))
        {
          known.add(Integer.valueOf(id.trim()));
        }
      }
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(-1);
    StandInServer.writeTinyString(out, null);
    out.writeBoolean(!known.isEmpty());
    if (!known.isEmpty())
    {
      GuidanceKinds.writeDetour(out, call, "7".equals(call.param("rm")) ? 5 : 50);
    }
    out.writeShort(known.size());
    for (Integer id : known)
    {
      out.writeInt(id);
    }
    out.flush();
    return StandInServer.Reply.ok(bytes.toByteArray());
  }

  // ---- weather ----

  /**
   * weather: sstr title, u8 n, then per day (sstr name, i32 length, PNG). pt is the number of days,
   * iw the image width, th the text height, fg the foreground colour; uf=1 asks for Fahrenheit.
   */
  private static StandInServer.Reply weather(StandInServer.Call call) throws IOException
  {
    double lat = number(call.params, "la", 1e5);
    double lon = number(call.params, "lo", 1e5);
    String[] station = null;
    double best = Double.MAX_VALUE;
    for (String[] row : rows("weather.txt"))
    {
      double d = metres(lat, lon, Double.parseDouble(row[1]), Double.parseDouble(row[2]));
      if (d < best)
      {
        best = d;
        station = row;
      }
    }
    if (station == null)
    {
      return StandInServer.Reply.error("Stand-in server: no weather stations");
    }
    int days = call.param("pt") != null ? Integer.parseInt(call.param("pt")) : 5;
    int width = call.param("iw") != null ? Integer.parseInt(call.param("iw")) : 320;
    int textHeight = call.param("th") != null ? Integer.parseInt(call.param("th")) : 14;
    int fg = call.param("fg") != null ? Integer.parseInt(call.param("fg"), 16) : 0x202020;
    boolean fahrenheit = "1".equals(call.param("uf"));
    Locale locale = call.param("lang") != null ? new Locale(call.param("lang")) : Locale.ENGLISH;

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    StandInServer.writeShortString(out, station[0] + " (" + Math.round(best / 1000) + " km)");
    out.write(days);
    LocalDate today = LocalDate.now();
    for (int day = 0; day < days; day++)
    {
      String[] forecast = station[3 + day % (station.length - 3)].trim().split(" +");
      int max = Integer.parseInt(forecast[1]);
      int min = Integer.parseInt(forecast[2]);
      String unit = fahrenheit ? "\u00B0F" : "\u00B0C";
      if (fahrenheit)
      {
        max = Math.round(max * 9 / 5f + 32);
        min = Math.round(min * 9 / 5f + 32);
      }
      LocalDate date = today.plusDays(day);
      StandInServer.writeShortString(out, date.getDayOfWeek().getDisplayName(TextStyle.FULL, locale) + " "
          + date.getDayOfMonth() + "." + date.getMonthValue() + ".: " + max + unit + " / " + min + unit);
      byte[] png = drawSky(forecast[0], Math.max(16, width / 4), Math.max(16, textHeight * 3), new Color(fg));
      out.writeInt(png.length);
      out.write(png);
    }
    out.flush();
    return StandInServer.Reply.ok(bytes.toByteArray());
  }

  /** A small picture of the sky: sun, cloud, cloud with rain or with snow. */
  private static byte[] drawSky(String sky, int w, int h, Color fg) throws IOException
  {
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    int size = Math.min(w, h);
    int cx = w / 2;
    int cy = h / 2;
    if ("sun".equals(sky))
    {
      g.setColor(new Color(0xF9A825));
      g.fillOval(cx - size / 3, cy - size / 3, size * 2 / 3, size * 2 / 3);
    }
    else
    {
      g.setColor(new Color(0x90A4AE));
      g.fillOval(cx - size / 2, cy - size / 4, size / 2, size / 3);
      g.fillOval(cx - size / 4, cy - size / 2 + 2, size / 2, size / 2);
      g.fillOval(cx, cy - size / 4, size / 2, size / 3);
      g.setColor("snow".equals(sky) ? Color.WHITE : new Color(0x1E88E5));
      g.setStroke(new BasicStroke(Math.max(1, size / 16)));
      for (int i = -1; i <= 1; i++)
      {
        int x = cx + i * size / 4;
        if ("rain".equals(sky))
        {
          g.drawLine(x, cy + size / 8, x - size / 10, cy + size / 3);
        }
        else if ("snow".equals(sky))
        {
          g.setColor(fg);
          g.fillOval(x - size / 16, cy + size / 6, size / 8, size / 8);
        }
      }
    }
    g.dispose();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    return png.toByteArray();
  }

  // ---- public transport ----

  private static final class Stop
  {
    final String id;
    final String name;
    final double lat;
    final double lon;

    Stop(String[] row)
    {
      id = row[1];
      name = row[2];
      lat = Double.parseDouble(row[3]);
      lon = Double.parseDouble(row[4]);
    }
  }

  private static final class Line
  {
    final String name;
    final String headsign;
    final int first;
    final int every;
    final int last;
    final List<String> stops = new ArrayList<>();
    final List<Integer> minutes = new ArrayList<>();

    Line(String[] row)
    {
      name = row[1];
      headsign = row[2];
      first = clock(row[3]);
      every = Integer.parseInt(row[4]);
      last = clock(row[5]);
      for (String stop : row[6].split(","))
      {
        String[] p = stop.split("@");
        stops.add(p[0]);
        minutes.add(Integer.valueOf(p[1]));
      }
    }

    static int clock(String hhmm)
    {
      String[] p = hhmm.split(":");
      return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    /** The first departure from stop i at or after minute t of the day, or -1. */
    int departAfter(int i, int t)
    {
      int offset = minutes.get(i);
      for (int d = first; d <= last; d += every)
      {
        if (d + offset >= t)
        {
          return d + offset;
        }
      }
      return -1;
    }
  }

  /** One ride: line, stop indexes, minutes of the day. */
  private static final class Ride
  {
    final Line line;
    final int from;
    final int to;
    final int depart;
    final int arrive;

    Ride(Line line, int from, int to, int depart)
    {
      this.line = line;
      this.from = from;
      this.to = to;
      this.depart = depart;
      this.arrive = depart + line.minutes.get(to) - line.minutes.get(from);
    }
  }

  /**
   * search: u8 n journeys, each u8 steps and the steps as Step(DataReader) reads them. A walk to the
   * stop nearest the start, one or two rides (a change where two lines meet), a walk to the end.
   * sDate (yyyyMMddHHmm) is the earliest departure, eDate the latest arrival; without either, now.
   */
  private static StandInServer.Reply publicTransport(StandInServer.Call call) throws IOException
  {
    double fromLat = number(call.params, "fLat", 1e5);
    double fromLon = number(call.params, "fLon", 1e5);
    double toLat = number(call.params, "tLat", 1e5);
    double toLon = number(call.params, "tLon", 1e5);
    if (metres(fromLat, fromLon, toLat, toLon) < TOO_CLOSE_METRES)
    {
      return StandInServer.Reply.error("The start and the destination are too close together for a public transport trip.");
    }
    Map<String, Stop> stops = new HashMap<>();
    List<Line> lines = new ArrayList<>();
    for (String[] row : rows("transit.txt"))
    {
      if ("stop".equals(row[0]))
      {
        stops.put(row[1], new Stop(row));
      }
      else if ("line".equals(row[0]))
      {
        lines.add(new Line(row));
      }
    }
    Stop start = nearest(stops, fromLat, fromLon);
    Stop end = nearest(stops, toLat, toLon);
    if (start == end)
    {
      return StandInServer.Reply.error("The start and the destination are too close together for a public transport trip.");
    }
    DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    boolean arriveBy = call.param("eDate") != null;
    LocalDateTime when = call.param("sDate") != null ? LocalDateTime.parse(call.param("sDate"), format)
        : arriveBy ? LocalDateTime.parse(call.param("eDate"), format) : LocalDateTime.now();
    LocalDateTime midnight = when.toLocalDate().atStartOfDay();
    int walkIn = (int) Math.ceil(metres(fromLat, fromLon, start.lat, start.lon) / WALK_PER_MINUTE);
    int walkOut = (int) Math.ceil(metres(end.lat, end.lon, toLat, toLon) / WALK_PER_MINUTE);
    int now = when.getHour() * 60 + when.getMinute();

    // Journeys leaving from the earliest time on; for an arrival time, from two hours before it.
    List<Ride[]> journeys = new ArrayList<>();
    int earliest = arriveBy ? now - 120 - walkIn : now + walkIn;
    for (int t = earliest; journeys.size() < 40 && t < earliest + 180; t++)
    {
      Ride[] journey = plan(lines, start.id, end.id, t);
      if (journey == null)
      {
        break;
      }
      if (journeys.isEmpty() || journeys.get(journeys.size() - 1)[0].depart != journey[0].depart)
      {
        journeys.add(journey);
      }
      t = journey[0].depart;
    }
    List<Ride[]> chosen = new ArrayList<>();
    for (Ride[] journey : journeys)
    {
      int arrive = journey[journey.length - 1].arrive + walkOut;
      if (!arriveBy)
      {
        if (chosen.size() < JOURNEYS)
        {
          chosen.add(journey);
        }
      }
      else if (arrive <= now)
      {
        chosen.add(journey);
        if (chosen.size() > JOURNEYS)
        {
          chosen.remove(0);
        }
      }
    }

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.write(chosen.size());
    for (Ride[] journey : chosen)
    {
      out.write(journey.length * 2 + 1);
      int depart = journey[0].depart;
      step(out, "Walk", 2, "Walk to " + start.name, start.name, metres(fromLat, fromLon, start.lat, start.lon),
          null, seconds(midnight, depart - walkIn), fromLat, fromLon, start.name, seconds(midnight, depart), start.lat, start.lon);
      for (int i = 0; i < journey.length; i++)
      {
        Ride ride = journey[i];
        Stop a = stops.get(ride.line.stops.get(ride.from));
        Stop b = stops.get(ride.line.stops.get(ride.to));
        double along = 0;
        for (int s = ride.from; s < ride.to; s++)
        {
          Stop p = stops.get(ride.line.stops.get(s));
          Stop q = stops.get(ride.line.stops.get(s + 1));
          along += metres(p.lat, p.lon, q.lat, q.lon);
        }
        step(out, ride.line.name, 0, ride.line.name + " towards " + ride.line.headsign, a.name, along,
            (ride.to - ride.from) + " stops", seconds(midnight, ride.depart), a.lat, a.lon, b.name,
            seconds(midnight, ride.arrive), b.lat, b.lon);
        if (i + 1 < journey.length)
        {
          // the change: not shown as a leg of its own
          step(out, "Change", 1, "Change at " + b.name, b.name, 0, null, seconds(midnight, ride.arrive), b.lat, b.lon,
              b.name, seconds(midnight, journey[i + 1].depart), b.lat, b.lon);
        }
      }
      int arrive = journey[journey.length - 1].arrive;
      step(out, "Walk", 2, "Walk to the destination", end.name, metres(end.lat, end.lon, toLat, toLon), null,
          seconds(midnight, arrive), end.lat, end.lon, call.param("sToN"), seconds(midnight, arrive + walkOut), toLat, toLon);
    }
    out.flush();
    return StandInServer.Reply.ok(bytes.toByteArray());
  }

  private static Stop nearest(Map<String, Stop> stops, double lat, double lon)
  {
    Stop best = null;
    double bestDistance = Double.MAX_VALUE;
    for (Stop stop : stops.values())
    {
      double d = metres(lat, lon, stop.lat, stop.lon);
      if (d < bestDistance)
      {
        bestDistance = d;
        best = stop;
      }
    }
    return best;
  }

  /** The journey from stop a to stop b leaving at t or later that arrives first: direct or with one change. */
  private static Ride[] plan(List<Line> lines, String a, String b, int t)
  {
    Ride[] best = null;
    for (Line first : lines)
    {
      int i = first.stops.indexOf(a);
      if (i < 0)
      {
        continue;
      }
      int depart = first.departAfter(i, t);
      if (depart < 0)
      {
        continue;
      }
      int j = first.stops.indexOf(b);
      if (j > i)
      {
        best = better(best, new Ride[] { new Ride(first, i, j, depart) });
        continue;
      }
      for (int k = i + 1; k < first.stops.size(); k++)
      {
        Ride ride = new Ride(first, i, k, depart);
        for (Line second : lines)
        {
          int from = second.stops.indexOf(first.stops.get(k));
          int to = second.stops.indexOf(b);
          if (second == first || from < 0 || to <= from)
          {
            continue;
          }
          int next = second.departAfter(from, ride.arrive + 2);
          if (next >= 0)
          {
            best = better(best, new Ride[] { ride, new Ride(second, from, to, next) });
          }
        }
      }
    }
    return best;
  }

  private static Ride[] better(Ride[] best, Ride[] other)
  {
    if (best == null || other[other.length - 1].arrive < best[best.length - 1].arrive
        || (other[other.length - 1].arrive == best[best.length - 1].arrive && other.length < best.length))
    {
      return other;
    }
    return best;
  }

  private static int seconds(LocalDateTime midnight, int minuteOfDay)
  {
    return (int) midnight.plusMinutes(minuteOfDay).atZone(ZoneId.systemDefault()).toEpochSecond();
  }

  /** One step as Step(DataReader) reads it. */
  private static void step(DataOutputStream out, String name, int type, String instruction, String street,
      double distance, String description, int start, double startLat, double startLon, String reference,
      int end, double endLat, double endLon) throws IOException
  {
    StandInServer.writeTinyString(out, name);
    out.write(type);
    StandInServer.writeTinyString(out, instruction);
    StandInServer.writeTinyString(out, street);
    out.writeInt((int) Math.round(distance));
    StandInServer.writeTinyString(out, description);
    out.writeInt(start);
    out.writeInt((int) Math.round(startLat * 1e5));
    out.writeInt((int) Math.round(startLon * 1e5));
    StandInServer.writeTinyString(out, reference);
    out.writeInt(end);
    out.writeInt((int) Math.round(endLat * 1e5));
    out.writeInt((int) Math.round(endLon * 1e5));
  }
}
