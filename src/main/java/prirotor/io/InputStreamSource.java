/*
 * Feeds a BitReader from an InputStream, reading exactly size bytes per call and failing with
 * DataException on a short read or an I/O error.
 */
package prirotor.io;

import com.mivalor.debug.Logger;

import java.io.IOException;
import java.io.InputStream;

import com.mivalor.util.Streams;

import prirotor.DataException;

public class InputStreamSource implements StreamSource
{
  static
  {
    Logger.get("prirotor.internal.InputStreamInStreamConnector");
  }

  private final InputStream stream;
  
  public InputStreamSource(final InputStream in)
  {
    stream = in;
  }

  @Override
  public void readInto(final BitReader into, final int size) throws DataException
  {
    
    // The buffer has four spare bytes beyond size, but only size bytes are loaded.
    byte[] data = new byte[size+4];
    try
    {
      if(Streams.readFully(stream, data, size) != size)
        throw new DataException("Error reading stream");
    }
    catch (IOException ex)
    {
      throw new DataException("Error reading stream");
    }
    into.load(data, 0, size);
  }
  
  protected final InputStream getStream()
  {
    return stream;
  }
}
