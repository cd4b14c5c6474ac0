/*
 * Reads byteCount bytes from the stream as InputStreamSource does, decrypts them in place with a
 * Codec keyed by id, name, version and decompressedSize, then loads them into the BitReader.
 */
package prirotor.io;

import java.io.IOException;
import java.io.InputStream;

import com.codec.core.Codec;
import com.mivalor.util.Streams;

import prirotor.DataException;

public final class KeyedStreamReader extends InputStreamSource
{
  private final Codec decoder;
  
  public KeyedStreamReader(final InputStream in, final String name, final int version, final int decompressedSize, final String id)
  {
    super(in);

    final byte[] emt = Codec.createKey(id);
    Codec.addString(emt, name);
    Codec.addInt(emt, version);
    Codec.addInt(emt, decompressedSize);
    decoder = new Codec(emt);
  }
  
  @Override
  public final void readInto(final BitReader bits, final int byteCount) throws DataException
  {

    byte[] data = new byte[byteCount+4];
    try
    {
      if(Streams.readFully(getStream(), data, byteCount) != byteCount)
        throw new DataException("Error reading stream");

      // Only the first byteCount bytes are passed to decrypt.
      decoder.decrypt(data, byteCount);
    }
    catch (IOException ex)
    {
      throw new DataException("Error reading stream");
    }
    bits.load(data, 0, byteCount);
  }
  
  public static void encode(final byte[] source, final String name, final int version, final int decompressedSize, final String id)
  {
    byte[] emt2 = Codec.createKey(id);
    Codec.addString(emt2, name);
    Codec.addInt(emt2, version);
    Codec.addInt(emt2, decompressedSize);
    // encode builds its key from the same four values, in the same order as the constructor, and
    // transforms source in place with Codec.crypt.
    Codec.crypt(source, source.length, emt2);
  }
  
}
