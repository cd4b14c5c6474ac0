/*
 * Reads the version list over a ConnectionProvider through the StringConnectionReader base class.
 * The nested task runs a SynchronousMapLoader's listVersions and passes the result, or any
 * exception under error code 1, to the callback.
 */
package unnamed;

import com.mivalor.maploader.MapLoaderCallback;
import com.mivalor.maploader.SynchronousMapLoader;
import com.mivalor.maploader.http.ConnectionProvider;
import com.mivalor.maploader.http.ServerError;

public final class VersionListLoader
    extends StringConnectionReader
{
    public VersionListLoader(ConnectionProvider connectionProvider)
    {
        super(connectionProvider);
    }

    public static final class VersionListTask
        implements Runnable
    {
        private final MapLoaderCallback callback;
        private final SynchronousMapLoader loader;

        public VersionListTask(SynchronousMapLoader loader, MapLoaderCallback callback)
        {
            this.callback = callback;
            this.loader = loader;
        }

        public final void run()
        {
            // ServerError and every other exception take the same route to the callback, both with
            // code 1.
            try
            {
                String[] versions = loader.listVersions();
                callback.versions(versions);
            }
            catch (ServerError error)
            {
                callback.error(1, error);
            }
            catch (Exception error)
            {
                callback.error(1, error);
            }
        }
    }
}
