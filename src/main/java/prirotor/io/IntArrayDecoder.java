/*
 * Decodes compressed int arrays from a BitReader and also acts as a StreamSource over a byte
 * array. decodeArray reads a count, then an EncodingHeader: its type selects how values are read,
 * and each of its two mode fields may apply running sums. readInto loads successive slices of
 * data, bounded by limit.
 */
package prirotor.io;

import com.codec.core.Codec;

import prirotor.DataException;

public final class IntArrayDecoder implements StreamSource
{
  private int position;
  private int limit;
  private byte[] data;

  private IntArrayDecoder()
  {
  }

  public static int[] decodeArray(final BitReader bits, final int bitCount)
  {
    final int numValues = bits.readUnsignedVlc(8);

    // A zero count yields null, not an empty array.
    if(numValues == 0)
      return null;

    final int[] values = new int[numValues];

    final EncodingHeader header = new EncodingHeader(bits);

    byte firstCoef = header.getFirstCoeff();
    final int encoding = header.getType();

    switch (encoding)
    {
      case 0x0:
        for(int i = 0; i < values.length; i++)
          values[i] = bits.readSignedVlc(firstCoef);

        break;

      case 0x1:
        for(int i = 0; i < values.length; i++)
          values[i] = bits.readUnsignedVlc(firstCoef);

        break;

      case 0x2:
        for(int i = 0; i < values.length; i++)
          values[i] = bits.readSignedBits(firstCoef);

        break;

      case 0x3:
        for(int i = 0; i < values.length; i++)
          values[i] = bits.readBits(firstCoef);

        break;
      // A VLC-3 length gives the byte block, Codec.unpack fills b0, and each value is assembled
      // little-endian from bitCount / 8 bytes, e.g. 0x34, 0x12 with bitCount 16 give 0x1234;
      // widths above two bytes read four bytes.
      case 0x5:
        // packed little-endian values, bitCount / 8 bytes each
        byte[] unpacked = bits.readByteArray(bits.readUnsignedVlc(3));
        byte[] b0 = new byte[values.length * (bitCount / 8)];
        Codec.unpack(unpacked, b0);
        
        if((bitCount / 8) > 2)
          for(int i = 0; i < values.length; i++)
            values[i] = b0[i*(bitCount / 8)] & 0x000000FF | (b0[i*(bitCount / 8) + 1] << 8) & 0x0000FF00 | (b0[i*(bitCount / 8) + 2] << 16) & 0x00FF0000 | (b0[i*(bitCount / 8) + 3] << 24) & 0xFF000000 ;
        else if((bitCount / 8) > 1)
          for(int i = 0; i < values.length; i++)
            values[i] = b0[i*(bitCount / 8)] & 0x000000FF | (b0[i*(bitCount / 8) + 1] << 8) & 0x0000FF00;
        else
          for(int i = 0; i < values.length; i++)
            values[i] = b0[i*(bitCount / 8)] & 0x000000FF;

        break;
      case 0x6:
        // Type 6 takes a raw signed 32-bit first value and VLC-coded values after it.
        values[0] = bits.readSignedBits(32);
        for(int i = 1; i < values.length; i++)
          values[i] = bits.readSignedVlc(firstCoef);
        
        break;
      default: throw new Error("Unsupported encoding");
    }

    switch (header.getMode1())
    {
      case 0x0: break;
      // Mode 1 turns differences into running sums; set in both fields it sums twice, so 3, 1, 2
      // becomes 3, 4, 6 and then 3, 7, 13.
      case 0x1: deltaDecode(values); break;
      default: throw new Error("Unsupported filter0 in encoding");
    }

    switch (header.getMode2())
    {
      case 0x0: break;
      case 0x1: deltaDecode(values); break;
      default: throw new Error("Unsupported filter1 in encoding");
    }

    return values;
  }

  public IntArrayDecoder(final byte[] data, final int limit)
  {
    this.data = data;
    this.limit = limit;
    this.position = 0;
  }

  private static void deltaDecode(final int[] values)
  {
    for(int i = 1; i < values.length; i++)
      values[i] += values[i - 1];
  }

  @Override
  public final void readInto(final BitReader bits, final int byteCount) throws DataException
  {
    // position starts at 0 and only advances; a read past limit is rejected before anything is
    // loaded.
    if(position + byteCount > limit)
      throw new DataException("StreamError");

    bits.load(data, position, byteCount);
    position+=byteCount;
  }

  public final void reset() throws DataException
  {
    position = 10; // skip the 10-byte header
  }
}
