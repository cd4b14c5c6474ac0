/*
 * Runs NavigationService through the core, with every platform service replaced by a proxy from
 * stub. setUp sets up Services and builds AppCore from an inline config whose default position is
 * the route start. The network proxy answers route requests inside submit, using routeAnswer. Each
 * test builds that answer with RouteMessage, asks for a route and then moves the position with
 * drive. DriveListener calls go into events, played items into prompts and sent requests into
 * requests, and the assertions read these lists together with the navigation state.
 */
package se.pridatra.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import se.pridatra.android.client.loader.FilePersistence;
import se.pridatra.android.client.loader.PlatformLogger;
import se.pridatra.android.client.loader.TimeFactory;
import se.pridatra.android.client.loader.TrigTable;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.NotificationListener;
import se.pridatra.model.Page;
import se.pridatra.model.Waypoint;
import se.pridatra.request.DataReader;
import se.pridatra.request.Request;
import se.pridatra.request.RequestHandler;
import se.pridatra.request.UserListener;
import se.pridatra.route.RouteInfo;
import se.pridatra.route.RouteLeg;
import se.pridatra.route.TrafficMessage;
import se.pridatra.route.TrafficSituation;
import se.pridatra.speech.DriveListener;
import se.pridatra.speech.DriveRoute;
import se.pridatra.support.FrameSink;
import se.pridatra.support.NetworkClient;
import se.pridatra.support.Playback;
import se.pridatra.support.Repository;
import se.pridatra.support.RouteFinder;
import se.pridatra.support.Services;
import se.pridatra.support.StringTable;
import se.pridatra.util.Warning;

/**
 * A route message as the server sends it goes through Request into a DriveRoute; positions fed to
 * GpsManager then move NavigationService along it, and a position off the route makes it ask for a
 * new route.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NavigationServiceTest {

    /** Route start, 1e5 degrees: the route runs 300 m north, turns right and runs about 300 m east. */
    private static final int LAT = 5930000;
    /**
     * At 59.3° north, one 1e5-degree unit is about 1.11 m of latitude but only about 0.57 m of
     * longitude: 270 north is about 300 m, and 540 east is about 306 m.
     */
    private static final int LON = 1800000;

    /**
     * Every Request given to the network proxy, in the order it was submitted; awaitRequest
     * searches this list.
     */
    private final Vector requests = new Vector();
    /**
     * Names of DriveListener calls, with the first argument added when it is an Integer or a Page,
     * for example "onPositionChanged(5)".
     */
    private final Vector events = new Vector();
    /**
     * The first argument of each FrameSink.play call.
     */
    private final Vector prompts = new Vector();
    /**
     * The bytes fed to a route request; while this is null, route requests get no answer.
     */
    private byte[] routeAnswer;

    @BeforeClass
    public static void freshCore() throws Exception {
        SettingsTest.discardCore();
    }

    @Before
    public void setUp() throws Exception {
        // Services are static fields that the core reads, so all of them are set before
        // AppCore.initialize and set again for every test.
        Services.logger = new PlatformLogger();
        Services.mathUtil = new TrigTable();
        Services.fileStore = new FilePersistence(RuntimeEnvironment.getApplication());
        Services.clock = new TimeFactory();
        // getString answers "text" plus its first argument, so each key yields a distinct string;
        // every other method falls back to stub's defaults.
        Services.stringTable = (StringTable) stub(StringTable.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                return method.getName().equals("getString") ? "text" + args[0] : null;
            }
        });
        Services.player = (Playback) stub(Playback.class, null);
        Services.frameSink = (FrameSink) stub(FrameSink.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("play")) {
                    prompts.addElement(args[0]);
                }
                return null;
            }
        });
        Services.routeFinder = (RouteFinder) stub(RouteFinder.class, null);
        // This listener is handed out through the imageFactory proxy's getCurrentItem below.
        final DriveListener driveListener = (DriveListener) stub(DriveListener.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                // args is null for calls without parameters, which is why it is checked before
                // args[0] is read.
                boolean named = args != null && (args[0] instanceof Integer || args[0] instanceof Page);
                events.addElement(method.getName() + (named ? "(" + args[0] + ")" : ""));
                return null;
            }
        });
        Services.imageFactory = (Repository) stub(Repository.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                return method.getName().equals("getCurrentItem") ? driveListener : null;
            }
        });
        // The network: every request is recorded, and a route request gets the route message.
        Services.network = (NetworkClient) stub(NetworkClient.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // buildFullUrl runs here, so getFullUrl holds the finished URL that the assertions
                // search.
                if (method.getName().equals("submit")) {
                    Request r = (Request) args[0];
                    r.buildFullUrl();
                    requests.addElement(r);
                    // Only requests of type 6 get an answer, routeAnswer behind a DataReader
                    // followed by dispatchResponse; all others, such as the type 7 reroute, are
                    // only recorded.
                    if (r.requestType == 6 && routeAnswer != null) {
                        r.setReader(new DataReader(routeAnswer, false));
                        r.dispatchResponse();
                    }
                }
                return null;
            }
        });

        // The default lat/lon is the route start, in the same 1e5-degree integers as the offsets.
        String config = "configServerContext:nav\nconfigDefaultLat:" + LAT + "\nconfigDefaultLon:" + LON + "\n";
        AppCore.initialize(
                new CoreListener() {
                    public void onPosition(Waypoint pos) {
                    }

                    public void onEvent(byte eventId, Object obj) {
                    }

                    // Returns a new reader over the same text on every call, so the config can be
                    // read more than once.
                    public DataReader getConfig() {
                        return new DataReader(config.getBytes(), false);
                    }
                },
                (UserListener) stub(UserListener.class, null),
                (RequestHandler) stub(RequestHandler.class, null),
                silent());
        // Session values of a registered user, as the start would have set them.
        AppCore.getInstance().networkHandler.baseKey = "7312345678";
        AppCore.getInstance().networkHandler.userKey = "KEYKEYKE68";
        // A core kept from an earlier test in this sandbox starts idle.
        AppCore.getInstance().navigation.stop();
    }

    @Test
    public void guidesAlongTheRouteAndReroutesOffIt() throws Exception {
        // Header: 1 link, 2 turns, 3 instructions, 7 points. Start at (0,0); the deltas 90,0 twice
        // give (90,0) and (180,0); the turn is at (270,0); the deltas 0,180 twice give (270,180)
        // and (270,360); the destination is at (270,540). Three instructions plus four delta
        // points make the 7.
        routeAnswer = new RouteMessage(1, 2, 3, 7)
                .main(0, 0, "Start", 52, null, null, -1, 25).points(new int[] {90, 0, 90, 0})
                .main(270, 0, "Turn right", 8 | 1, "E4", "Storgatan", -1, 25).turn("Storgatan").points(new int[] {0, 180, 0, 180})
                .main(270, 540, "Destination", 64, null, null, 0, 25).turn("Home").points(new int[0]).bytes();
        NavigationService navigation = AppCore.getInstance().navigation;
        // The fix at the start is fed first, so the request below carries it as fla/flo.
        drive(0, 0);

        Request request = navigation.requestRoute(null, stops(new String[] {"Home"}, new int[] {270, 540}), 0, false, null,
                false, false, false, 0, false);
        // join waits up to 10 s for the request to finish before the URL and the route are
        // checked.
        request.join(10000);

        assertTrue(request.getFullUrl(), request.getFullUrl().indexOf("cmd=route12") != -1);
        assertTrue(request.getFullUrl().indexOf("&fla=" + LAT + "&flo=" + LON) != -1);
        // The Home stop at offset (270,540) appears as la0 = LAT + 270 and lo0 = LON + 540.
        assertTrue(request.getFullUrl().indexOf("&la0=" + (LAT + 270) + "&lo0=" + (LON + 540)) != -1);
        DriveRoute route = navigation.getRoute();
        assertNotNull(route);
        // Seven points, as the header declares, and two specials, matching the two turn() calls
        // and the header's turn count.
        assertEquals(7, route.getPointCount());
        assertEquals(2, route.getSpecialCount());
        assertTrue(events.contains("onRouteUpdate"));
        // The state is 3 while the route is followed; below it becomes 4 off the route and 5 at
        // the destination.
        assertEquals(3, navigation.getState());

        // 150 m north: halfway to the right turn, whose mid prompt is queued.
        drive(135, 0);
        assertEquals(3, navigation.getState());
        // The 5 m tolerance covers the float rounding of the fix coordinates.
        assertEquals(150f, navigation.getTraveledDistance(), 5f);
        assertEquals(150f, navigation.getDistanceToNext(), 5f);
        assertEquals("Storgatan", navigation.getNextInstruction().name);
        assertEquals(route.totalDistance - 150f, navigation.getRemainingDistance(), 5f);
        // "E4" is the road field written into the turn instruction.
        assertEquals("E4", navigation.getSignInfo()[0]);
        // Exactly one item has been played by this point.
        assertEquals(1, prompts.size());

        // 100 m after the turn: the next instruction is the destination.
        drive(270, 180);
        // (270,180) is about 102 m past the turn; the destination is 360 units, about 204 m,
        // further east, which is within 10 m of 200.
        assertEquals(route.getLastSpecial(), navigation.getNextInstruction());
        assertEquals(200f, navigation.getDistanceToNext(), 10f);

        // 200 m west of the turn: a reroute is asked for from there.
        drive(270, -360);
        // At (270,-360) the fix is about 204 m west of the turn point; this single fix already
        // gives state 4, whereas the second test needs two fixes closer to the route.
        assertEquals(4, navigation.getState());
        // The reroute is sent from the request's thread, so the test polls for it instead of
        // reading it at once.
        Request reroute = awaitRequest(7);
        assertTrue(reroute.getFullUrl().indexOf("cmd=reroute12") != -1);
        // The from-position is the off-route fix, LON - 360.
        assertTrue(reroute.getFullUrl().indexOf("&flo=" + (LON - 360)) != -1);

        // Back on the route and on to the destination.
        drive(270, 300);
        // (270,300) lies on the second leg, between the points at 180 and 360, so the state
        // returns to 3.
        assertEquals(3, navigation.getState());
        drive(270, 530);
        // (270,530) is 10 units, about 6 m, short of the destination at 540.
        assertEquals(5, navigation.getState());
        assertTrue(events.contains("onPositionChanged(5)"));
        assertEquals(0f, navigation.getRemainingDistance(), 30f);
    }

    @Test
    public void passesViaPointLeavesOnlyAfterRepeatedFixesAndArrivesThroughAFixGap() throws Exception {
        // North to a via point, then east at speed 0 (a junction stretch) to the destination.
        routeAnswer = new RouteMessage(2, 2, 3, 7)
                .main(0, 0, "Start", 52, null, null, -1, 25).points(new int[] {90, 0, 90, 0})
                .main(270, 0, "Via", 8 | 1, null, null, 0, 0).turn("Via").points(new int[] {0, 180, 0, 180})
                .main(270, 540, "Destination", 64, null, null, 1, 25).turn("Home").points(new int[0]).bytes();
        // Differs from the first test's answer in the header's 2 links, the via instruction at
        // (270,0) with speed 0 and link 0, and the destination's link 1.
        NavigationService navigation = AppCore.getInstance().navigation;
        drive(0, 0);
        // Via at (270,0) and Home at (270,540); their offsets are read in pairs by stops.
        navigation.requestRoute(null, stops(new String[] {"Via", "Home"}, new int[] {270, 0, 270, 540}), 0, false, null,
                false, false, false, 0, false).join(10000);
        DriveRoute route = navigation.getRoute();

        // A fix 55 m beside the route is not yet off it; a second one is.
        drive(135, 110);
        // A single fix at (135,110) leaves the state at 3; the identical fix sent next gives 4.
        assertEquals(3, navigation.getState());
        drive(135, 110);
        assertEquals(4, navigation.getState());

        // (225,0) is back on the first leg, 45 units, about 50 m, before the via point, so the
        // state is 3 again and the trip id is still 0.
        drive(225, 0);
        assertEquals(3, navigation.getState());
        assertEquals(0, navigation.getTripId());
        // (270,40) is past the via point on the second leg, so the via page is selected, the trip
        // id becomes 1 and route.getRouteCount() reports 1.
        drive(270, 40);
        assertTrue(events.contains("onRouteSelected(Via)"));
        assertEquals(1, navigation.getTripId());
        assertEquals(1, route.getRouteCount());

        // No fix for 20 s near the end: the position is carried along the route to its last point.
        drive(270, 470);
        // Backdating lastUpdateTime by 20 s makes the next update follow a 20 s gap.
        AppCore.getInstance().mapController.lastUpdateTime = System.currentTimeMillis() - 20000;
        // Status 1 here, where drive sends 0; after the gap, the controller stores status 4 at the
        // route's last point, index 6 of 7, instead of the given (270,470).
        Waypoint noFix = new Waypoint((LAT + 270) / 1e5f, (LON + 470) / 1e5f, -1);
        noFix.status = 1;
        AppCore.getInstance().mapController.updatePosition(noFix, null, null, false, -1);
        assertEquals(4, AppCore.getInstance().mapController.getLastPosition().status);
        assertEquals(route.getPoint(6).latitude, AppCore.getInstance().mapController.getLastPosition().latitude, 1e-5f);
        assertEquals(route.getPoint(6).longitude, AppCore.getInstance().mapController.getLastPosition().longitude, 1e-5f);
        // Reaching the last point this way also gives state 5.
        assertEquals(5, navigation.getState());
    }

    @Test
    public void slowSectionAheadDelaysTheArrival() throws Exception {
        routeAnswer = new RouteMessage(1, 2, 3, 7)
                .main(0, 0, "Start", 52, null, null, -1, 25).points(new int[] {90, 0, 90, 0})
                .main(270, 0, "Turn right", 8 | 1, null, null, -1, 25).turn("Storgatan").points(new int[] {0, 180, 0, 180})
                .main(270, 540, "Destination", 64, null, null, 0, 25).turn("Home").points(new int[0]).bytes();
        NavigationService navigation = AppCore.getInstance().navigation;
        drive(0, 0);
        // The sixth argument, true here and false in the other tests, is the one that goes with
        // &tpv=10 in the URL.
        Request request = navigation.requestRoute(null, stops(new String[] {"Home"}, new int[] {270, 540}), 0, false, null,
                true, false, false, 0, false);
        request.join(10000);
        DriveRoute route = navigation.getRoute();
        assertTrue(request.getFullUrl().indexOf("&tpv=10") != -1);

        // The traffic answer: points 1 to 3 (100 m to 300 m) are slow, 120 s of delay, category 3.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The fields are written in the order RouteLeg's constructor reads them.
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeInt(3);
        out.writeShort(120);
        out.writeInt(0);
        out.writeByte(3);
        out.write(20);
        RouteLeg slow = new RouteLeg(new DataReader(bytes.toByteArray(), false));
        TrafficSituation traffic = new TrafficSituation(0, 65535);
        // The situation holds only the one slow part.
        traffic.parts = new RouteLeg[] {slow};
        // The traffic is delivered as event type 10 carrying the route and the situation, the same
        // call the request's answer would make.
        navigation.onEvent(request, 10, new Object[] {route, traffic});
        assertTrue(events.contains("onTrafficSituationChanged"));

        assertEquals(1, navigation.getCount(1));
        assertEquals(120, navigation.getTrafficDelay());
        // Before any move, the remaining time is the route's own total plus the whole 120 s delay.
        assertEquals(route.totalTime + 120, navigation.getRemainingTime());
        // Halfway into the section, half of its delay is left.
        drive(135, 0);
        // At 150 m, 150 of the section's 200 m (100 m to 300 m) lie ahead: 120 × 150 / 200 = 90 s,
        // checked to within 1.
        assertEquals(90, navigation.getTrafficDelay(), 1);
        // buildSegment maps the part's points 1 and 3 to their distances along the route, 100 m
        // and 300 m here.
        TrafficMessage section = slow.buildSegment(route, false);
        assertEquals(route.getPoint(1).distance, section.minDistance, 0f);
        assertEquals(route.getPoint(3).distance, section.maxDistance, 0f);
    }

    /** Pages for the stops; offsets (1e5 degrees) from the route start, two per stop. */
    private static Vector stops(String[] names, int[] offsets) {
        Vector stops = new Vector();
        for (int i = 0; i < names.length; ++i) {
            // Stop i reads offsets[2i] as north and offsets[2i+1] as east; an offsets array
            // shorter than twice the names throws.
            stops.addElement(new Page((byte) 3, names[i], null, new GeoPoint(LAT + offsets[2 * i], LON + offsets[2 * i + 1])));
        }
        return stops;
    }

    /** The request of the given type the network was given, waiting for the request's thread. */
    private Request awaitRequest(int type) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about 5 s; the scan runs backwards, so the newest matching
        // request wins.
        for (int wait = 0; wait < 100; ++wait) {
            for (int i = requests.size() - 1; i >= 0; --i) {
                Request r = (Request) requests.elementAt(i);
                if (r.requestType == type) {
                    return r;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no request of type " + type);
    }

    /** A GPS fix at the given offset (1e5 degrees) from the route start, fed as the app feeds it. */
    private void drive(int dLat, int dLon) {
        // Offsets become float degrees, for example (LAT + 135) / 1e5 = 59.30135.
        Waypoint fix = new Waypoint((LAT + dLat) / 1e5f, (LON + dLon) / 1e5f, -1);
        // Every fix has the same speed, status 0 and accuracy 5, so only the position differs from
        // call to call.
        fix.speed = 30;
        fix.status = 0;
        fix.accuracy = 5;
        // The assertions right after drive read the navigation state, so the update has to reach
        // NavigationService inside this call.
        AppCore.getInstance().mapController.updatePosition(fix, null, null, false, -1);
    }

    /**
     * The payload of a route12 answer as the server writes it: the route, an empty size table and
     * an empty maps block. Coordinates are offsets (1e5 degrees) from the route start.
     */
    private static class RouteMessage {
        /**
         * out writes into bytes, and each builder call appends in turn.
         */
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        /**
         * The header counts have to match what is appended: instructions equal main calls, turns
         * equal turn calls, and points equal instructions plus delta pairs (3 + 4 = 7 in these
         * tests).
         */
        RouteMessage(int links, int turns, int instructions, int points) throws IOException {
            out.writeByte(1);             // version
            tiny("Home");
            out.writeShort(-1);           // subtitle
            tiny(null);                   // note
            out.writeLong(1234567L);      // route timestamp
            out.writeByte(links);
            out.writeShort(turns);
            out.writeShort(instructions);
            out.writeInt(points);
        }

        /** An instruction; turnType 52 is a plain one, speed is half the km/h. */
        RouteMessage main(int dLat, int dLon, String text, int turnType, String road, String nextRoad, int link, int speed)
                throws IOException {
            // Instructions carry absolute coordinates, while points() writes deltas.
            out.writeInt(LAT + dLat);
            out.writeInt(LON + dLon);
            tiny(text);
            out.writeByte(80);            // type
            out.writeByte(speed);
            out.writeByte(0);
            // write keeps only the low 8 bits; the turn instructions pass 8 | 1 = 9.
            out.write(turnType);
            tiny(road);
            tiny(nextRoad);
            out.writeByte(link);
            out.writeByte(0);             // no lane media
            tiny(null);                   // no junction picture
            return this;
        }

        /**
         * Called after main for every instruction except the first in these messages.
         */
        RouteMessage turn(String name) throws IOException {
            out.writeShort(-1);           // no speech key
            out.write(0);                 // no sub-segments
            out.writeByte(0);
            out.write(0);
            tiny(name);
            return this;
        }

        /** The points after an instruction, as deltas from the one before. */
        RouteMessage points(int[] deltas) throws IOException {
            // The point count is half the array, one latitude delta and one longitude delta per
            // point.
            out.writeShort(deltas.length / 2);
            for (int i = 0; i < deltas.length; ++i) {
                int v = deltas[i];
                // Deltas from -64 to 63 fit in one byte as v << 1, with low bit 0. Other values
                // take two bytes: (v >> 8) << 1 | 1, then v & 0xFF. For example 90 becomes 1, 90;
                // 180 becomes 1, 180; 0 becomes 0.
                if (v >= -64 && v < 64) {
                    out.writeByte(v << 1);
                } else {
                    out.writeByte(((v >> 8) << 1) | 1);
                    out.write(v & 0xFF);
                }
            }
            return this;
        }

        byte[] bytes() throws IOException {
            // This trailer follows the last instruction, so bytes() has to be the final call.
            for (int i = 0; i < 4; ++i) {
                out.writeInt(0);
            }
            out.writeByte(0);             // no size table
            out.writeBoolean(false);
            for (int i = 0; i < 6; ++i) {
                out.writeShort(0);        // maps block: none sent, none missing
            }
            return bytes.toByteArray();
        }

        private void tiny(String s) throws IOException {
            if (s == null) {
                // 0xFF marks null. Otherwise a length byte comes before the UTF-8 bytes, and since
                // write keeps only the low 8 bits, a string must stay under 255 bytes to stay
                // distinct from the null marker.
                out.write(0xFF);
            } else {
                byte[] b = s.getBytes("UTF-8");
                out.write(b.length);
                out.write(b);
            }
        }
    }

    /** A core listener that ignores every event. */
    public static NotificationListener silent() {
        return new NotificationListener() {
            public void onBinaryEvent(RouteInfo routeInfo) {
            }

            public void onStateEvent(TrafficMessage message) {
            }

            public void onCameraWarning(Warning warning) {
            }

            public void onStateChanged(TrafficMessage message) {
            }

            public void onDataChanged(Warning warning) {
            }

            public void onCameraDistance(Warning warning) {
            }

            public void onStart() {
            }

            public void onStop() {
            }
        };
    }

    /** An implementation of a service interface that answers each call with handler, or with a default. */
    private static Object stub(Class type, final InvocationHandler handler) {
        // The proxy implements this one interface only, and the handler may answer null to any
        // call.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                Object result = handler != null ? handler.invoke(proxy, method, args) : null;
                // A null returned for a primitive type would throw when unboxed, so such calls get
                // false or a zero of their type; void still gets null, and any other primitive
                // falls through to Integer 0.
                if (result == null && method.getReturnType().isPrimitive()) {
                    Class r = method.getReturnType();
                    return r == boolean.class ? Boolean.FALSE : r == void.class ? null
                            : r == long.class ? Long.valueOf(0) : r == float.class ? Float.valueOf(0)
                            : r == double.class ? Double.valueOf(0) : r == byte.class ? Byte.valueOf((byte) 0)
                            : r == short.class ? Short.valueOf((short) 0) : Integer.valueOf(0);
                }
                return result;
            }
        });
    }
}
