/*
 * Computes an MD5 digest by streaming the input through an 8 KB buffer, and compares two digests
 * byte for byte.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * MD5 digests of downloaded files, checked against the Content-MD5 the
 * server sent (RFC 1864).
 */
final class Md5Util {

  private Md5Util() {
  }

  /**
   * Reads the stream to its end and returns its MD5 digest.
   */
  static byte[] digest(InputStream in) throws IOException {
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      // A missing algorithm becomes an IOException, so callers handle one exception type; the
      // stream is not read.
      throw new IOException("MD5 not available");
    }
    byte[] buffer = new byte[8192];
    int count;
    // Stops only at end of stream (-1), and leaves the stream open for the caller to close.
    while ((count = in.read(buffer, 0, buffer.length)) >= 0) {
      md.update(buffer, 0, count);
    }
    return md.digest();
  }

  /**
   * Whether the computed digest equals the expected one.
   */
  static boolean matches(byte[] actual, byte[] expected) {
    // False on any difference in length or bytes; true when both are null.
    return Arrays.equals(actual, expected);
  }
}
