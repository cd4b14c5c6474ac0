package prirotor;

import com.mivalor.debug.Logger;
import prirotor.config.LoadListener;
import prirotor.config.ObjectList;
import prirotor.io.BitReader;
import prirotor.io.StreamSource;
import prirotor.listener.Handler2;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Geo dataset class to read the content of a geo dataset.
 * <p>
 * Objects of a certain class within a certain area are retrieved with
 * getIterator(). While data is still being loaded an iterator may only hold a
 * subset of the requested objects; getIterator() waits until the iterator is
 * complete for the requested level.
 */
@SuppressWarnings("rawtypes")
public final class GeoDataset {

	private static final Logger log = Logger.get("prirotor.GeoDataset");

	private final String name;
	private String label;
	private ArchiveLoader owner;
	private final TileLoader tileLoader;

	private short version;
	private short subVersion;
	private int capabilities;

	private final ClusterCache usage;
	private Cluster rootCluster; // the root cluster of the dataset (Index node
									// or simple Tile)
	/** cluster waiting to be attached to the root of a remote dataset */
	private Cluster pendingRoot;
	private double scale;

	private short coordSystemClass = 44;

	private short metaDataClass = 41;

	private final Object lock = new Object();

	/** list of all classes of the dataset */
	final ObjectList classes = new ObjectList();
	/*
	 * Global table of classes shared between datasets, keyed by class name.
	 */
	private static Hashtable classTable;
	private int cacheSize = 20;
	private boolean lazyLoad = true;
	private short loadState = 1;
	private String statusMessage = "";
	private boolean forceLoad = false;

	/*
	 * features of indexnode accessible only after load:
	 */
	private int zoom = 0;
	private int levelLimit = 0;
	private int dimensions = 2;
	private int[] scaleNumerators = { 1, 1 };
	private int[] scaleDenominators = { 200000, 200000 };
	private boolean closed = false;
	private byte encoding = 3;

	short subtileInfoClass = 24;

	short datasetInfoClass = 47;

	short datasetInfoItemClass = 0;

	/** class whose record resets a tile's coordinate offsets; 0x7fff = none */
	short heightKind = 0x7fff;

	private int reservedCount = 0;

	/**
	 * Creates a geodataset object to read the content of a dataset.
	 * GeoDatabase.init() must have been called before.
	 * 
	 * @param filename
	 *            The name of the dataset.
	 * @param loader
	 *            Loader implementation.
	 * @param uc
	 *            The cluster cache.
	 */
	protected GeoDataset(String filename, TileLoader loader, ClusterCache uc) {
		// Fails fast when the shared class table was never created, because readClasses() looks up
		// and stores classes in it without a null check.
		if (classTable == null)
			throw new RuntimeException(
					"GeoDataset not initialized - make sure GeoDatabase.init() is called before using GeoDataset.");
		this.tileLoader = loader;
		this.name = filename;
		capabilities = 0;
		this.usage = uc;
	}

	/**
	 * Replaces the shared table, so classes cached by earlier datasets are no longer reused after
	 * this call.
	 */
	static void initClassTable() {
		classTable = new Hashtable();
	}

	/**
	 * Gets the name of the dataset. That is also the identifier for the dataset.
	 * 
	 * @return The name of the dataset.
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Gets the ArchiveLoader object that is responsible for managing this
	 * dataset.
	 * 
	 * @return The ArchiveLoader instance.
	 * @see prirotor.ArchiveLoader
	 */
	public final ArchiveLoader getOwner() {
		return owner;
	}

	final Cluster getRootCluster() {
		return rootCluster;
	}

	final GeoStep createStep() {
		// Dynamic datasets get a BlockEncoder and all others an EdgeWalker; the choice rests only
		// on the capability bit tested by isDynamic().
		return isDynamic() ? new BlockEncoder() : new EdgeWalker();
	}

	final void failLoad(String message) {
		synchronized (lock) {
			loadState = 2;
			statusMessage = message;
			// Without this notify, a caller blocked in requestRoot() would wait for ever after a
			// failed load.
			lock.notifyAll(); // let waiting callers return
		}
	}

	/**
	 * Reads a 12-byte header (32-bit magic, 32-bit capability flags, 16-bit version, 16-bit
	 * sub-version), then loads the root cluster. Every path ends in a notify so that open()
	 * returns.
	 */
	final void loadDataset(StreamSource in) {
		try {
			BitReader reader = new BitReader();
			in.readInto(reader, 12);
			int magic = reader.readBits(32);
			if (magic != 0x65766172) {
				throw new DataException("Not a valid RAVE file!");
			}
			this.capabilities = reader.readBits(32);
			this.version = (short) reader.readBits(16);
			this.subVersion = (short) reader.readBits(16);
			int i = 0;
			// An odd version above 1 is lowered by one before the range check, so 5 is checked as
			// 4 and 3 as 2; only 1 to 4 after this step are accepted.
			if (this.version > 1 && this.version / 2 * 2 != this.version)
				i = 1;
			int j = this.version;
			if (i != 0)
				j--;
			if (j > 0 && j <= 4 && this.subVersion >= 0) {
				if (rootCluster == null)
					rootCluster = isDynamic() ? IndexNode.createRoot(this)
							: SimpleTile.create(this);
				try {
					// create root
					rootCluster.load(this, in);
					// The scale is the mean cell size over all dimensions; with the defaults (two
					// dimensions, each 1/200000) it is 0.000005.
					double d = 0;
					for (i = 0; i < getDimensions(); i++)
						d += getCellSize(i);
					d /= getDimensions();
					this.scale = d;
					loadState = 0;
				} catch (DataException e) {
					log.error("root cluster setup failed: " + e.getMessage());
					failLoad(e.getMessage());
				}
			} else
				throw new DataException(
						"Can not read this dataset version! Please upgrade to a newer version of the PriroTor Reader component.");
		} catch (DataException e) {
			failLoad(e.getMessage());
		} finally {
			// notify open()
			synchronized (lock) {
				// Runs on success too, so a waiter in requestRoot() is released whether loadState
				// ends as 0 or 2.
				lock.notifyAll();
			}
		}
	}

	/**
	 * Waits until the root of the dataset is loaded. After that you can create
	 * {@link GeoCursor}s on the dataset to iterate over features.
	 * 
	 * @throws IllegalArgumentException
	 *             when the dataset can not be opened
	 */
	final void open() {
		// A nonzero state means the load failed, and statusMessage then holds the reason given to
		// failLoad().
		int rc = requestRoot();
		if (rc != 0) {
			log.error("Can not open dataset " + name + ". " + statusMessage);
			throw new IllegalArgumentException("Can not open dataset " + name
					+ ". " + statusMessage);
		} else {
			// A simple tile builds its mesh right away; any other root turns lazy loading off
			// instead.
			if (rootCluster instanceof SimpleTile)
				((SimpleTile) rootCluster).buildMesh();
			else
				lazyLoad = false;
		}
	}

	private int requestRoot() {
		synchronized (lock) {
			// The state is set to loading before getRoot() is called, so a load that finishes
			// inside that call is not taken for still pending.
			loadState = 1;
			tileLoader.getRoot(this);
			// Waits only if the state is still 1. The wait is not repeated in a loop, so an
			// interrupt returns the state as it stands, possibly still 1.
			if (loadState == 1) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					log.error(
							"Interrupted while waiting for tileLoader.getRoot()",
							e);
				}
			}
			return loadState;
		}
	}

	/**
	 * Returns the class descriptor for a class id.
	 * 
	 * @param classId
	 *            The id of the class
	 * @return the class descriptor
	 * @throws IndexOutOfBoundsException
	 *             when there is no class with that id
	 */
	public final TypeDescriptor getClassById(short classId)
			throws IndexOutOfBoundsException {
		// Non-negative ids index this dataset's class list, and negative ids are looked up in
		// TypeRegistry.
		if (classId >= 0)
			return (TypeDescriptor) classes.get(classId);
		else {
			TypeDescriptor ret = TypeRegistry.typeByCode(classId);
			if (ret != null)
				return ret;
		}
		throw new IndexOutOfBoundsException();
	}

	/**
	 * Returns the class descriptor for a class name.
	 * 
	 * @param className
	 *            The name of the class
	 * @return the class descriptor
	 * @throws IllegalArgumentException
	 *             when there is no class with that name
	 */
	public final TypeDescriptor getClassByName(String className)
			throws IllegalArgumentException {
		TypeDescriptor type = findClass(className);
		if (type == null) {
			String msg = className;
			throw new IllegalArgumentException(msg);
		}

		return type;
	}

	private short getClassId(String className) throws DataException {
		TypeDescriptor type = getClassByName(className);
		if (type == null) {
			throw new DataException("Unknown class name " + className);
		}

		return type.getKind();
	}

	/**
	 * Builds the class list in record order, so a class's index equals its id. For simple-tile
	 * roots, ids 0 to 47 are shared through classTable, and slots are assigned once the list is
	 * complete.
	 */
	final void readClasses(ClusterData dc) throws DataException {
		for (int i = 0; i < dc.getCount(); ++i) {
			// records are numbered from 1, class ids from 0
			int rec = i + 1;
			String ccname = dc.createCursor(rec, 0, this.rootCluster).getString();
			TypeDescriptor c = null;
			boolean useTable = false;
			// Only the first 48 classes of simple-tile datasets are cached across datasets.
			if (i <= 47 && (rootCluster instanceof SimpleTile)) {
				c = (TypeDescriptor) classTable.get(ccname);
				/*
				 * a cached DatasetInfo or MetaData class is only reused when
				 * its member count matches the one in this dataset.
				 */
				if (c != null
						&& (i == this.datasetInfoClass || i == this.metaDataClass)) {
					int mcount = dc.createCursor(rec, 3, this.rootCluster)
							.getLength();
					short member = c.getBaseIndex();
					int walker = 0;
					// Counts members by walking from the base index until the end marker 32767.
					while (member != 32767) {
						member = c.nextMemberIndex(member);
						walker++;
					}
					if (mcount != walker)
						c = null;
				}
				if (c != null) {
					this.classes.add(c);
				}
				// Set even when a cached class was found, but only used in the branch that builds
				// a new class, so a rebuilt class replaces the stale cache entry.
				useTable = true;
			}
			if (c == null) {
				c = new TypeDescriptor(ccname, (short) i);
				this.classes.add(c);
				short base = dc.createCursor(rec, 2, this.rootCluster).getShort();
				// A base id of 0 means the class has no parent. A parent must come earlier in the
				// list, or getClassById fails.
				if (base != 0)
					c.inheritFrom(getClassById(base));
				DataObject f = dc.createCursor(rec, 3, this.rootCluster);
				int numFields = f.getLength();
				for (int y = 0; y < numFields; ++y) {
					DataObject ff = f.getChild(y);
					boolean isPointer = ff.getIndexed(3).getByte() == 1;
					String fn = ff.getIndexed(0).getString();
					short ft = ff.getIndexed(2).getShort();
					// version 5 stores the field types xor-ed with 0x153
					if (version == 5)
						ft = (short) (ft ^ 0x153);
					TypeDescriptor tftd = getClassById(ft);

					if (isPointer) {
						// A pointer to the type of kind -15 has the members of registry type -25
						// copied in, rather than being stored as a pointer.
						if (tftd.getKind() == -15)
							c.copyMembers(fn,
									TypeRegistry
											.typeByCode((short) -25));
						else
							c.addPointer(fn, tftd);
					} else {
						c.copyMembers(fn, tftd);
					}
				}
				DataObject childNameRR = dc.createCursor(rec, 8, this.rootCluster);
				int numChildName = childNameRR.getLength();
				for (int j = 0; j < numChildName; j++) {
					String childName = childNameRR.getChild(j).getString();
					c.addName(childName);
				}
				if (useTable) {
					classTable.put(ccname, c);
				}
			}
		}
		dc.release();

		// Slots are assigned from fixed class ids: 1, 3 and 6 directly, and classes from 7 onward
		// by whether they derive from 7, 8 or 10.
		if (rootCluster instanceof SimpleTile) {
			getClassById((short) 1).setSlot((short) 1);
			getClassById((short) 3).setSlot((short) 2);
			getClassById((short) 6).setSlot((short) 3);

			for (int y = 7; y < classes.size(); ++y) {
				if (((TypeDescriptor) classes.get(y))
						.isSubtypeOf((short) 7))
					((TypeDescriptor) classes.get(y)).setSlot((short) 4);
				else if (((TypeDescriptor) classes.get(y))
						.isSubtypeOf((short) 8))
					((TypeDescriptor) classes.get(y)).setSlot((short) 5);
				else if (((TypeDescriptor) classes.get(y))
						.isSubtypeOf((short) 10))
					((TypeDescriptor) classes.get(y)).setSlot((short) 6);
			}
		} else if (rootCluster instanceof IndexNode) {
			// Throws DataException if the dataset defines no DatasetInfoItem class, which
			// index-node datasets need.
			datasetInfoItemClass = getClassId("DatasetInfoItem");
			TypeDescriptor tmp = findClass("CoordinateSystem");
			// 0x7fff is used as "no such class" and matches no real class kind.
			coordSystemClass = (tmp == null) ? (short) 0x7fff : tmp.getKind();
			tmp = findClass("MetaData");
			metaDataClass = (tmp == null) ? (short) 0x7fff : tmp.getKind();
			tmp = findClass("DatasetInfo");
			datasetInfoClass = (tmp == null) ? datasetInfoItemClass : tmp
					.getKind();
			tmp = findClass("SubtileInfo");
			if (tmp != null)
				subtileInfoClass = tmp.getKind();
			short cc2 = 32767;
			short cc2p = 32767;
			short cc2r = 32767;
			for (int y = 0, g = classes.size(); y < g; ++y) {
				TypeDescriptor t = (TypeDescriptor) classes.get(y);
				if (t.getName().equals("Coord2")) {
					cc2 = t.getKind();
				} else if (t.getName().equals("Coord2Path")) {
					cc2p = t.getKind();
				} else if (t.getName().equals("Coord2Ring")) {
					cc2r = t.getKind();
				}
			}
			// Each class gets the slot of its first member typed Coord2, Coord2Path or Coord2Ring,
			// and that member's offset is recorded. The loop stops at the first match.
			for (int i = 0, g = classes.size(); i < g; ++i) {
				TypeDescriptor type = (TypeDescriptor) classes.get(i);
				for (short field = type.getBaseIndex(); field != 0x7fff; field = type
						.nextMemberIndex(field)) {
					short ft = type.getMemberType(field).getKind();
					if (ft == cc2) {
						type.setSlot((short) 7);
					} else if (ft == cc2p) {
						type.setSlot((short) 8);
					} else if (ft == cc2r) {
						type.setSlot((short) 9);
					} else {
						continue;
					}
					// slot to offset mapping
					type.setFieldOffset(field);
					break;
				}
			}
		}
	}

	final boolean isCompressed() {
		return (this.capabilities & 65536) != 0;
	}

	/**
	 * Is this dataset made for dynamic data?
	 * 
	 * @return true when the dataset is for dynamic data.
	 */
	public final boolean isDynamic() {
		return (this.capabilities & 33554432) != 0;
	}

	/**
	 * Determines if the dataset is a remote dataset.
	 * 
	 * @return true when it is remote.
	 */
	public final boolean isRemote() {
		return (this.capabilities & 67108864) != 0;
	}

	/**
	 * Requests dynamic data for a remote dataset made for dynamic data. The
	 * current first child of the root cluster is removed before.
	 */
	public final void loadDynamicData(String[] strArr, String[] strArr1,
			Object result, LoadListener handler) throws DataException {
		if (isRemote() && tileLoader.isAvailable()) {
			// Only child 0 is removed; the new data comes in later through setPendingRoot() and
			// applyPendingRoot().
			Cluster tile = rootCluster.getChildAt((short) 0);
			if (tile != null)
				rootCluster.removeChild(tile);
			tileLoader.requestData(this, strArr, strArr1, result, handler);
			return;
		}
		throw new DataException(
				"Loading dynamic data only possible for remote datasets made for dynamic data, "
						+ name);
	}

	final synchronized void setPendingRoot(Cluster root) {
		pendingRoot = root;
	}

	/**
	 * Synchronized with setPendingRoot() so a root handed over by the loader is attached only
	 * once.
	 */
	private synchronized void applyPendingRoot() {
		if (pendingRoot == null)
			return;
		((IndexNode) rootCluster).attachChild(pendingRoot, 0, null);
		pendingRoot = null;
	}

	/**
	 * Returns the zoom index of this dataset.
	 */
	public final int getZoom() {
		return zoom;
	}

	final short getNextClassId() {
		// New class ids start directly after the DatasetInfo class id.
		return (short) (datasetInfoClass + 1);
	}

	final void setLevelInfo(int dimensions, int levelLimit,
			int[] scaleNumerators, int[] scaleDenominators, String label,
			int zoom) {
		this.label = label;
		this.dimensions = dimensions;
		this.levelLimit = levelLimit;
		this.scaleNumerators = scaleNumerators;
		this.scaleDenominators = scaleDenominators;
		this.zoom = zoom;
	}

	public static void writeIfChanged(Handler2 storage, String cdnRootDir,
			String deploymentPath, String deploymentId, String newVersion) {
		byte[] versionData = storage.loadBytes(deploymentId);
		// Compares the stored version without regard to case. On a change, the deployment path is
		// deleted before the new version is written; I/O errors are ignored.
		if (versionData == null
				|| !new String(versionData).equalsIgnoreCase(newVersion)) {
			try {
				storage.onDelete(deploymentPath);
				storage.onWrite(deploymentId,
						(byte) 0, newVersion.getBytes());
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Classes of this dataset take precedence over registry types with the same name.
	 */
	private TypeDescriptor findClass(String name) {
		for (int i = 0; i < classes.size(); ++i)
			if (classes.get(i) != null
					&& ((TypeDescriptor) classes.get(i)).getName().equals(name))
				return (TypeDescriptor) classes.get(i);
		return TypeRegistry.findType(name);
	}

	final int getLevelCount() {
		return levelLimit;
	}

	/** Returns the number of dimensions configured in this dataset. */
	public final int getDimensions() {
		return dimensions;
	}

	/**
	 * Returns an iterator for all Geofeatures of class "className" in a certain
	 * bounding box.<br>
	 * The method waits until the returned iterator is complete for the given
	 * level (iterator.isComplete(level) == true).
	 * 
	 * @param name
	 *            The class name of the objects.
	 * @param min
	 *            The lower bound of the search bounding box.
	 * @param max
	 *            The upper bound of the search bounding box.
	 * @param level
	 *            The level of the features to be fetched.
	 * @return A {@link GeoCursor} object.
	 */
	public final GeoCursor getIterator(String name, int[] min, int[] max,
			int level) throws DataException {
		// One QueryState is reused over all polls so that progress carries over from one attempt
		// to the next.
		QueryState qs = new QueryState();
		int maxLevel = 0;
		int retries = 0;
		int sleeptime = 5;
		while (true) {
			GeoCursor rez = getIteratorWithState(name, min, max, level, qs);
			if (rez.isComplete(level))
				return rez;
			int qFirstLevel = ((TableHolder) rez).getQuery().getFirstLevel();
			// Deeper progress resets the time budget, so the timeout applies only while no
			// progress is made.
			if (qFirstLevel > maxLevel) {
				maxLevel = qFirstLevel;
				retries = 0;
			}
			// The retry counter adds up sleep time in milliseconds, so this gives up after roughly
			// 20 seconds without progress.
			if (retries > 20000)
				throw new DataException("Timeout in getIterator (level="
						+ rez.getLevel() + ")");
			if (closed)
				throw new DataException("Dataset closed");
			try {
				Thread.sleep(sleeptime);
				retries += sleeptime;
				// Polling starts at 5 ms and goes to 50 ms once more than 50 ms have been spent.
				if (retries > 50)
					sleeptime = 50;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns an iterator for all Geofeatures of class "className" in a certain
	 * bounding box, holding the objects loaded so far.
	 * 
	 * @param name
	 *            The class name of the objects.
	 * @param min
	 *            The lower bound of the search bounding box.
	 * @param max
	 *            The upper bound of the search bounding box.
	 * @param level
	 *            The level of the features to be fetched.
	 * @param qs
	 *            The query state shared between calls, or null.
	 * @return A {@link GeoCursor} object.
	 */
	public final GeoCursor getIteratorWithState(String name, int[] min,
			int[] max, int level, QueryState qs) throws DataException {
		short classId = getClassId(name);
		if (qs == null)
			qs = new QueryState();
		// Lazy or dynamic datasets use the class depth as the data level; a fully loaded static
		// dataset uses levelLimit.
		int dataLevel = !lazyLoad && !isDynamic() ? levelLimit
				: ((TypeDescriptor) classes.get(classId)).getDepth();
		/* dynamic datasets are queried no deeper than the data level */
		int lookFor = (isDynamic() && level > dataLevel) ? dataLevel : level;
		// When forceLoad is set or the dataset is remote, queryAll is skipped and the data counts
		// as all loaded.
		boolean allLoaded = forceLoad || isRemote() || ((IndexNode) rootCluster).
				queryAll(lookFor, min, max, qs);
		if (isRemote())
			applyPendingRoot();
		ObjectList objectList = new ObjectList();
		int[] percent = new int[1];
		boolean contain = EdgeMath.overlaps(min, max,
				((IndexNode) rootCluster).getMinBounds(),
				((IndexNode) rootCluster).getMaxBounds());
		int lbl = lookFor;
		if (lookFor <= dataLevel && contain) {
			int oldSize = usage.getEntryCount();
			((IndexNode) rootCluster).computeProgress(objectList, lookFor, min,
					max, cacheSize, usage, percent);
			if (objectList.size() != 0 && (!allLoaded || !isDynamic()))
				lbl = ((IndexNode) objectList.get(0)).getLevel();
			else
				lbl = level;
			if (!isRemote()) {
				allLoaded = allLoaded || percent[0] == 100;
				/*
				 * Trim the cache in proportion to the entries added by this
				 * query.
				 */
				float fac = 1 << (lbl - lookFor);
				usage.trim((int) (fac * 1.2f * (usage.getEntryCount() - oldSize)));
			}
		}
		// The reported level is never below the requested level.
		if (lbl < level)
			lbl = level;
		return new TableHolder(objectList, classId, lbl, this,
				min, max, allLoaded, lazyLoad);
	}

	/**
	 * Returns the size of a cell on the given dimension (in units per cell).
	 * 
	 * @param dimension
	 *            The dimension
	 * @exception <code>IndexOutOfBoundsException</code> when the dimension is
	 *            illegal
	 */
	public final double getCellSize(int dimension)
			throws IndexOutOfBoundsException {
		// Throws IndexOutOfBoundsException for a dimension at or beyond the array length.
		return scaleNumerators[dimension]
				/ (double) scaleDenominators[dimension];
	}

	/** Returns the level number for a given scale. */
	public final int getLevelForScale(double value) {
		// Returns the smallest i with (value / scale) >> i at most 1, roughly log2 of the ratio.
		// Example: a ratio of 8 gives 3, and a ratio of 1 or less gives 0.
		int s = (int) (value / scale);
		int i = 0;
		for (; i < 32; i++)
			if (s >> i <= 1)
				break;
		return i;
	}

	/**
	 * Returns the number of levels stored in this dataset.
	 */
	public final int getLevels() {
		return levelLimit;
	}

	/**
	 * Forces all objects to be loaded. By default this is not set.
	 */
	public final void setForceLoad(boolean force) {
		forceLoad = force;
	}

	/**
	 * Closes the current opened file.
	 */
	public final void close() {
		// Gives back the capacity reserved by setReservedCount() before the cache entries are
		// dropped.
		if (reservedCount > 0)
			usage.setCapacity(usage.getCapacity() - reservedCount);
		unregister(false);
		closed = true;
		owner.removeEntry(this);
	}

	final void setOwner(ArchiveLoader owner) {
		this.owner = owner;
	}

	final TileLoader getTileLoader() {
		return tileLoader;
	}

	final ClusterCache getUsage() {
		return usage;
	}

	public final void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}

	public final void setLazyLoad(boolean lazyLoad) {
		this.lazyLoad = lazyLoad && !isDynamic();
	}

	/** Returns the point encoding for this dataset */
	public final byte getEncoding() {
		return encoding;
	}

	/**
	 * Unregisters the dataset, i.e. the GeoDataset is removed from the usage
	 * table and optionally released by the tile loader.
	 * 
	 * @param removeFromList
	 *            Whether the tile loader should release the dataset as well.
	 */
	public final void unregister(boolean removeFromList) {
		usage.removeByLoader(this);
		if (!removeFromList)
			return;
		tileLoader.release(this);
	}

	public final void setReservedCount(int count) {
		// Only the change from the previous reservation is applied, so calling this again with the
		// same count leaves the capacity unchanged.
		usage.setCapacity(usage.getCapacity() + count - reservedCount);
		reservedCount = count;
	}

}
