/*
 * Search message kinds of the stand-in server (StandInServer): address (adr4), street crossing
 * (crossing4), coordinate text (coord), company and person search (ywp11), local search (localSearch11,
 * also along the user's last route), one-line search (ols11), place details (destInfo4) and reviews
 * (getReviews2). Every answer is
 * computed from the request and from the data files data/places.txt (streets with house-number ranges,
 * crossings, companies, persons), data/categories.txt and data/reviews.txt; icons are small PNGs
 * drawn here in the category's colour.
 */
package se.pridatra.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SearchKinds
{
  /** Most hits one answer lists; more make an address answer ask to refine the search. */
  static final int MAX_HITS = 20;
  /** Local search hits shown at once; the rest come with "more results". */
  static final int FIRST_PAGE = 3;
  /** lastUpdate at or above this marks a local search hit as held back (LocalSearch). */
  static final long HELD_BACK = 3L << 32;
  /** Local search radius in metres. */
  static final int RADIUS = 30000;
  /** How far from the route a place found along it may lie, metres. */
  static final int CORRIDOR = 500;
  static final String MY_LOCATION = "__myCurrentLocation,";

  private SearchKinds()
  {
  }

  static void register(StandInServer s)
  {
    s.on("Lookup", "adr4", 1, SearchKinds::address);
    s.on("Lookup", "coord", 2, SearchKinds::coordinates);
    s.on("Lookup", "crossing4", 3, SearchKinds::crossing);
    s.on("Lookup", "localSearch11", 15, SearchKinds::localSearch);
    s.on("Lookup", "ywp11", 17, SearchKinds::yellowPages);
    s.on("Lookup", "destInfo4", 23, SearchKinds::destinationInfo);
    s.on("Lookup", "ols11", 36, SearchKinds::oneLineSearch);
    s.on("Lookup", "getReviews2", 66, SearchKinds::reviews);
  }

  // ---- data ----

  /** One line of places.txt. */
  static final class Place
  {
    char kind;
    String id, country, city, postal, street, number, name, phone, web;
    int first, last, category;
    /** Coordinates in 1e-5 degrees; streets also have an end. */
    int lat, lon, lat2, lon2;
    String street2;
  }

  static List<Place> places() throws IOException
  {
    List<Place> list = new ArrayList<>();
    for (String[] f : lines("places.txt"))
    {
      Place p = new Place();
      p.kind = f[0].charAt(0);
      if (p.kind == 'S')
      {
        p.country = f[1]; p.city = f[2]; p.postal = f[3]; p.street = f[4];
        p.first = Integer.parseInt(f[5]); p.last = Integer.parseInt(f[6]);
        p.lat = deg(f[7]); p.lon = deg(f[8]); p.lat2 = deg(f[9]); p.lon2 = deg(f[10]);
      }
      else if (p.kind == 'X')
      {
        p.country = f[1]; p.city = f[2]; p.street = f[3]; p.street2 = f[4];
        p.lat = deg(f[5]); p.lon = deg(f[6]);
      }
      else
      {
        p.id = f[1]; p.country = f[2]; p.city = f[3]; p.postal = f[4]; p.street = f[5]; p.number = f[6];
        p.name = f[7]; p.phone = f[8]; p.web = f[9]; p.lat = deg(f[10]); p.lon = deg(f[11]);
        p.category = Integer.parseInt(f[12]);
      }
      list.add(p);
    }
    return list;
  }

  static List<String[]> lines(String file) throws IOException
  {
    return StandInServer.rows(file, -1);
  }

  static int deg(String s)
  {
    return (int) Math.round(Double.parseDouble(s) * 100000);
  }

  /** Lower case, accents and ß folded, so "karntner strasse" finds "Kärntner Straße". */
  static String fold(String s)
  {
    if (s == null)
    {
      return "";
    }
    String t = Normalizer.normalize(s.toLowerCase(Locale.ROOT).replace("ß", "ss"), Normalizer.Form.NFD);
    return t.replaceAll("\\p{M}", "").trim();
  }

  /** Empty query matches all; otherwise the text must start with it or have a word that does. */
  static boolean matches(String text, String query)
  {
    String q = fold(query);
    if (q.length() == 0)
    {
      return true;
    }
    String t = fold(text);
    return t.startsWith(q) || t.contains(" " + q) || t.contains("-" + q);
  }

  static boolean blank(String s)
  {
    return s == null || s.trim().length() == 0;
  }

  /** Distance in metres between two points in 1e-5 degrees. */
  static int distance(int lat1, int lon1, int lat2, int lon2)
  {
    double la1 = Math.toRadians(lat1 / 1e5), la2 = Math.toRadians(lat2 / 1e5);
    double x = Math.toRadians((lon2 - lon1) / 1e5) * Math.cos((la1 + la2) / 2);
    double y = la2 - la1;
    return (int) Math.round(Math.sqrt(x * x + y * y) * 6371000);
  }

  /** The point a city field names as "__myCurrentLocation,lat,lon", or null. */
  static int[] myLocation(String city)
  {
    if (city == null || !city.startsWith(MY_LOCATION))
    {
      return null;
    }
    String[] f = city.substring(MY_LOCATION.length()).split(",");
    return new int[] { Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()) };
  }

  /** The place is in the city the request names (by name or postal code, or near "my location"). */
  static boolean inCity(Place p, String city)
  {
    int[] here = myLocation(city);
    if (here != null)
    {
      return distance(here[0], here[1], p.lat, p.lon) <= RADIUS;
    }
    return matches(p.city, city) || (p.postal != null && !blank(city) && p.postal.startsWith(city.trim()));
  }

  static boolean inCountry(Place p, String country)
  {
    return blank(country) || country.equalsIgnoreCase(p.country);
  }

  static int param(StandInServer.Call call, String name, int otherwise)
  {
    String v = call.param(name);
    return v == null || v.length() == 0 ? otherwise : Integer.parseInt(v.trim());
  }

  // ---- writers ----

  static final class Out
  {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    final DataOutputStream out = new DataOutputStream(bytes);

    /** tstr: u8 length, 255 for null. */
    Out tiny(String s) throws IOException
    {
      if (s == null)
      {
        out.write(255);
        return this;
      }
      byte[] b = s.getBytes(StandardCharsets.UTF_8);
      if (b.length > 254)
      {
        throw new IOException("Text too long for a tiny string: " + s);
      }
      out.write(b.length);
      out.write(b);
      return this;
    }

    /** sstr: i16 length, -1 for null. */
    Out text(String s) throws IOException
    {
      if (s == null)
      {
        out.writeShort(-1);
      }
      else
      {
        StandInServer.writeShortString(out, s);
      }
      return this;
    }

    Out b(int v) throws IOException { out.write(v); return this; }
    Out bool(boolean v) throws IOException { out.writeBoolean(v); return this; }
    Out s(int v) throws IOException { out.writeShort(v); return this; }
    Out i(int v) throws IOException { out.writeInt(v); return this; }
    Out l(long v) throws IOException { out.writeLong(v); return this; }
    Out raw(byte[] v) throws IOException { out.write(v); return this; }

    /** Address: 7 tiny strings (country, region, city, district, postal, street, number). */
    Out address(String country, String city, String postal, String street, String number) throws IOException
    {
      return tiny(country).tiny(null).tiny(city).tiny(null).tiny(postal).tiny(street).tiny(number);
    }

    /** SampleNode: kind, flags, parent (-1), variable length, image. */
    Out image(int rgb, int size) throws IOException
    {
      byte[] png = png(rgb, size);
      b(0).b(0).b(-1);
      if (png.length < Short.MAX_VALUE)
      {
        s(png.length);
      }
      else
      {
        s(-1).i(png.length);
      }
      return raw(png);
    }

    byte[] bytes() throws IOException
    {
      out.flush();
      return bytes.toByteArray();
    }
  }

  // ---- adr4, crossing4: Route2 (size, index, selected, title, then the places) ----

  /** A street address found: the street's place and the house number, or null for the whole street. */
  static final class Hit
  {
    final Place street;
    final String number;
    final int lat, lon;

    Hit(Place street, String number, int lat, int lon)
    {
      this.street = street;
      this.number = number;
      this.lat = lat;
      this.lon = lon;
    }
  }

  private static StandInServer.Reply address(StandInServer.Call call) throws IOException
  {
    String street = call.param("street");
    String number = call.param("number");
    String city = call.param("city");
    String postal = call.param("postal");
    // The form may have no number row: "Graben 12" then carries it in the street.
    if (blank(number) && street != null && street.trim().matches(".*\\D\\s+\\d+[a-zA-Z]?"))
    {
      String s = street.trim();
      int cut = s.lastIndexOf(' ');
      number = s.substring(cut + 1);
      street = s.substring(0, cut);
    }
    if (blank(street) && blank(city) && blank(postal))
    {
      return route(new ArrayList<>(), call, "Enter a street, a city or a postal code.");
    }
    List<Hit> hits = new ArrayList<>();
    for (Place p : places())
    {
      if (p.kind != 'S' || !inCountry(p, call.param("country")) || !matches(p.street, street) || !inCity(p, city)
          || (!blank(postal) && !p.postal.startsWith(postal.trim())))
      {
        continue;
      }
      if (blank(number))
      {
        hits.add(new Hit(p, null, (p.lat + p.lat2) / 2, (p.lon + p.lon2) / 2));
        continue;
      }
      int n = Integer.parseInt(number.replaceAll("\\D", ""));
      if (n >= p.first && n <= p.last)
      {
        double f = p.last == p.first ? 0 : (n - p.first) / (double) (p.last - p.first);
        hits.add(new Hit(p, number, (int) Math.round(p.lat + f * (p.lat2 - p.lat)),
            (int) Math.round(p.lon + f * (p.lon2 - p.lon))));
      }
    }
    String none = "No address found for " + (blank(street) ? "" : street + (blank(number) ? "" : " " + number) + ", ")
        + (city == null || myLocation(city) != null ? "your location" : city) + ".";
    return route(hits, call, none);
  }

  private static StandInServer.Reply crossing(StandInServer.Call call) throws IOException
  {
    String s1 = call.param("street1");
    String s2 = call.param("street2");
    List<Hit> hits = new ArrayList<>();
    for (Place p : places())
    {
      if (p.kind == 'X' && inCountry(p, call.param("country")) && inCity(p, call.param("city"))
          && (matches(p.street, s1) && matches(p.street2, s2) || matches(p.street, s2) && matches(p.street2, s1)))
      {
        hits.add(new Hit(p, null, p.lat, p.lon));
      }
    }
    return route(hits, call, "No crossing of " + s1 + " and " + s2 + " found.");
  }

  /** Route2 of the hits, nearest to the client's position (la, lo) first. */
  private static StandInServer.Reply route(List<Hit> hits, StandInServer.Call call, String none) throws IOException
  {
    int la = param(call, "la", 0), lo = param(call, "lo", 0);
    hits.sort(Comparator.comparingInt(h -> distance(la, lo, h.lat, h.lon)));
    boolean refine = hits.size() > MAX_HITS;
    if (refine)
    {
      hits = hits.subList(0, MAX_HITS);
    }
    Out o = new Out();
    o.s(hits.size()).s(refine ? 1 : 0).s(0).text(hits.isEmpty() ? none : null);
    for (int i = 0; i < hits.size(); i++)
    {
      Hit h = hits.get(i);
      Place p = h.street;
      boolean crossing = p.kind == 'X';
      String label = crossing ? p.street + " / " + p.street2
          : p.street + (h.number != null ? " " + h.number : "");
      o.address(p.country, p.city, p.postal, p.street, h.number);
      o.tiny(label).tiny((p.postal != null ? p.postal + " " : "") + p.city);
      // lastUpdate: the rank, the client's default order (sort 5).
      o.i(h.lat).i(h.lon).l(i);
    }
    return StandInServer.Reply.ok(o.bytes());
  }

  // ---- coord: the point a coordinate text names ----

  private static StandInServer.Reply coordinates(StandInServer.Call call) throws IOException
  {
    Double lon = angle(call.param("x"), "EeOoWw", "Ww");
    Double lat = angle(call.param("y"), "NnSs", "Ss");
    if (lat == null || lon == null || Math.abs(lat) > 90 || Math.abs(lon) > 180)
    {
      return StandInServer.Reply.error("Not a position: " + call.param("y") + " " + call.param("x")
          + ". Use degrees, e.g. 48.2082 and 16.3738, or 48 12.49 N and 16 22.43 E.");
    }
    Out o = new Out();
    o.i((int) Math.round(lat * 1e5)).i((int) Math.round(lon * 1e5));
    return StandInServer.Reply.ok(o.bytes());
  }

  /** Degrees from "48.2082", "48,2082", "48 12.49 N" or "48°12'29.5\"N"; null when it is none of those. */
  static Double angle(String text, String letters, String negative)
  {
    if (text == null)
    {
      return null;
    }
    String t = text.trim();
    int sign = 1;
    if (t.length() > 0 && letters.indexOf(t.charAt(t.length() - 1)) >= 0)
    {
      sign = negative.indexOf(t.charAt(t.length() - 1)) >= 0 ? -1 : 1;
      t = t.substring(0, t.length() - 1).trim();
    }
    else if (t.length() > 0 && letters.indexOf(t.charAt(0)) >= 0)
    {
      sign = negative.indexOf(t.charAt(0)) >= 0 ? -1 : 1;
      t = t.substring(1).trim();
    }
    if (t.startsWith("-"))
    {
      sign = -sign;
      t = t.substring(1);
    }
    String[] parts = t.replace(',', '.').split("[\\s°'\"]+");
    if (parts.length == 0 || parts.length > 3)
    {
      return null;
    }
    double value = 0;
    double unit = 1;
    for (String part : parts)
    {
      if (!part.matches("\\d+(\\.\\d+)?"))
      {
        return null;
      }
      double v = Double.parseDouble(part);
      if (unit < 1 && v >= 60)
      {
        return null;
      }
      value += v * unit;
      unit /= 60;
    }
    return sign * value;
  }

  // ---- ywp11: companies (type 4) and persons (type 6) ----

  private static StandInServer.Reply yellowPages(StandInServer.Call call) throws IOException
  {
    char kind = param(call, "type", 4) == 6 ? 'P' : 'C';
    String name = call.param("name");
    String city = call.param("city");
    String qualifier = call.param("qualifier");
    List<Place> hits = new ArrayList<>();
    for (Place p : places())
    {
      if (p.kind == kind && inCountry(p, call.param("country")) && matches(p.name, name) && inCity(p, city)
          && (qualifier == null || p.city.equals(qualifier)))
      {
        hits.add(p);
      }
    }
    int la = param(call, "la", 0), lo = param(call, "lo", 0);
    hits.sort(Comparator.comparing((Place p) -> p.city).thenComparingInt(p -> distance(la, lo, p.lat, p.lon)));
    // Found in more than one city with no city asked for: one entry per city to pick from.
    Map<String, Integer> cities = new LinkedHashMap<>();
    for (Place p : hits)
    {
      cities.merge(p.city, 1, Integer::sum);
    }
    boolean bySubList = blank(city) && qualifier == null && cities.size() > 1;
    int size = param(call, "isz", 16);
    Map<Integer, String> colours = categoryColours();
    Out o = new Out();
    o.b(1).image(Integer.parseInt(colours.getOrDefault(kind == 'P' ? 0 : hits.isEmpty() ? 0 : hits.get(0).category, "808080"), 16), size);
    o.b(-1).text(null);
    if (bySubList)
    {
      o.s(cities.size()).tiny(name);
      for (Map.Entry<String, Integer> c : cities.entrySet())
      {
        o.tiny(c.getKey()).b(0).tiny(c.getValue() + (c.getValue() == 1 ? " hit" : " hits")).tiny(c.getKey());
      }
      hits = new ArrayList<>();
    }
    else
    {
      o.s(0);
    }
    int page = param(call, "page", 0);
    List<Place> shown = hits.subList(Math.min(page, hits.size()), Math.min(page + MAX_HITS, hits.size()));
    o.bool(true).s(0).s(hits.size()).s(0);
    o.s(shown.size());
    for (Place p : shown)
    {
      o.bool(true).text(p.id).tiny(p.name).b(0).tiny(null).tiny(null).tiny(p.web.isEmpty() ? null : p.web);
      o.s(kind == 'P' ? 6 : 4).tiny(p.phone).text(null);
      o.bool(true).address(p.country, p.city, p.postal, p.street, p.number);
      o.bool(true).i(p.lat).i(p.lon);
      o.bool(true);
      writeRating(o, p.id);
      o.text(null).tiny("stand-in").text(null).tiny(null);
      writeServiceRecords(o, p.id);
    }
    o.text(null);
    return StandInServer.Reply.ok(o.bytes());
  }

  /** bool [Rating: i8 value, i8 scale, i16 votes], from the place's reviews. */
  static void writeRating(Out o, String id) throws IOException
  {
    List<String[]> rs = reviewsOf(id);
    o.bool(!rs.isEmpty());
    if (!rs.isEmpty())
    {
      rating(o, rs);
    }
  }

  /** Rating: i8 mean, i8 scale, i16 votes. */
  static Out rating(Out o, List<String[]> rs) throws IOException
  {
    int sum = 0;
    for (String[] r : rs)
    {
      sum += Integer.parseInt(r[1]);
    }
    return o.b(Math.round(sum / (float) rs.size())).b(Integer.parseInt(rs.get(0)[2])).s(rs.size());
  }

  /** u8 n ServiceRecords: for a place with reviews, kind 9 (the reviews entry) and kind 11 (its id). */
  static void writeServiceRecords(Out o, String id) throws IOException
  {
    if (reviewsOf(id).isEmpty())
    {
      o.b(0);
      return;
    }
    o.b(2).b(9).tiny("Reviews").b(11).text(id);
  }

  static List<String[]> reviewsOf(String id) throws IOException
  {
    List<String[]> out = new ArrayList<>();
    for (String[] r : lines("reviews.txt"))
    {
      if (r[0].equals(id))
      {
        out.add(r);
      }
    }
    return out;
  }

  static Map<Integer, String> categoryColours() throws IOException
  {
    Map<Integer, String> m = new LinkedHashMap<>();
    for (String[] c : lines("categories.txt"))
    {
      m.put(Integer.parseInt(c[0]), c[2]);
    }
    return m;
  }

  static String categoryName(int code) throws IOException
  {
    for (String[] c : lines("categories.txt"))
    {
      if (Integer.parseInt(c[0]) == code)
      {
        return c[1];
      }
    }
    return null;
  }

  // ---- localSearch11 and ols11: the LocalSearch stream ----

  private static StandInServer.Reply localSearch(StandInServer.Call call) throws IOException
  {
    // Along the route: the user's last route from point sp on.
    int[][] route = RouteKinds.lastRoutes.get(String.valueOf(call.param("user")));
    int from = param(call, "sp", -1);
    if (from >= 0 && (route == null || from >= route[0].length))
    {
      return StandInServer.Reply.ok(searchStream(new ArrayList<>(), 0, 0, call, "No route known to the server: search near a place instead."));
    }
    int code = param(call, "cn", 0);
    String category = categoryName(code);
    String query = call.param("ed");
    List<Place> hits = new ArrayList<>();
    int la = from >= 0 ? route[0][from] : param(call, "la", 0), lo = from >= 0 ? route[1][from] : param(call, "lo", 0);
    boolean byCity = call.param("la") == null && from < 0;
    for (Place p : places())
    {
      if (p.kind == 'C' && (code == 0 || p.category == code) && (blank(query) || matches(p.name, query))
          && (byCity ? inCountry(p, call.param("country")) && inCity(p, call.param("city"))
              : from >= 0 ? nearRoute(route, from, p) : distance(la, lo, p.lat, p.lon) <= RADIUS))
      {
        hits.add(p);
      }
    }
    if (byCity && !hits.isEmpty())
    {
      la = hits.get(0).lat;
      lo = hits.get(0).lon;
    }
    String none = "No " + (category != null ? category : "places") + (blank(query) ? "" : " named " + query) + " found near #destName.";
    return StandInServer.Reply.ok(searchStream(hits, la, lo, call, none));
  }

  /** Within CORRIDOR metres of a route point from index from on. */
  static boolean nearRoute(int[][] route, int from, Place p)
  {
    for (int i = from; i < route[0].length; i++)
    {
      if (distance(route[0][i], route[1][i], p.lat, p.lon) <= CORRIDOR)
      {
        return true;
      }
    }
    return false;
  }

  private static StandInServer.Reply oneLineSearch(StandInServer.Call call) throws IOException
  {
    String name = call.param("name");
    List<Place> hits = new ArrayList<>();
    for (Place p : places())
    {
      if ((p.kind == 'C' || p.kind == 'P') && !blank(name) && (matches(p.name, name) || matches(p.city, name)
          || matches(p.street, name) || matches(categoryName(p.category), name)))
      {
        hits.add(p);
      }
    }
    return StandInServer.Reply.ok(searchStream(hits, param(call, "la", 0), param(call, "lo", 0), call, "Nothing found for " + name + "."));
  }

  /**
   * fuzzy, context 0, one region image per category used, a hit packet per place (the nearest
   * FIRST_PAGE at once, the rest held back for "more results"), the end packet and the trailer.
   */
  static byte[] searchStream(List<Place> hits, int la, int lo, StandInServer.Call call, String none) throws IOException
  {
    hits.sort(Comparator.comparingInt(p -> distance(la, lo, p.lat, p.lon)));
    Map<Integer, String> colours = categoryColours();
    int size = param(call, "isz", 16);
    Out o = new Out();
    o.bool(false).b(0);
    List<Integer> icons = new ArrayList<>();
    for (int i = 0; i < hits.size() && i < MAX_HITS; i++)
    {
      Place p = hits.get(i);
      if (!icons.contains(p.category))
      {
        icons.add(p.category);
        o.b(4).image(Integer.parseInt(colours.getOrDefault(p.category, "808080"), 16), size);
      }
      int d = distance(la, lo, p.lat, p.lon);
      o.b(2).tiny(p.name).bool(false).b(icons.indexOf(p.category));
      o.b(0).bool(true).i(i).b(0).text(p.id);
      o.tiny(categoryName(p.category)).tiny(p.phone).tiny(p.web.isEmpty() ? null : p.web).i(0);
      o.text(p.street + " " + p.number + ", " + p.postal + " " + p.city);
      o.bool(true).address(p.country, p.city, p.postal, p.street, p.number);
      o.bool(true).i(p.lat).i(p.lon).b(1);
      o.bool(false);
      writeRating(o, p.id);
      o.text(null).tiny("stand-in").text(null).tiny(null);
      o.l(i < FIRST_PAGE ? d : HELD_BACK + d);
      writeServiceRecords(o, p.id);
    }
    o.b(0);
    o.b(0).i(0);
    o.b(1).i(la).i(lo).i(RADIUS);
    o.s(300).tiny(call.param("cn") != null ? categoryName(param(call, "cn", 0)) : call.param("name"));
    o.text(hits.isEmpty() ? none : null);
    return o.bytes();
  }

  // ---- destInfo4: records about one place ----

  private static StandInServer.Reply destinationInfo(StandInServer.Call call) throws IOException
  {
    String id = call.param("ywpId");
    int la = param(call, "la", 0), lo = param(call, "lo", 0);
    Place place = null;
    for (Place p : places())
    {
      if ((p.kind == 'C' || p.kind == 'P') && (id != null ? id.equals(p.id)
          : call.param("la") != null && distance(la, lo, p.lat, p.lon) <= 25))
      {
        place = p;
      }
    }
    Out o = new Out();
    if (place != null)
    {
      la = place.lat;
      lo = place.lon;
      Out a = new Out();
      a.bool(true).text(place.name).address(place.country, place.city, place.postal, place.street, place.number);
      record(o, 1, a);
      String category = categoryName(place.category);
      record(o, 2, new Out().text(place.phone).text(place.web.isEmpty() ? null : place.web)
          .tiny(category != null ? category : null));
      List<String[]> rs = reviewsOf(place.id);
      if (!rs.isEmpty())
      {
        record(o, 11, rating(new Out(), rs));
        Out s = new Out();
        writeServiceRecords(s, place.id);
        record(o, 10, s);
      }
    }
    else if ("1".equals(call.param("ga")) && call.param("la") != null)
    {
      // No place here: the nearest street point gives the address.
      Place best = null;
      int bestD = Integer.MAX_VALUE;
      for (Place p : places())
      {
        if (p.kind == 'S' && distance(la, lo, p.lat, p.lon) < bestD)
        {
          best = p;
          bestD = distance(la, lo, p.lat, p.lon);
        }
      }
      Out a = new Out();
      a.bool(best != null && bestD <= 2000);
      if (best != null && bestD <= 2000)
      {
        a.text(best.street + ", " + best.city).address(best.country, best.city, best.postal, best.street, null);
      }
      record(o, 1, a);
    }
    if (call.param("fla") != null && call.param("la") != null)
    {
      // Straight line plus a third for the roads, at 40 km/h in town.
      int d = distance(param(call, "fla", 0), param(call, "flo", 0), la, lo) * 4 / 3;
      record(o, 4, new Out().i(d).i(d * 9 / 100).text(null).i(0));
    }
    o.b(0);
    return StandInServer.Reply.ok(o.bytes());
  }

  private static void record(Out o, int code, Out body) throws IOException
  {
    byte[] b = body.bytes();
    o.b(code).i(b.length).raw(b);
  }

  // ---- getReviews2: the reviews of the places named in the body ----

  private static StandInServer.Reply reviews(StandInServer.Call call) throws IOException
  {
    List<String[]> rs = new ArrayList<>();
    if (call.body != null && call.body.length > 0)
    {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(call.body));
      int n = in.read();
      for (int i = 0; i < n; i++)
      {
        int kind = in.readByte();
        byte[] id = new byte[in.read()];
        in.readFully(id);
        if (kind == 11)
        {
          rs.addAll(reviewsOf(new String(id, StandardCharsets.UTF_8)));
        }
      }
    }
    Out o = new Out();
    o.i(rs.size()).i(0).i(0).i(0).i(rs.size());
    for (String[] r : rs)
    {
      o.b(Integer.parseInt(r[1])).b(Integer.parseInt(r[2])).tiny(r[3]).text(r[5]).tiny(r[4]);
    }
    return StandInServer.Reply.ok(o.bytes());
  }

  // ---- icons ----

  /** A size x size PNG of one colour (RGB, 8 bits, no filter). */
  static byte[] png(int rgb, int size) throws IOException
  {
    size = Math.max(1, Math.min(size, 64));
    ByteArrayOutputStream raw = new ByteArrayOutputStream();
    for (int y = 0; y < size; y++)
    {
      raw.write(0);
      for (int x = 0; x < size; x++)
      {
        raw.write(rgb >> 16);
        raw.write(rgb >> 8);
        raw.write(rgb);
      }
    }
    return StandInServer.png(size, size, raw.toByteArray());
  }
}
