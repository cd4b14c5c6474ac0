/*
 * Reads a 7-bit header from a BitReader: bits 0-2 give the type, and bits 3-4 and 5-6 give the two
 * mode fields. It then reads the coefficients those fields call for. Construction consumes bits,
 * so it must happen exactly where the header sits in the stream.
 */
package prirotor.io;

public final class EncodingHeader
{
  private final int type;
  private final int mode1;
  private final int mode2;
  private final byte[] coefficients;

  private static final int[] coefreads = { 1, 1, 1, 1, 0, 0, 1, 0 };
  private static final int[] filter0s = { 0, 0, 1, 0 };

  public EncodingHeader(final BitReader reader)
  {
    {
      final int headerByte = reader.readBits(7);

      type = headerByte & 0x07;
      mode1 = (headerByte & 0x18) >>> 3;
      mode2 = (headerByte & 0x60) >>> 5;
    }

    coefficients = new byte[3 * 4];

    int i = 0;

    // Each coefficient is an unsigned VLC with base 3, stored as a byte; types 4, 5 and 7 read
    // none, and only mode value 2 reads one.
    for(int j = 0; j < coefreads[type]; j++)
      coefficients[i++] = (byte) reader.readUnsignedVlc(3);

    for(int j = 0; j < filter0s[mode1]; j++)
      coefficients[4 + j] = (byte) reader.readUnsignedVlc(3);

    for(int j = 0; j < filter0s[mode2]; j++)
      coefficients[8 + j] = (byte) reader.readUnsignedVlc(3);

  }

  public final int getType()
  {
    return type;
  }

  public final byte getFirstCoeff()
  {
    return coefficients[0];
  }

  public final int getMode1()
  {
    return mode1;
  }

  public final int getMode2()
  {
    return mode2;
  }
}
