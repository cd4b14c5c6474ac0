/*
 * Receives request events, either with a byte code or with data alone.
 */
package se.pridatra.request;

public interface MessageListener {
   void onByteEvent(Request request, int event, byte code, Object data);

   void onEvent(Request request, int event, Object data);
}
