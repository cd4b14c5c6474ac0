/*
 * Holds a loaded byte range as 32-bit words and serves bits from the most significant end of the
 * current word. index names that word and bit counts its unread bits, with 32 meaning untouched.
 * load must run before any read. A trailing zero word lets peek look one word ahead at the end.
 */
package prirotor.io;

public final class BitBuffer
{
  private int[] words;
  private int index = 0;
  private int bit = 0;

  public final void load(byte[] data, int offset, int byteCount)
  {
    index = 0;
    bit = 32;
    // ceil(byteCount / 4) data words plus the zero word; e.g. 6 bytes give 3 words.
    words = new int[(byteCount + 4 - 1) / 4 + 1];

    for(int i = 0; i < words.length - 2; i++)
      words[i] = (data[offset + i * 4    ] & 0x000000FF)
               | (data[offset + i * 4 + 1] << 8  & 0x0000FF00)
               | (data[offset + i * 4 + 2] << 16 & 0x00FF0000)
               | (data[offset + i * 4 + 3] << 24 & 0xFF000000);

    { /* handle unaligned array size */
      final int nextIndex = offset + (words.length - 2) * 4;
      // The last data word puts its first byte in the top eight bits and zero-fills positions
      // beyond byteCount.
      words[words.length - 2] 
          = (data[nextIndex    ] << 24 & 0xFF000000)
          | (nextIndex + 1 < offset + byteCount ? (data[nextIndex + 1] << 16 & 0x00FF0000) : 0)
          | (nextIndex + 2 < offset + byteCount ? (data[nextIndex + 2] << 8  & 0x0000FF00) : 0)
          | (nextIndex + 3 < offset + byteCount ? (data[nextIndex + 3]       & 0x000000FF) : 0) 
          ;
      
      words[words.length - 1] = 0;
    }
  }

  public final int peek()
  {
    int shr = 32 - bit;

    // With bit 20, the 20 unread bits move to the top and the next word's top 12 bits fill the
    // bottom.
    if(shr != 0)
      return words[index + 1] >>> bit | words[index] << shr;

    return words[index];
  }

  public final byte[] readBytes(final int byteCount)
  {
    // A partly read word is discarded first, so byte blocks always start on a word boundary.
    if(bit != 0 && bit != 32)
      this.skipBits(bit);

    if(byteCount < 0 || byteCount > (words.length - index) * 4)
      throw new IndexOutOfBoundsException("Byte count: " + byteCount);

    final byte[] output = new byte[byteCount];

    for(int i = 0; i < byteCount; i++)
      switch(i % 4)
      {
        case 0: output[i] = (byte) (words[index + (i / 4)] & 0x0ff); break;
        case 1: output[i] = (byte) (words[index + (i / 4)] >>> 8 & 0x0ff); break;
        case 2: output[i] = (byte) (words[index + (i / 4)] >>> 16 & 0x0ff); break;
        case 3: output[i] = (byte) (words[index + (i / 4)] >> 24); break;
      }

    // Advances by whole words, so a partial trailing word is not revisited.
    index += (byteCount + 4 - 1) / 4;

    return output;
  }

  public final void skipBits(int numBits)
  {
    // Crosses at most one word boundary: with bit 5, skipping 7 moves on with 30 unread, and
    // skipping exactly bit starts the next word at 32.
    if(numBits >= bit)
    {
      index++;
      bit = 32 - ((numBits) - bit);
    }
    else
      bit -= numBits;
  }
}
