/*
 * Builds and removes the memory card the hybrid tests use: a mnt/sdcard folder, a sdcard link to
 * it, and shadowed external storage pointing at that folder.
 */
package se.pridatra.android.hybrid;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Test support: the memory card of a device of the app's time, as the hybrid code expects it. Its paths are
 * relative ones meant against "/" as the working directory: the downloads go to "mnt/sdcard"
 * (HybridSettings.findRootDir) and the reader and the map style read "sdcard", a link to the same card.
 * Here they lie in the working directory; external storage is the card, mounted, with free space.
 */
public final class MapCard {

	public static final File ROOT = new File("mnt/sdcard").getAbsoluteFile();
	private static final Path LINK = Paths.get("sdcard");

	private MapCard() {
	}

	public static void insert() throws IOException {
		// Clears any leftovers first; otherwise createSymbolicLink would fail on an existing link.
		remove();
		ROOT.mkdirs();
		// The relative target is resolved against the link's own directory, which is the working
		// directory.
		Files.createSymbolicLink(LINK, Paths.get("mnt/sdcard"));
		ShadowEnvironment.setExternalStorageDirectory(ROOT.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers 100000 blocks in total, with 50000 free and 50000 available.
		ShadowStatFs.registerStats(ROOT, 100000, 50000, 50000);
	}

	public static void remove() throws IOException {
		Files.deleteIfExists(LINK);
		Path mnt = Paths.get("mnt");
		// The map loader's rename check may still add or remove its probe files meanwhile.
		for (int tries = 0; Files.exists(mnt) && tries < 5; tries++) {
			// Each pass walks the tree and deletes it; a file that vanishes during the walk throws
			// UncheckedIOException, which ends that pass, and the next pass tries again, up to
			// five passes.
			try (Stream<Path> all = Files.walk(mnt)) {
				// Reverse order lists children before their parents, so folders are already empty
				// when they are deleted.
				all.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			} catch (java.io.UncheckedIOException vanished) {
			}
		}
	}

	/** A file under the card's hybrid map folder. */
	public static File hybrid(String path) {
		return new File(ROOT, "myMaps/hybrid/" + path);
	}

	/** A map file as the stand-in serves it. */
	public static byte[] served(String path) throws IOException {
		// A missing resource gives null here, and readAllBytes then throws NullPointerException.
		InputStream in = MapCard.class.getResourceAsStream("/se/pridatra/standin/data/hybrid/" + path);
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}
}
