/*
 * Carries the destination part of a destSync answer as plain public fields that any holder can
 * change.
 */
package se.pridatra.request;

import java.util.Vector;

import se.pridatra.model.Page;

/**
 * The destination part of a destSync answer: whether the list replaces the stored one, the
 * server's list tag and counters, the synced pages and the destinations received from others.
 */
public class StartupData {
   public boolean sort;
   public boolean replace;
   public String name;
   public int total;
   public int unread;
   public int version;
   public Page[] pages;
   public Vector pendingPages;

   /**
    * Stores each argument as given: pages and pendingPages are the caller's own array and Vector,
    * not copies, and nothing rejects null.
    */
   public StartupData(boolean sort, boolean replace, String name, int total, int unread,
         int version, Page[] pages, Vector pendingPages) {
      this.sort = sort;
      this.replace = replace;
      this.name = name;
      this.total = total;
      this.unread = unread;
      this.version = version;
      this.pages = pages;
      this.pendingPages = pendingPages;
   }
}
