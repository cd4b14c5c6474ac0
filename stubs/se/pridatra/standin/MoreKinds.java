/*
 * Stand-in server, part of StandInServer: the message kinds of the More menu's screens. Each answer is
 * computed from the request and the data files beside this class: data/faq.txt (question|header|answer
 * lines), data/trips.txt (the account's trips at start), data/ads.txt (house ads with where they reach).
 *
 *   User cmd=faq (51)  the FAQ list: one RouteOptions a question (enabled, question, no address,
 *                      "question<b>header</b>\nanswer" as FaqInfoActivity splits it)
 *   User cmd=inviteRecommend (56)  an invite kept here (to, msg, snd); the answer: 0, to, msg, snd,
 *                      the invite text, the link the client shares, the count of invites from that sender
 *   User cmd=tripReport6 (26)            a recorded trip sent by a client, kept with the others (its body
 *                                        also as sent, in RouteKinds.tripReports)
 *   User cmd=getTripReports6 (61)        a page (offset, limit) of the kept trips, newest first; the total first
 *   User cmd=getTripReportDetails6 (62)  one trip with its track (TripReport)
 *   User cmd=updateTripReport6 (63)      a trip's type and comment changed
 *   User cmd=deleteTripReport (64)       a trip deleted
 * The trips start from data/trips.txt; ids count on from the highest there.
 *   Report cmd=reportMapIssue (90)  map-error reports (Report.write records) kept; each is accepted (0) but
 *                      a general one (type 2) without a comment, refused (1) as Report.isValid has it; the
 *                      answer names them by their index
 *   Ad cmd=getAd3 (49)     the house ads whose reach holds the position (la/lo), nearest first, at most
 *                      "max"; each with a banner drawn here at the asked size (bs=WxH)
 *   Ad cmd=getImgAd (50)   an ad's image (id = its tag) at the asked width (bw)
 *   User cmd=dmd (52)      DataMiner statistics records (ad views and clicks among them), kept
 *   User cmd=popupMessage (73)  the first server popup of the asked kind (type=news or eula, else the plain
 *                      one) in data/popups.txt that this user (account and key) has not had yet
 *   Report cmd=getUserDetails (91)  the map reporter: logged in under the account of the "user" parameter,
 *                      with the count of reports it sent
 *   User cmd=message2 (13)  the server messages of data/messages.txt for the account of the "user" parameter
 *                      with an id above the "mid" it sent and not sent to it yet; the new mid is the highest
 *                      id sent. While an account has such messages, the OK answers to its other requests
 *                      carry status 65 (news), upon which the client asks for them.
 *   User cmd=service2 (30)  a More menu service row: the type 1 or 11 notice of data/startup.txt whose title
 *                      is "id" and code "data"; the answer's header is its title, its message its text at
 *                      the position sent (la/lo), with no number, login or link
 */
package se.pridatra.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import java.util.List;

import se.pridatra.standin.StandInServer.Call;
import se.pridatra.standin.StandInServer.Reply;

public final class MoreKinds
{
  /** One invite as a client sent it. */
  static final class Invite
  {
    final String to;
    final String message;
    final String sender;

    Invite(String to, String message, String sender)
    {
      this.to = to;
      this.message = message;
      this.sender = sender;
    }
  }

  /** One trip as the stand-in keeps it (positions in 1e-5 degrees, times in seconds). */
  static final class Trip
  {
    int id;
    String name;
    String startLabel;
    String endLabel;
    long start;
    long end;
    int type;
    String remarks;
    int distance;
    List<int[]> points = new ArrayList<>();
  }

  /** The trips by id, loaded from data/trips.txt on first use. */
  private Map<Integer, Trip> trips;
  private int lastTripId;

  /** One map-error report as a client sent it. */
  static final class MapReport
  {
    String user;
    int type;
    int lat;
    int lon;
    int value;
    String label;
    String message;
  }

  /** The map-error reports clients sent, in order. */
  final List<MapReport> mapReports = new ArrayList<>();

  /** Each server's instance, for what it kept. */
  private static final Map<StandInServer, MoreKinds> kept =
      java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

  /** The map-error reports this server kept while it runs, oldest first. */
  public static List<?> mapReports(StandInServer s)
  {
    return kept.get(s).mapReports;
  }

  /** The DataMiner records clients sent: the record bytes, first byte their kind. */
  final List<byte[]> statistics = new ArrayList<>();

  /** The popups each user has been sent ("user kind page"). */
  private final java.util.Set<String> popupsSent = new java.util.HashSet<>();

  /** The server messages each account has been sent ("account id"). */
  private final java.util.Set<String> messagesSent = new java.util.HashSet<>();

  /** The invites clients sent while the stand-in runs, in order. */
  final List<Invite> invites = new ArrayList<>();

  private MoreKinds()
  {
  }

  static void register(StandInServer s)
  {
    MoreKinds kinds = new MoreKinds();
    kept.put(s, kinds);
    s.on("User", "faq", 51, MoreKinds::faq);
    s.on("User", "inviteRecommend", 56, kinds::invite);
    s.on("User", "tripReport6", 26, call -> {
      RouteKinds.tripReports(s).add(call.body);
      return kinds.tripSent(call);
    });
    s.on("User", "getTripReports6", 61, kinds::tripList);
    s.on("User", "getTripReportDetails6", 62, kinds::tripDetails);
    s.on("User", "updateTripReport6", 63, kinds::tripUpdate);
    s.on("User", "deleteTripReport", 64, kinds::tripDelete);
    s.on("Report", "reportMapIssue", 90, kinds::mapIssue);
    s.on("Ad", "getAd3", 49, MoreKinds::ads);
    s.on("Ad", "getImgAd", 50, MoreKinds::adImage);
    s.on("User", "dmd", 52, kinds::statistics);
    s.on("User", "popupMessage", 73, kinds::popup);
    s.on("Report", "getUserDetails", 91, kinds::reporter);
    s.on("User", "message2", 13, kinds::messages);
    s.on("User", "service2", 30, MoreKinds::service);
    s.news = call -> !call.cmd.equals("message2") && call.param("mid") != null && !kinds.waiting(call).isEmpty();
  }

  /** The lines of a data file split by '|', comments and blank lines left out. */
  private static List<String[]> rows(String file) throws IOException
  {
    return StandInServer.rows(file, -1);
  }

  /** sstr with -1 for null (DataReader.readString). */
  private static void writeShort(DataOutputStream out, String s) throws IOException
  {
    if (s == null)
    {
      out.writeShort(-1);
      return;
    }
    StandInServer.writeShortString(out, s);
  }

  // ---- FAQ ----

  private static Reply faq(Call call) throws IOException
  {
    List<String[]> rows = rows("faq.txt");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(rows.size());
    for (String[] row : rows)
    {
      out.writeBoolean(true);
      StandInServer.writeTinyString(out, row[0]);
      writeShort(out, null);
      writeShort(out, row[0] + "<b>" + row[1] + "</b>\n" + row[2].replace("\\n", "\n"));
    }
    out.flush();
    return Reply.ok(bytes.toByteArray());
  }

  // ---- invite ----

  private synchronized Reply invite(Call call) throws IOException
  {
    String to = call.param("to");
    if (to == null || to.isEmpty())
    {
      return Reply.error("No recipient");
    }
    Invite invite = new Invite(to, call.param("msg"), call.param("snd"));
    invites.add(invite);
    int fromSender = 0;
    for (Invite i : invites)
    {
      fromSender += String.valueOf(i.sender).equals(String.valueOf(invite.sender)) ? 1 : 0;
    }
    String link = "http://localhost/invite/" + invites.size();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(0);
    StandInServer.writeTinyString(out, invite.to);
    StandInServer.writeTinyString(out, invite.message);
    StandInServer.writeTinyString(out, invite.sender);
    writeShort(out, invite.message + " " + link);
    StandInServer.writeTinyString(out, link);
    out.writeShort(fromSender);
    out.flush();
    return Reply.ok(bytes.toByteArray());
  }

  // ---- trips ----

  private Map<Integer, Trip> trips() throws IOException
  {
    if (trips == null)
    {
      trips = new LinkedHashMap<>();
      DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
      for (String[] row : rows("trips.txt"))
      {
        Trip t = new Trip();
        t.id = Integer.parseInt(row[0]);
        t.name = row[1];
        t.startLabel = row[2];
        t.endLabel = row[3];
        t.start = LocalDateTime.parse(row[4], format).toEpochSecond(ZoneOffset.UTC);
        t.end = t.start + 60L * Integer.parseInt(row[5]);
        t.type = Integer.parseInt(row[6]);
        t.remarks = row[7];
        for (String point : row[8].trim().split(" +"))
        {
          String[] ll = point.split(",");
          t.points.add(new int[] {Integer.parseInt(ll[0]), Integer.parseInt(ll[1])});
        }
        t.distance = (int) length(t.points);
        trips.put(t.id, t);
        lastTripId = Math.max(lastTripId, t.id);
      }
    }
    return trips;
  }

  /** Metres along the points (1e-5 degrees), on a sphere. */
  private static double length(List<int[]> points)
  {
    double metres = 0;
    for (int i = 1; i < points.size(); i++)
    {
      double lat1 = Math.toRadians(points.get(i - 1)[0] / 1e5), lat2 = Math.toRadians(points.get(i)[0] / 1e5);
      double dLat = lat2 - lat1, dLon = Math.toRadians((points.get(i)[1] - points.get(i - 1)[1]) / 1e5);
      double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
          + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
      metres += 2 * 6371000 * Math.asin(Math.sqrt(a));
    }
    return metres;
  }

  private Trip trip(Call call, String param) throws IOException
  {
    try
    {
      return trips().get(Integer.parseInt(call.param(param)));
    }
    catch (NumberFormatException e)
    {
      return null;
    }
  }

  /** tripReport6: the body Request.tripReportSend writes. */
  private synchronized Reply tripSent(Call call) throws IOException
  {
    if (call.body == null)
    {
      return Reply.error("No trip");
    }
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(call.body));
    Trip t = new Trip();
    in.readInt(); // time zone
    in.readInt();
    t.distance = in.readInt();
    int duration = in.readInt();
    t.start = in.readInt() & 0xFFFFFFFFL;
    in.readInt(); // samples
    t.type = in.readByte();
    t.name = readTiny(in);
    in.readShort();
    in.readShort(); // top speed
    in.readInt(); // average speed
    int endLat = in.readInt(), endLon = in.readInt();
    in.readInt(); // start position, as the client names it
    in.readInt();
    t.end = in.readInt() & 0xFFFFFFFFL;
    if (t.end < t.start)
    {
      t.end = t.start + duration;
    }
    t.startLabel = "";
    t.endLabel = "";
    if (in.readBoolean())
    {
      t.endLabel = readShortString(in);
      if (in.readBoolean())
      {
        for (int i = 0; i < 7; i++)
        {
          readTiny(in);
        }
      }
      in.readInt();
      in.readInt();
    }
    int segments = in.readShort();
    for (int s = 0; s < segments; s++)
    {
      in.readByte(); // format
      int n = in.readShort();
      int lat = 0, lon = 0;
      for (int i = 0; i < n; i++)
      {
        if (i == 0)
        {
          lat = in.readInt();
          lon = in.readInt();
        }
        else
        {
          lat += in.readShort();
          lon += in.readShort();
        }
        t.points.add(new int[] {lat, lon});
      }
    }
    if (t.points.isEmpty())
    {
      t.points.add(new int[] {endLat, endLon});
    }
    t.remarks = "";
    trips();
    t.id = ++lastTripId;
    trips.put(t.id, t);
    return Reply.ok(new byte[0]);
  }

  private synchronized Reply tripList(Call call) throws IOException
  {
    List<Trip> all = new ArrayList<>(trips().values());
    all.sort(Comparator.comparingLong((Trip t) -> t.start).reversed());
    int offset = Math.max(0, parseInt(call.param("offset"), 0));
    int limit = Math.max(0, parseInt(call.param("limit"), all.size()));
    List<Trip> page = all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(all.size());
    out.writeInt(page.size());
    for (Trip t : page)
    {
      out.writeInt(t.id);
      out.writeLong(t.start);
      out.writeInt(0);
      writeShort(out, t.name == null || t.name.isEmpty() ? t.startLabel + " - " + t.endLabel : t.name);
      out.writeByte(t.type);
    }
    out.flush();
    return Reply.ok(bytes.toByteArray());
  }

  private synchronized Reply tripDetails(Call call) throws IOException
  {
    Trip t = trip(call, "id");
    if (t == null)
    {
      return Reply.error("No such trip");
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    writeShort(out, t.name);
    out.writeInt(t.id);
    writeShort(out, t.startLabel);
    writeShort(out, t.endLabel);
    out.writeLong(t.start);
    out.writeLong(t.end);
    out.writeInt(0);
    int[] first = t.points.get(0), last = t.points.get(t.points.size() - 1);
    out.writeInt(first[0]);
    out.writeInt(first[1]);
    out.writeInt(last[0]);
    out.writeInt(last[1]);
    out.writeInt(t.type);
    writeShort(out, t.remarks);
    out.writeInt(0);
    out.writeInt(0);
    out.writeByte(0);
    out.writeFloat(t.distance);
    long seconds = Math.max(1, t.end - t.start);
    out.writeFloat((float) (t.distance / (double) seconds * 3.6 * 10));
    out.writeInt(0);
    out.writeInt(0);
    out.writeShort(1);
    out.writeByte(0);
    out.writeShort(t.points.size());
    for (int i = 0; i < t.points.size(); i++)
    {
      int[] p = t.points.get(i);
      if (i == 0)
      {
        out.writeInt(p[0]);
        out.writeInt(p[1]);
      }
      else
      {
        out.writeShort(p[0] - t.points.get(i - 1)[0]);
        out.writeShort(p[1] - t.points.get(i - 1)[1]);
      }
    }
    out.flush();
    return Reply.ok(bytes.toByteArray());
  }

  private synchronized Reply tripUpdate(Call call) throws IOException
  {
    Trip t = trip(call, "tripId");
    if (t == null)
    {
      return Reply.error("No such trip");
    }
    t.type = parseInt(call.param("tripType"), t.type);
    t.remarks = call.param("comment") == null ? "" : call.param("comment");
    return Reply.ok(new byte[0]);
  }

  private synchronized Reply tripDelete(Call call) throws IOException
  {
    Trip t = trip(call, "tripId");
    if (t == null)
    {
      return Reply.error("No such trip");
    }
    trips.remove(t.id);
    return Reply.ok(new byte[0]);
  }

  // ---- map-error reports ----

  /** The account part of the "user" parameter (its 10-character key left out). */
  private static String account(Call call)
  {
    String user = call.param("user");
    return user == null ? "" : user.substring(0, Math.max(0, user.length() - 10));
  }

  private synchronized Reply mapIssue(Call call) throws IOException
  {
    if (call.body == null)
    {
      return Reply.error("No reports");
    }
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(call.body));
    int n = in.readShort();
    List<int[]> results = new ArrayList<>();
    for (int i = 0; i < n; i++)
    {
      MapReport r = new MapReport();
      r.user = account(call);
      r.type = in.readShort();
      r.lat = in.readInt();
      r.lon = in.readInt();
      if (r.type == 0)
      {
        r.value = in.readShort();
        in.readByte(); // metric
      }
      else
      {
        r.label = readShortString(in);
      }
      r.message = readShortString(in);
      boolean accepted = r.type != 2 || r.message != null && !r.message.trim().isEmpty();
      if (accepted)
      {
        mapReports.add(r);
      }
      results.add(new int[] {i, accepted ? 0 : 1});
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(0);
    // the message first: the screens show the answer's first string
    StandInServer.writeTinyString(out, results.size() + " reports received");
    StandInServer.writeTinyString(out, account(call));
    out.writeShort(results.size());
    for (int[] r : results)
    {
      out.writeShort(r[0]);
      out.writeInt(r[1]);
    }
    out.flush();
    return Reply.ok(bytes.toByteArray());
  }

  private synchronized Reply reporter(Call call) throws IOException
  {
    String account = account(call);
    int count = 0;
    for (MapReport r : mapReports)
    {
      count += r.user.equals(account) ? 1 : 0;
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeByte(0);
    StandInServer.writeTinyString(out, account);
    StandInServer.writeTinyString(out, "mapper" + account);
    StandInServer.writeTinyString(out, "mapper" + account);
    out.writeInt(count);
    out.flush();
    return Reply.ok(bytes.toByteArray());
  }

  // ---- house ads and statistics ----

  /** Metres between two points in degrees. */
  private static double metres(double lat1, double lon1, double lat2, double lon2)
  {
    double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
    double y = Math.toRadians(lat2 - lat1);
    return Math.sqrt(x * x + y * y) * 6371000;
  }

  /** A banner of the ad's colour with its text, as PNG. */
  private static byte[] banner(String[] ad, int width, int height) throws IOException
  {
    BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(new Color(Integer.parseInt(ad[8], 16)));
    g.fillRect(0, 0, image.getWidth(), image.getHeight());
    g.setColor(Color.WHITE);
    g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, image.getHeight() / 3)));
    g.drawString(ad[9], 4, image.getHeight() * 2 / 3);
    g.dispose();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    return png.toByteArray();
  }

  private static Reply ads(Call call) throws IOException
  {
    double lat = parseInt(call.param("la"), 0) / 1e5, lon = parseInt(call.param("lo"), 0) / 1e5;
    String[] size = String.valueOf(call.param("bs")).split("x");
    int width = size.length == 2 ? parseInt(size[0], 320) : 320;
    int height = size.length == 2 ? parseInt(size[1], 50) : 50;
    List<String[]> near = new ArrayList<>();
    for (String[] ad : rows("ads.txt"))
    {
      if (metres(lat, lon, Double.parseDouble(ad[4]), Double.parseDouble(ad[5])) <= Double.parseDouble(ad[6]) * 1000
          && !ad[0].equals(call.param("prev")))
      {
        near.add(ad);
      }
    }
    near.sort(Comparator.comparingDouble(
        (String[] ad) -> metres(lat, lon, Double.parseDouble(ad[4]), Double.parseDouble(ad[5]))));
    int max = Math.max(0, parseInt(call.param("max"), 1));
    List<String[]> sent = near.subList(0, Math.min(max, near.size()));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(sent.size());
    for (String[] ad : sent)
    {
      // The Page legacy record (version 9) of a place without a server id.
      out.writeInt(0);
      StandInServer.writeTinyString(out, ad[1]);
      out.writeByte(11);
      StandInServer.writeTinyString(out, ad[1]);
      StandInServer.writeTinyString(out, ad[9]);
      out.writeInt(0);
      StandInServer.writeTinyString(out, null);
      writeShort(out, null);
      out.writeBoolean(false);
      out.writeInt((int) Math.round(Double.parseDouble(ad[4]) * 1e5));
      out.writeInt((int) Math.round(Double.parseDouble(ad[5]) * 1e5));
      out.write(0);
      // The ad's own part.
      writeShort(out, "house");
      writeShort(out, "");
      StandInServer.writeTinyString(out, ad[0]);
      out.writeByte(Integer.parseInt(ad[2]));
      writeShort(out, ad[3]);
      StandInServer.writeTinyString(out, ad[1]);
      writeShort(out, ad[1]);
      out.writeShort(Integer.parseInt(ad[7]));
      out.writeLong(0);
      out.writeBoolean(false);
      byte[] png = banner(ad, width, height);
      out.writeBoolean(true);
      out.writeInt(png.length);
      out.write(png);
    }
    out.flush();
    return Reply.ok(bytes.toByteArray());
  }

  private static Reply adImage(Call call) throws IOException
  {
    for (String[] ad : rows("ads.txt"))
    {
      if (ad[0].equals(call.param("id")))
      {
        int width = Math.max(16, parseInt(call.param("bw"), 320));
        byte[] png = banner(ad, width, width / 2);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(png.length);
        out.write(png);
        out.flush();
        return Reply.ok(bytes.toByteArray());
      }
    }
    return Reply.ok(new byte[] {0, 0, 0, 0});
  }

  /** dmd: i32 now, i16 n, n x (i16 length + 4, i32 age in seconds, the record). */
  private synchronized Reply statistics(Call call) throws IOException
  {
    if (call.body == null)
    {
      return Reply.error("No statistics");
    }
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(call.body));
    in.readInt();
    int n = in.readShort();
    for (int i = 0; i < n; i++)
    {
      byte[] record = new byte[in.readShort() - 4];
      in.readInt();
      in.readFully(record);
      statistics.add(record);
    }
    return Reply.ok(new byte[0]);
  }

  // ---- server popups ----

  private synchronized Reply popup(Call call) throws IOException
  {
    String kind = call.param("type") == null ? "popup" : call.param("type");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (String[] row : rows("popups.txt"))
    {
      if (row[0].equals(kind) && popupsSent.add(call.param("user") + " " + kind + " " + row[1]))
      {
        out.writeBoolean(true);
        StandInServer.writeTinyString(out, row[1]);
        out.writeBoolean(row[2].equals("1"));
        for (int i = 3; i < 9; i++)
        {
          writeShort(out, row[i].isEmpty() ? null : row[i]);
        }
        out.flush();
        return Reply.ok(bytes.toByteArray());
      }
    }
    out.writeBoolean(false);
    out.flush();
    return Reply.ok(bytes.toByteArray());
  }

  // ---- server messages ----

  /** The messages of data/messages.txt for the caller's account above its mid, not sent to it yet. */
  private synchronized List<String[]> waiting(Call call) throws IOException
  {
    List<String[]> waiting = new ArrayList<>();
    for (String[] row : rows("messages.txt"))
    {
      if (row[1].equals(account(call)) && Integer.parseInt(row[0]) > parseInt(call.param("mid"), 0)
          && !messagesSent.contains(row[1] + " " + row[0]))
      {
        waiting.add(row);
      }
    }
    return waiting;
  }

  /** message2: i32 the new mid, i16 n, n x Message2 (u8 type, 0, sstr text, sstr title[, type 4: two buttons]). */
  private synchronized Reply messages(Call call) throws IOException
  {
    List<String[]> sent = waiting(call);
    int mid = parseInt(call.param("mid"), 0);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (String[] row : sent)
    {
      mid = Math.max(mid, Integer.parseInt(row[0]));
      messagesSent.add(row[1] + " " + row[0]);
    }
    out.writeInt(mid);
    out.writeShort(sent.size());
    for (String[] row : sent)
    {
      out.writeByte(Integer.parseInt(row[2]));
      out.writeByte(0);
      writeShort(out, row[4]);
      writeShort(out, row[3]);
      if (row[2].equals("4"))
      {
        for (int i = 5; i < 9; i += 2)
        {
          StandInServer.writeTinyString(out, row[i].isEmpty() ? null : row[i]);
          if (!row[i].isEmpty())
          {
            StandInServer.writeTinyString(out, row[i + 1].isEmpty() ? null : row[i + 1]);
          }
        }
      }
    }
    out.flush();
    return Reply.ok(bytes.toByteArray());
  }

  // ---- service rows ----

  /** service2: header, message, number (sstr, tstr, sstr), user, password, link (tstr, sstr, tstr), an sstr. */
  private static Reply service(Call call) throws IOException
  {
    String data = call.param("data") == null ? "" : call.param("data");
    for (String notice : MapKinds.values(MapKinds.startup(), "notice"))
    {
      // type|urgent|title|text|extra|detail|subtitle|code
      String[] f = MapKinds.fields(notice);
      if ((f[0].equals("1") || f[0].equals("11")) && f[2].equals(call.param("id"))
          && f[7].equals(data))
      {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        writeShort(out, f[2]);
        StandInServer.writeTinyString(out, String.format(java.util.Locale.ROOT, "%s at %.5f, %.5f", f[3],
            parseInt(call.param("la"), 0) / 1e5, parseInt(call.param("lo"), 0) / 1e5));
        writeShort(out, null);
        StandInServer.writeTinyString(out, null);
        writeShort(out, null);
        StandInServer.writeTinyString(out, null);
        writeShort(out, null);
        out.flush();
        return Reply.ok(bytes.toByteArray());
      }
    }
    return Reply.error("No such service: " + call.param("id"));
  }

  private static int parseInt(String s, int otherwise)
  {
    try
    {
      return Integer.parseInt(s);
    }
    catch (NumberFormatException e)
    {
      return otherwise;
    }
  }

  private static String readTiny(DataInputStream in) throws IOException
  {
    int n = in.readUnsignedByte();
    if (n == 0xFF)
    {
      return null;
    }
    byte[] b = new byte[n];
    in.readFully(b);
    return new String(b, StandardCharsets.UTF_8);
  }

  private static String readShortString(DataInputStream in) throws IOException
  {
    int n = in.readShort();
    if (n < 0)
    {
      return null;
    }
    byte[] b = new byte[n];
    in.readFully(b);
    return new String(b, StandardCharsets.UTF_8);
  }
}
