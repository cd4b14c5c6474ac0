/*
 * Installed as Services.imageFactory, it builds MapTile frames from explicit values or from a
 * DataReader, converts SpeedSample to and from byte arrays, and reports request progress and
 * several status flags. readFrame is the only method declared to throw IOException.
 */
package se.pridatra.support;

import java.io.IOException;

import se.pridatra.model.MapTile;
import se.pridatra.request.DataReader;
import se.pridatra.request.Request;
import se.pridatra.speech.DriveListener;
import se.pridatra.util.SpeedSample;

public interface Repository {
   DriveListener getCurrentItem();

   MapTile createFrame(int first, int second, int third, int fourth, int fifth,
         float scale, boolean flag, long from, long to, byte[] data);

   MapTile readFrame(DataReader reader) throws IOException;

   SpeedSample decode(byte[] data);

   SpeedSample parseItemRange(byte[] data, int offset, int length);

   void setProgress(Request request, int first, int second);

   byte[] encode(SpeedSample sample);

   int current();

   SpeedSample decodeImage(byte[] data);

   boolean getFlag();

   boolean isBusy();

   boolean isReady();

   void flush();

   boolean isOpen();

   boolean hasPending();
}
