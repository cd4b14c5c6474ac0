/*
 * Keeps the open ArchiveLoader databases and loaded GeoDataset objects of a map configuration,
 * keyed by name, so repeated lookups reuse what was already opened. Configuration nodes register
 * databases and datasets up front; later lookups by name reuse them or open what is not yet known.
 * Datasets that failed to open with ignoreIfMissing are remembered together with their loader, so
 * later lookups return null instead of retrying. Every public method synchronizes on the instance,
 * and most private helpers re-enter the same lock.
 */
package prirotor.map.cache;

import java.util.Enumeration;
import java.util.Hashtable;

import prirotor.ArchiveLoader;
import prirotor.DataException;
import prirotor.GeoDataset;
import prirotor.config.ConfigException;
import prirotor.config.ConfigNode;

public final class DatasetCache
{
    /**
     * Keyed by both the configured name and the database path, so one loader can appear under two
     * keys.
     */
    private final Hashtable databases = new Hashtable();                        // Hashtable<ArchiveLoader>
    /**
     * Keyed by resource name; a second dataset of the same name from another loader is stored as
     * "name:loaderPath".
     */
    private final Hashtable datasetsByName = new Hashtable();                   // Hashtable<GeoDataset>

    /**
     * Maps a dataset path or resource name to the loader it was missing from; a later mark for the
     * same key replaces the earlier loader.
     */
    private final Hashtable missingDatasets = new Hashtable();                  // Hashtable<ArchiveLoader>
    /**
     * Reserved count handed to each newly loaded dataset unless its configuration overrides it.
     */
    private int cacheSize = 500;
    private final EmptyTag opener;
    
    public DatasetCache(EmptyTag datasetOpener)
    {
        if (datasetOpener == null) {
            throw new IllegalArgumentException("datasetOpener may not be null.");
        }
        
        this.opener = datasetOpener;
    }
    
    private synchronized int getCacheSize()
    {
        return cacheSize;
    }
    
    public final void closeAll()
    {
        synchronized (this)
        {
            // Close top-level streams
            Enumeration openDatabases = databases.elements();
            // Closes each loader held in the table before both the loader and dataset tables are
            // emptied.
            while (openDatabases.hasMoreElements())
            {
                ((ArchiveLoader)openDatabases.nextElement()).close();
            }

            databases.clear();
            datasetsByName.clear();
        }
    }
    
    public final synchronized ArchiveLoader getDatabase(String dbName, String keyFilename)
    throws DataException
    {
        ArchiveLoader dataSource = (ArchiveLoader)databases.get(dbName);
        if (dataSource != null) {
            return dataSource;
        }
        
        // An unknown name is treated as a file path and opened with keyFilename as its key, then
        // cached under that path.
        return openDatabase(dbName, keyFilename);
    }

    private synchronized ArchiveLoader openDatabase(String path, String encDec)
    throws DataException
    {
        ArchiveLoader loader = createDatabase(path, encDec);
        
        // Remember this database
        databases.put(path, loader);
        
        return loader;
    }
    
    private synchronized ArchiveLoader createDatabase(String path, String encDec)
    throws DataException
    {
        return ArchiveLoader.open(path, encDec);
    }
    
    public final synchronized void registerDatabase(ConfigNode node)
    throws ConfigException, DataException
    {
        String dbFile = node.getResolved("database");
        if (dbFile == null) {
            throw new ConfigException("missing database attribute in GeoDatabase element");
        }
        
        // The name defaults to the file path, in which case both puts below write the same key.
        String dbName = node.getString("name", dbFile);
        if (databases.containsKey(dbName)) {
            // Only the name is checked for duplicates; an existing entry under dbFile is replaced
            // by the second put below.
            throw new ConfigException("Database name must be unique!");
        }
        
        String key = node.getString("key", null);
        
        ArchiveLoader loader = createDatabase(dbFile, key);
        databases.put(dbName, loader);
        databases.put(dbFile, loader); // In case no name is present
    }
    
    public final synchronized GeoDataset getDataset(String dbName, String dbKey, String datasetName)
    throws ConfigException, DataException
    {
        // Without a database name, the dataset has to be registered already under its own name.
        if (dbName == null || dbName.equals("")) {
            return resolveDefaultDataset(datasetName);
        }
        
        // Link into map table
        ArchiveLoader dataSource = getDatabase(dbName, dbKey);
        return openDatasetIn(dataSource, datasetName);
    }
    
    public final synchronized GeoDataset resolveDataset(ArchiveLoader loader, String datasetName)
    throws ConfigException, DataException
    {
        if (loader == null) {
            return resolveDefaultDataset(datasetName);
        } else {
            return openDatasetIn(loader, datasetName);
        }
    }
    
    private synchronized GeoDataset resolveDefaultDataset(String datasetPath)
    throws ConfigException
    {
        GeoDataset map = (GeoDataset)datasetsByName.get(datasetPath);
        // Throws when the dataset is neither loaded nor marked missing from any loader; a missing
        // mark makes it return null instead.
        if (map == null && isMissing(datasetPath, null) == false) {
            throw new ConfigException("No database specified for dataset " + datasetPath);
        }
        
        return map;
    }

    private synchronized GeoDataset openDatasetIn(ArchiveLoader loader, String datasetPath)
    throws DataException, ConfigException
    {
        if (isMissing(datasetPath, loader)) {
            return null;
        }
        
        // See if this dataset is already loaded
        GeoDataset map = (GeoDataset)datasetsByName.get(datasetPath);
        // A cached dataset is reused only if it belongs to the requested loader.
        if (map != null && loader.equals(map.getOwner())) {
            return map;
        }
        
        // Make up another resource name...
        String provisionalName = map == null ? datasetPath : datasetPath + ":" + loader.getPath();
        // Otherwise the key is the path alone, or "path:loaderPath" when the plain path is taken
        // by another loader; e.g. "roads" already loaded from one database and requested from
        // another at "b.db" is cached as "roads:b.db".
        map = (GeoDataset)datasetsByName.get(provisionalName);
        if (map == null) {
            // With ignoreIfMissing false, an IllegalArgumentException from openEntry reaches the
            // caller unchanged.
            map = loadDataset(provisionalName, loader, datasetPath, false /* Fail if missing */); 
        }

        return map;
    }
    
    public final synchronized GeoDataset openDataset(String name, String databasePath, String datasetPath)
    throws DataException
    {
        ArchiveLoader loader = (ArchiveLoader)databases.get(databasePath);
        if (loader == null) {
            throw new DataException("Unknown database: " + databasePath);
        }
        
        try {
            return loadDataset(name, loader, datasetPath, false);
        } catch (Throwable ex) {
            // Any failure, including unchecked ones, is rethrown as a DataException carrying only
            // the original message.
            throw new DataException("Failed to open dataset " + datasetPath  + ", " + ex.getMessage());
        }
    }
    
    private synchronized GeoDataset loadDataset(String resourceName, ArchiveLoader loader, String path, boolean ignoreIfMissing)
    throws ConfigException
    {        
        if (loader == null) {
            throw new ConfigException("No database specified for dataset " + resourceName);
        }

        GeoDataset dataset;
        try {
            // The loader signals an absent entry by IllegalArgumentException; other exceptions
            // pass through.
            dataset = loader.openEntry(path);
        } catch (IllegalArgumentException ex) {
            // Ignore a missing dataset if requested
            if (ignoreIfMissing == false) {
                throw ex;
            } else {
                // Both keys are marked so lookups by resource name and by plain path each find the
                // mark.
                markMissing(resourceName, loader);
                markMissing(path, loader);
                return null;
            }
        }

        // Link into datasets table
        datasetsByName.put(resourceName, dataset);

        // Prepare for lazy loading and smart caching
        dataset.setReservedCount(getCacheSize());
        // Every dataset loaded here gets the shared reserved count, lazy loading and an entry
        // cache of 40.
        dataset.setLazyLoad(true);
        dataset.setCacheSize(40);
        
        return dataset;
    }
    
    private synchronized boolean isMissing(String path, ArchiveLoader loader)
    {
        // A null loader matches a mark from any loader; otherwise the mark has to name the very
        // same loader instance.
        if (missingDatasets.containsKey(path) == false) {
            return false;
        }

        // See if we need to check a particular loader or any of them
        return (loader == null) || (loader == (ArchiveLoader)missingDatasets.get(path));
    }
    
    private synchronized void markMissing(String path, ArchiveLoader loader)
    {
        missingDatasets.put(path, loader);
    }

    public final synchronized void registerDataset(ConfigNode node)
    throws ConfigException, DataException
    {
        String dsName = node.getRequired("dataset");
        
        // Is the resource name already taken?
        String resourceName = node.getString("name", null);
        if (resourceName != null && datasetsByName.get(resourceName) != null) {
            throw new ConfigException("Dataset name must be unique!");
        }
        
        String decryptionKey = node.getString("key", null);
        String databasePath = node.getRequired("database");
        
        // The database attribute is tried as given, then as a path resolved against the node, and
        // only then opened with this dataset's key and cached under the resolved path.
        ArchiveLoader loader = (ArchiveLoader)databases.get(databasePath);
        if (loader == null) {
            databasePath = node.resolve(databasePath);
            loader = (ArchiveLoader)databases.get(databasePath);
            if (loader == null) {
                loader = openDatabase(databasePath, decryptionKey);
            }
        }
        
        // Without an explicit name the dataset path is used, or "path:loaderPath" if that key
        // belongs to another loader; the same path from the same loader twice is rejected.
        if (resourceName == null) {
            GeoDataset ds = (GeoDataset)datasetsByName.get(dsName);
            if (ds == null) {
                resourceName = dsName;
            } else if (ds.getOwner().equals(loader)) {
                throw new ConfigException("Dataset specified twice! Use unique names to solve the problem.");
            } else {
                // Resolve workaround name (in case two datasets with same name are opened)
                resourceName = dsName + ":" + loader.getPath();
            }
        }
        
        // ignoreIfMissing is compared case-insensitively with "true"; when set, a missing entry
        // yields null and skips the parameters and the cache override.
        GeoDataset dataset = loadDataset(resourceName, loader, dsName, 
                                           node.getString("ignoreIfMissing", "false").equalsIgnoreCase("true"));
        if (dataset != null) {
            applyParameters(node, dataset);

            // Update cache size?
            int cacheSize = node.getInt("cacheSize", -1);
            // The -1 default leaves the reserved count set by loadDataset in place.
            if (cacheSize >= 0) {
                dataset.setReservedCount(cacheSize);
            }
        }
    }

    private static void applyParameters(ConfigNode node, GeoDataset dataset)
    throws ConfigException, DataException
    {
        ConfigNode[] params = node.getChildren("parameter");
        // Parameter children become parallel name and value arrays in document order; with none,
        // loadDynamicData is not called.
        if (params.length > 0) {
            String[] names = new String[params.length];
            String[] values = new String[params.length];

            for (int i = 0; i < params.length; i++) {
                names[i] = params[i].getRequired("name");
                values[i] = params[i].getRequired("value");
            }

            dataset.loadDynamicData(names, values, null, null);
        }
    }
}
