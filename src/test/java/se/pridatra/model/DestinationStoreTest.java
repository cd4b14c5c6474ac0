/*
 * Tests DestinationStore persistence with the real file store under Robolectric. Each test builds
 * a store and changes it, then builds and loads a second store to see what survived. The tests
 * cover the favourite and recent lists, the id counter, and deletions of server-synced entries
 * kept until the next sync. They also cover received entries that stay unread and a block whose
 * header the store refuses.
 */
package se.pridatra.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import se.pridatra.android.client.loader.FilePersistence;
import se.pridatra.android.client.loader.PlatformLogger;
import se.pridatra.android.client.loader.TimeFactory;
import se.pridatra.android.client.loader.TrigTable;
import se.pridatra.support.Services;
import se.pridatra.util.PersistenceStore;

/** Favourites and recent destinations kept in store block 3 through the real file store. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DestinationStoreTest {

    /**
     * Installed before every test. No core is started, so only the logger, trig table, file store
     * and time factory are present.
     */
    @Before
    public void installServices() {
        Services.install(null, null, new PlatformLogger(), new TrigTable(), null,
                new FilePersistence(RuntimeEnvironment.getApplication()), null, null, null, new TimeFactory());
    }

    /**
     * The point is built from float degrees; after a reload the tests compare its micro-degree
     * values.
     */
    private static Page place(String name, float lat, float lon) {
        return new Page((byte) 4, name, null, new GeoPoint(lat, lon));
    }

    /**
     * A new instance that knows only what load reads from the store, as after a restart.
     */
    private static DestinationStore reloaded() throws Exception {
        DestinationStore store = new DestinationStore();
        store.load();
        return store;
    }

    @Test
    public void favouritesAndRecentAreStoredAndReloaded() throws Exception {
        DestinationStore store = new DestinationStore();
        store.load();
        Page home = place("Home", 59.12345f, 18.05f);
        home.group = "Family";
        // register puts the id in syncFlag. The counter reaching 3 below shows that Home and Work
        // took 1 and 2.
        store.register(home);
        store.register(place("Work", 59.3f, 18.1f));
        // addRecent fills the separate recent list, which recentSize counts and size does not.
        store.addRecent(place("Harbour", 59.2f, 18.2f));

        DestinationStore again = reloaded();
        assertEquals(2, again.size());
        assertEquals(1, again.recentSize());
        assertEquals("Harbour", again.getRecent(0).getName());
        // The id given at register time finds the entry again after the reload.
        Page back = again.findById(home.syncFlag);
        assertEquals("Home", back.getName());
        assertEquals("Family", back.group);
        assertEquals(home.location.getLatitudeMicro(), back.location.getLatitudeMicro());
        assertEquals(home.location.getLongitudeMicro(), back.location.getLongitudeMicro());
        // new ids go on from the stored counter
        Page next = place("Shop", 59.4f, 18.3f);
        again.register(next);
        assertEquals(3, next.syncFlag);
    }

    @Test
    public void deletionOfASyncedFavouriteWaitsForTheServerAcrossRestarts() throws Exception {
        DestinationStore store = new DestinationStore();
        store.load();
        Page synced = place("Synced", 59.1f, 18.1f);
        synced.syncFlag = 7;
        // This entry comes in through update with its own id 7 rather than being numbered by
        // register.
        store.update(false, null, 0, 0, 0, new Page[] {synced});
        Page local = place("Local", 59.2f, 18.2f);
        store.register(local);

        store.remove(store.findById(7));
        // The locally registered entry is removed too; after the reload nothing of it remains,
        // unlike the synced one.
        store.remove(local);

        DestinationStore again = reloaded();
        assertEquals(0, again.size());
        // only the server's destination is kept, as a deletion to send with the next sync
        Vector pending = again.getVisible();
        assertEquals(1, pending.size());
        Page deletion = (Page) pending.elementAt(0);
        assertEquals(7, deletion.syncFlag);
        // The reloaded deletion entry comes back with showWeather set.
        assertTrue(deletion.showWeather);
    }

    @Test
    public void receivedDestinationStaysUnreadAcrossRestarts() throws Exception {
        DestinationStore store = new DestinationStore();
        store.load();
        Page received = place("From a friend", 59.3f, 18.3f);
        received.syncFlag = 11;
        // With this group and phoneInfoAtTop false, update counts the entry as unread, as the
        // unreadCount of 1 shows.
        received.group = "@@received";
        received.phoneInfoAtTop = false;
        store.update(false, null, 0, 0, 0, new Page[] {received});
        assertEquals(1, store.unreadCount);

        DestinationStore again = reloaded();
        assertEquals(1, again.unreadCount);
        // After the reload the entry is found by id 11 with type 6, not the type 4 it was created
        // with.
        assertEquals(6, again.findById(11).type);
    }

    @Test
    public void storeWithAnOldHeaderIsRejected() throws Exception {
        // A header the store does not accept is written straight into block 3; load must leave the
        // store empty and report it invalid.
        PersistenceStore.writeBlock(3, new byte[] {'D', 'I', 'S', '4', 1, 0, 0, 0, 5, 0, 0}, true);
        DestinationStore store = reloaded();
        assertEquals(0, store.size());
        assertFalse(store.isValid());
    }
}
