/*
 * Message kinds of the stand-in server for the home map: the raster map tiles tiles4
 * (type 32) and the start-up configuration part of the
 * destSync25 answer (type 5), which FavouriteKinds answers with the favourites in the middle.
 *
 * The configuration comes from data/startup.txt (notices, POI categories, locale, string table,
 * feature bits, timeouts, map versions, server URL), the country table from data/countries.txt, and
 * from the request: the client's categories and country table versions decide whether those are
 * sent, its position whether a cell position is. The tiles stand in for a map
 * renderer: each is a plain generated PNG whose colour is worked out from its x, y and zoom, so no
 * two neighbouring tiles look alike; data/tiles.txt gives the tile size, the map version time and
 * the lifetime. A tile the client names as cached with the current version is answered "not
 * modified". The server's popups (popupMessage, 73) are MoreKinds'.
 */
package se.pridatra.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import se.pridatra.standin.StandInServer.Reply;

final class MapKinds
{
  private MapKinds()
  {
  }

  static void register(StandInServer s)
  {
    s.on("Map", "tiles4", 32, MapKinds::tiles);
  }

  // ---- data files ----

  /** "key=value" lines of a data file, # comments; a key may repeat. */
  private static List<String[]> lines(String name) throws IOException
  {
    List<String[]> out = new ArrayList<>();
    for (String[] row : StandInServer.rows(name, 1))
    {
      String line = row[0];
      int eq = line.indexOf('=');
      if (eq >= 0)
      {
        out.add(new String[] { line.substring(0, eq).trim(), line.substring(eq + 1).trim() });
      }
    }
    return out;
  }

  static List<String> values(List<String[]> lines, String key)
  {
    List<String> out = new ArrayList<>();
    for (String[] l : lines)
    {
      if (l[0].equals(key))
      {
        out.add(l[1]);
      }
    }
    return out;
  }

  private static String value(List<String[]> lines, String key, String fallback)
  {
    List<String> v = values(lines, key);
    return v.isEmpty() ? fallback : v.get(0);
  }

  static String[] fields(String value)
  {
    return value.split("\\|", -1);
  }

  // ---- the start-up configuration of the destSync25 answer (type 5, answered by FavouriteKinds) ----

  /** The lines of data/startup.txt, read once per sync answer. */
  static List<String[]> startup() throws IOException
  {
    return lines("startup.txt");
  }

  /**
   * The configuration before the favourites: notices, POI categories (only when the client's catH
   * is not the current version), the country table (only when the client's couH is not its
   * version), the pending locale, a cell position (only for
   * a client that tells none of its own) and the server's string table.
   */
  static void writeStartup(DataOutputStream out, List<String[]> data, StandInServer.Call call) throws IOException
  {
    List<String> notices = values(data, "notice");
    out.write(notices.size());
    for (String notice : notices)
    {
      // type|urgent|title|text|extra|detail|subtitle|code
      String[] f = fields(notice);
      out.writeShort(Integer.parseInt(f[0]));
      out.writeBoolean(Boolean.parseBoolean(f[1]));
      StandInServer.writeTinyString(out, f[2]);
      StandInServer.writeTinyString(out, f[3]);
      writeShortOrNull(out, f[4]);
      StandInServer.writeTinyString(out, f[5]);
      StandInServer.writeTinyString(out, f[6]);
      writeShortOrNull(out, f[7]);
    }
    int categoriesVersion = Integer.parseInt(value(data, "categoriesVersion", "1"));
    boolean sendCategories = !String.valueOf(categoriesVersion).equals(call.param("catH"));
    out.writeBoolean(sendCategories);
    if (sendCategories)
    {
      byte[] tree = categories(categoriesVersion, values(data, "category"));
      out.writeInt(tree.length);
      out.write(tree);
    }
    List<String[]> countries = lines("countries.txt");
    String countriesVersion = value(countries, "version", "1");
    boolean sendCountries = !countriesVersion.equals(call.param("couH"));
    out.writeBoolean(sendCountries);
    if (sendCountries)
    {
      writeCountries(out, Integer.parseInt(countriesVersion), countries);
    }
    String[] locale = fields(value(data, "locale", "||"));
    writeShortOrNull(out, locale[0]);
    writeShortOrNull(out, locale[1]);
    writeShortOrNull(out, locale[2]);
    String fix = value(data, "cellFix", null);
    boolean sendFix = call.param("la") == null && fix != null;
    out.writeBoolean(sendFix);
    if (sendFix)
    {
      String[] f = fields(fix);
      out.writeInt(Math.round(Float.parseFloat(f[0]) * 100000f));
      out.writeInt(Math.round(Float.parseFloat(f[1]) * 100000f));
      out.writeShort(Integer.parseInt(f[2]));
    }
    List<String> strings = values(data, "string");
    out.writeShort(strings.size());
    for (String s : strings)
    {
      String[] f = fields(s);
      StandInServer.writeShortString(out, f[0]);
      StandInServer.writeShortString(out, f[1]);
    }
  }

  /**
   * ItemTable bytes in the client's layout 1000: the version, the directories (no logos), the
   * address forms, no tags, then each country, listed at the top level, naming them by place.
   */
  private static void writeCountries(DataOutputStream out, int version, List<String[]> data) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream tables = new DataOutputStream(bytes);
    List<String> directories = values(data, "directory");
    tables.write(0);
    tables.write(directories.size());
    for (String directory : directories)
    {
      // kind|name: no sample range, the name as title, enabled, no logo
      String[] f = fields(directory);
      tables.writeShort(Integer.parseInt(f[0]));
      tables.writeInt(0);
      tables.writeInt(0);
      StandInServer.writeTinyString(tables, f[1]);
      StandInServer.writeTinyString(tables, null);
      StandInServer.writeTinyString(tables, null);
      StandInServer.writeTinyString(tables, null);
      tables.writeBoolean(true);
      tables.writeByte(-1);
      tables.writeByte(-1);
    }
    out.writeInt(version);
    out.writeInt(bytes.size());
    bytes.writeTo(out);
    List<String> forms = values(data, "form");
    out.write(forms.size());
    for (String form : forms)
    {
      StandInServer.writeShortString(out, form);
    }
    out.write(0);
    List<String> countries = values(data, "country");
    out.writeShort(countries.size());
    out.writeShort(countries.size());
    for (String country : countries)
    {
      // code|name|person directory|company directory|address form
      String[] f = fields(country);
      StandInServer.writeTinyString(out, f[0]);
      StandInServer.writeTinyString(out, f[1]);
      StandInServer.writeTinyString(out, null);
      StandInServer.writeTinyString(out, null);
      out.write(0);
      out.writeByte(Integer.parseInt(f[2]));
      out.writeByte(Integer.parseInt(f[3]));
      out.writeByte(Integer.parseInt(f[4]));
      out.writeByte(-1);
      out.write(0);
    }
  }

  /** After the favourites: feature bits, time-outs, map versions, server URL. */
  static void writeStartupTail(DataOutputStream out, List<String[]> data) throws IOException
  {
    long features = 0;
    for (String bit : value(data, "features", "").split(","))
    {
      if (!bit.trim().isEmpty())
      {
        features |= 1L << Integer.parseInt(bit.trim());
      }
    }
    out.writeLong(features);
    for (String t : value(data, "timeouts", "0,0,0,0,0").split(","))
    {
      out.writeShort(Integer.parseInt(t.trim()));
    }
    List<String> maps = values(data, "mapVersion");
    out.writeInt(maps.size());
    for (String m : maps)
    {
      // map type|x|version
      String[] f = fields(m);
      out.writeInt(Integer.parseInt(f[0]));
      out.writeInt(Integer.parseInt(f[1]));
      out.writeInt(Integer.parseInt(f[2]));
    }
    writeShortOrNull(out, value(data, "serverUrl", null));
  }

  /** TreeItem bytes: one icon stream, the categories (code|name) as top-level items, no index. */
  private static byte[] categories(int version, List<String> categories) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(version);
    out.write(1);
    out.writeByte(0);
    out.writeByte(0);
    out.writeByte(-1);
    byte[] icon = png(16, 16, 0x3060C0);
    out.writeShort(icon.length);
    out.write(icon);
    out.write(categories.size());
    for (String c : categories)
    {
      String[] f = fields(c);
      out.writeShort(Integer.parseInt(f[0]));
      StandInServer.writeTinyString(out, f[1]);
      out.write(0);
      out.write(0);
      out.write(0);
    }
    out.writeBoolean(false);
    out.flush();
    return bytes.toByteArray();
  }

  // ---- tiles4, type 32 ----

  private static Reply tiles(StandInServer.Call call) throws IOException
  {
    List<String[]> data = lines("tiles.txt");
    int size = Integer.parseInt(value(data, "tileSize", "256"));
    long created = Long.parseLong(value(data, "created", "1"));
    long expiry = System.currentTimeMillis() + 1000L * Long.parseLong(value(data, "lifetimeSeconds", "86400"));
    int zoom = Integer.parseInt(call.param("z"));
    float pixPerLon = zoom / 100f;

    // The tiles asked for: the listed missing ones and the cached ones to check, or the whole view.
    List<long[]> wanted = new ArrayList<>();
    if (call.param("mt") != null)
    {
      for (String t : call.param("mt").split("_"))
      {
        String[] xy = t.split(",");
        wanted.add(new long[] { Integer.parseInt(xy[0]), Integer.parseInt(xy[1]), -1 });
      }
    }
    if (call.param("ct") != null)
    {
      for (String t : call.param("ct").split("_"))
      {
        String[] xyt = t.split(",");
        wanted.add(new long[] { Integer.parseInt(xyt[0]), Integer.parseInt(xyt[1]), Long.parseLong(xyt[2]) });
      }
    }
    if (call.param("mt") == null && call.param("ct") == null)
    {
      double cx = Integer.parseInt(call.param("lo")) / 100000.0 * pixPerLon;
      double cy = mercator(Integer.parseInt(call.param("la")) / 100000.0) * pixPerLon;
      int w = Integer.parseInt(call.param("w"));
      int h = Integer.parseInt(call.param("h"));
      for (long x = (long) Math.floor((cx - w / 2.0) / size); x <= (long) Math.floor((cx + w / 2.0) / size); x++)
      {
        for (long y = (long) Math.floor((cy - h / 2.0) / size); y <= (long) Math.floor((cy + h / 2.0) / size); y++)
        {
          wanted.add(new long[] { x, y, -1 });
        }
      }
    }

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(wanted.size());
    out.writeFloat(pixPerLon);
    out.writeByte(0);
    out.writeBoolean(true);
    StandInServer.writeShortString(out, "standin-" + created);
    out.writeByte(0);
    writeShortOrNull(out, null);
    StandInServer.writeTinyString(out, value(data, "copyright", null));
    writeShortOrNull(out, null);
    writeShortOrNull(out, null);
    writeShortOrNull(out, null);
    out.write(1);
    out.write(Integer.parseInt(call.param("type")));
    out.writeFloat(Float.parseFloat(value(data, "minPixPerLon", "1")));
    out.writeFloat(Float.parseFloat(value(data, "maxPixPerLon", "1000000")));
    out.writeShort(size);
    for (long[] t : wanted)
    {
      int x = (int) t[0];
      int y = (int) t[1];
      boolean unchanged = t[2] == created;
      out.writeShort(unchanged ? 2 : 1);
      out.writeInt(x);
      out.writeInt(y);
      out.writeInt((int) Math.round((x + 0.5) * size / pixPerLon * 100000));
      out.writeInt((int) Math.round(latitude((y + 0.5) * size / pixPerLon) * 100000));
      out.writeBoolean(true);
      if (!unchanged)
      {
        out.writeLong(created);
      }
      out.writeLong(expiry);
      if (!unchanged)
      {
        byte[] image = png(size, size, tileColour(x, y, zoom));
        out.writeInt(image.length);
        out.write(image);
      }
    }
    out.flush();
    return Reply.ok(bytes.toByteArray());
  }

  /** Degrees of Mercator y for a latitude, as MapTile.latToTileY at one pixel per degree. */
  private static double mercator(double lat)
  {
    double a = Math.toRadians(lat);
    return Math.toDegrees(Math.log((Math.sin(a) + 1.0) / Math.cos(a)));
  }

  private static double latitude(double mercator)
  {
    return Math.toDegrees(2 * Math.atan(Math.exp(Math.toRadians(mercator))) - Math.PI / 2);
  }

  /** A light colour worked out from the tile's place and zoom. */
  static int tileColour(int x, int y, int zoom)
  {
    int h = (x * 73856093) ^ (y * 19349663) ^ (zoom * 83492791);
    h ^= h >>> 13;
    h *= 0x5bd1e995;
    h ^= h >>> 15;
    return 0x808080 | (h & 0x7F7F7F);
  }

  /** A PNG of one colour with a darker one-pixel border (colour type 2, 8 bits). */
  static byte[] png(int w, int h, int rgb) throws IOException
  {
    int border = (rgb >> 1) & 0x7F7F7F;
    byte[] raw = new byte[h * (1 + 3 * w)];
    int p = 0;
    for (int y = 0; y < h; y++)
    {
      raw[p++] = 0;
      for (int x = 0; x < w; x++)
      {
        int c = (x == 0 || y == 0 || x == w - 1 || y == h - 1) ? border : rgb;
        raw[p++] = (byte) (c >> 16);
        raw[p++] = (byte) (c >> 8);
        raw[p++] = (byte) c;
      }
    }
    return StandInServer.png(w, h, raw);
  }

  // ---- strings ----

  /** sstr, -1 for null (an empty field of a data file counts as null). */
  private static void writeShortOrNull(DataOutputStream out, String s) throws IOException
  {
    if (s == null || s.isEmpty())
    {
      out.writeShort(-1);
      return;
    }
    StandInServer.writeShortString(out, s);
  }
}
