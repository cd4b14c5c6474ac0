package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A FileStorage that decorates another file storage and splits its files
 * into blocks of a maximum size. The blocks of a file are kept in a
 * subdirectory named after the file.
 */
public final class BlockFileSystem extends FileStorage {
    private final LocalFileSystem delegate;
    private final long blockSize;

    /**
     * Creates a block file system decorated by the delegate file system.
     */
    BlockFileSystem(LocalFileSystem delegate, long blockSize) {
        super(delegate.getBasePath());
        this.delegate = delegate;
        this.blockSize = blockSize;
    }

    /**
     * Maps "dir/name" to "dir/_BLOCKS_name/"; a name ending in a slash has no file part and
     * throws.
     */
    private static String getBlockDirectory(String filename) {
        // Create block directory for large files
        int sep = filename.lastIndexOf('/') + 1;
        if (sep == filename.length()) {
            throw new IllegalArgumentException("");
        }
        String destFile = sep > 0 ? filename.substring(0, sep) : "";
        destFile += "_BLOCKS_" + filename.substring(sep) + "/";
        return destFile;
    }

    @Override
    public final String getBasePath() {
        return delegate.getBasePath();
    }

    @Override
    public final void copy(String filenameSource, String filenameTarget)
    throws IOException {
        // Get the source files
        if (delegate.exists(filenameSource)) {
            delegate.copy(filenameSource, filenameTarget);
        } else {
            // Fetch source blocked directory
            String blockedSourceDir = getBlockDirectory(filenameSource);
            String blockTargetDir = getBlockDirectory(filenameTarget);

            delegate.copy(blockedSourceDir, blockTargetDir);
        }
    }

    @Override
    public final void list(String filePattern, String pattern, boolean recursive,
    Vector filenames, Vector directories) throws IOException {
        // Create empty vector if none specified
        filenames = filenames != null ? filenames : new Vector();

        directories = directories != null ? directories : new Vector();

        delegate.list(filePattern, pattern, recursive, filenames, directories);
        // Scan vector for block directories
        for (int i = 0; i < filenames.size(); i++) {
            String filename = filenames.elementAt(i).toString();
            // Block directories are reported as the file name, without the "_BLOCKS_" prefix of
            // eight characters and the trailing slash.
            if (filename.startsWith("_BLOCKS_")) {
                // Transform name of block directory
                directories.addElement(
                filename.substring(8, filename.length() - 1));
                filenames.removeElementAt(i);
                // Steps back so the element moved into this slot by the removal is not skipped.
                i--;
            }
        }
    }

    @Override
    public final boolean exists(String filename) {
        // A file counts as existing when its block directory exists; otherwise, or for names that
        // cannot have one, the plain check decides.
        try {
            String blockFileName = getBlockDirectory(filename);
            if (delegate.exists(blockFileName)) {
                return true;
            }
        } catch (IllegalArgumentException iae) {

        }
        return delegate.exists(filename);
    }

    @Override
    public final long getUsedSpace() throws IOException {
        return delegate.getUsedSpace();
    }

    @Override
    public final boolean isDirectory(String p_filename) throws IOException {
        // Is it blocked?
        try {
            String blockFileName = getBlockDirectory(p_filename);
            if (delegate.exists(blockFileName)) {
                // it is a block directory
                return false;
            }
        } catch (IllegalArgumentException iae) {
        }
        return delegate.isDirectory(p_filename);
    }

    @Override
    protected final long getFileLength(String p_filename) throws IOException {
        // Uses the plain file when present, otherwise the size of the block directory.
        if (!delegate.exists(p_filename)) {
            p_filename = getBlockDirectory(p_filename);
        }
        return delegate.getSize(p_filename);
    }

    @Override
    public final InputStream openInput(String filename) throws IOException {
        try {
            String blockFileName = getBlockDirectory(filename);
            if (delegate.exists(blockFileName)) {
                return new BlockInputStream(delegate, blockFileName, blockSize);
            }
        } catch (IllegalArgumentException iae) {
        }
        return delegate.openInput(filename);
    }

    @Override
    public final OutputStream openOutput(String filename) throws IOException {
        try {
            String blockFileName = getBlockDirectory(filename);
            if (delegate.exists(blockFileName)) {
                // Old blocks are removed first so a shorter new file leaves no stale blocks
                // behind.
                delegate.delete(blockFileName);
            }
            delegate.makeDirectories(blockFileName);
            return new BlockOutputStream(delegate, blockFileName, blockSize);
        } catch (IllegalArgumentException iae) {
        }
        return delegate.openOutput(filename);
    }

    @Override
    public final OutputStream openAppend(String filename)
    throws IOException {
        // Appending always uses block storage; a name ending in a slash throws here instead of
        // falling back.
        String blockFileName = getBlockDirectory(filename);
        return new BlockOutputStream(delegate, blockFileName, blockSize, true);
    }

    @Override
    public final long lastModified(String filename) throws IOException {
        try {
            String blockFileName = getBlockDirectory(filename);
            if (delegate.exists(blockFileName)) {
                // Check for used space and delete blocks
                long size = delegate.getSize(blockFileName);
                delegate.delete(blockFileName);
                return size;
            }
        } catch (IllegalArgumentException iae) {
        }
        // Forward normal files
        return delegate.lastModified(filename);
    }

    @Override
    public final void delete(String filename) throws IOException {
        delegate.delete(filename);
    }
}
