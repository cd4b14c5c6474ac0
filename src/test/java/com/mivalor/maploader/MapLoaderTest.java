/*
 * Runs MapLoader against an in-process HTTP server that serves byte arrays from bodies, adds a
 * Content-MD5 header from md5s, and logs each requested path. Every callback pushes its result
 * into one queue, and the tests block on that queue with a timeout: setUp waits for the version to
 * be ready, and each test waits for the download outcome. The checks then compare the requests
 * made, the file contents, and the partition record and temporary files left on disk.
 */
package com.mivalor.maploader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivalor.maploader.http.Connection;
import com.mivalor.maploader.http.ConnectionProvider;
import com.mivalor.maploader.http.ServerError;
import com.mivalor.maploader.http.ServerFacade;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A partition's files fetched by MapLoader from a local HTTP server. */
public class MapLoaderTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private HttpServer server;
  private final Map<String, byte[]> bodies = new HashMap<>();
  private final Map<String, String> md5s = new HashMap<>();
  private final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
  private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
  private MapLoader loader;
  private File root;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, which is read back below to build the base URL.
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      // Strips the leading slash so paths match the keys of bodies and md5s: /Base0/1.rlib becomes
      // Base0/1.rlib.
      String path = exchange.getRequestURI().getPath().substring(1);
      requested.add(path);
      byte[] body = bodies.get(path);
      if (md5s.containsKey(path)) exchange.getResponseHeaders().add("Content-MD5", md5s.get(path));
      // An unknown path answers 404 with length -1, which means no body; otherwise the exact body
      // length is declared.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    root = tmp.getRoot();
    loader = new MapLoader(new Facade("http://localhost:" + server.getAddress().getPort() + "/"),
        root.getPath(), "maps/", 1, new Callback());
    // The loader is prepared for v1, the version the descriptor's partition reports, before any
    // download; the poll blocks until readyForNewVersion queues it.
    loader.prepareForVersion("v1");
    assertEquals("v1", results.poll(10, TimeUnit.SECONDS));
  }

  @After
  public void tearDown() {
    loader.shutDown(true);
    server.stop(0);
  }

  @Test
  public void downloadsPartitionCheckingSizesAndMd5() throws Exception {
    byte[] one = serve("Base0/1.rlib", 3000, true);
    byte[] two = serve("Base0/2.rlib", 500, false);
    // A local file longer than the expected size is fetched again; one of the right size is kept.
    write("maps/Base0/1.rlib", new byte[3500]);
    // The kept file is all zeros while the served body follows a pattern, so the equality check
    // below proves it was not downloaded.
    byte[] kept = write("maps/Base0/2.rlib", new byte[500]);

    loader.download(descriptor());

    assertEquals("ok", results.poll(20, TimeUnit.SECONDS));
    // Only 1.rlib is requested; 2.rlib already has its 500 bytes and is not fetched, even though
    // there is no MD5 to check it against.
    assertEquals(Collections.singletonList("Base0/1.rlib"), requested);
    assertArrayEquals(one, read("maps/Base0/1.rlib"));
    assertArrayEquals(kept, read("maps/Base0/2.rlib"));
    assertFalse(new File(root, "maps/Base0/1.rlib.tmp").exists());
    // The record lists each file as path,size, joined by semicolons in descriptor order.
    assertEquals("Base0/1.rlib,3000;Base0/2.rlib,500",
        new String(read("maps/partitions/Hamburg"), "UTF-8"));
    assertFalse(new File(root, "maps/partitions/Hamburg.tmp").exists());
  }

  @Test
  public void refusesFileWithWrongMd5() throws Exception {
    serve("Base0/1.rlib", 3000, true);
    serve("Base0/2.rlib", 500, true);
    // Replaces the real digest with the Base64 of 16 zero bytes, a well-formed but wrong MD5, so
    // 2.rlib fails the check.
    md5s.put("Base0/2.rlib", Base64.getEncoder().encodeToString(new byte[16]));

    loader.download(descriptor());

    Object result = results.poll(20, TimeUnit.SECONDS);
    // The failure arrives as the IOException passed to error; if the check fails, String.valueOf
    // shows what arrived instead.
    assertTrue(String.valueOf(result), result instanceof IOException);
    assertTrue(new File(root, "maps/Base0/1.rlib").exists());
    assertFalse(new File(root, "maps/Base0/2.rlib").exists());
    // 1.rlib stays, but the partition record exists only as Hamburg.tmp: the final record is not
    // written when a file fails.
    assertTrue(new File(root, "maps/partitions/Hamburg.tmp").exists());
    assertFalse(new File(root, "maps/partitions/Hamburg").exists());
  }

  /**
   * Sizes are looked up in bodies on demand, so serve must have run for both paths before the
   * loader asks; otherwise size throws NullPointerException.
   */
  private PartitionDescriptor descriptor() {
    final String[] paths = {"Base0/1.rlib", "Base0/2.rlib"};
    PartitionId id = new PartitionId() {
      public String name() { return "Hamburg"; }
      public String version() { return "v1"; }
    };
    return new PartitionDescriptor(id, new FileCollection() {
      public int fileCount() { return paths.length; }
      public String filePath(int n) { return paths[n]; }
      public long size(String filePath) { return bodies.get(filePath).length; }
      public long totalSize() { return size(paths[0]) + size(paths[1]); }
    });
  }

  private byte[] serve(String path, int size, boolean withMd5) throws Exception {
    byte[] body = new byte[size];
    // Both paths are 12 characters long, so the two bodies share their first 500 bytes: byte i is
    // i*7+12 cut to 8 bits, e.g. i=37 gives 271, stored as 15.
    for (int i = 0; i < size; i++) body[i] = (byte) (i * 7 + path.length());
    bodies.put(path, body);
    if (withMd5) {
      md5s.put(path, Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body)));
    }
    return body;
  }

  private byte[] write(String path, byte[] data) throws IOException {
    File f = new File(root, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), data);
    return data;
  }

  private byte[] read(String path) throws IOException {
    return Files.readAllBytes(new File(root, path).toPath());
  }

  /** The app's side of the library: where each file is fetched from. */
  private static final class Facade implements ServerFacade {
    private final String base;

    Facade(String base) { this.base = base; }

    /**
     * Ignores offset and version: every connection fetches the whole file at base plus its name.
     */
    public ConnectionProvider file(final String name, long offset, String version) {
      return new ConnectionProvider() {
        public Connection connect() throws IOException {
          final HttpURLConnection c = (HttpURLConnection) new URL(base + name).openConnection();
          // The input stream is opened on the first read, so the response code and headers can be
          // read before the body is touched.
          final InputStream[] in = new InputStream[1];
          return new Connection() {
            public void close() { c.disconnect(); }
            public String getHeaderField(String key) { return c.getHeaderField(key); }
            public long getHeaderFieldDate(String key, long def) { return c.getHeaderFieldDate(key, def); }
            public int getResponseCode() throws IOException { return c.getResponseCode(); }
            public int read(byte[] buffer) throws IOException {
              if (in[0] == null) in[0] = c.getInputStream();
              return in[0].read(buffer);
            }
          };
        }
        public ConnectionProvider createNew(String absoluteUrl, Hashtable headers) { return this; }
      };
    }

    /**
     * The listing calls throw, so these tests pass only if the download path never asks for them.
     */
    public ConnectionProvider partitionInfo(PartitionId partition) { throw new UnsupportedOperationException(); }
    public ConnectionProvider partitions(String version) { throw new UnsupportedOperationException(); }
    public ConnectionProvider versions() { throw new UnsupportedOperationException(); }
  }

  /**
   * Queues results in arrival order for the polls; proceedWithDownload always agrees, so no size
   * check stops a download.
   */
  private final class Callback implements MapLoaderCallback {
    public void error(int errorType, Exception e) { results.add(e); }
    public void error(int errorType, ServerError e) { results.add(e); }
    public void downloadOk(PartitionId partition) { results.add("ok"); }
    public void downloadCanceled(PartitionId partition) { results.add("canceled"); }
    public void partitions(PartitionId[] partitions) { }
    public void localPartitions(PartitionDescriptor[] partitions) { }
    public void versions(String[] versions) { }
    public void readyForNewVersion(String version) { results.add(version); }
    public void localPartitionDeleted(PartitionId partition) { }
    public boolean proceedWithDownload(PartitionId partition, int files, long requiredSize) { return true; }
    public void downloadProgress(PartitionId partition, long done, long total) { }
    public void verifyProgress(PartitionId partition, long done, long total) { }
  }
}
