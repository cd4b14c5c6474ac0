/*
 * Builds DriveRoute messages byte by byte with message and parses them through DriveRoute.read.
 * The results are checked against hand-computed distances and times, and malformed headers must be
 * refused with a specific IOException text. A TrigTable and a StringTable proxy are set on
 * Services before any test. read pairs a message with a list of stop pages and returns the parsed
 * route.
 */
package se.pridatra.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.android.client.loader.TrigTable;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Page;
import se.pridatra.request.DataReader;
import se.pridatra.support.Services;
import se.pridatra.support.StringTable;

/**
 * The rules DriveRoute.read rests on: running distances, times from the instructions' speeds, road
 * names carried back to the plain instructions before a named one, the junction word, and the
 * checks that refuse an inconsistent message.
 */
public class DriveRouteTest {

    @BeforeClass
    public static void services() {
        // Set directly as static fields instead of through Services.install, so only these two
        // services are present.
        Services.mathUtil = new TrigTable();
        Services.stringTable = (StringTable) Proxy.newProxyInstance(StringTable.class.getClassLoader(),
                new Class[] {StringTable.class}, new InvocationHandler() {
                    // Like ResourceStrings: getString answers from the table, getText has no texts.
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (!method.getName().equals("getString")) {
                            return null;
                        }
                        // Id 391 answers "exit" and any other id answers "text" followed by its
                        // number, so a wrong id shows up in the output.
                        return ((Integer) args[0]).intValue() == 391 ? "exit" : "text" + args[0];
                    }
                });
    }

    @Test
    public void readsDistancesTimesNamesAndJunctionWord() throws IOException {
        // 100 m north at 36 km/h, 100 m north at 50 km/h, then a named turn.
        DriveRoute route = read(message(1, 1, 3, 5, new int[] {0, 90, 90}, new int[] {18, 25, 25},
                new String[] {"Take %Jright", "Go on", "Turn"}, 0, 2, 0), 1);

        // With one halfway point per step there are 5 points, indices 0 to 4. A step of 90 in 1e-5
        // degrees is 0.0009 × 111 km, about 100 m, so point 2 is at 100 m and point 4 at 200 m.
        assertEquals(0f, route.getPoint(0).distance, 0f);
        assertEquals(100f, route.getPoint(2).distance, 0.5f);
        assertEquals(200f, route.getPoint(4).distance, 1f);
        // totalDistance is the last point's running distance, rounded.
        assertEquals(Math.round(route.getPoint(4).distance), route.totalDistance);
        RouteInstruction go = route.getMain(1);
        RouteInstruction turn = route.getMain(2);
        // A step is timed at twice the speed byte of the instruction it leaves, in km/h: 18 gives
        // 36 and 25 gives 50. The offset in seconds is 3.6 × metres / km/h, so the first step is
        // 3.6 × 100 / 36 = 10 s and the turn is at 10 + 7.2, about 17 s.
        assertEquals(Math.round(3.6f * go.distance / 36), go.offset);
        assertEquals(Math.round(3.6f * go.distance / 36 + 3.6f * (turn.distance - go.distance) / 50), turn.offset);
        assertEquals(turn.offset, route.totalTime);
        // Go on has no names of its own, so it shares the named turn's roadNames object; identity
        // is what is checked.
        assertSame(turn.roadNames, go.roadNames);
        // For Go on, 2000 minus the distance to the next instruction, about 2000 − 100 = 1900.
        assertEquals(Math.round(2000 - (turn.distance - go.distance)), go.announceDistance);
        // %J is replaced by the junction word from id 391, and the expected text has it
        // capitalised.
        assertEquals("Take Exit right", route.getMain(0).text);
    }

    @Test
    public void refusesInconsistentMessages() throws IOException {
        int[] lats = {0, 90, 90};
        int[] speeds = {25, 25, 25};
        String[] texts = {"a", "b", "c"};
        // no instructions, fewer points than the header says, a link to a stop the route lacks
        refuse(message(1, 1, 0, 5, lats, speeds, texts, 0, 2, 0), 1, "Invalid route header");
        // The header says 6 points, but only 5 are written.
        refuse(message(1, 1, 3, 6, lats, speeds, texts, 0, 2, 0), 1, "Invalid point count");
        // Link 1 is used, but with a single stop page only index 0 exists.
        refuse(message(1, 1, 3, 5, lats, speeds, texts, 0, 2, 1), 1, "Invalid route reference");
    }

    /**
     * Passes only when read throws an IOException with exactly this message; a message that reads
     * without error fails with reason as the text.
     */
    private static void refuse(byte[] message, int stops, String reason) {
        try {
            read(message, stops);
            fail(reason);
        } catch (IOException e) {
            assertEquals(reason, e.getMessage());
        }
    }

    private static DriveRoute read(byte[] message, int stops) throws IOException {
        // Every stop has the same position; the count is what the link check uses.
        Vector pages = new Vector();
        for (int i = 0; i < stops; ++i) {
            pages.addElement(new Page((byte) 3, "Stop" + i, null, new GeoPoint(5930000, 1800000)));
        }
        // Apart from the stop list, the constructor gets nulls, zeros and false.
        DriveRoute route = new DriveRoute(null, pages, 0, 0, 0, null, false, null, null, false, 0);
        route.read(new DataReader(message, false));
        return route;
    }

    /**
     * A route stream: instruction i lies lats[i] (1e5 degrees) north of the one before, with one
     * point halfway between them; instruction namedTurn is a turn with road names, linked to stop
     * link.
     */
    private static byte[] message(int links, int turns, int instructions, int points, int[] lats, int[] speeds,
                                  String[] texts, int firstLat, int namedTurn, int link) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The fixed header fields come first, then the counts of links, turns, instructions and
        // points, which the refusal test changes.
        out.writeByte(1);
        out.write(0xFF);
        out.writeShort(-1);
        out.write(0xFF);
        out.writeLong(1L);
        out.writeByte(links);
        out.writeShort(turns);
        out.writeShort(instructions);
        out.writeInt(points);
        // Latitude starts at 5930000 and grows by lats[i] per instruction, while longitude stays
        // at 1800000.
        int lat = 5930000 + firstLat;
        for (int i = 0; i < lats.length; ++i) {
            lat += lats[i];
            out.writeInt(lat);
            out.writeInt(1800000);
            tiny(out, texts[i]);
            // Per instruction after its text: a byte 80, the speed byte and a zero, then a flag
            // byte that is 8 for the named turn and 52 otherwise.
            out.writeByte(80);
            out.writeByte(speeds[i]);
            out.writeByte(0);
            boolean turn = i == namedTurn;
            out.write(turn ? 8 : 52);
            tiny(out, turn ? "E4" : null);
            tiny(out, turn ? "Storgatan" : null);
            // -1 means no stop link; the named turn gets link, which must index the stop list or
            // read refuses the message.
            out.writeByte(turn ? link : -1);
            out.writeByte(0);
            out.write(0xFF);
            // Only the named turn carries these extra bytes.
            if (turn) {
                out.writeShort(-1);
                out.write(0);
                out.writeByte(0);
                out.write(0);
                out.write(0xFF);
            }
            boolean last = i == lats.length - 1;
            // One intermediate point between instructions and none after the last, so three
            // instructions give 3 + 2 = 5 points, which matches a header count of 5.
            out.writeShort(last ? 0 : 1);
            if (!last) {
                // The halfway offset is half the next step shifted left one bit; a step of 90
                // gives 45 << 1 = 90.
                out.writeByte((lats[i + 1] / 2) << 1);
                out.writeByte(0);
            }
        }
        // Four zero ints close the message.
        for (int i = 0; i < 4; ++i) {
            out.writeInt(0);
        }
        return bytes.toByteArray();
    }

    /**
     * One length byte followed by UTF-8 bytes; a single 0xFF byte stands for null.
     */
    private static void tiny(DataOutputStream out, String s) throws IOException {
        if (s == null) {
            out.write(0xFF);
            return;
        }
        byte[] b = s.getBytes("UTF-8");
        out.write(b.length);
        out.write(b);
    }
}
