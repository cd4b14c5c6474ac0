/*
 * Stand-in for the app's own server: the HTTP service that se.pridatra.request.Request builds its
 * URLs for and RequestLoader reads the replies of. The real server can't be had; this one runs on
 * localhost (JDK HttpServer) and answers "/<configServerContext>/<Servlet>?cmd=..." in the same
 * framing: sync bytes 03 02 01 00, status byte, key header (all types but 20 and 21), second status
 * byte, payload (gzip for the types the client gunzips whole). Each answer is computed from the
 * request and from the small data files in data/ beside this class.
 *
 * It is a licence server that never licenses: account creation, registration of a code and the
 * activation polling are always refused, and every key header it sends carries no key at all
 * (a null tiny string, which UserManager.isValidKey rejects before any checksum).
 *
 * Message kinds are added with on(servlet, cmd, type, handler).
 */
package se.pridatra.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StandInServer
{
  /** The marker RequestLoader.skipSyncBytes looks for before the status byte. */
  static final byte[] SYNC = { 3, 2, 1, 0 };

  static final int OK = 0;
  /** Read by RequestLoader as SECURITY_USER_NOT_ACTIVE. */
  static final int USER_NOT_ACTIVE = 61;
  /** Read by RequestLoader as SECURITY_WRONG_OR_NO_ACTIVATION. */
  static final int WRONG_OR_NO_ACTIVATION = 68;
  /** Error with a message (sstr) that the client shows as it stands (Util.describeCode). */
  static final int MESSAGE_ERROR = 70;
  /** Read by RequestLoader as OK with news: the client then asks for its server messages (message2). */
  static final int NEWS = 65;

  /** Types whose whole payload after the second status byte the client reads through gzip. */
  private static final int[] GZIP_TYPES = { 5, 15, 16, 17, 36 };

  /** Data files: on the class path beside this class. */
  private static final String DATA = "data/";

  /** One request as the server got it. */
  public static final class Call
  {
    public final String servlet;
    public final String cmd;
    public final Map<String, String> params;
    /** The POST body, gunzipped when the URL says pdf=g; null for GET. */
    public final byte[] body;

    Call(String servlet, String cmd, Map<String, String> params, byte[] body)
    {
      this.servlet = servlet;
      this.cmd = cmd;
      this.params = params;
      this.body = body;
    }

    public String param(String name)
    {
      return params.get(name);
    }
  }

  /** What to answer: a status and, when it is OK, the payload. */
  public static final class Reply
  {
    final int status;
    final byte[] payload;
    final String message;

    private Reply(int status, byte[] payload, String message)
    {
      this.status = status;
      this.payload = payload;
      this.message = message;
    }

    public static Reply ok(byte[] payload)
    {
      return new Reply(OK, payload, null);
    }

    /** A licence refusal: the status byte alone, so the client gets no key header. */
    public static Reply refused(int code)
    {
      return new Reply(code, null, null);
    }

    public static Reply error(String message)
    {
      return new Reply(MESSAGE_ERROR, null, message);
    }
  }

  /** Computes the reply to one message kind. */
  public interface Handler
  {
    Reply answer(Call call) throws IOException;
  }

  private static final class Kind
  {
    final int type;
    final Handler handler;

    Kind(int type, Handler handler)
    {
      this.type = type;
      this.handler = handler;
    }
  }

  /** Whether a request's sender has news waiting; the OK answers to it then carry NEWS (MoreKinds sets it). */
  interface News
  {
    boolean waiting(Call call) throws IOException;
  }

  News news = call -> false;

  private final String context;
  private final Map<String, Kind> kinds = new HashMap<>();
  private final Map<String, HttpHandler> plain = new HashMap<>();
  private HttpServer http;
  private ExecutorService workers;

  public StandInServer(String context)
  {
    this.context = context;
    on("User", "comcheck2", 20, StandInServer::comCheck);
    on("User", "eula", 29, StandInServer::eula);
    on("User", "customeraccount", 21, call -> Reply.refused(USER_NOT_ACTIVE));
    on("User", "testaccount", 21, call -> Reply.refused(USER_NOT_ACTIVE));
    on("User", "register4", 12, call -> Reply.refused(WRONG_OR_NO_ACTIVATION));
    on("User", "purchasePolling2", 35, call -> Reply.refused(WRONG_OR_NO_ACTIVATION));
    MapKinds.register(this);
    FavouriteKinds.register(this);
    ShopKinds.register(this);
    HybridKinds.register(this, context);
    TrafficKinds.register(this);
    MoreKinds.register(this);
    SearchKinds.register(this);
    RouteKinds.register(this);
  }

  /**
   * Adds a message kind: servlet and cmd as Request builds them (the Traffic servlet's "type="
   * counts as its cmd), and the client's requestType, which decides the key header and gzip.
   */
  public void on(String servlet, String cmd, int type, Handler handler)
  {
    kinds.put(servlet + "/" + cmd, new Kind(type, handler));
  }

  /** Serves plain HTTP (no framing) under /<context>/<path>/, such as files a reply points at. */
  public void serve(String path, HttpHandler handler)
  {
    plain.put(path, handler);
  }

  /** Starts on localhost at the port given, 0 for a free one; returns the port. */
  public int start(int port) throws IOException
  {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/" + context + "/", this::exchange);
    for (Map.Entry<String, HttpHandler> e : plain.entrySet())
    {
      http.createContext("/" + context + "/" + e.getKey() + "/", e.getValue());
    }
    workers = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "stand-in server");
      t.setDaemon(true);
      return t;
    });
    http.setExecutor(workers);
    http.start();
    return getPort();
  }

  public int getPort()
  {
    return http.getAddress().getPort();
  }

  public void stop()
  {
    http.stop(0);
    workers.shutdownNow();
  }

  private void exchange(HttpExchange ex) throws IOException
  {
    try
    {
      String path = ex.getRequestURI().getPath();
      String servlet = path.substring(context.length() + 2);
      Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
      byte[] body = null;
      if ("POST".equals(ex.getRequestMethod()))
      {
        InputStream in = ex.getRequestBody();
        if ("g".equals(params.get("pdf")))
        {
          in = new GZIPInputStream(in);
        }
        body = in.readAllBytes();
      }
      String cmd = params.containsKey("cmd") ? params.get("cmd") : params.get("type");
      Kind kind = kinds.get(servlet + "/" + cmd);
      byte[] reply;
      if (kind == null)
      {
        reply = frame(-1, Reply.error("Not served by the stand-in server: " + servlet + " " + cmd));
      }
      else
      {
        Reply answer;
        try
        {
          Call call = new Call(servlet, cmd, params, body);
          answer = kind.handler.answer(call);
          answer = answer.status == OK && news.waiting(call) ? new Reply(NEWS, answer.payload, null) : answer;
        }
        catch (IOException | RuntimeException e)
        {
          answer = Reply.error("Stand-in server: " + e);
        }
        reply = frame(kind.type, answer);
      }
      ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
      ex.sendResponseHeaders(200, reply.length);
      OutputStream out = ex.getResponseBody();
      out.write(reply);
      out.close();
    }
    finally
    {
      ex.close();
    }
  }

  /** The reply bytes in the framing RequestLoader reads for a request of this type. */
  static byte[] frame(int type, Reply reply) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.write(SYNC);
    out.write(reply.status);
    if (reply.status == OK || reply.status == NEWS)
    {
      if (type != 20 && type != 21)
      {
        writeKeyHeader(out);
      }
      out.write(OK);
      out.write(isGzipType(type) ? gzip(reply.payload) : reply.payload);
    }
    else if (reply.status == MESSAGE_ERROR)
    {
      writeShortString(out, reply.message);
    }
    out.flush();
    return bytes.toByteArray();
  }

  /**
   * Key type 0 and no key: a null tiny string (length 0xFF). RequestLoader passes it to
   * UserManager.isValidKey, which turns null down, so nothing is stored.
   */
  private static void writeKeyHeader(DataOutputStream out) throws IOException
  {
    out.write(0);
    out.write(0xFF);
  }

  private static boolean isGzipType(int type)
  {
    for (int t : GZIP_TYPES)
    {
      if (t == type)
      {
        return true;
      }
    }
    return false;
  }

  static byte[] gzip(byte[] data) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    GZIPOutputStream out = new GZIPOutputStream(bytes);
    out.write(data);
    out.close();
    return bytes.toByteArray();
  }

  /** A w x h PNG (colour type 2, 8 bits) of the given scanlines, each a filter byte and RGB triples. */
  static byte[] png(int w, int h, byte[] raw) throws IOException
  {
    Deflater deflater = new Deflater();
    deflater.setInput(raw);
    deflater.finish();
    ByteArrayOutputStream z = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    while (!deflater.finished())
    {
      z.write(buf, 0, deflater.deflate(buf));
    }
    deflater.end();

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
    ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
    DataOutputStream head = new DataOutputStream(ihdr);
    head.writeInt(w);
    head.writeInt(h);
    head.write(new byte[] { 8, 2, 0, 0, 0 });
    chunk(out, "IHDR", ihdr.toByteArray());
    chunk(out, "IDAT", z.toByteArray());
    chunk(out, "IEND", new byte[0]);
    out.flush();
    return bytes.toByteArray();
  }

  private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException
  {
    byte[] t = type.getBytes(StandardCharsets.US_ASCII);
    out.writeInt(data.length);
    out.write(t);
    out.write(data);
    CRC32 crc = new CRC32();
    crc.update(t);
    crc.update(data);
    out.writeInt((int) crc.getValue());
  }

  /** tstr: u8 length (0 to 254), then UTF-8; 0xFF is null (DataReader.readTinyString). */
  static void writeTinyString(DataOutputStream out, String s) throws IOException
  {
    if (s == null)
    {
      out.write(0xFF);
      return;
    }
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    if (b.length >= 0xFF)
    {
      throw new IOException("Text too long for a tiny string: " + s);
    }
    out.write(b.length);
    out.write(b);
  }

  /** sstr: i16 length, then UTF-8 (DataReader.readString). */
  static void writeShortString(DataOutputStream out, String s) throws IOException
  {
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    out.writeShort(b.length);
    out.write(b);
  }

  /** lstr: u16 length, then UTF-8; 0xFFFF is null (DataReader.readLongString). */
  static void writeLongString(DataOutputStream out, String s) throws IOException
  {
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    if (b.length >= 0xFFFF)
    {
      throw new IOException("Text too long for a long string: " + b.length + " bytes");
    }
    out.writeShort(b.length);
    out.write(b);
  }

  private static Map<String, String> parseQuery(String query)
  {
    Map<String, String> params = new HashMap<>();
    if (query == null)
    {
      return params;
    }
    for (String pair : query.split("&"))
    {
      int eq = pair.indexOf('=');
      String name = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
      // The first occurrence wins: after a redirect or retry the client may append its own again.
      params.putIfAbsent(name, value);
    }
    return params;
  }

  /** A data file of the stand-in, or null when there is none. */
  static byte[] readData(String name) throws IOException
  {
    InputStream in = StandInServer.class.getResourceAsStream(DATA + name);
    if (in == null)
    {
      return null;
    }
    try
    {
      return in.readAllBytes();
    }
    finally
    {
      in.close();
    }
  }

  /**
   * The lines of a data file split by '|' (with String.split's limit), comments and blank lines left out.
   */
  static List<String[]> rows(String name, int limit) throws IOException
  {
    byte[] data = readData(name);
    if (data == null)
    {
      throw new IOException("no data file " + name);
    }
    List<String[]> rows = new ArrayList<>();
    for (String line : new String(data, StandardCharsets.UTF_8).split("\n"))
    {
      line = line.trim();
      if (!line.isEmpty() && !line.startsWith("#"))
      {
        rows.add(line.split("\\|", limit));
      }
    }
    return rows;
  }

  // ---- message kinds ----

  /** comcheck2 (type 20): the connection check. No key header; u8 mode (UserManager.mode). */
  private static Reply comCheck(Call call)
  {
    return Reply.ok(new byte[] { 0 });
  }

  /** eula (type 29): the terms text as lstr, in the request's language when a file has it. */
  private static Reply eula(Call call) throws IOException
  {
    byte[] text = null;
    String lang = call.param("lang");
    if (lang != null && lang.matches("[A-Za-z_-]+"))
    {
      text = readData("eula_" + lang + ".txt");
    }
    if (text == null)
    {
      text = readData("eula.txt");
    }
    if (text == null)
    {
      return Reply.error("Stand-in server: no terms text");
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    writeLongString(out, new String(text, StandardCharsets.UTF_8));
    out.flush();
    return Reply.ok(bytes.toByteArray());
  }

  // ---- run alone ----

  /**
   * Runs the stand-in until the process is ended. Arguments: [port [context]]; the defaults are
   * configServerPort and configServerContext of /config.properties on the class path.
   */
  public static void main(String[] args) throws IOException
  {
    Properties config = new Properties();
    InputStream in = StandInServer.class.getResourceAsStream("/config.properties");
    if (in != null)
    {
      try
      {
        config.load(in);
      }
      finally
      {
        in.close();
      }
    }
    int port = args.length > 0 ? Integer.parseInt(args[0])
        : Integer.parseInt(config.getProperty("configServerPort", "8080").trim());
    String context = args.length > 1 ? args[1] : config.getProperty("configServerContext", "navi").trim();
    StandInServer server = new StandInServer(context);
    port = server.start(port);
    System.out.println("Stand-in server on http://localhost:" + port + "/" + context + "/");
  }
}
