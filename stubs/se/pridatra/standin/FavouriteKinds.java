/*
 * Stand-in server, favourites part: destSync25 (type 5, the destination sync, whose answer also carries
 * the start-up configuration) and transferDestSend4 (type 24, a place sent to another user).
 *
 * The protocol has one answer for destSync25, so this handler writes the whole of it: the start-up
 * configuration before and after the favourites comes from MapKinds (data/startup.txt and the
 * request), the favourites part between them is computed from what clients sent while the stand-in runs.
 *
 * Who is who: the "user" parameter is the account number followed by the 10-character key of one
 * registered device. Favourites belong to the account; each device has a sync cursor. A device
 * that says its list is not valid, or that has not synced yet, gets the whole list; otherwise it
 * gets what other devices changed since its last sync (deletions as deleted records). A place sent
 * with transferDestSend4 "to" an account number waits for that account's next sync, where it comes
 * in the received list.
 */
package se.pridatra.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.pridatra.standin.StandInServer.Call;
import se.pridatra.standin.StandInServer.Reply;

final class FavouriteKinds
{
  /** One place in the legacy ("compact") record of model/Page. */
  static final class Place
  {
    int id;
    String name;
    byte kind;
    String title;
    String description;
    int priority;
    String group;
    String label;
    String[] address;
    int lat;
    int lon;
    boolean deleted;
    /** Server revision of the last change, and the device that made it. */
    int rev;
    String changedBy;
  }

  private static final class Received
  {
    final String sender;
    final String message;
    final Place place;

    Received(String sender, String message, Place place)
    {
      this.sender = sender;
      this.message = message;
      this.place = place;
    }
  }

  /** Key length at the end of the "user" parameter (UserManager.isValidKey). */
  private static final int KEY_LENGTH = 10;

  private final Map<String, Map<Integer, Place>> favourites = new HashMap<>();
  private final Map<String, List<Received>> inbox = new HashMap<>();
  private final Map<String, Integer> cursors = new HashMap<>();
  private int revision = 0;

  private FavouriteKinds()
  {
  }

  static void register(StandInServer s)
  {
    FavouriteKinds kinds = new FavouriteKinds();
    s.on("User", "destSync25", 5, kinds::destSync);
    s.on("User", "transferDestSend4", 24, kinds::transferDestSend);
  }

  static String account(Call call)
  {
    String user = call.param("user");
    if (user == null)
    {
      return "";
    }
    return user.length() > KEY_LENGTH ? user.substring(0, user.length() - KEY_LENGTH) : user;
  }

  // ---- destSync25 ----

  private synchronized Reply destSync(Call call) throws IOException
  {
    String account = account(call);
    String device = call.param("user");
    Map<Integer, Place> list = favourites.computeIfAbsent(account, a -> new LinkedHashMap<>());

    // Body: i32 catH, i32 couH, tstr, sstr, sstr tag, bool !valid, i16 n, n pages (no seen flag).
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(call.body));
    in.readInt();
    in.readInt();
    readTiny(in);
    readShort(in);
    readShort(in);
    boolean wantsAll = in.readBoolean();
    int n = in.readShort();
    revision++;
    for (int i = 0; i < n; i++)
    {
      Place p = readPlace(in, true, false);
      p.rev = revision;
      p.changedBy = device;
      list.put(p.id, p);
    }
    Integer cursor = cursors.get(device);
    boolean full = wantsAll || cursor == null;
    cursors.put(device, revision);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    List<String[]> config = MapKinds.startup();
    MapKinds.writeStartup(out, config, call);

    // bool full, sstr tag (none: a tag stops the client storing its list), u8 total, u8 unread, u8 version
    List<Place> pages = new ArrayList<>();
    for (Place p : list.values())
    {
      if (full ? !p.deleted : p.rev > cursor && !device.equals(p.changedBy))
      {
        pages.add(p);
      }
    }
    List<Received> received = inbox.remove(account);
    if (received == null)
    {
      received = new ArrayList<>();
    }
    int live = 0;
    for (Place p : list.values())
    {
      live += p.deleted ? 0 : 1;
    }
    out.writeBoolean(full);
    out.writeShort(-1);
    out.write(Math.min(live, 255));
    out.write(Math.min(received.size(), 255));
    out.write(revision & 0xFF);
    out.write(pages.size());
    for (Place p : pages)
    {
      writePlace(out, p, true);
    }
    out.writeShort(received.size());
    for (Received r : received)
    {
      StandInServer.writeShortString(out, r.sender);
      StandInServer.writeTinyString(out, r.message);
      r.place.id = 0;
      writePlace(out, r.place, false);
    }

    MapKinds.writeStartupTail(out, config);
    out.flush();
    return Reply.ok(bytes.toByteArray());
  }

  // ---- transferDestSend4 ----

  private synchronized Reply transferDestSend(Call call) throws IOException
  {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(call.body));
    int n = in.readShort();
    String to = call.param("to");
    String sender = call.param("snd");
    if (sender == null || sender.length() == 0)
    {
      sender = account(call);
    }
    Place first = null;
    for (int i = 0; i < n; i++)
    {
      Place p = readPlace(in, false, false);
      first = first == null ? p : first;
      if (to != null && to.length() > 0)
      {
        p.group = "@@received";
        inbox.computeIfAbsent(to, a -> new ArrayList<>()).add(new Received(sender, call.param("msg"), p));
      }
    }
    // i8 status, tstr recipient, tstr sender, tstr message, sstr text, tstr link, i16 places
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.write(0);
    StandInServer.writeTinyString(out, to);
    StandInServer.writeTinyString(out, sender);
    StandInServer.writeTinyString(out, call.param("msg"));
    writeShort(out, first == null ? null : "Sent: " + first.name);
    StandInServer.writeTinyString(out, first == null ? null
        : "geo:" + first.lat / 100000.0 + "," + first.lon / 100000.0);
    out.writeShort(n);
    out.flush();
    return Reply.ok(bytes.toByteArray());
  }

  // ---- the compact record ----

  /**
   * Reads a place as the client writes it (Page.writeCompact): for a synced page the visit time and
   * the deleted and synced flags follow the id; the seen flag only where withSeen.
   */
  static Place readPlace(DataInputStream in, boolean withGroup, boolean withSeen) throws IOException
  {
    Place p = new Place();
    p.id = in.readInt();
    if (p.id != 0)
    {
      in.readInt();
      p.deleted = in.readBoolean();
      in.readBoolean();
      if (withSeen)
      {
        in.readBoolean();
      }
    }
    p.name = readTiny(in);
    p.kind = in.readByte();
    p.title = readTiny(in);
    p.description = readTiny(in);
    p.priority = in.readInt();
    p.group = readTiny(in);
    p.label = readShort(in);
    if (in.readBoolean())
    {
      p.address = new String[7];
      for (int i = 0; i < 7; i++)
      {
        p.address[i] = readTiny(in);
      }
    }
    p.lat = in.readInt();
    p.lon = in.readInt();
    int children = in.read();
    if (children > 0)
    {
      throw new IOException("Service records in a sent place are not read by the stand-in");
    }
    return p;
  }

  /**
   * Writes a place as the client reads it (Page(DataReader, epoch, vers)): vers 9 for the synced
   * list (seen flag, group, no service records), vers 6 for the received list (no group, no records).
   */
  private static void writePlace(DataOutputStream out, Place p, boolean vers9) throws IOException
  {
    out.writeInt(p.id);
    if (p.id != 0)
    {
      out.writeInt(0); // visited "now"
      out.writeBoolean(p.deleted);
      out.writeBoolean(true); // known to the server
      out.writeBoolean(true); // seen
    }
    StandInServer.writeTinyString(out, p.name);
    out.writeByte(p.kind);
    StandInServer.writeTinyString(out, p.title);
    StandInServer.writeTinyString(out, p.description);
    out.writeInt(p.priority);
    if (vers9)
    {
      StandInServer.writeTinyString(out, p.group);
    }
    writeShort(out, p.label);
    out.writeBoolean(p.address != null);
    if (p.address != null)
    {
      for (String s : p.address)
      {
        StandInServer.writeTinyString(out, s);
      }
    }
    out.writeInt(p.lat);
    out.writeInt(p.lon);
    if (vers9)
    {
      out.write(0);
    }
  }

  private static String readTiny(DataInputStream in) throws IOException
  {
    int len = in.read();
    if (len == 0xFF)
    {
      return null;
    }
    byte[] b = new byte[len];
    in.readFully(b);
    return new String(b, StandardCharsets.UTF_8);
  }

  private static String readShort(DataInputStream in) throws IOException
  {
    int len = in.readShort();
    if (len == -1)
    {
      return null;
    }
    byte[] b = new byte[len];
    in.readFully(b);
    return new String(b, StandardCharsets.UTF_8);
  }

  private static void writeShort(DataOutputStream out, String s) throws IOException
  {
    if (s == null)
    {
      out.writeShort(-1);
    }
    else
    {
      StandInServer.writeShortString(out, s);
    }
  }
}
