/*
 * Stand-in server: the offline ("hybrid") map kinds of the Hybrid servlet, and the map files
 * themselves. The catalogue is data/hybrid/catalogue.txt (data version, partitions and their part
 * files); the part files are the small .rlib datasets beside it, which the client's reader
 * (prirotor) takes as they are.
 *
 *   Hybrid?cmd=list (type 47): sstr data version, i16 partition count, per partition: sstr
 *     partition name, sstr display name, i16 part count, per part: sstr path, i64 size.
 *   Hybrid?cmd=download&type=0&layer=<layer>&fnum=<n> (type 48): the address of the part
 *     "<layer>/<n>.<ext>" as a tiny string (u8 length, UTF-8): a URL on this server, under
 *     /<context>/hybridmaps/, on localhost and its own port.
 *   GET /<context>/hybridmaps/<path>: the file, plain HTTP (no framing), with Content-MD5 (Base64
 *     of the whole file's MD5) and, for "Range: bytes=<from>-", 206 and the rest of the file.
 */
package se.pridatra.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

final class HybridKinds
{
  /** Where the part files are served, below the server's context. */
  static final String FILES = "hybridmaps";

  private final StandInServer server;
  private final String context;

  private HybridKinds(StandInServer server, String context)
  {
    this.server = server;
    this.context = context;
  }

  static void register(StandInServer s, String context)
  {
    HybridKinds kinds = new HybridKinds(s, context);
    s.on("Hybrid", "list", 47, call -> kinds.list());
    s.on("Hybrid", "download", 48, kinds::download);
    s.serve(FILES, kinds::file);
  }

  /** The catalogue: version, then partition name, display name and part paths. */
  private static final class Catalogue
  {
    String version = "";
    final List<String[]> partitions = new ArrayList<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
  }

  private static Catalogue catalogue() throws IOException
  {
    Catalogue c = new Catalogue();
    for (String[] fields : StandInServer.rows("hybrid/catalogue.txt", 0))
    {
      if (fields[0].startsWith("version "))
      {
        c.version = fields[0].substring(8).trim();
        continue;
      }
      c.partitions.add(fields);
      for (String path : fields[2].trim().split("\\s+"))
      {
        if (!c.files.containsKey(path))
        {
          byte[] data = StandInServer.readData("hybrid/" + path);
          if (data == null)
          {
            throw new IOException("no map file " + path);
          }
          c.files.put(path, data);
        }
      }
    }
    return c;
  }

  private StandInServer.Reply list() throws IOException
  {
    Catalogue c = catalogue();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    StandInServer.writeShortString(out, c.version);
    out.writeShort(c.partitions.size());
    for (String[] p : c.partitions)
    {
      StandInServer.writeShortString(out, p[0].trim());
      StandInServer.writeShortString(out, p[1].trim());
      String[] paths = p[2].trim().split("\\s+");
      out.writeShort(paths.length);
      for (String path : paths)
      {
        StandInServer.writeShortString(out, path);
        out.writeLong(c.files.get(path).length);
      }
    }
    out.flush();
    return StandInServer.Reply.ok(bytes.toByteArray());
  }

  private StandInServer.Reply download(StandInServer.Call call) throws IOException
  {
    String prefix = call.param("layer") + "/" + call.param("fnum") + ".";
    for (String path : catalogue().files.keySet())
    {
      if (path.startsWith(prefix))
      {
        byte[] url = ("http://localhost:" + server.getPort() + "/" + context + "/" + FILES + "/" + path)
            .getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(url.length);
        bytes.write(url);
        return StandInServer.Reply.ok(bytes.toByteArray());
      }
    }
    return StandInServer.Reply.error("No such map file: " + call.param("layer") + " " + call.param("fnum"));
  }

  private void file(HttpExchange ex) throws IOException
  {
    try
    {
      String path = ex.getRequestURI().getPath().substring(("/" + context + "/" + FILES + "/").length());
      byte[] data = catalogue().files.get(path);
      if (data == null)
      {
        ex.sendResponseHeaders(404, -1);
        return;
      }
      ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
      ex.getResponseHeaders().set("Content-MD5", Base64.getEncoder().encodeToString(md5(data)));
      int from = 0;
      String range = ex.getRequestHeaders().getFirst("Range");
      boolean partial = range != null && range.matches("bytes=\\d+-");
      if (partial)
      {
        from = Integer.parseInt(range.substring(6, range.length() - 1));
        if (from >= data.length)
        {
          ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
          ex.sendResponseHeaders(416, -1);
          return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
      }
      ex.sendResponseHeaders(partial ? 206 : 200, data.length - from);
      OutputStream out = ex.getResponseBody();
      out.write(data, from, data.length - from);
      out.close();
    }
    finally
    {
      ex.close();
    }
  }

  private static byte[] md5(byte[] data) throws IOException
  {
    try
    {
      return MessageDigest.getInstance("MD5").digest(data);
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IOException(e);
    }
  }
}
