/*
 * Bundles what a partition download needs: the server facade, the file store, the connection
 * limit, and a PartitionInfoStore built on that same file store. It also offers two static
 * argument checks.
 */
package unnamed;

import com.mivalor.exception.NotNullException;
import com.mivalor.maploader.http.ServerFacade;

public final class LoaderContext
{
    public ServerFacade               facade;
    public FileStore           fileStore;
    public int                 maxConnections;
    public PartitionInfoStore  partitionStore;

    private LoaderContext()
    {
    }

    public LoaderContext(ServerFacade facade, FileStore fileStore, int maxConnections)
    {
        this.facade = facade;
        this.fileStore = fileStore;
        this.maxConnections = maxConnections;
        // Built here so the info store always shares this context's file store.
        this.partitionStore = new PartitionInfoStore(fileStore);
    }

    /**
     * Throws NotNullException with the given message when obj is null.
     */
    public final static void requireNotNull(Object obj, String message)
    {
        if (obj == null) throw new NotNullException(message);
    }

    /**
     * Throws IllegalArgumentException with the given message when the condition is false.
     */
    public final static void checkArgument(boolean condition, String message)
    {
        if (!condition) throw new IllegalArgumentException(message);
    }
}
