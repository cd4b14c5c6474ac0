package se.pridatra.request;

/**
 * Work in progress, such as a request or a map load, that can be told to cancel itself.
 */
public interface Refreshable {
   void cancel();
}
