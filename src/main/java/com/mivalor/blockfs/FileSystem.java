package com.mivalor.blockfs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Provides a FileSystem abstraction allowing us to use BlockSplitting FileSystem
 * implementations transparently for our code.
 */
public abstract class FileSystem
{
    private String root= null;


    protected FileSystem(String root)
    {
        super();
        this.root = root;
    }
    

    public String getRoot()
    {
        return root;
    }

    public abstract void list(String directory, String filemask,
                              boolean hiddens, Vector dirs, Vector files) throws IOException;

    public abstract boolean exists(String file);

    public abstract boolean isDirectory2(String directory) throws IOException;

    public final long size(final String name) throws IOException
    {
        // A missing entry counts as size 0 rather than raising an error.
        if (!exists(name))
            return 0;

        if (isDirectory2(name))
        {
            final Vector fileNames = new Vector();
            final Vector unFilteredDirNames = new Vector();

            // names are not in complete paths
            list(name, null, true, unFilteredDirNames, fileNames);

            long size = 0;

            // add the sizes of all files
            for (int i = 0; i < fileNames.size(); i++)
                size += length2(name + fileNames.elementAt(i));

            fileNames.removeAllElements();

            // step down the directories
            for (int i = 0; i < unFilteredDirNames.size(); i++)
                size += this.size(name + unFilteredDirNames.elementAt(i));

            return size;
        }
        else
            return length2(name);
    }

    protected abstract long length2(String name) throws IOException;

    public abstract OutputStream create(String name) throws IOException;

    public abstract OutputStream append(String name) throws IOException;

    public abstract long delete2(String name) throws IOException;

    public abstract void deleteTree(String name) throws IOException;

    public abstract InputStream open(String file) throws IOException;

    public final String readString(String file) throws IOException
    {
        final ByteArrayOutputStream bis = new ByteArrayOutputStream();

        final InputStream is = open(file);
        try
        {
            final byte buffer[] = new byte[1024];
            int len;
            // Reads until end of stream; the finally block closes the stream even if reading
            // fails.
            while ((len = is.read(buffer, 0, buffer.length)) >= 0)
                bis.write(buffer, 0, len);
        }
        finally
        {
            is.close();
        }

        // The whole content is decoded as UTF-8 at once.
        return new String(bis.toByteArray(), "UTF-8");
    }
    
    
    /**
     * Deletes each named entry below path with deleteTree.
     *
     * @param path the dir relative to our root to delete the entries in.
     */
    public final void deleteFiles(String path, Vector names) throws IOException
    {
        for (int i= 0; i < names.size(); i++)
            deleteTree(path + names.elementAt(i).toString());
    }

    /**
     * Deletes each named entry below path with delete2.
     *
     * @param path the dir relative to our root to delete the entries in.
     */
    public final void deleteSubdirectories(String path, Vector names) throws IOException
    {
        for (int i= 0; i < names.size(); i++)
            delete2(path + names.elementAt(i).toString());
    }    
}
