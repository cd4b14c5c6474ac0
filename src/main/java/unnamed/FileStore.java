/*
 * Maps logical file names under a root prefix onto a FileStorage and hides whether that storage
 * can rename files. When supportsRename is true, writers use the ".tmp" path and finishWrite
 * copies it to the final name. When it is false, writers first drop a ".tmp" marker file and then
 * write the plain path. exists, listFiles and fileSize treat a plain file with a marker beside it
 * as unfinished. Path building rejects any ".." segment. Most methods lock on the instance so that
 * marker checks and writes do not interleave.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class FileStore
{
    public FileStorage storage;
    /**
     * Always ends with "/" (see the constructor), so storagePath can append the name directly.
     */
    public String     root;
    /**
     * Chooses between the two write strategies described above; fixed at construction.
     */
    private boolean   supportsRename;

    private FileStore()
    {
    }

    public FileStore(FileStorage fileStorage, String root, boolean canMove)
    {
        this.storage = fileStorage;
        // Normalises the root, e.g. "maps" becomes "maps/" and "maps/" stays as is.
        this.root = root.endsWith("/") ? root : root + "/";
        this.supportsRename = canMove;
    }

    /**
     * Closes the stream in every case, even when getBytes or write throws. Text is encoded with
     * the platform default charset.
     */
    public static void writeAndClose(OutputStream outputStream, String text)
        throws IOException
    {
        try
        {
            byte[] buf = text.getBytes();
            outputStream.write(buf);
        }
        finally
        {
            outputStream.close();
        }
    }

    /**
     * Reports true only if the test write, the copy and the closing lastModified call all complete
     * without an exception. Any exception, including one thrown from the finally block, ends in
     * false.
     */
    public static boolean testRename(FileStorage fileStorage, String storageName)
    {
        try
        {
            String beforeRenamePath = storageName + "__before_rename_test__";
            OutputStream stream = fileStorage.openOutput(beforeRenamePath);
            writeAndClose(stream, "test");

            try
            {
                fileStorage.copy(beforeRenamePath, "__after_rename_test__");
            }
            catch (Exception e)
            {
                return false;
            }
            finally
            {
                fileStorage.lastModified(storageName+"__after_rename_test__");
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Builds root + fileName, plus ".tmp" for the temporary form, e.g. root "maps/" and "a/b" with
     * isTmpFile true gives "maps/a/b.tmp". Throws IllegalArgumentException for names that contain
     * a ".." segment.
     */
    private String storagePath(String fileName, boolean isTmpFile)
    {
        if (hasParentSegment(fileName))
        {
            throw new IllegalArgumentException("invalid file path: " + fileName);
        }
        return this.root + fileName + (isTmpFile ? ".tmp" : "");
    }

    /**
     * Splits the path on both '/' and '\\' and looks for a segment that is exactly "..". For
     * example, "a/../b" gives true, while "a..b" and "..x" give false.
     */
    private static boolean hasParentSegment(String path)
    {
        int start = 0;
        int length = path.length();
        // The loop runs to i == length so that the last segment, which has no separator after it,
        // is still checked.
        for (int i = 0; i <= length; i++)
        {
            if (i == length || path.charAt(i) == '/' || path.charAt(i) == '\\')
            {
                if (i - start == 2 && path.charAt(start) == '.' && path.charAt(start + 1) == '.')
                {
                    return true;
                }
                start = i + 1;
            }
        }
        return false;
    }

    /**
     * Percent-encodes every character outside [a-zA-Z0-9_.-] as its UTF-8 bytes in lowercase hex.
     * For example, "a b" becomes "a%20b" and 'é' becomes "%c3%a9". If nothing needs encoding, the
     * same string is returned.
     */
    public static String encodeFileName(String fileName)
    {
        StringBuffer stringBuffer = null;

        for (int i = 0; i < fileName.length(); i++)
        {
            char c = fileName.charAt(i);

            boolean needsEncode =
                (c >= 'a' && c <= 'z') ||
                (c >= 'A' && c <= 'Z') ||
                (c >= '0' && c <= '9') ||
                c == '_' || c == '-' || c == '.';
            // After this flip the flag is true for characters outside the allowed set.
            needsEncode = !needsEncode;

            // we need to do something
            if (needsEncode)
            {
                // we haven't done anything so far:
                // allocate the stringBuffer and make
                if (stringBuffer == null)
                {
                    // it large enough that we won't need to re-allocate
                    stringBuffer = new StringBuffer(fileName.length()*2);
                    // The buffer is created lazily on the first unsafe character, so the safe
                    // prefix before it has to be copied in once here.
                    stringBuffer.append(fileName.substring(0, i));
                }

                try
                {
                    byte[] bs = ("" + c).getBytes("UTF-8");
                    for (int j = 0; j < bs.length; j++)
                    {
                        byte b = bs[j];
                        stringBuffer.append("%");
                        // Pads bytes below 0x10 to two hex digits, e.g. byte 0x0a becomes "%0a"
                        // and not "%a".
                        if ((b & 0xff) < 0x10) stringBuffer.append('0');
                        stringBuffer.append(Integer.toHexString(b & 0xff));
                    }
                }
                catch (UnsupportedEncodingException e)
                {
                }
            }
            // the string is safe as is
            else // do something if we have started
            {
                // Safe characters are only copied once encoding has started; before that, the
                // prefix copy at buffer creation covers them.
                if (stringBuffer != null)
                {
                    stringBuffer.append(fileName.charAt(i));
                }
            }
        }

        if (stringBuffer == null)
        {
            // fileName does not contain unsafe characters
            return fileName;
        }
        else
        {
            // unsafe characters were present and encoded
            return stringBuffer.toString();
        }
    }

    /**
     * Writes the ".tmp" marker that flags the plain file as incomplete when the storage cannot
     * rename. Its content is only descriptive text.
     */
    private void writeTmpMarker(String fileName)
        throws IOException
    {
        String path = storagePath(fileName, true);
        String sampleText = "temporary marker file for file systems " +
            "that don't support file renaming";

        OutputStream stream =
            this.storage.openOutput(path);

        writeAndClose(stream, sampleText);
    }

    /**
     * Reads root + "version" as text. Returns an empty string when the file does not exist.
     */
    public final synchronized String readVersion()
        throws IOException
    {
        String text = this.root + "version";
        if (this.storage.exists(text))
        {
            return this.storage.readText(text);
        }
        else
        {
            return "";
        }
    }

    /**
     * Lists the entries under the named directory, or returns an empty Vector if the directory
     * does not exist.
     */
    public final Vector listFiles(String fileName)
        throws IOException
    {
        synchronized (this)
        {

            Vector vector = new Vector();
            String path = storagePath(fileName, false);

            if (this.storage.exists(path))
            {
                this.storage.list(path, null, false, null, vector);

                // Without rename support, an entry whose "name.tmp" marker is also listed is
                // unfinished and is dropped. For example, ["a", "a.tmp", "b"] becomes ["a.tmp",
                // "b"].
                if (!this.supportsRename)
                {
                    for (int i = 0; i < vector.size(); i++)
                    {
                        if (vector.contains(((String)vector.elementAt(i)) + ".tmp"))
                        {
                            vector.removeElementAt(i);
                            // Steps back so the element that shifted into slot i is not skipped.
                            i--;
                        }
                    }
                }
            }

            return vector;
        }
    }

    /**
     * Acts on the chosen form of the name if it exists. Without rename support, a temporary
     * request also covers the plain file, because there the data lives in the plain path next to
     * its marker.
     */
    public final synchronized void deleteFile(String fileName, boolean isTmpFile)
        throws IOException
    {
        String str = storagePath(fileName, isTmpFile);

        if (this.storage.exists(str))
        {
            DownloadManager.logInfo("deleting " + str);
            this.storage.lastModified(str);
        }

        if (isTmpFile && !this.supportsRename)
        {
            str = storagePath(fileName, false);
            if (this.storage.exists(str))
            {
                DownloadManager.logInfo("deleting " + str);
                this.storage.lastModified(str);
            }
        }
    }

    /**
     * Returns -1 when neither form exists. The first branch measures the ".tmp" file when rename
     * is supported; otherwise it measures the plain file that holds the data.
     * PartitionInfoStore.checkFile relies on the -1.
     */
    public final synchronized long fileSize(String filePath)
        throws IOException
    {
        if (this.exists(filePath, true))
        {
            String path = storagePath(filePath, this.supportsRename);
            return this.storage.getSize(path);
        }
        else if (this.exists(filePath, false))
        {
            String path = storagePath(filePath, false);
            return this.storage.getSize(path);
        }
        else
        {
            return -1;
        }
    }

    /**
     * Any exception from the storage is reported as false.
     */
    public final boolean rootExists()
    {
        try
        {
            return storage.exists("");
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * With isFinished true, or with rename support, a single path is checked (the ".tmp" one if
     * isFinished). Otherwise the plain file counts only if no ".tmp" marker is present.
     */
    public final boolean exists(String filePath, boolean isFinished)
    {
        String path;
        if (this.supportsRename || isFinished)
        {
            path = storagePath(filePath, isFinished);
        }
        else
        {
            String str = storagePath(filePath, true);
            boolean tmpExists = this.storage.exists(str);
            if (tmpExists)
            {
                return false;
            }
            path = storagePath(filePath, false);
        }
        return this.storage.exists(path);
    }

    /**
     * Handles both the ".tmp" and the plain form. Returns false if either call threw IOException,
     * and still attempts the second after a failure in the first.
     */
    public final synchronized boolean deleteQuietly(String fileName)
    {
        boolean deleted = true;
        try
        {
            this.deleteFile(fileName, true);
        }
        catch (IOException e)
        {
            deleted = false;
        }
        try
        {
            this.deleteFile(fileName, false);
        }
        catch (IOException e)
        {
            deleted = false;
        }
        return deleted;
    }

    public final synchronized InputStream openInput(String filePath)
        throws IOException
    {
        return this.storage.openInput(storagePath(filePath, false));
    }

    /**
     * Prefers the plain file. If it is missing, it falls back to the write path, which is the
     * ".tmp" file when rename is supported and the plain path again otherwise.
     */
    public final synchronized String readFile(String filePath)
        throws IOException
    {
        String plainPath = this.storagePath(filePath, false);
        String writePath = this.storagePath(filePath, this.supportsRename);

        if (this.storage.exists(plainPath))
        {
            return this.storage.readText(plainPath);
        }
        else
        {
            return this.storage.readText(writePath);
        }
    }

    /**
     * The marker must be written before the plain file is opened, so a crash mid-write leaves the
     * file flagged as unfinished. Unlike openOutputLocked, this method does not lock the instance.
     */
    public final OutputStream openOutput(String filePath)
        throws IOException
    {
        if (!this.supportsRename)
        {
            this.writeTmpMarker(filePath);
        }

        String path = this.storagePath(filePath, this.supportsRename);
        return this.storage.openOutput(path);
    }

    /**
     * Same path choice as openOutput, but locks the instance and opens for append so a partial
     * file can be continued.
     */
    public final synchronized OutputStream openOutputLocked(String filePath)
        throws IOException
    {
        if (!this.supportsRename)
        {
            this.writeTmpMarker(filePath);
        }
        String path = this.storagePath(filePath, this.supportsRename);
        return this.storage.openAppend(path);
    }

    /**
     * With rename support, the ".tmp" file is copied to the last segment of filePath; for example,
     * "partitions/x" copies "root/partitions/x.tmp" with target "x". Without it, the call goes to
     * the marker path.
     */
    public final synchronized void finishWrite(String filePath)
        throws IOException
    {
        if (this.supportsRename)
        {
            String fileName = filePath.substring(filePath.lastIndexOf('/')+1);
            String tmpPath = this.storagePath(filePath, true);
            this.storage.copy(tmpPath, fileName);
        }
        else
        {
            String tmpPath = this.storagePath(filePath, true);
            this.storage.lastModified(tmpPath);
        }
    }
}
