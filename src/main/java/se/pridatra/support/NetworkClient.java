/*
 * Network access installed as Services.network: submitting, cancelling and throttling Request
 * objects, sending Message2 records, wrapping a DataReader through decompress, and queries on
 * subscriber identity and connection state. RetryPolicy checks isConnected before it allows a
 * retry.
 */
package se.pridatra.support;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.request.DataReader;
import se.pridatra.request.Message2;
import se.pridatra.request.Request;

public interface NetworkClient {
   String getCellId();

   DataReader decompress(DataReader reader) throws IOException;

   void sendAll(Vector items);

   void throttle(Request request, FrameSink sink);

   void send(Message2 message);

   boolean authenticate(String first, String second, int value);

   void cancel(Request request);

   void removeHandler(Request request);

   String getImei();

   void submit(Request request);

   String getHomeMcc();

   boolean hasMemory(Request request);

   String getHomeMnc();

   String getMsisdn();

   String getPartnerMark();

   boolean isConnected();

   boolean isRoaming();

   int getStatus();
}
