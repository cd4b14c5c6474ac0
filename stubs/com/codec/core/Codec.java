/*
 * Stand-in for com.codec.core.Codec, the outside cipher of the map files
 * (used by prirotor.io.KeyedStreamReader and prirotor.io.IntArrayDecoder).
 * The real cipher is not known here: this plain version keeps the calls'
 * shapes, builds a key from its parts, and leaves the data unchanged
 * (crypt/decrypt do nothing, unpack copies the bytes as they are).
 */
package com.codec.core;

public final class Codec
{
  private static final int KEY_LENGTH = 16;

  private final byte[] key;

  public Codec(final byte[] key)
  {
    this.key = key;
  }

  /** Starts a key from the id text. */
  public static byte[] createKey(final String id)
  {
    final byte[] key = new byte[KEY_LENGTH];
    if (id != null)
      addString(key, id);
    return key;
  }

  /** Folds the text into the key. */
  public static void addString(final byte[] key, final String text)
  {
    for (int i = 0; i < text.length(); i++)
      key[i % key.length] ^= (byte)text.charAt(i);
  }

  /** Folds the four bytes of the value into the key. */
  public static void addInt(final byte[] key, final int value)
  {
    for (int i = 0; i < 4; i++)
      key[i % key.length] ^= (byte)(value >>> (8 * i));
  }

  /** Plain: the first count bytes of data stay as they are. */
  public void decrypt(final byte[] data, final int count)
  {
  }

  /** Plain: the first count bytes of data stay as they are. */
  public static void crypt(final byte[] data, final int count, final byte[] key)
  {
  }

  /** Plain: copies the packed bytes into target, as many as fit. */
  public static void unpack(final byte[] packed, final byte[] target)
  {
    System.arraycopy(packed, 0, target, 0, Math.min(packed.length, target.length));
  }
}
