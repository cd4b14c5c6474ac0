/*
 * Runs a StandInServer on a new port for each test and checks, byte by byte, its replies to the
 * client's connection check, EULA and licence requests. open() sends a request, asserts HTTP 200
 * and consumes everything up to the 3,2,1,0 sync bytes, so each test reads from the first status
 * byte on. readKey() decodes a key header. Every test ends by asserting end of stream, so any
 * extra byte in a reply fails it.
 */
package se.pridatra.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Sends the requests the client sends (URLs as Request.compatCheck, eulaRequest, accountRequest,
 * registerUser and purchasePolling build them, with buildFullUrl's and RequestLoader's tails) and
 * reads the replies step by step the way RequestLoader.loadGated does.
 */
public class StandInServerTest
{
  private StandInServer server;
  private String base;

  @Before
  public void start() throws IOException
  {
    server = new StandInServer("navi");
    // The port in base is the value start returns, and the path segment matches the "navi" name
    // given to the constructor.
    base = "http://localhost:" + server.start(0) + "/navi/";
  }

  @After
  public void stop()
  {
    server.stop();
  }

  /** Opens the URL as RequestLoader.openUrl does and skips to the status byte. */
  private DataInputStream open(String servletAndParams, boolean session) throws IOException
  {
    String url = base + servletAndParams;
    if (session)
    {
      // Session parameters are added only for calls that need a session, after the request's own
      // query, so the caller's string must already hold "?cmd=...".
      url += "&lang=en&mid=0&user=00000000";
    }
    // Every request ends with the same encoding and transport tail, whether or not it is a session
    // call.
    url += "&enc=utf8&uh=1&transport=tcp";
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setRequestProperty("Content-Type", "application/octet-stream");
    assertEquals(200, c.getResponseCode());
    DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
    int[] magic = { 3, 2, 1, 0 };
    int matched = 0;
    int b;
    while (matched < 4 && (b = in.read()) != -1)
    {
      // A mismatching byte resets the count to zero, e.g. 9,3,2,1,0 counts 0,1,2,3,4. If the
      // stream ends first, matched stays below 4 and the assert below fails.
      matched = b == magic[matched] ? matched + 1 : 0;
    }
    assertEquals("sync bytes", 4, matched);
    return in;
  }

  /** Key header as RequestLoader reads it: u8 type, tiny string key (0xFF = null). */
  private static String readKey(DataInputStream in) throws IOException
  {
    // The type byte is read and dropped; the tests only check the key.
    in.read();
    int length = in.read();
    // 255 marks a null key, so a key that is present has 0 to 254 bytes.
    if (length == 255)
    {
      return null;
    }
    byte[] key = new byte[length];
    in.readFully(key);
    return new String(key, StandardCharsets.UTF_8);
  }

  @Test
  public void connectionCheckIsAnsweredOkWithoutKeyHeader() throws IOException
  {
    DataInputStream in = open("User?cmd=comcheck2&lang=en&version=android_1.0&bt=release", false);
    assertEquals("status", 0, in.read());
    assertEquals("second status", 0, in.read());
    assertEquals("mode", 0, in.read());
    assertEquals(-1, in.read());
  }

  @Test
  public void eulaIsTheDataFileTextBehindAKeyHeaderWithNoKey() throws IOException
  {
    DataInputStream in = open("User?cmd=eula", true);
    assertEquals("status", 0, in.read());
    assertNull("key", readKey(in));
    assertEquals("second status", 0, in.read());
    // The length prefix is a big-endian unsigned 16-bit value, so the text holds at most 65535
    // bytes.
    byte[] text = new byte[in.readUnsignedShort()];
    in.readFully(text);
    // The path is relative to the working directory, so this test expects to run from the project
    // root.
    assertEquals(new String(Files.readAllBytes(Paths.get("stubs/se/pridatra/standin/data/eula.txt")),
        StandardCharsets.UTF_8), new String(text, StandardCharsets.UTF_8));
    assertEquals(-1, in.read());
  }

  @Test
  public void everyLicenceOperationIsRefusedWithNoKeyOrCode() throws IOException
  {
    String account = "&version=android_1.0&bt=release&lang=en";
    // Each row is the request, whether session parameters are added, and the refusal status
    // expected as the only byte.
    String[][] refusals = {
      { "User?cmd=customeraccount" + account, "false", "61" },
      { "User?cmd=testaccount" + account, "false", "61" },
      { "User?cmd=register4&eula=1&version=android_1.0&lang=en&key=ABCDEFGHIJ&user=0012345678&bt=release&sf=0",
        "false", "68" },
      { "User?cmd=purchasePolling2&keyword=activation&starttime=0", "true", "68" },
    };
    for (String[] r : refusals)
    {
      DataInputStream in = open(r[0], Boolean.parseBoolean(r[1]));
      // RequestLoader stops at a refusal status: nothing may follow it, neither key nor code.
      assertEquals(r[0], Integer.parseInt(r[2]), in.read());
      assertEquals(r[0], -1, in.read());
    }
  }
}
