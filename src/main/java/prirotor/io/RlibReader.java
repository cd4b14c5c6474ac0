/*
 * Reads a 10-byte header and decodes its three little-endian fields: a 24-bit size in bytes 0-2, a
 * 24-bit offset in bytes 3-5 and a 32-bit length in bytes 6-9.
 */
package prirotor.io;

import com.mivalor.debug.Logger;

import java.io.IOException;
import java.io.InputStream;

import com.mivalor.util.Streams;

public final class RlibReader {
  private static final Logger LOG = Logger.get("prirotor.internal.RlibReader");
  
  public static int readSize(final byte[] rlibHeader) {
    return readLittleEndian(rlibHeader, 0, 3);
  }
  
  public static int readOffset(final byte[] rlibHeader) {
    return readLittleEndian(rlibHeader, 3, 3);
  }
  
  public static int readLength(final byte[] rlibHeader) {
    return readLittleEndian(rlibHeader, 6, 4);
  }
  
  private static int readLittleEndian(final byte[] rlibHeader, final int offset, final int fieldLength) {
    final int lsb = (rlibHeader[0 + offset] & 0xff);
    final int b2 = (rlibHeader[1 + offset] & 0xff) << 8;
    final int b3 = (rlibHeader[2 + offset] & 0xff) << 16;
    // Three-byte fields leave the top byte zero, e.g. bytes 10 02 00 hex read as 0x000210 = 528.
    final int msb = fieldLength == 3 ? 0 : (rlibHeader[3 + offset] & 0xff) << 24;
      
    return lsb | b2 | b3 | msb;
  }
  
  /**
   * Reads the 10-byte header into rlibHeader.
   * @return the number of bytes read
   * @throws IOException 
   */
  public static int readHeader(final InputStream in, final byte[] rlibHeader) throws IOException {
    // Returns the count from Streams.readFully without comparing it with 10.
    return Streams.readFully(in, rlibHeader, 10);
  }
  
}
