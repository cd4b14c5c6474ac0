/*
 * Keeps one shared DestinationStore of saved destinations, loaded from storage when the singleton
 * is first created, and syncs it with a server through Request.syncRequest. createRequest holds at
 * most one outstanding request; onEvent and onByteEvent, called back for it, clear it and pass
 * results to the RequestHandler given to setHandler. Event 5 merges StartupData into the store,
 * applies the pending locale on the first delivery and sets dataReady. Local changes mark the
 * store dirty, and refresh, which getStore calls, turns that dirty flag into a new sync.
 */
package se.pridatra.request;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.core.Settings;
import se.pridatra.model.DestinationStore;
import se.pridatra.model.Page;
import se.pridatra.support.Services;

public class Favourites implements MessageListener {
   private static Object lock = new Object();
   private static Favourites instance = null;
   /**
    * Static, so it survives reload; it is set once event 5 has been handled, is never cleared in
    * this class, and decides whether refresh asks for a sorted sync or for a first request.
    */
   private static boolean dataReady = false;
   private static boolean delivered = false;
   private RequestHandler handler;
   private boolean firstLoad = true;
   /**
    * Only one request is kept; createRequest reuses it until onEvent or onByteEvent clears it.
    */
   private Request pendingRequest = null;
   private DestinationStore store = null;

   private Favourites() {
      if (this.store == null) {
         this.store = new DestinationStore();

         try {
            this.store.load();
         } catch (Exception exception) {
            Services.logger.error("Favourites", exception);
         }

      }
   }

   public static Favourites getInstance() {
      synchronized (lock) {
         if (instance == null) {
            instance = new Favourites();
         }

         return instance;
      }
   }

   public void reload() {
      this.store = new DestinationStore();

      try {
         this.store.load();
      } catch (Exception exception) {
         Services.logger.error("Favourites", exception);
      }

      // Marking the store dirty makes the next refresh, and so the next getStore, request a sync.
      this.store.setDirty(true);
   }

   public void addDestination(Page page) {
      try {
         this.store.register(page);
      } catch (IOException exception) {
         Services.logger.error("addDestination", exception);
      }

   }

   public void addDestinations(Vector items) {
      for (int i = 0; i < items.size(); ++i) {
         this.addDestination((Page) items.elementAt(i));
      }

      // One sorted sync runs after all pages are registered; each element must be a Page or the
      // cast fails.
      this.requestFavourites(true, false);
   }

   public void save(boolean sort, boolean mark) {
      try {
         if (sort) {
            this.store.sortDestinations();
         }

         this.store.save();
      } catch (Exception exception) {
         Services.logger.error("saveDestinationList", exception);
      }

      // The dirty mark is set even when sorting or saving threw.
      if (mark) {
         this.store.setDirty(true);
      }

   }

   public void resetAndRenumber() {
      try {
         this.store.assignIds();
      } catch (Exception exception) {
         Services.logger.error("resetAndRenumberDestinationList", exception);
      }

   }

   public void addToCache(Page page) {
      try {
         this.store.addRecent(page);
      } catch (IOException exception) {
         Services.logger.error("addToCache", exception);
      }

   }

   public int getCount() {
      return this.store.unreadCount;
   }

   @Override
   public void onEvent(Request request, int event, Object data) {
      // Only event 5 carries a StartupData. Other events are ignored here.
      if (event == 5) {
         delivered = true;
         StartupData result = (StartupData) data;

         try {
            this.store.update(result.replace, result.name, result.total, result.unread,
                  result.version, result.pages);
         } catch (IOException exception) {
            Services.logger.error("deliverData", exception);
         }

         if (this.firstLoad) {
            Settings.getInstance().applyPendingLocale();
            this.firstLoad = false;
         }

         // The answered request goes to the handler before pendingRequest is cleared, so that
         // createRequest can build a new one afterwards.
         this.handler.handleRequest(this.pendingRequest);
         dataReady = true;
         this.pendingRequest = null;
         // The received pages are synced by a request of their own, once the answered one is done.
         if (result.pendingPages.size() > 0) {
            this.addDestinations(result.pendingPages);
         }
      }
   }

   @Override
   public void onByteEvent(Request request, int event, byte code, Object data) {
      // Byte events clear the pending request without setting dataReady, so startIfIdle will still
      // issue a request later.
      delivered = true;
      this.handler.handleByte(code, data);
      this.pendingRequest = null;
   }

   public Request requestFavourites(boolean sort, boolean blocking) {
      return this.createRequest(sort, blocking, null);
   }

   public Request createRequest(boolean sort, boolean blocking, String tag) {
      // While a request is pending no new one is built; the same request goes to the handler with
      // pending set to true.
      boolean pending = this.pendingRequest != null;
      if (!pending) {
         int timeout = this.handler.getTimeout();
         // The retry interval is a third of the handler's timeout, e.g. a timeout of 30000 gives
         // 10000.
         int interval = timeout / 3;
         int retryCount = this.handler.getRetryLimit();
         // A full sync is requested whenever the store reports that it is not valid.
         this.pendingRequest = Request.syncRequest(!this.store.isValid(),
               this.store.tag, sort, this.store.getVisible(), interval, timeout,
               retryCount, tag, this);
      }

      this.handler.handleResult(this.pendingRequest, sort, pending);
      return this.pendingRequest;
   }

   public void refresh() {
      if (this.store.isDirty()) {
         // Same monitor that startIfIdle locks, since both use the singleton; the lock is
         // reentrant, so the nested call does not block.
         synchronized (this) {
            if (dataReady) {
               this.requestFavourites(true, true);
            } else {
               startIfIdle(false);
            }
         }

         // The dirty flag is cleared whichever branch ran.
         this.store.setDirty(false);
      }

   }

   public static boolean startIfIdle(boolean blocking) {
      Favourites favourites = getInstance();
      synchronized (favourites) {
         // Requests only before any data has arrived; the result tells the caller whether a
         // request was made.
         if (!dataReady) {
            favourites.requestFavourites(blocking, true);
            return true;
         } else {
            return false;
         }
      }
   }

   public static DestinationStore getStore() {
      // getInstance creates the singleton if needed, and refresh syncs a dirty store before it is
      // handed out.
      getInstance();
      instance.refresh();
      return instance.store;
   }

   /**
    * Must be set before any request or event arrives, because createRequest, onEvent and
    * onByteEvent all call the handler.
    */
   public void setHandler(RequestHandler handler) {
      this.handler = handler;
   }
}
