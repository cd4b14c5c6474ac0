/*
 * Contract for filling a BitReader with the next bytes of some source.
 */
package prirotor.io;

import prirotor.DataException;

public interface StreamSource
{
  public void readInto(final BitReader reader, final int bytes)
      throws DataException;
}
