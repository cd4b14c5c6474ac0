/*
 * An ordered list of file paths, each with a size, plus a running byte total. A path is stored at
 * most once, and its first size wins. Set operations match by path only and keep the receiver's
 * order.
 */
package unnamed;

import com.mivalor.maploader.FileCollection;

import java.util.Hashtable;
import java.util.Vector;

public final class SizedFileList implements FileCollection
{
    private final Vector paths = new Vector();
    private final Hashtable sizes = new Hashtable();
    private long total = 0;

    public SizedFileList()
    {
    }

    /**
     * Returns a new list of this list's files whose paths are absent from the other list; sizes
     * are ignored in the comparison.
     */
    public final SizedFileList subtract(SizedFileList sizedFileList)
    {
        SizedFileList result = new SizedFileList();
        for (int i = 0; i < this.paths.size(); i++)
        {
            String text = this.paths.elementAt(i).toString();
            if (!sizedFileList.paths.contains(text))
            {
                result.addFile(text, this.size(text));
            }
        }
        return result;
    }

    /**
     * A duplicate path is ignored, leaving its size and the total unchanged.
     */
    public final void addFile(String text, long l)
    {
        if (this.paths.contains(text)) return;
        this.paths.addElement(text);
        this.sizes.put(text, new Long(l));
        this.total += l;
    }

    public final void add(SizedFileList sizedFileList)
    {
        for (int i = 0; i < sizedFileList.paths.size(); i++)
        {
            String s = sizedFileList.paths.elementAt(i).toString();

            if (!this.paths.contains(s))
            {
                this.addFile(s, sizedFileList.size(s));
            }
        }
    }

    public final int fileCount()
    {
        return this.paths.size();
    }

    public final String filePath(int i)
    {
        return this.paths.elementAt(i).toString();
    }

    /**
     * Returns 0 for a path that is not in the list, which callers treat as nothing cached.
     */
    public final long size(String text)
    {
        Long size = (Long)this.sizes.get(text);
        if (size != null)
        {
            return size;
        }
        return 0;
    }

    /**
     * The sum of the sizes of all files added so far.
     */
    public final long totalSize()
    {
        return this.total;
    }
}
