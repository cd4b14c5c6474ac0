package com.mivalor.blockfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps track of the input streams that a PlainFileSystem has open, so that
 * they are closed before their file is written or deleted.
 */
final class FileLocker
{
    // File to Vector of the streams open on it
    private final Hashtable open = new Hashtable();

    /**
     * Opens the file for reading; the stream is tracked until it is closed.
     */
    final InputStream open(final File file) throws IOException
    {
        final File key = file.getAbsoluteFile();
        final InputStream stream = new FilterInputStream(new FileInputStream(key))
        {
            @Override
            public void close() throws IOException
            {
                forget(key, this);
                super.close();
            }
        };
        synchronized (open)
        {
            Vector streams = (Vector)open.get(key);
            if (streams == null)
            {
                streams = new Vector();
                open.put(key, streams);
            }
            streams.addElement(stream);
        }
        return stream;
    }

    /**
     * Closes the streams still open on the file before it is changed, so
     * readers of it have to open it again.
     */
    final void lock(final File file)
    {
        closeAll(file.getAbsoluteFile());
    }

    /**
     * Closes every tracked stream.
     */
    final void close()
    {
        final Vector files = new Vector();
        synchronized (open)
        {
            for (Enumeration e = open.keys(); e.hasMoreElements();)
                files.addElement(e.nextElement());
        }
        for (int i = 0; i < files.size(); i++)
            closeAll((File)files.elementAt(i));
    }

    private void closeAll(final File key)
    {
        final Vector streams;
        synchronized (open)
        {
            final Vector v = (Vector)open.get(key);
            streams = v == null ? new Vector() : (Vector)v.clone();
        }
        for (int i = 0; i < streams.size(); i++)
        {
            try
            {
                ((InputStream)streams.elementAt(i)).close();
            }
            catch (IOException e)
            {
                // the stream is dropped anyway
            }
        }
    }

    private void forget(final File key, final InputStream stream)
    {
        synchronized (open)
        {
            final Vector streams = (Vector)open.get(key);
            if (streams != null)
            {
                streams.removeElement(stream);
                if (streams.isEmpty())
                    open.remove(key);
            }
        }
    }
}
