/*
 * Forwards decode and encode to Services.imageFactory, which must be installed before either
 * overload runs; the two overloads differ only in what they take, bytes or a SpeedSample.
 */
package se.pridatra.support;

import se.pridatra.util.SpeedSample;

/**
 * Static image codec over the installed Services.imageFactory: bytes to image and back.
 */
public final class ByteCodec {
   public static SpeedSample transform(byte[] data) {
      return Services.imageFactory.decode(data);
   }

   public static byte[] transform(SpeedSample sample) {
      return Services.imageFactory.encode(sample);
   }
}
