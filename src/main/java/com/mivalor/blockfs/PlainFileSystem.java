package com.mivalor.blockfs;

import com.mivalor.debug.Logger;
import com.mivalor.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * FileSystem implementation that works with 1-1 mapping of files psysically
 * located on local server filesystem for the dir passed in before.
 */
public final class PlainFileSystem extends FileSystem
{
    private final FileLocker locker = new FileLocker();

    static
    {
        Logger.get("com.mivalor.filesystem.PlainFileSystem");
    }

    /**
     * This constructor is package local to use FileSystems.plainFileSystemFor(String name)
     * for caching filesystems.
     *
     * @param rootDir
     * used to resolve paths relative to this PlainFileSystem's root.
     */
    PlainFileSystem(final String rootDir)
    {
        super(rootDir);
    }

    static String canonicalPath(final String f)
    {
        return new File(f).getAbsolutePath();
    }
    
    @Override
    public final OutputStream create(final String file) throws IOException
    {
        File f = resolve(file);
        
        // Missing parent directories are created before the file is opened.
        makeDirectories(f.getParent());
        
        locker.lock(f);

        return new FileOutputStream(f);
    }

    @Override
    public final OutputStream append(String file) throws IOException
    {
        File f = resolve(file);
        
        // lock during write
        locker.lock(f);

        return new FileOutputStream(f.getAbsolutePath(), true);
    }

    @Override
    public final long delete2(String file) throws IOException
    {
        File f = resolve(file);
        
        // lock during delete
        locker.lock(f);

        // Length is read before deletion, since it is 0 once the file is gone.
        long len = f.length();
        // A failed delete surfaces as an unchecked exception, not an IOException.
        if (!f.delete())
            throw new RuntimeException("failed to delete " + f);

        return len;
    }

    @Override
    protected final long length2(String file) throws IOException
    {
        return resolve(file).length();
    }


    /**
     * @return true if the directory was created.
     */
    public final boolean makeDirectories(final String dir)
    {
        return resolve(dir).mkdirs();
    }

    @Override
    public final boolean isDirectory2(String path) throws IOException
    {
        return resolve(path).isDirectory();
    }
        
    @Override
    public final synchronized InputStream open(final String file) throws IOException
    {
        File f = resolve(file);

        return locker.open(f);
    }
        
    
    /**
     * Recursively deletes the dir tree.
     *
     * @param path path relative to the root
     */
    @Override
    public final void deleteTree(String path) throws IOException
    {
        /* Delete list of files under given path and then delete list of
         * directories under given path. For every directory, deleteTree() is
         * recursively invoked
         */
        locker.lock(resolve(path));

        final Vector dirNames = new Vector();
        final Vector fileNames = new Vector();

        // calling list on the directory whose name is contained in 'path'
        list(path, null, true, dirNames, fileNames);

        // delete all files in that directory
        deleteSubdirectories(path, fileNames);

        fileNames.removeAllElements();

        // then delete the subdirectories recursively
        deleteFiles(path, dirNames);

        // finally delete the given directory itself
        resolve(path).delete();
    }


    
    
    /**
     * Fills targetDirs and targetFiles with the names of all directories/files
     * inside directory. Directory names end with "/".
     */
    @Override
    public final void list(String directory, String fileMask,
                           boolean hiddens, Vector targetDirs,
                           Vector targetFiles) throws IOException
    {
        File d = resolve(directory);

        String[] sources = d.list();
        
        if (sources == null)
            throw new IOException("Directory not found: " + directory);
         
        for (int i = 0; i < sources.length; i++)
        {
            String dname = sources[i];
 
            // Names starting with '.' are skipped unless hiddens is set; the mask is applied to
            // every entry.
            if ((dname.startsWith(".") && !hiddens) ||
                !StringUtils.matchesWildcard(dname, fileMask))
                continue;

            File sf = new File(d, dname);
            
            // add to final arrays
            if (targetDirs != null && sf.isDirectory())
                targetDirs.addElement(dname + '/');
            else if (targetFiles != null && !sf.isDirectory())
            	targetFiles.addElement(dname);
        }
    }


    @Override
    public final boolean exists(String file)
    {
        return resolve(file).exists();
    }


    private File resolve(final String path)
    {
        File rf = new File(path);
        
        if (rf.isAbsolute())
        {
            rf = new File(path);
            if (!rf.isAbsolute())
                rf = new File(getRoot(), path);

            // Absolute paths must lie below the root; the check compares with '/' separators as
            // used in root.
            if (!rf.getAbsolutePath().replace('\\', '/').startsWith(getRoot()))
                throw new IllegalArgumentException("cannot handle file from different root, file: " + rf + ", root: " + getRoot());
            return rf;
        }
        else
            return new File(getRoot(), path);
    }
		
    
    @Override
    protected final void finalize() throws Throwable
    {
        // The locker is closed when this filesystem instance is finalized.
        locker.close();
    }
}
