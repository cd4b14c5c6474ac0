/*
 * Supplies timeout and retry limit for building requests and receives requests, results and byte
 * codes back.
 */
package se.pridatra.request;

public interface RequestHandler {
   int getTimeout();

   void handleByte(byte code, Object data);

   void handleRequest(Request request);

   void handleResult(Request request, boolean sort, boolean pending);

   int getRetryLimit();
}
