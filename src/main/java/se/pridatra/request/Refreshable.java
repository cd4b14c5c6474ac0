package se.pridatra.request;

/**
 * Object that can be told to refresh itself.
 */
public interface Refreshable {
   void refresh();
}
