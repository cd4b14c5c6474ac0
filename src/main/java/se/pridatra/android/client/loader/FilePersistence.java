/*
 * Implements FileStore on Android. Numbered blocks go to app-private internal files named
 * STORAGE_<id>, and path-based files live under the app's external files directory, whose absolute
 * path is kept in basePath. The constructor registers a receiver for media mount, unmount and
 * removal broadcasts, and each broadcast reruns updateStorageState to reset available, writable
 * and basePath. Path-based methods join basePath and the caller's path by plain string
 * concatenation. getAbsolutePath gives no trailing separator, so a caller's path should begin with
 * one, and isAvailable should be checked first. Most methods catch failures, log them and return
 * null, 0, false or an empty result instead of throwing.
 */
package se.pridatra.android.client.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import se.pridatra.core.AppCore;
import se.pridatra.android.client.config.AppConfig;
import se.pridatra.support.FileStore;

public class FilePersistence implements FileStore {

	private static final String[] SEARCH_PATHS = new String[] {
			"sdcard/external_sd/",
			"sdcard/sd/",
			"sdcard",
			"sdcard/",
			"e:",
			"e:/",
			"e:/other/",
			"mmc",
			"mmc/" };

	/**
	 * Operation codes for updateTimestamp; only READ changes anything there.
	 */
	static final int READ = 0;
	static final int WRITE = 1;

	/**
	 * Kept in a field so that unregisterMediaReceiver can remove the same instance that was
	 * registered.
	 */
	BroadcastReceiver mediaReceiver;

	/**
	 * Set only by updateStorageState; isAvailable reads basePath instead, which is non-null in
	 * exactly the same cases.
	 */
	boolean available = false;

	boolean writable = false;

	// Lock object shared with callers
	public Object lock = new Object();

	/**
	 * The base path that all files are located under.
	 */
	protected String basePath = null;

	/**
	 * Context used for file access
	 */
	private Context context;

	/**
	 * Registers the media receiver at once, so the storage fields are valid as soon as
	 * construction returns.
	 */
	public FilePersistence(Context context) {
		this.context = context;
		registerMediaReceiver();
	}

	/**
	 * Each call replaces the mediaReceiver field, so unregisterMediaReceiver removes only the
	 * receiver from the latest call.
	 */
	public void registerMediaReceiver() {
		mediaReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (AppConfig.debug) {
					Log.d("AndroidPersistence",
							"Storage: " + intent.getData());
				}
				updateStorageState();
			}
		};

		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		iFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		iFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry a file: URI for the mount point. An IntentFilter with no data
		// scheme only matches intents without data, so without this line none of these actions
		// would be delivered.
		iFilter.addDataScheme("file");
		context.registerReceiver(mediaReceiver, iFilter);

		// No broadcast reports the state that already exists at registration, so the fields are
		// synced once here.
		updateStorageState();
	}

	public void unregisterMediaReceiver() {
		context.unregisterReceiver(mediaReceiver);
	}

	/**
	 * Mounted read-write sets both flags. Mounted read-only, for example, gives available true and
	 * writable false. Any other state, or a null external files directory, clears both flags and
	 * sets basePath to null.
	 */
	public void updateStorageState() {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)
				&& context.getExternalFilesDir(null) != null) {
			// We can read and write the media
			writable = true;
			available = true;
			basePath = context.getExternalFilesDir(null).getAbsolutePath();
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)
				&& context.getExternalFilesDir(null) != null) {
			// We can only read the media
			available = true;
			writable = false;
			basePath = context.getExternalFilesDir(null).getAbsolutePath();
		}
		else {
			// Something else is wrong. It may be one of many other states, but all we need
			// to know is we can neither read nor write
			writable = false;
			available = false;
			basePath = null;
		}
	}

	/**
	 * Stores settings
	 */
	@Override
	public void writeBlock(int id, byte[] b, boolean skipRecordStoreSelection) {
		if (AppConfig.debug) {
			Log.d("AndroidPersistence", "setSettings "+id);
		}

		FileOutputStream fos;
		try {
			fos = context.openFileOutput("STORAGE_" + id, Context.MODE_PRIVATE);
			fos.write(b);
			fos.close();
		} catch (FileNotFoundException e) {
			Log.e("AndroidPersistence", "Could not write file for storage", e);
		} catch (IOException e) {
			Log.e("AndroidPersistence",
					"IOException while writing settings with id: + id", e);
		}
	}

	/**
	 * Retrieves stored settings
	 */
	@Override
	public byte[] readBlock(int id) {
		FileInputStream fis;
		DataInputStream dis;

		try {
			fis = context.openFileInput("STORAGE_" + id);
			dis = new DataInputStream(fis);

			byte[] buffer = new byte[(int) fis.getChannel().size()];
			dis.readFully(buffer);
			dis.close();
			return buffer;

		} catch (FileNotFoundException e) {
			Log.e("AndroidPersistence", "File not found: STORAGE_" + id, e);
		} catch (IOException e) {
			Log.e("AndroidPersistence", "IOException while reading: STORAGE_"
					+ id, e);
		}
		return null;
	}

	/**
	 * Does nothing here; directories are made by createDirectory.
	 */
	@Override
	public void prepareDirectory(String directoryPath) throws IOException {

	}

	@Override
	public void createDirectory(String directoryPath) throws IOException {
		try {
			File makedir = new File(resolvePath(basePath + directoryPath));
			makedir.mkdirs();
		} catch (Exception e) {
			Log.e("AndroidPersistence", "createPath: Failed to free storage space ", e);
		}
	}

	@Override
	public long deleteFiles(String directoryPath, String fileExt, boolean updateRecords) {
		long deletedcnt = 0;
		long deletedsize = 0;

		try {
			File fDir = new File(resolvePath(basePath + directoryPath));

			File moved = null;

			// When the pattern is "*" the directory is first moved aside and
			// an empty one is created in its place
			if ("*".equals(fileExt)) {
				moved = new File(resolvePath(basePath + "old_" + directoryPath));
				if (fDir.renameTo(moved)) {
					fDir.mkdir();
				}
			}
			
			Long[] result = deleteMatchingFiles(moved != null ? moved : fDir,
					fileExt);

			// A null result means the listing failed, so both counters stay 0.
			if (result != null) {
				deletedcnt = result[0].longValue();
				deletedsize = result[1].longValue();
			}

			// delete the moved directory
			if (("*".equals(fileExt)) && (moved != null) && moved.exists()) {
				// File.delete removes a directory only when it is empty, so the moved directory
				// stays if it still holds subdirectories.
				moved.delete();
			}
		} catch (Exception e) {
			Log.e("AndroidPersistence", "deleteFiles: Failed to free storage space ", e);
		}

		// Adjust the stored counters for the deleted files
		if (updateRecords) {
			AppCore.getInstance().locationSettings.downloadCount -= deletedcnt;
			AppCore.getInstance().locationSettings.lastDownloadTime -= deletedsize;
		}

		return deletedsize;
	}

	@Override
	public void deleteFile(String filename) throws IOException {
		try {
			File deldir = new File(resolvePath(basePath + filename));
			deldir.delete();
		} catch (Exception e) {
			Log.e("AndroidPersistence", "deleteFile: Failed to free storage space " + basePath + filename, e);
		}
	}

	/**
	 * Unlike the other methods, this one takes a full path without basePath. It works depth-first
	 * because File.delete cannot remove a non-empty directory. For a/b/c.txt, c.txt goes first,
	 * then b, then a's own files, then a.
	 */
	public void deleteDirectory(String filename) {
		try {
			File newDir = new File(resolvePath(filename));
			if (newDir.exists()) {
				File[] dirList = newDir.listFiles();
				for (int i = 0; i < dirList.length; i++) {
					if (dirList[i].isDirectory()) {
						deleteDirectory(dirList[i].getAbsolutePath());
					}
				}

				deleteMatchingFiles(newDir, null);
				newDir.delete();
			}
		} catch (Exception e) {
			Log.e("AndroidPersistence", "Failed to delete directory ", e);
		}
	}

	/**
	 * Deletes the files in removeDir whose names match the pattern fileExt,
	 * or all files if it is null.
	 * 
	 * @return the number of deleted files and their total size, or null on failure
	 */
	private Long[] deleteMatchingFiles(File removeDir, String fileExt) {
		try {
			// "*" alone is not a valid regular expression because it has nothing to repeat, so it
			// is rewritten as ".*", which matches every name.
			if ((fileExt != null) && (fileExt.trim().equals("*"))) {
				fileExt = ".*";
			}

			File[] files = removeDir.listFiles();
			long removedSize = 0;
			long removedFiles = 0;

			for (int i = 0; i < files.length; i++) {
				if ((fileExt == null)
						|| files[i].getName().matches(fileExt)) {
					// The length is read before the delete because a file that no longer exists
					// reports a length of 0.
					removedSize += files[i].length();
					files[i].delete();
					removedFiles++;
				}
			}

			if (AppConfig.debug) {
				Log.d("AndroidPersistence",
						"Freed storage when deleting files: " + removedSize);
			}
			
			// Element 0 is the file count and element 1 is the byte total; both are autoboxed.
			return new Long[] { removedFiles, removedSize };
		} catch (Exception e) {
			Log.e("AndroidPersistence", "deleteFiles: Failed to free storage space ", e);
		}
		return null;
	}

	@Override
	public boolean exists(String filename) {
		try {
			File newDir = new File(resolvePath(basePath + filename));

			return newDir.exists();
		} catch (Exception e) {
			Log.e("AndroidPersistence", "Failed to check size of directory ", e);
		}
		return false;
	}

	@Override
	public boolean deleteOldFiles(String folderPath, long sinceDateTime,
			long maxFileSizeBytes, boolean deleteOldestFirst) {
		boolean result = true;
		File[] dirFiles;

		// If building the folder listing throws, the method returns false at once.
		try {
			File rootFile = new File(resolvePath(basePath + folderPath));
			dirFiles = rootFile.listFiles();
		} catch (Exception e) {
			Log.e("AndroidPersistence", "freeStorage: Failed to free storage space ", e);
			return false;
		}

		try {
			long totalSize = 0;

			for (int i = 0; i < dirFiles.length; i++) {
				dirFiles[i].lastModified();

				if (totalSize > maxFileSizeBytes) {
					result = false;
					break;
				}
			}

			if (AppConfig.debug) {
				Log.d("AndroidPersistence", "Freed storage: " + totalSize);
			}
		} catch (Exception e) {
			Log.e("AndroidPersistence", "freeStorage: Failed to free storage space ", e);
		}
		return result;
	}

	/**
	 * @return the available bytes on the external storage, or 0 on failure
	 */
	@Override
	public long getFreeSpace() {
		try {
			StatFs stat = new StatFs(Environment
					.getExternalStorageDirectory().getPath());
			double freespace;
			int blockSize;

			blockSize = stat.getBlockSize();
			freespace = stat.getAvailableBlocks();
			return (long) (freespace * blockSize);
		} catch (Exception e) {
			Log.e("AndroidPersistence", "getAvailableSize", e);
		}
		return 0;
	}

	@Override
	public boolean isAvailable() {
		return basePath != null;
	}

	
	/**
	 * False while the media is read-only or missing; set by updateStorageState.
	 */
	public boolean isWritable() {
		return writable;
	}

	@Override
	public long getDirectorySize(String filename) {
		try {
			long totalSize = 0;

			File newDir = new File(resolvePath(basePath + filename));
			File[] dirList = newDir.listFiles();
			for (int i = 0; i < dirList.length; i++) {
				if (dirList[i].isDirectory()) {
					totalSize += getDirectorySize(dirList[i]
							.getAbsolutePath());
				} else {
					totalSize += dirList[i].length();
				}
			}

			if (AppConfig.debug) {
				Log.d("AndroidPersistence", "Directory size for "
						+ newDir.getName() + " 0");
			}
			return totalSize;
		} catch (Exception e) {
			Log.e("AndroidPersistence", "Failed to check size of directory ", e);
		}
		return 0;
	}

	@Override
	public byte[] readFile(String filePath) {
		DataInputStream fis = null;
		try {
			File dir = new File(resolvePath(basePath + filePath));
			byte[] retS = null;
			// The modification time is set to now before reading, so it records the last access.
			// This happens even if the read then fails.
			updateTimestamp(dir, READ);
			int fileLen = (int) dir.length();
			fis = new DataInputStream(new FileInputStream(dir));
			retS = new byte[fileLen];

			fis.readFully(retS);

			return retS;
		} catch (IOException e) {
			Log.e("AndroidPersistence", "Failed to read file", e);
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e1) {
					Log.e("AndroidPersistence",
							"readFile failed to close resources ", e1);
				}
			}
		}
	}

	@Override
	public void writeFile(String filename, byte[] content) {
		OutputStream fos = null;
		try {

			File dir = new File(resolvePath(basePath + filename));

			if (!dir.exists()) {
				dir.createNewFile();
			}

			fos = new FileOutputStream(dir);
			fos.write(content, 0, content.length);
			fos.flush();
			updateTimestamp(dir, WRITE);
		} catch (IOException e) {
			Log.e("AndroidPersistence", "Failed to write file " + basePath + filename, e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e1) {
					Log.e("AndroidPersistence",
							"writeFile failed to close resources ", e1);
				}
			}
		}
	}

	/**
	 * Only READ sets the modification time to now. Writing already updates that time, so WRITE
	 * does nothing.
	 */
	private void updateTimestamp(File myFile, int operation) {
		if (operation == READ) {
			long currentTime = System.currentTimeMillis();
			try {
				myFile.setLastModified(currentTime);
			} catch (Exception e) {
				Log.e("AndroidPersistence", "Failed to set last modified ", e);
			}
		}
	}

	/**
	 * Internal platform specific implementation of resolve path
	 *
	 * @param url
	 *            the url pointed to the resource
	 * @return the path, unchanged
	 */
	private String resolvePath(String url) {
		
		if (url.startsWith("/")) {
			return url;
		}

		return url;
	}

	/*
	 * Returns the file count in a folder
	 */
	@Override
	public int countFiles(String filePath) {
		int fileCount = 0;

		try {
			File dir = new File(resolvePath(basePath + filePath));
			File[] fileList = dir.listFiles();
			fileCount = fileList.length;
		} catch (Exception e) {
			Log.e("AndroidPersistence", "getDirectoryFileCount: Failed to get file count ", e);
		}
		return fileCount;
	}

	/**
	 * Retrieves the files in a directory
	 */
	@Override
	public Enumeration listFiles(String dirName) {
		Vector<String> dirListing = new Vector<String>();
		try {
			File dir = new File(resolvePath(basePath + dirName));
			File[] files = dir.listFiles();
			
			for (File file : files) {
				dirListing.add(file.getName());
			}

		} catch (Exception e) {
			Log.e("AndroidPersistence", "getDirectoryListing: Failed to list files ", e);
		}

		return dirListing.elements();
	}

	/**
	 * Renames a file or directory.
	 * @param filePath the path to rename
	 * @param filename the new name within the same parent directory
	 * @return true if the rename succeeded
	 */
	public boolean renamePath(String filePath, String filename) {
		try {
			File newFile = new File(filePath);
			if (newFile.exists()) {
				File element = new File(newFile.getParent(), filename);
				if (newFile.renameTo(element)) {
					return true;
				} else {
					Log.d("AndroidPersistence", "Failed to rename path: " + filePath);
					return false;
				}
			} else {
				Log.d("AndroidPersistence", "Failed to rename path. Path does not exist: " + filePath);
				return false;
			}
		} catch (Exception e) {
			Log.e("AndroidPersistence", "Failed to rename directory: " + filePath, e);
		}

		return false;
	}

	@Override
	public String getBasePath() {
		return basePath;
	}
}
