/*
 * The shop and account message kinds of the stand-in server (StandInServer): the catalogue and
 * account (subscriptioninfo11, type 16), the profile change (profileUpdate1, 58), the start of a
 * purchase (initPurchase2, 60), the shop's payment polling (purchasePolling2 with the keyword
 * mobileShopPolling, 35), the subscription extension (upgrade4, 19) and the verification of store
 * purchases (amazonPurchaseVerification, 70; Google consumptionVerification, 75). Every answer is
 * computed from the request, from data/shop.txt and from what clients sent while it runs.
 *
 * Nothing is ever paid here: a purchase started is open and unpaid, polling answers "not paid", an
 * extension is refused, and a store purchase is verified only when a test's own call (setPaid) has
 * marked its token paid. purchasePolling2 is also the activation polling: every keyword but the
 * shop's is still refused with 68 (licence), as StandInServer does.
 */
package se.pridatra.standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public final class ShopKinds
{
  /** The polling keyword of the shop (ShopEventHandler); any other is the activation polling. */
  private static final String SHOP_POLLING = "mobileShopPolling";

  private static final class Product
  {
    String id, name, summary, terms;
    int colour;
  }

  private static final class Offer
  {
    String product, region, id, label, price, currency;
    int storeId;
    List<String> channels = new ArrayList<>();
  }

  private static final class Catalogue
  {
    final List<String> regions = new ArrayList<>();
    final Map<String, Product> products = new LinkedHashMap<>();
    final List<Offer> offers = new ArrayList<>();
    final List<String[]> licences = new ArrayList<>();
    String smsNumber = "";
    int pollTimeout = 0, pollRetry = 1;

    Offer offer(String id)
    {
      for (Offer o : offers)
      {
        if (o.id.equals(id))
        {
          return o;
        }
      }
      return null;
    }
  }

  /** Store purchase tokens a test has marked paid. */
  private static final Set<String> paidTokens = Collections.synchronizedSet(new HashSet<>());
  /** Per user: the e-mail address sent with profileUpdate1. */
  private static final Map<String, String> emails = Collections.synchronizedMap(new HashMap<>());
  /** Per user: the offers verified as paid. */
  private static final Map<String, List<String>> owned = Collections.synchronizedMap(new HashMap<>());
  /** Per user: the offers started with initPurchase2 and not paid. */
  private static final Map<String, List<String>> open = Collections.synchronizedMap(new HashMap<>());
  /** Per user: how often the shop's payment polling came. */
  private static final Map<String, Integer> polls = Collections.synchronizedMap(new HashMap<>());

  private ShopKinds()
  {
  }

  /** Adds the shop kinds; a new server starts with no paid tokens and no account data. */
  static void register(StandInServer s)
  {
    paidTokens.clear();
    emails.clear();
    owned.clear();
    open.clear();
    polls.clear();
    s.on("User", "subscriptioninfo11", 16, ShopKinds::subscriptionInfo);
    s.on("User", "profileUpdate1", 58, ShopKinds::profileUpdate);
    s.on("User", "initPurchase2", 60, call -> initPurchase(call, s.getPort()));
    s.on("User", "purchasePolling2", 35, ShopKinds::polling);
    s.on("User", "upgrade4", 19, ShopKinds::upgrade);
    s.on("User", "amazonPurchaseVerification", 70, ShopKinds::amazonVerification);
    s.on("Google", "consumptionVerification", 75, ShopKinds::googleVerification);
  }

  /** For tests only: the store purchase with this token counts as paid. */
  public static void setPaid(String token)
  {
    paidTokens.add(token);
  }

  /** The offers verified for this user (digits of the user parameter), for tests. */
  public static List<String> owned(String user)
  {
    return new ArrayList<>(owned.getOrDefault(user, Collections.emptyList()));
  }

  /** How often this user's client polled an open shop payment, for tests. */
  public static int polls(String user)
  {
    return polls.getOrDefault(user, 0);
  }

  /** The user id: the digits at the start of the "user" parameter (buildFullUrl). */
  private static String user(StandInServer.Call call)
  {
    String u = call.param("user");
    if (u == null)
    {
      return "";
    }
    int end = 0;
    while (end < u.length() && Character.isDigit(u.charAt(end)))
    {
      end++;
    }
    return u.substring(0, end);
  }

  private static Catalogue catalogue() throws IOException
  {
    Catalogue c = new Catalogue();
    for (String[] f : StandInServer.rows("shop.txt", -1))
    {
      switch (f[0])
      {
        case "region":
          c.regions.add(f[1]);
          break;
        case "product":
          Product p = new Product();
          p.id = f[1];
          p.name = f[2];
          p.summary = f[3];
          p.colour = Integer.parseInt(f[4], 16);
          p.terms = f[5].replace("\\n", "\n");
          c.products.put(p.id, p);
          break;
        case "offer":
          Offer o = new Offer();
          o.product = f[1];
          o.region = f[2];
          o.id = f[3];
          o.label = f[4];
          o.price = f[5];
          o.currency = f[6];
          o.storeId = Integer.parseInt(f[7]);
          for (String ch : f[8].split(","))
          {
            o.channels.add(ch.trim());
          }
          c.offers.add(o);
          break;
        case "licence":
          c.licences.add(new String[] { f[1], f[2] });
          break;
        case "sms":
          c.smsNumber = f[1];
          break;
        case "polling":
          c.pollTimeout = Integer.parseInt(f[1]);
          c.pollRetry = Integer.parseInt(f[2]);
          break;
        default:
          throw new IOException("shop.txt: unknown record " + f[0]);
      }
    }
    return c;
  }

  // ---- subscriptioninfo11 ----

  /**
   * The catalogue and the account as Request.readRouteInfo reads it (gzip, see frame): tstr info,
   * tstr title, sstr default region, the product icons, the products (Media), the legs (kind 0:
   * offers per region, 1: licences and owned services, 2: extension proposals), then the account
   * fields (tstr, tstr holder, sstr login, sstr password, tstr e-mail, sstr, bool).
   * Payment channels: the server's page and SMS always, Play when androidMarket=1, Amazon when
   * amazon=1. Icons are drawn at the size asked for (is=).
   */
  private static StandInServer.Reply subscriptionInfo(StandInServer.Call call) throws IOException
  {
    Catalogue c = catalogue();
    String user = user(call);
    boolean play = "1".equals(call.param("androidMarket"));
    boolean amazon = "1".equals(call.param("amazon"));
    int size = 48;
    try
    {
      size = Math.max(8, Math.min(128, Integer.parseInt(call.param("is"))));
    }
    catch (RuntimeException e)
    {
      // no or bad size: the default
    }
    List<String> mine = owned(user);
    List<Product> products = new ArrayList<>(c.products.values());

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    StringBuilder info = new StringBuilder("<b>Your services</b>\n");
    if (mine.isEmpty())
    {
      info.append("No services bought yet.");
    }
    for (String id : mine)
    {
      Offer o = c.offer(id);
      info.append(c.products.get(o.product).name).append(", ").append(o.label).append('\n');
    }
    StandInServer.writeTinyString(out, info.toString().trim());
    StandInServer.writeTinyString(out, "Shop");
    str(out, c.regions.isEmpty() ? null : c.regions.get(0));

    out.writeByte(products.size());
    for (Product p : products)
    {
      byte[] png = icon(p.colour, size);
      out.writeShort(png.length);
      out.write(png);
    }
    out.writeByte(products.size());
    for (int i = 0; i < products.size(); i++)
    {
      Product p = products.get(i);
      StandInServer.writeTinyString(out, p.id);
      StandInServer.writeTinyString(out, p.name);
      StandInServer.writeTinyString(out, p.summary);
      str(out, p.terms);
      out.writeByte(i);
      out.writeByte(0);
      // no header image: a variable int of -1 (short -1, then the int)
      out.writeShort(-1);
      out.writeInt(-1);
    }

    List<byte[]> legs = new ArrayList<>();
    for (Offer o : c.offers)
    {
      legs.add(leg(c, o, user, 0, o.label, o.price + " " + o.currency, products, play, amazon));
    }
    for (String[] l : c.licences)
    {
      legs.add(licenceLeg(l[0], l[1]));
    }
    for (String id : mine)
    {
      Offer o = c.offer(id);
      Product p = c.products.get(o.product);
      legs.add(licenceLeg(p.name + " (" + o.label + ")", "Bought: " + p.name + ", " + o.label));
    }
    String region = c.regions.isEmpty() ? null : c.regions.get(0);
    for (Offer o : c.offers)
    {
      if (o.region.equals(region))
      {
        Product p = c.products.get(o.product);
        legs.add(leg(c, o, user, 2, p.name + ", " + o.label, o.price + " " + o.currency, products, play, amazon));
      }
    }
    out.writeByte(legs.size());
    for (byte[] leg : legs)
    {
      out.write(leg);
    }

    StandInServer.writeTinyString(out, null);
    StandInServer.writeTinyString(out, "Customer " + user);
    str(out, user);
    str(out, null);
    StandInServer.writeTinyString(out, emails.get(user));
    str(out, null);
    out.writeBoolean(true);
    out.flush();
    return StandInServer.Reply.ok(bytes.toByteArray());
  }

  /**
   * JourneyLeg: one offer with its payment channels (PoiEntry steps; each carries the price in its
   * image field, which the terms screen fills in and the page channel of type 5 would show).
   */
  private static byte[] leg(Catalogue c, Offer o, String user, int kind, String id, String price,
      List<Product> products, boolean play, boolean amazon) throws IOException
  {
    Product p = c.products.get(o.product);
    String confirm = "Buy " + p.name + ", " + o.label + ", for " + o.price + " " + o.currency + "?";
    List<String> channels = new ArrayList<>();
    for (String ch : o.channels)
    {
      if (("play".equals(ch) && !play) || ("amazon".equals(ch) && !amazon))
      {
        continue;
      }
      channels.add(ch);
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    StandInServer.writeTinyString(out, id);
    str(out, p.name);
    str(out, null);
    StandInServer.writeTinyString(out, price);
    // the sequence: the price in cents, so that the list shows the lowest price of a product
    out.writeShort(Math.round(Float.parseFloat(o.price) * 100));
    if (channels.isEmpty())
    {
      // type 0: shown as information only
      out.writeByte(1);
      out.writeShort(0);
      StandInServer.writeTinyString(out, p.name);
      str(out, "Not sold in " + o.region + " on this device.");
      StandInServer.writeTinyString(out, null);
    }
    else
    {
      out.writeByte(channels.size());
      for (String ch : channels)
      {
        switch (ch)
        {
          case "page":
            // type 7: initPurchase2 with the keyword, then the payment page
            channel(out, 7, "page", confirm, price, "Card or bank (web page)");
            StandInServer.writeTinyString(out, o.id);
            break;
          case "sms":
            // type 3: name, phone, SMS text, e-mail, opening hours
            channel(out, 3, "sms", "Buy " + p.name + ", " + o.label + ", by SMS for " + o.price + " " + o.currency + "?",
                price, "SMS");
            StandInServer.writeTinyString(out, c.smsNumber);
            str(out, "PAY " + o.id + " " + user);
            str(out, null);
            StandInServer.writeTinyString(out, null);
            break;
          case "play":
            // type 8: the SKU and the developer payload
            channel(out, 8, "play", confirm, price, "Google Play");
            StandInServer.writeTinyString(out, o.id);
            StandInServer.writeTinyString(out, user);
            break;
          case "amazon":
            // type 11: the Amazon SKU
            channel(out, 11, "amazon", confirm, price, "Amazon Appstore");
            StandInServer.writeTinyString(out, o.id);
            break;
          default:
            throw new IOException("shop.txt: unknown channel " + ch);
        }
      }
    }
    out.writeByte(products.indexOf(p));
    StandInServer.writeTinyString(out, o.region);
    out.writeByte(kind);
    out.writeBoolean(false);
    str(out, null);
    out.flush();
    return bytes.toByteArray();
  }

  /** A payment channel's head: its type, keyword, confirmation text, price and name. */
  private static void channel(DataOutputStream out, int type, String keyword, String confirm, String price, String name)
      throws IOException
  {
    out.writeShort(type);
    StandInServer.writeTinyString(out, keyword);
    str(out, confirm);
    StandInServer.writeTinyString(out, price);
    str(out, name);
  }

  /** JourneyLeg of kind 1: a licence, one type-0 step with its name and text. */
  private static byte[] licenceLeg(String name, String text) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    StandInServer.writeTinyString(out, name);
    str(out, name);
    str(out, null);
    StandInServer.writeTinyString(out, null);
    out.writeShort(0);
    out.writeByte(1);
    out.writeShort(0);
    StandInServer.writeTinyString(out, name);
    str(out, text);
    StandInServer.writeTinyString(out, null);
    out.writeByte(-1);
    StandInServer.writeTinyString(out, null);
    out.writeByte(1);
    out.writeBoolean(false);
    str(out, null);
    out.flush();
    return bytes.toByteArray();
  }

  /** A square PNG in the product's colour with a lighter inner square. */
  private static byte[] icon(int colour, int size) throws IOException
  {
    BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(new Color(colour));
    g.fillRect(0, 0, size, size);
    g.setColor(new Color(colour).brighter());
    g.fillRect(size / 4, size / 4, size / 2, size / 2);
    g.dispose();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    return png.toByteArray();
  }

  // ---- profileUpdate1 ----

  /** Keeps the user's e-mail address (empty removes it); tstr message. */
  private static StandInServer.Reply profileUpdate(StandInServer.Call call) throws IOException
  {
    String email = call.param("email");
    String user = user(call);
    String text;
    if (email == null || email.isEmpty())
    {
      emails.remove(user);
      text = "Your e-mail address was removed.";
    }
    else
    {
      emails.put(user, email);
      text = "Your e-mail address is now " + email + ".";
    }
    return StandInServer.Reply.ok(tinyBytes(text));
  }

  // ---- initPurchase2 ----

  /**
   * i8 code, tstr: 0 and the payment page's address for an offer of the catalogue (the purchase is
   * open and unpaid until the page is paid, which never happens here), 1 and a text otherwise.
   */
  private static StandInServer.Reply initPurchase(StandInServer.Call call, int port) throws IOException
  {
    String keyword = call.param("keyword");
    Offer o = keyword == null ? null : catalogue().offer(keyword);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    if (o == null || !o.channels.contains("page"))
    {
      out.writeByte(1);
      StandInServer.writeTinyString(out, "This product can't be bought here.");
    }
    else
    {
      String user = user(call);
      open.computeIfAbsent(user, u -> Collections.synchronizedList(new ArrayList<>())).add(o.id);
      out.writeByte(0);
      StandInServer.writeTinyString(out, "http://localhost:" + port + "/pay/" + o.id + "?user=" + user);
    }
    out.flush();
    return StandInServer.Reply.ok(bytes.toByteArray());
  }

  // ---- purchasePolling2 ----

  /**
   * The shop's polling (mobileShopPolling): bool paid, tstr reason, i16 timeout s, sstr, tstr,
   * i16 retry s, never paid here. Any other keyword is the activation polling: refused (68).
   */
  private static StandInServer.Reply polling(StandInServer.Call call) throws IOException
  {
    if (!SHOP_POLLING.equals(call.param("keyword")))
    {
      return StandInServer.Reply.refused(StandInServer.WRONG_OR_NO_ACTIVATION);
    }
    Catalogue c = catalogue();
    polls.merge(user(call), 1, Integer::sum);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeBoolean(false);
    List<String> pending = open.getOrDefault(user(call), Collections.emptyList());
    StandInServer.writeTinyString(out, pending.isEmpty() ? "No purchase is open." : "No payment received for " + pending.get(pending.size() - 1) + ".");
    out.writeShort(c.pollTimeout);
    str(out, null);
    StandInServer.writeTinyString(out, null);
    out.writeShort(c.pollRetry);
    out.flush();
    return StandInServer.Reply.ok(bytes.toByteArray());
  }

  // ---- upgrade4 ----

  /** A subscription extension needs a payment, which never arrives here: refused with a text. */
  private static StandInServer.Reply upgrade(StandInServer.Call call) throws IOException
  {
    String key = call.param("key");
    Offer o = key == null ? null : catalogue().offer(key);
    if (o == null)
    {
      return StandInServer.Reply.error("The code " + key + " is not valid.");
    }
    return StandInServer.Reply.error("No payment received: " + o.label + " was not added.");
  }

  // ---- amazonPurchaseVerification ----

  /** tstr receipt when the token is paid and the SKU is sold; else an error text. */
  private static StandInServer.Reply amazonVerification(StandInServer.Call call) throws IOException
  {
    Catalogue c = catalogue();
    Offer o = c.offer(String.valueOf(call.param("sku")));
    if (o == null || !o.channels.contains("amazon") || !paidTokens.contains(call.param("purchaseToken")))
    {
      return StandInServer.Reply.error("The Amazon purchase could not be verified: no payment received.");
    }
    own(user(call), o);
    return StandInServer.Reply.ok(tinyBytes(c.products.get(o.product).name + ", " + o.label + ", is now yours."));
  }

  // ---- consumptionVerification ----

  /**
   * POST body i32 n, n x (tstr sku, tstr token). Answer: bool all paid, tstr message, f32 price,
   * sstr currency, i32 store product id of the last item verified (0 when none).
   */
  private static StandInServer.Reply googleVerification(StandInServer.Call call) throws IOException
  {
    Catalogue c = catalogue();
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(call.body == null ? new byte[0] : call.body));
    int n = in.readInt();
    boolean allPaid = n > 0;
    float price = 0;
    String currency = null;
    int storeId = 0;
    StringBuilder names = new StringBuilder();
    for (int i = 0; i < n; i++)
    {
      String sku = readTiny(in);
      String token = readTiny(in);
      Offer o = sku == null ? null : c.offer(sku);
      if (o == null || !o.channels.contains("play") || !paidTokens.contains(token))
      {
        allPaid = false;
        continue;
      }
      own(user(call), o);
      price += Float.parseFloat(o.price);
      currency = o.currency;
      storeId = o.storeId;
      names.append(names.length() == 0 ? "" : ", ").append(c.products.get(o.product).name).append(" (").append(o.label).append(')');
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeBoolean(allPaid);
    StandInServer.writeTinyString(out, names.length() > 0 ? "Added to your account: " + names : "No payment received.");
    out.writeFloat(price);
    str(out, currency);
    out.writeInt(storeId);
    out.flush();
    return StandInServer.Reply.ok(bytes.toByteArray());
  }

  private static void own(String user, Offer o)
  {
    owned.computeIfAbsent(user, u -> Collections.synchronizedList(new ArrayList<>())).add(o.id);
  }

  // ---- strings ----

  /** sstr: i16 length, then UTF-8; -1 is null (DataReader.readString). */
  private static void str(DataOutputStream out, String s) throws IOException
  {
    if (s == null)
    {
      out.writeShort(-1);
      return;
    }
    StandInServer.writeShortString(out, s);
  }

  private static byte[] tinyBytes(String s) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    StandInServer.writeTinyString(out, s);
    out.flush();
    return bytes.toByteArray();
  }

  private static String readTiny(DataInputStream in) throws IOException
  {
    int length = in.readUnsignedByte();
    if (length == 255)
    {
      return null;
    }
    byte[] b = new byte[length];
    in.readFully(b);
    return new String(b, StandardCharsets.UTF_8);
  }
}
