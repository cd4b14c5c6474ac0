package se.pridatra.support;

import se.pridatra.util.SpeedSample;

/**
 * Static image codec over the installed Services.ByteCodec: bytes to image and back.
 */
public final class ByteCodec {
   public static SpeedSample transform(byte[] data) {
      return Services.ByteCodec.decode(data);
   }

   public static byte[] transform(SpeedSample sample) {
      return Services.ByteCodec.encode(sample);
   }
}
