package prirotor;

import java.util.Random;
import java.util.Vector;

import prirotor.config.DataLoader;
import prirotor.config.LoadListener;
import prirotor.listener.Handler2;

/**
 * Main interface to open a geo-archive.
 * User code should call open(...) with appropriate parameters to acquire an archive loader. This can then be used to open instances of GeoDataset.
 * Example:
 * ArchiveLoader loader = ArchiveLoader.open(locator,password); 
 * GeoDataset dwgA = loader.openEntry(dwgAName);
 * GeoDataset dwgB = loader.openEntry(dwgBName);
 * 
 */
public final class ArchiveLoader {

	private static int					openCount				= 0;
	public static final Object			sentinel				= TileLoader.busyEvent;
	/**
	 * Chosen once per JVM and passed to every remote loader.
	 */
	private static final int			randomSalt				= (new Random()).nextInt();
	private final TileLoader			source;
	private final String				sourceName;
	private final Handler2				settings;

	private static boolean				initialized				= false;

	private final Vector				openFiles				= new Vector();
	private final ClusterCache			registry				= new ClusterCache();

	/**
	 * Used by open(); to create an instance.
	 * @param location URL or file name
	 * @param password       Passed to the tile loader
	 */
	private ArchiveLoader(Handler2 settings, String location, String password, LoadListener listener, boolean local) throws DataException {
		// Taken before any work so the failure paths below can always balance it with
		// release(true).
		acquire();
		try {
			if (settings != null) {
				this.settings = settings;
			} else {
				this.settings = DataLoader.getInstance().getCache();
			}

			TileLoader rs;
			// Any location starting with "http" is treated as remote; everything else is a file
			// path.
			if (!location.startsWith("http")) {
				// File mode

				int pos = location.indexOf('[');
				// A '[' at position 0 is not read as a size suffix.
				if (pos > 0) {
					// A '[size]' suffix gives the cache size in kilobytes.
					long cacheSize = parseSizePrefix(location, pos);
					location = location.substring(0, pos);
					rs = new FileTileLoader(location, password, cacheSize);
				} else {
					rs = new FileTileLoader(location, password);
				}
			} else {
				rs = new TileLoaderRemote(location, password, randomSalt, listener, this.settings, local);
			}

			this.source = rs;
			this.sourceName = source.getSource();
		} catch (DataException e) {
			release(true);
			throw e;
		} catch (RuntimeException e) {
			release(true);
			throw e;
		}
	}

	/**
	 * The registry and class table are set up once per JVM; later calls only raise the count and
	 * recreate the data loader if it has been released.
	 */
	public static synchronized void acquire() {
		openCount++;
		if (DataLoader.isActive() == false)
			DataLoader.createInstance();
		if (initialized == false) {
			TypeRegistry.initialize();
			GeoDataset.initClassTable();
			initialized = true;
		}
	}

	/*
	 * Decrements the open count and releases the data loader once no loader is left open.
	 */
	public static synchronized void release(boolean force) {
		// The count can go below zero if release is called more often than acquire; the data
		// loader is then released on every call.
		if (--openCount <= 0) {
			DataLoader.release(force);
		}
	}

	/**
	 * Open a GEO archive. This only opens the archive. No entry in the archive is
	 * ever opened. For that the openEntry() must be called later
	 * @param location            may be a pathname or an URL.
	 * @param password            Passed to the open. May be null.
	 * @param listener     User listener that is to be called by the loader
	 * @param settings     User defined settings. May be null
	 */
	public static ArchiveLoader open(String location, String password, LoadListener listener, Handler2 settings, boolean local) throws DataException {
		return new ArchiveLoader(settings, location, password, listener, local);
	}

	/**
	 * Open a GEO archive. This only opens the archive. No entry in the archive is
	 * ever opened. For that the openEntry() must be called later
	 * @param location            may be a pathname or an URL.
	 * @param password            Passed to the open. May be null.
	 */
	public static ArchiveLoader open(String location, String password, LoadListener listener) throws DataException {
		return open(location, password, listener, null, false);
	}

	/**
	 * Open a GEO archive. This only opens the archive. No entry in the archive is
	 * ever opened. For that the openEntry() must be called later
	 * @param location            may be a pathname or an URL.
	 * @param password            Passed to the open. May be null.
	 */
	public static ArchiveLoader open(String location, String password) throws DataException {
		return open(location, password, null);
	}


	private final static String digits = "0123456789";
	/**
	 * Reads the decimal digits that follow the '[' at hook and converts kilobytes to bytes, so
	 * "[64]" gives 65536. Digits that run to the end of the string throw
	 * StringIndexOutOfBoundsException.
	 */
	private static long parseSizePrefix(String loc, int hook) {
		int pos = hook + 1;
		int epos = pos;
		while (digits.indexOf(loc.charAt(epos)) >= 0)
			epos++;
		String subStr = loc.substring(pos, epos);
		return Long.parseLong(subStr) * 1024;
	}

	/**
	 * Closes all associated datasets. Then, depending on the state of the source, the source is stopped and
	 * the shared loader is released.
	 */
	public final void close() {

		// Each dataset's close() must remove itself through removeEntry, or this loop never ends.
		while (openFiles.size() != 0) {
			GeoDataset node = (GeoDataset) openFiles.elementAt(0);
			node.close();
		}
		int state = getState();
		// In state 1 the source is left running and the loader count is not released; other states
		// stop the source, and only state 0 also releases.
		if (state == 1) {
			return;
		} else {
			source.stop();
			if (state == 0)
				release(true);
		}
	}

	public final String getPath() {
		return (source.getName());
	}

	public final int getState() {
		return (source.getState());
	}

	public final int getEntryCount() {
		return source.loadQueue.size();
	}

	/**
	 * Returns a GeoDataset for the specified file in the archive, or null if the state of the source is not 0.
	 * The caller is required to destroy the returned GeoDataset using .close();
	 * @param name Name of the entry in the archive
	 */
	public final GeoDataset openEntry(String name) {

		if (source.getState() != 0)
			return null;

		String path = source.prefixedName(name);
		String timestamp = source.prefixedName(name + "_timestamp");
		// Runs before the dataset is built, so the cache settings hold the entry's path and
		// timestamp when it opens.
		GeoDataset.writeIfChanged(settings, name, path, timestamp, sourceName);
		GeoDataset node = new GeoDataset(name, source, registry);

		node.setOwner(this);
		node.open();
		openFiles.addElement(node);
		return node;
	}

	final void removeEntry(final GeoDataset file) {
		openFiles.removeElement(file);
	}
}
