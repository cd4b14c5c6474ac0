/*
 * Writes a version file and a dataset of three roads and two cities into a temporary folder, opens
 * it, and checks what box queries, proximity filters and attribute filters return. Each test gets
 * a fresh folder and context. names walks a cursor and collects each item's NAME, so the expected
 * lists follow the cursor's order.
 */
package prirotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static prirotor.RlibWriter.chars;
import static prirotor.RlibWriter.ends;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import prirotor.RlibWriter.Bits;
import prirotor.map.LayerContext;

/**
 * Offline map data: a small dynamic dataset written here in the .rlib format, opened and
 * queried the way HybridMapManager does (ArchiveLoader.acquire, LayerContext.openFile,
 * openLayerDataset, getIterator), with the proximity and attribute filters on top.
 */
public class GeoDatasetTest {

	// The database URL is "file:///" + a path relative to the working directory, as on the
	// device ("file:///sdcard/..." with "/" as working directory).
	@Rule
	public TemporaryFolder folder = new TemporaryFolder(new File("target"));

	/**
	 * Covers the dataset's full bounds as set in the info record: x from 18000000 to 18100000, y
	 * from 59300000 to 59350000.
	 */
	private static final int[] ALL_MIN = { 18000000, 59300000 };
	private static final int[] ALL_MAX = { 18100000, 59350000 };
	/**
	 * Ends at x 18060000, so it holds STORGATAN (x up to 18045000), E4 (x 18050000) and SOLNA, but
	 * not SMALGRAND or NACKA, which lie at x 18080000 and beyond.
	 */
	private static final int[] WEST_MIN = { 18000000, 59300000 };
	private static final int[] WEST_MAX = { 18060000, 59350000 };

	private LayerContext context;
	private ArchiveLoader db;

	@Before
	public void openDatabase() throws Exception {
		writeFile("version", "7".getBytes("UTF-8"));
		writeFile("Base0/1.rlib", baseDataset(2));
		// acquire must come before openFile; closeDatabase undoes both in reverse order.
		ArchiveLoader.acquire();
		context = new LayerContext();
		db = context.openFile("file:///" + folder.getRoot().getPath() + "/", "");
	}

	@After
	public void closeDatabase() {
		context.reset();
		ArchiveLoader.release(false);
	}

	@Test
	public void queriesByClassBoxProximityAndAttribute() throws Exception {
		// Base0 is the only .rlib written in setUp; the version file does not count as an entry.
		assertEquals(1, db.getEntryCount());
		GeoDataset ds = context.openLayerDataset(db, "Base0");
		assertEquals(1e-6, ds.getCellSize(0), 1e-15);

		GeoCursor west = ds.getIterator("Road", WEST_MIN, WEST_MAX, 0);
		assertEquals(Arrays.asList("STORGATAN", "E4"), names(west));
		west.reset();
		GeoStep step = west.getStep();
		assertTrue(west.advance(step));
		PointArray points = new PointArray();
		IntList parts = new IntList();
		// STORGATAN's geometry comes back as one part of 3 points, the second being (18030000,
		// 59320000) as written in baseDataset.
		step.readIndexed(points, parts);
		assertEquals(1, parts.size());
		assertEquals(3, parts.get(0));
		assertEquals(18030000, points.getX(1));
		assertEquals(59320000, points.getY(1));
		// STORGATAN's FUNC_CLASS is 2, the first value of that column.
		assertEquals(2, step.getItem(west.getCurrentClass().findMemberIndex("FUNC_CLASS")).getByte());

		// The probe lies 100 units above STORGATAN's first segment at x 18020000, where the
		// segment is at y 59315000, well within 500, while E4 is 30000 units away in x.
		GeoCursor near = new ProximityFilter(ds.getIterator("Road", ALL_MIN, ALL_MAX, 0),
				new int[] { 18020000, 59315100 }, 500);
		assertEquals(Arrays.asList("STORGATAN"), names(near));

		// As the expected lists in attributeFilterOperators show, operator 2 keeps values below
		// the given one: only E4 has FUNC_CLASS 0, which is below 2.
		GeoCursor major = new AttributeFilter(ds.getIterator("Road", ALL_MIN, ALL_MAX, 0), "FUNC_CLASS", 2, "2");
		assertEquals(Arrays.asList("E4"), names(major));
	}

	@Test
	public void boxKeepsPointsInsideAndMissesOutsideTheDataset() throws Exception {
		GeoDataset ds = context.openLayerDataset(db, "Base0");
		assertEquals(Arrays.asList("SOLNA"), names(ds.getIterator("City", WEST_MIN, WEST_MAX, 0)));
		assertEquals(Arrays.asList("SOLNA", "NACKA"), names(ds.getIterator("City", ALL_MIN, ALL_MAX, 0)));
		// a box beyond the dataset bounds, and one that only touches them, find nothing
		assertEquals(Arrays.asList(), names(ds.getIterator("City", new int[] { 18200000, 59300000 },
				new int[] { 18300000, 59350000 }, 0)));
		assertEquals(Arrays.asList(), names(ds.getIterator("City", new int[] { 18100000, 59300000 },
				new int[] { 18200000, 59350000 }, 0)));
	}

	@Test
	public void attributeFilterOperators() throws Exception {
		GeoDataset ds = context.openLayerDataset(db, "Base0");
		// With FUNC_CLASS 2, 0 and 5, the expected lists fix the operators: 0 equal, 1 not equal,
		// 3 at most, 4 greater, 5 at least, 6 wildcard, 7 in the set, 8 not in it.
		assertEquals(Arrays.asList("E4"), roads(ds, "NAME", 0, "E4"));
		assertEquals(Arrays.asList("STORGATAN", "SMALGRAND"), roads(ds, "NAME", 1, "E4"));
		assertEquals(Arrays.asList("STORGATAN", "SMALGRAND"), roads(ds, "FUNC_CLASS", 5, "2"));
		assertEquals(Arrays.asList("STORGATAN", "E4"), roads(ds, "FUNC_CLASS", 3, "2"));
		assertEquals(Arrays.asList("SMALGRAND"), roads(ds, "FUNC_CLASS", 4, "2"));
		assertEquals(Arrays.asList("STORGATAN", "SMALGRAND"), roads(ds, "NAME", 6, "S*"));
		assertEquals(Arrays.asList("SMALGRAND"), roads(ds, "NAME", 6, "*GRAND"));
		assertEquals(Arrays.asList("E4", "SMALGRAND"), roads(ds, "FUNC_CLASS", 7, new String[] { "0", "5" }));
		assertEquals(Arrays.asList("STORGATAN"), roads(ds, "FUNC_CLASS", 8, new String[] { "0", "5" }));
		assertEquals(Arrays.asList("E4"), roads(ds, "NAME", 7, new String[] { "E4", "E18" }));
	}

	@Test
	public void proximityFindAllReturnsTheNearest() throws Exception {
		GeoDataset ds = context.openLayerDataset(db, "Base0");
		// both roads lie within the tolerance; E4 is the nearer one
		GeoCursor near = new ProximityFilter(ds.getIterator("Road", ALL_MIN, ALL_MAX, 0),
				new int[] { 18047000, 59326000 }, 5000, false, true);
		// E4 is 3000 from the probe and STORGATAN's end point (18045000, 59330000) is about 4472,
		// so both are within 5000, yet only the nearest is returned.
		assertEquals(Arrays.asList("E4"), names(near));
	}

	@Test
	public void openEntryRefusesWhatItCanNotRead() throws Exception {
		writeFile("Junk/1.rlib", "not a map file at all".getBytes("UTF-8"));
		// Same content as Base0, but written with dataset version 6 instead of 2.
		writeFile("Future/1.rlib", baseDataset(6));
		ArchiveLoader other = ArchiveLoader.open("file:///" + folder.getRoot().getPath() + "/", "");
		try {
			// Neither file is checked when the archive opens: both count as entries next to Base0,
			// and only openEntry refuses them.
			assertEquals(3, other.getEntryCount());
			for (String name : new String[] { "Junk", "Future" }) {
				try {
					other.openEntry(name);
					fail(name);
				} catch (IllegalArgumentException e) {
					assertTrue(e.getMessage(), e.getMessage().startsWith("Can not open dataset " + name));
				}
			}
		} finally {
			// Closed in finally, so the second archive is released even when an assertion fails.
			other.close();
		}
	}

	private static List<String> roads(GeoDataset ds, String attr, int op, String value) throws DataException {
		return names(new AttributeFilter(ds.getIterator("Road", ALL_MIN, ALL_MAX, 0), attr, op, value));
	}

	private static List<String> roads(GeoDataset ds, String attr, int op, String[] values) throws DataException {
		return names(new AttributeFilter(ds.getIterator("Road", ALL_MIN, ALL_MAX, 0), attr, op, values));
	}

	private static List<String> names(GeoCursor cursor) throws DataException {
		// The NAME index is resolved once from the cursor's class and reused for each item; one
		// step object is refilled by every advance.
		short name = cursor.getCurrentClass().findMemberIndex("NAME");
		List<String> result = new ArrayList<String>();
		GeoStep step = cursor.getStep();
		while (cursor.advance(step))
			result.add(step.getItem(name).getString());
		return result;
	}

	private void writeFile(String path, byte[] data) throws IOException {
		RlibWriter.write(new File(folder.getRoot(), path), data);
	}

	/** A dynamic dataset in micro-degree cells. */
	private static byte[] baseDataset(int version) throws IOException {
		String[][] classes = {
				{ "DatasetInfoItem", "value", "-1" },
				{ "Coord2", "x", "-1", "y", "-1" },
				{ "Coord2Path", "pts", "-14", "x", "-1", "y", "-1" },
				{ "Road", "NAME", "-15", "FUNC_CLASS", "-5", "geom", "2" },
				{ "City", "NAME", "-15", "pos", "1" } };
		Bits info = new Bits().record(
				new int[] { 18000000, 18100000, 59300000, 59350000, 4326, 1, 1, 1000000, 1000000, 0 });
		// Points are stored flat, and 3, 6 and 8 end each road's run: STORGATAN has points 0 to 2,
		// E4 has 3 to 5, and SMALGRAND has 6 and 7.
		Bits roads = new Bits().record(
				ends("STORGATAN", "E4", "SMALGRAND"), chars("STORGATAN", "E4", "SMALGRAND"),
				new int[] { 2, 0, 5 },
				new int[] { 3, 6, 8 },
				new int[] { 18010000, 18030000, 18045000, 18050000, 18050000, 18050000, 18080000, 18095000 },
				new int[] { 59310000, 59320000, 59330000, 59302000, 59320000, 59338000, 59305000, 59305000 });
		Bits cities = new Bits().record(ends("SOLNA", "NACKA"), chars("SOLNA", "NACKA"),
				new int[] { 18020000, 18090000 }, new int[] { 59340000, 59310000 });
		// 0, 3 and 4 are the positions of DatasetInfoItem, Road and City in classes, in the same
		// order as the info, roads and cities records that follow.
		return RlibWriter.dataset(version, classes, new int[] { 0, 3, 4 }, info, roads, cities);
	}
}
