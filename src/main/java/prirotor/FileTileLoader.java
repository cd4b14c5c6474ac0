/*
 * Loads map datasets and tiles from files under a base directory, read through a cached file
 * storage, and optionally wraps each stream in a keyed reader. The constructor turns the name into
 * a file URI and derives the base directory from it. getSource refills the load queue from the
 * directory listing and returns the version text. getRoot and loadJob open files through openFile,
 * which remembers confirmed paths and refuses any path that has a matching ".tmp" file. Dynamic
 * requests are rejected.
 */
package prirotor;

import unnamed.FileStorage;
import unnamed.FileSystemCache;
import com.mivalor.debug.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import prirotor.io.InputStreamSource;
import prirotor.io.KeyedStreamReader;
import prirotor.config.LoadListener;

final class FileTileLoader extends prirotor.TileLoader {
	private static final Logger log2 = Logger.get("prirotor.TileLoader");
	/**
	 * Maps each confirmed path to itself, so the value lookup done by contains in openFile matches
	 * the key.
	 */
	private final Hashtable knownPaths;
	private final FileStorage fileSystem;
	private final String key;

	public FileTileLoader(String name, String key, long cacheSizeBytes) throws DataException {
		super(name, removeRoot(FileTileLoader.toFileUri(name), FileTileLoader.toFileUri(name).endsWith("/")? FileTileLoader.toFileUri(name).length() - 1 : FileTileLoader.toFileUri(name).length()));

		this.knownPaths = new Hashtable();
		this.fileSystem = FileSystemCache.open(FileSystemCache.getRootPath(FileTileLoader.toFileUri(name)), cacheSizeBytes);
		// A key is used only if its first character has code 76, and then without that character;
		// otherwise streams are read unkeyed.
		this.key = key != null && key.length() > 0 && key.charAt(0) == 76? key.substring(1) : null;
	}

	public FileTileLoader(String name, String key) throws DataException {
		this(name, key, 0L);
	}

	// Strips the file system root (searched after the "file:///" prefix) from the uri, up to the given end index.
	private static String removeRoot(String uri, int end) {
		String root = FileSystemCache.getRootPath(uri);

		return uri.substring(uri.indexOf(root, 8) + root.length(), end);
	}

	private static String toFileUri(String name) {
		String file = name.replace('\\', '/');

		return file.startsWith("file:///")? file : "file:///" + file;
	}

	@Override
	public final String getSource() throws DataException {
		try {
			// Same Vector as loadQueue, so clearing loadQueue also empties datasets before it is
			// refilled.
			Vector datasets = this.loadQueue;

			this.loadQueue.setSize(0);

			Vector entries = new Vector();

			this.fileSystem.list(this.baseName, "*", false, entries, null);

			for(int i = 0; i < entries.size(); ++i) {
				String dataset = entries.elementAt(i).toString();
				// The entry name is joined directly to "1.rlib", so the added dataset name drops
				// the entry's last character.
				String file = this.baseName + "/" + dataset + "1.rlib";

				if(this.fileSystem.exists(file)) {
					datasets.addElement(dataset.substring(0, dataset.length() - 1));
				}
			}

			this.state = 0;
			this.buffer.setLength(0);
			// Despite its name, nextJob only returns the version text, or "" when the file is
			// absent or unreadable.
			return this.nextJob();
		} catch (IOException ex) {
			this.state = 2;
			this.buffer.setLength(0);
			this.buffer.append(ex.getMessage());
			throw new DataException("Failed to open " + this.getName() + ": " + this.buffer);
		} catch (Throwable ex) {
			this.state = 2;
			this.buffer.setLength(0);
			this.buffer.append(ex.getMessage());
			throw new DataException("Failed to open " + this.getName() + ": " + this.buffer);
		}
	}

	private String nextJob() {
		try {
			String versionFile = this.baseName + "/version";

			if(this.fileSystem.exists(versionFile)) {
				return this.fileSystem.readText(versionFile);
			}
		} catch (IOException ex) {
			log2.error("failed to read database version", ex);
		}

		return "";
	}

	@Override
	public final void getRoot(prirotor.GeoDataset target) {
		try {
			String datasetName = target.getName();
			InputStream in = this.openFile(this.baseName + "/" + datasetName + "/1.rlib");

			try {
				target.loadDataset(this.key == null ? new InputStreamSource(in) : new KeyedStreamReader(in, datasetName, 1, 0, this.key));
			} finally {
				// Closed after loading, so the target must read everything it needs inside
				// loadDataset.
				in.close();
			}

		} catch (Throwable ex) {
			log2.error("getRoot failed: " + ex.getMessage());
			// Failures are reported to the target rather than thrown.
			target.failLoad(ex.getMessage());
		}
	}

	@Override
	public final void requestData(prirotor.GeoDataset target, String[] names, String[] tiles, Object priority, LoadListener listener) throws DataException {
		throw new DataException("loadDynamicData not implemented for file based access");
	}

	@Override
	protected final void loadJob(LoadRequest in) throws IOException, DataException {
		InputStream stream;

		try {
			switch(in.state) {
			case 2:
				String type = in.source.getOwner().getName();
				String file = in.tileX + ".rlib";
				String path = this.baseName + "/" + type + "/" + file;

				try {
					stream = this.openFile(path);

					try {
						// tileY is used as a byte offset into the tileX file.
						stream.skip(in.tileY);

						this.loadTile(in, this.key == null ? new InputStreamSource(stream) : new KeyedStreamReader(stream, type, in.tileX, in.tileY, this.key));
					} finally {
						stream.close();
					}

					return;
				} catch (IOException ex) {
					// An unreadable or missing tile is passed on as a null source without logging;
					// other exceptions are logged first.
					this.loadTile(in, null);
					return;
				} catch (Exception ex) {
					log2.error("error when reading " + path, ex);
					this.loadTile(in, null);
					return;
				}
			case 3:
				// Caught below, which marks the request as state 5 and closes its input.
				throw new DataException("Unexpected job status: " + in.state);
			default:
			}
		} catch (Throwable ex) {
			in.state = 5;

			if(in.input != null) {
				in.input.close();
				in.input = null;
			}

			log2.error("TileLoader", ex);
		}

	}

	private InputStream openFile(String file) throws IOException {
		try {
			if(!this.knownPaths.contains(file)) {
				String tmpFile = file + ".tmp";

				// A pending ".tmp" companion makes the file count as not found, even if the file
				// itself exists.
				if(this.fileSystem.exists(tmpFile)) {
					throw new IOException("File not found: " + file);
				}

				if(this.fileSystem.exists(file)) {
					this.knownPaths.put(file, file);
				}
			}

			return this.fileSystem.openInput(file);
		} catch (IOException ex) {
			// Dropping the path forces the existence checks to run again on the next open.
			this.knownPaths.remove(file);
			throw ex;
		}
	}

	@Override
	public final void release(prirotor.GeoDataset target) {
	}

	@Override
	public final boolean isAvailable() {
		return false;
	}
}
