/*
 * Checks that AdvertisementList restores advertisements saved in store block 14, last visit time
 * included. A FileStore proxy backed by an in-memory map serves as the store. An Advertisement is
 * parsed from a stream laid out the way the server sends it. It is then written twice with
 * writeHeader after a short header, and the list is loaded from that block.
 */
package se.pridatra.model;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.support.FileStore;
import se.pridatra.support.Services;

/** Saved advertisements (store block 14) come back as they were saved. */
public class AdvertisementListTest {

    @Test
    public void savedAdvertisementsReloadWithTheirVisitTime() throws Exception {
        // Keyed by block number; reading a block that was never written gives null.
        final Map<Integer, byte[]> blocks = new HashMap<Integer, byte[]>();
        // Only readBlock and writeBlock are handled; every other FileStore method returns null.
        Services.install(null, null, null, null, null, (FileStore) Proxy.newProxyInstance(
                FileStore.class.getClassLoader(), new Class[] {FileStore.class}, (proxy, method, args) -> {
                    if (method.getName().equals("readBlock")) return blocks.get(args[0]);
                    if (method.getName().equals("writeBlock")) blocks.put((Integer) args[0], (byte[]) args[1]);
                    return null;
                }), null, null, null, null);

        // as the server sends one (getAd3), visited 100 s before the answer's time 5000
        DataWriter server = new DataWriter();
        server.writeInt(3);
        // The visit time is relative to the answer time given to the constructor: 5000 + (-100) =
        // 4900, which is the lastVisited asserted below.
        server.writeInt(-100);
        server.writeBoolean(false);
        server.writeBoolean(false);
        server.writeBoolean(true);
        server.writeByteString("Cafe");
        server.writeByte(0);
        server.writeByteString(null);
        server.writeByteString(null);
        server.writeInt(0);
        server.writeByteString(null);
        server.writeShortString(null);
        server.writeBoolean(false);
        server.writeInt(5912345);
        server.writeInt(1805000);
        server.write(0);
        server.writeShortString("food");
        server.writeShortString("");
        server.writeByteString("ad-7");
        server.writeByte(1);
        server.writeShortString("http://localhost/cafe");
        server.writeByteString(null);
        server.writeShortString(null);
        server.writeShort(30);
        server.writeLong(0);
        server.writeBoolean(true);
        server.writeByteString("text");
        // 5000 is the answer time that the relative visit time is added to.
        Advertisement ad = new Advertisement(new DataReader(server.toByteArray(), false), 5000, 9, false, false);
        assertEquals(4900, ad.lastVisited);

        DataWriter saved = new DataWriter();
        // The block starts with a '9' byte and a count of 2 that matches the two headers written
        // after it.
        saved.write('9');
        saved.writeShort(2);
        ad.writeHeader(saved);
        ad.writeHeader(saved);
        blocks.put(14, saved.toByteArray());

        // The list is loaded from block 14 of the proxy store, so the block has to be in place
        // before this call.
        AdvertisementList list = AdvertisementList.getInstance();
        assertEquals(2, list.ads.size());
        // The second entry is checked, so reading the first header has to leave the reader exactly
        // at the start of the next one.
        Advertisement back = (Advertisement) list.ads.elementAt(1);
        assertEquals("Cafe", back.getName());
        assertEquals(4900, back.lastVisited);
        assertEquals("ad-7", back.tag);
        assertEquals(true, back.textOnly);
    }
}
