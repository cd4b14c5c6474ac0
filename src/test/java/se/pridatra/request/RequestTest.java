/*
 * Tests the request path end to end under Robolectric. Request builds a request and a
 * NetworkClient proxy hands it to RequestLoader. RequestLoader talks HTTP to a JDK HttpServer on a
 * free localhost port, and the parsed result reaches a MessageListener that queues it. The server
 * records each request and answers with bytes a test queued for that cmd. So a test first puts its
 * answer, then calls Request, then takes the event with next and inspects the request with sent.
 * The core is rebuilt before each test with the config's server port set to the test server's
 * port.
 */
package se.pridatra.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import se.pridatra.android.client.loader.FilePersistence;
import se.pridatra.android.client.loader.PlatformLogger;
import se.pridatra.android.client.loader.RequestLoader;
import se.pridatra.android.client.loader.TimeFactory;
import se.pridatra.android.client.loader.TrigTable;
import se.pridatra.core.AppCore;
import se.pridatra.core.CoreListener;
import se.pridatra.core.NavigationServiceTest;
import se.pridatra.core.SettingsTest;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.NotificationListener;
import se.pridatra.model.Page;
import se.pridatra.model.TimedBlob;
import se.pridatra.model.Waypoint;
import se.pridatra.support.FrameSink;
import se.pridatra.support.NetworkClient;
import se.pridatra.support.Playback;
import se.pridatra.support.Repository;
import se.pridatra.support.RouteFinder;
import se.pridatra.support.Services;
import se.pridatra.support.StringTable;
import se.pridatra.util.PersistenceStore;

/**
 * Requests as Request builds them and responses as RequestLoader reads them, against a small HTTP
 * server on localhost that answers with the bytes each test gives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RequestTest {

    /** A user key whose check digits are 00 never passes the checksum (it gives 1 to 99). */
    private static final String SESSION_KEY = "ABCDEFGH00";

    /**
     * Created once for the class and kept running across tests; startCore writes its port into the
     * config.
     */
    private static HttpServer server;
    /** Answer per cmd (or type) value; a cmd without one gets an empty OK answer. */
    private static final Map<String, byte[]> answers = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
    /** Each request the server got: method, path, query, body. */
    private static final List<Object[]> seen = new CopyOnWriteArrayList<Object[]>();

    /**
     * A blocking queue, so next can wait for a callback that arrives on another thread.
     */
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
    /**
     * onEvent passes its data through, while onByteEvent keeps only the byte code, so refusals are
     * asserted as {type, code}.
     */
    private final MessageListener listener = new MessageListener() {
        @Override
        public void onEvent(Request request, int type, Object data) {
            events.add(new Object[] {Integer.valueOf(type), data});
        }

        @Override
        public void onByteEvent(Request request, int type, byte code, Object data) {
            events.add(new Object[] {Integer.valueOf(type), Byte.valueOf(code)});
        }
    };

    @BeforeClass
    public static void freshCore() throws Exception {
        // A core kept from an earlier test class would keep that class's config (server port).
        SettingsTest.discardCore();
    }

    @Before
    public void startCore() throws Exception {
        // The server is built only once; later tests reuse it, and only its recorded state is
        // reset below.
        if (server == null) {
            // Port 0 lets the system choose a free port, which is read back later through
            // getAddress.
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", exchange -> {
                // The raw query is kept undecoded, so tests compare it exactly as the client
                // encoded it.
                String query = exchange.getRequestURI().getRawQuery();
                byte[] body = readAll(exchange.getRequestBody());
                seen.add(new Object[] {exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(), query, body});
                String cmd = param(query, "cmd");
                // An answer is looked up by cmd, or by type when the query has no cmd, and is
                // removed when used. A second request with the same cmd therefore gets the default
                // empty OK.
                byte[] answer = answers.remove(cmd == null ? param(query, "type") : cmd);
                if (answer == null) {
                    answer = ok(new byte[0]);
                }
                // The exact body length is sent in the headers before the body is written.
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            });
            server.start();
        }
        // The server and its maps are static, so answers and recorded requests are cleared for
        // each test.
        answers.clear();
        seen.clear();

        // Every service is a no-op proxy except the logger, trig table, file store, time factory
        // and the network. The network passes each request to RequestLoader.
        Services.install(stub(Playback.class), stub(Repository.class), new PlatformLogger(), new TrigTable(),
                network(), new FilePersistence(RuntimeEnvironment.getApplication()), stub(StringTable.class),
                stub(FrameSink.class), stub(RouteFinder.class), new TimeFactory());
        AppCore.initialize(new CoreListener() {
            @Override
            public void onPosition(Waypoint pos) {
            }

            @Override
            public void onEvent(byte eventId, Object obj) {
            }

            @Override
            public DataReader getConfig() {
                try {
                    String config = new String(readAll(getClass().getResourceAsStream("/config.properties")), "UTF-8");
                    // Replaces configServerPort:<digits> with the test server's port, so every
                    // request the core makes reaches this server.
                    config = config.replaceAll("configServerPort:\\d+", "configServerPort:" + server.getAddress().getPort());
                    return new DataReader(config.getBytes("UTF-8"), false);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }, null, stub(RequestHandler.class), NavigationServiceTest.silent());
        // Session values as a registered client has them; the key is none the server issued.
        UserManager user = AppCore.getInstance().networkHandler;
        // These are set after initialize, so the session values the core started with do not
        // matter to the tests.
        user.baseKey = "7312345678";
        user.userKey = SESSION_KEY;
        user.keyType = 0;
    }

    @Test
    public void getRequestCarriesTheSessionAndItsAnswerIsParsed() throws Exception {
        // lstr gives the length-prefixed UTF-8 string that the eula answer is parsed from.
        answers.put("eula", ok(lstr("Terms of use")));
        Request.eulaRequest(listener);

        // The eula answer arrives as event type 29 with the parsed text as its data.
        assertArrayEquals(new Object[] {29, "Terms of use"}, next());
        Object[] request = sent("eula");
        assertEquals("GET", request[0]);
        assertEquals("/navi/User", request[1]);
        String lang = AppCore.getInstance().locationSettings.getLanguageCode();
        // The whole raw query is compared, so parameter order matters. user is baseKey without its
        // first two characters followed by userKey: "7312345678" gives "12345678" and then
        // "ABCDEFGH00".
        assertEquals("cmd=eula&lang=" + lang + "&mid=" + Request.syncId + "&user=12345678" + SESSION_KEY
                + "&enc=utf8&uh=1&transport=tcp", request[2]);
    }

    @Test
    public void statisticsBodyIsSentGzipped() throws Exception {
        Vector blobs = new Vector();
        // A single blob of three bytes.
        blobs.addElement(new TimedBlob(new byte[] {3, 1, 2}, false));
        Request.sendMessages(blobs, listener);

        // The send arrives as type 52 with the data Integer 1.
        assertArrayEquals(new Object[] {52, Integer.valueOf(1)}, next());
        Object[] request = sent("dmd");
        assertEquals("POST", request[0]);
        // pdf=g follows cmd, and the body is read through GZIPInputStream, so it has to be a
        // complete gzip stream.
        assertTrue((String) request[2], ((String) request[2]).startsWith("cmd=dmd&pdf=g&lang="));
        DataInputStream body = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream((byte[]) request[3])));
        // Decoded body: an int the test skips, a short count of 1, a short length of 3 + 4 = 7 for
        // one int plus the blob, that int, then the three blob bytes.
        body.readInt();
        assertEquals(1, body.readShort());
        assertEquals(3 + 4, body.readShort());
        body.readInt();
        byte[] blob = new byte[3];
        body.readFully(blob);
        assertArrayEquals(new byte[] {3, 1, 2}, blob);
    }

    @Test
    public void keyFailingTheChecksumIsNotStored() throws Exception {
        // newType 0 lets any valid key replace the stored one
        answers.put("coord", answer(0, 0, "KEYKEYKE00", ints(5912345, 1805000)));
        // The coordinate answer's payload is the two ints built by ints.
        Request.coordLookup("59.12345", "18.05", listener);

        Object[] event = next();
        assertEquals(2, event[0]);
        // The payload comes back as a GeoPoint under type 2, its latitude being the first int.
        assertEquals(5912345, ((GeoPoint) event[1]).getLatitudeMicro());
        // The answer's key KEYKEYKE00 has check digits 00, so it fails the checksum. The session
        // key stays as it was, and blocks 257 and 1 are never written.
        assertEquals(SESSION_KEY, AppCore.getInstance().networkHandler.userKey);
        assertNull(PersistenceStore.readBlock(257));
        assertNull(PersistenceStore.readBlock(1));
    }

    @Test
    public void refusalCodesReachTheListener() throws Exception {
        // A licence operation refused by the server; these requests carry no key header.
        answers.put("testaccount", sync(68));
        // sync(68) is a bare status answer; it reaches onByteEvent as code 68 under type 21.
        Request.accountRequest(false, listener);
        assertArrayEquals(new Object[] {21, Byte.valueOf((byte) 68)}, next());

        // 90 without a valid key is reported as "no valid account"
        answers.put("eula", sync(90));
        Request.eulaRequest(listener);
        // The session key fails the checksum, so status 90 reaches the listener as code 60.
        assertArrayEquals(new Object[] {29, Byte.valueOf((byte) 60)}, next());
    }

    @Test
    public void shortBodyIsReportedAsAnError() throws Exception {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(payload);
        out.writeByte(7);
        // The int 10 is followed by only three bytes; this short body reaches the listener as code
        // -10 under type 23.
        out.writeInt(10);
        out.write(new byte[] {1, 2, 3});
        // Keyed destInfo4, the cmd that positionUpdate sends for this call.
        answers.put("destInfo4", ok(payload.toByteArray()));
        Request.positionUpdate(new Page((byte) 4, "Home", null, new GeoPoint(59.1f, 18.1f)), 100, null, 0,
                false, false, false, false, 0, 0, 0, 0, false, listener);

        assertArrayEquals(new Object[] {23, Byte.valueOf((byte) -10)}, next());
    }

    @Test
    public void statusSixtyFiveFetchesTheServerMessages() throws Exception {
        ByteArrayOutputStream messages = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(messages);
        // The int 42 becomes Request.syncId. A short count of 1 and two bytes follow, then two
        // length-prefixed texts, the second of which, Hello, is asserted as the title.
        out.writeInt(42);
        out.writeShort(1);
        out.writeByte(1);
        out.writeByte(0);
        out.writeShort(2);
        out.writeBytes("Hi");
        out.writeShort(5);
        out.writeBytes("Hello");
        answers.put("message2", ok(messages.toByteArray()));
        // Status 65 on the eula answer makes the client fetch message2 after it delivers the
        // terms.
        answers.put("eula", answer(65, 0, null, lstr("Terms")));
        Request.eulaRequest(listener);

        assertArrayEquals(new Object[] {29, "Terms"}, next());
        // The message fetch completes after the eula event, so syncId is polled for up to 5 s in
        // 20 ms steps before the assertion.
        long end = System.currentTimeMillis() + 5000;
        while (Request.syncId != 42 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(42, Request.syncId);
        Message2 message = (Message2) Request.pendingMessages.lastElement();
        assertEquals("Hello", message.title);
        // Fetching the messages also writes something to store block 7.
        assertNotNull(PersistenceStore.readBlock(7));
    }

    // ---- the wire

    private static byte[] sync(int status) {
        // A status-only answer: the fixed leading bytes, then the status byte, with no key header
        // or payload.
        return new byte[] {9, 9, 3, 2, 1, 0, (byte) status};
    }

    private static byte[] ok(byte[] payload) throws IOException {
        return answer(0, 0, null, payload);
    }

    /** Leading junk, sync bytes, status, key header (type, key), second status 0, payload. */
    private static byte[] answer(int status, int keyType, String key, byte[] payload) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataWriter out = new DataWriter(bytes);
        out.write(sync(status));
        // keyType is written as one byte; a null key goes through writeByteString's null form.
        out.write(keyType);
        out.writeByteString(key);
        out.write(0);
        out.write(payload);
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * A two-byte length counted in UTF-8 bytes, not characters, followed by those bytes.
     */
    private static byte[] lstr(String s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        byte[] utf = s.getBytes("UTF-8");
        out.writeShort(utf.length);
        out.write(utf);
        return bytes.toByteArray();
    }

    /**
     * Two big-endian ints as DataOutputStream writes them.
     */
    private static byte[] ints(int a, int b) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(a);
        out.writeInt(b);
        return bytes.toByteArray();
    }

    private Object[] next() throws InterruptedException {
        // Waits up to 10 seconds; a null result means no callback came, and the test fails with
        // this message.
        Object[] event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer reached the listener", event);
        return event;
    }

    private static Object[] sent(String cmd) {
        // Returns the first recorded request with a matching cmd; seen is cleared per test, so
        // earlier tests do not interfere.
        for (Object[] request : seen) {
            if (cmd.equals(param((String) request[2], "cmd"))) {
                return request;
            }
        }
        throw new AssertionError("no " + cmd + " request in " + seen.size());
    }

    /**
     * Finds name=value in a raw query. Because name plus "=" is matched, "cmdx=1" never matches
     * "cmd". Example: "cmd=eula&lang=sv" with "cmd" gives "eula".
     */
    private static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    // ---- platform services the core needs here: the network runs each request through RequestLoader

    private static NetworkClient network() {
        // submit runs the whole RequestLoader load on the calling thread and returns null, and
        // decompress wraps the reader in gzip. Every other method returns its type's zero value.
        return (NetworkClient) Proxy.newProxyInstance(RequestTest.class.getClassLoader(),
                new Class[] {NetworkClient.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "submit":
                            new RequestLoader((Request) args[0]).load();
                            return null;
                        case "decompress":
                            return new DataReader(new GZIPInputStream((DataReader) args[0]), false);
                        default:
                            return none(method.getReturnType());
                    }
                });
    }

    /**
     * Every method returns none of its return type, so calls into these services have no effect.
     */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type) {
        return (T) Proxy.newProxyInstance(RequestTest.class.getClassLoader(), new Class[] {type},
                (proxy, method, args) -> none(method.getReturnType()));
    }

    private static Object none(Class<?> type) {
        // Primitive returns get zero or false, since null cannot be unboxed into a primitive.
        // String gets "", and every other type, void included, gets null.
        if (type == boolean.class) return Boolean.FALSE;
        if (type == int.class) return Integer.valueOf(0);
        if (type == long.class) return Long.valueOf(0);
        if (type == float.class) return Float.valueOf(0);
        if (type == double.class) return Double.valueOf(0);
        if (type == String.class) return "";
        return null;
    }
}
