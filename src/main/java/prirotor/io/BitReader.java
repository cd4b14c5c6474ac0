/*
 * Decodes integers from a BitBuffer, either as fixed-width fields or as variable-length codes made
 * of a run of k one bits, a zero, and a payload of base + k - 1 bits. Each read peeks 32 bits and
 * skips exactly what it used, so calls must follow the stream's field order.
 */
package prirotor.io;

public final class BitReader
{
  private final BitBuffer bits = new BitBuffer();

  public BitReader()
  {
  }

  public final void load(byte[] data, int offset, int byteCount)
  {
    bits.load(data, offset, byteCount);
  }

  public final int readSignedVlc(final int bits)
  {
    int prefixCnt = 0;
    int nBits = bits;

    int value = 0;

    final int peek = this.bits.peek();

    while((Integer.MIN_VALUE >>> prefixCnt & peek) != 0)
      prefixCnt++;

    if(prefixCnt != 0)
    {
      nBits += prefixCnt - 1;

      value = peek << prefixCnt;
      // Sets the top bit to the inverse of the first payload bit before the arithmetic shift; with
      // base 3 and one prefix bit, payload 1xx gives 4..7 and 0xx gives -8..-5.
      value |= (0x40000000 & ~value) << 1;

      value >>= 32 - nBits - 1;
    }
    else
    {
      value = peek << 1;
      value >>= (32 - nBits);
    }

    prefixCnt++;

    this.bits.skipBits(nBits + prefixCnt);

    return value;
  }

  public final int readUnsignedVlc(final int bits)
  {
    int prefixCnt = 0;
    int nBits = bits;

    int value = 0;

    final int peek = this.bits.peek();

    while((peek & (Integer.MIN_VALUE >>> prefixCnt)) != 0)
      prefixCnt++;

    if(prefixCnt != 0)
    {
      nBits += prefixCnt - 1;

      value = peek << prefixCnt;
      value |= 0x80000000;

      // With base 3, "1 0 101" restores the zero as a leading one and yields 1101 = 13 (range
      // 8..15), consuming 5 bits.
      value >>>= (32 - nBits - 1);
    }
    else
    {
      value = peek << 1;
      value >>>= (32 - nBits);
    }

    prefixCnt++;

    this.bits.skipBits(nBits + prefixCnt);

    return value;
  }

  public final int readSignedBits(final int bitCount)
  {
    final int peek = bits.peek();
    final int value = peek >> (32 - bitCount);

    bits.skipBits(bitCount);

    return value;
  }

  public final int readBits(final int bitCount)
  {
    final int peek = bits.peek();
    final int value = peek >>> (32 - bitCount);

    bits.skipBits(bitCount);

    return value;
  }

  public final byte[] readByteArray(final int byteCount)
  {
    return bits.readBytes(byteCount);
  }
}
