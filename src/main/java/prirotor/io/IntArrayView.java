/*
 * A window of length values starting at offset in a shared int array; valueAt(0) reads
 * values[offset], and indexes are not checked against length.
 */
package prirotor.io;

public final class IntArrayView
{
  private int length;
  private int[] values;
  private int offset;

  private IntArrayView()
  {
  }

  public IntArrayView(final int[] values, final int offset, final int length)
  {
    this.length = length;
    this.values = values;
    this.offset = offset;
  }

  public final int getLength()
  {
    return length;
  }

  public final int valueAt(final int i)
  {
    return values[i + offset];
  }
}
