/*
 * Checks that a map style written as XML reaches a GeoMap through the config classes and draws in
 * its style. Two tests write a small .rlib dataset and a style under target, load the map through
 * MapLoader2 in loadMap, and draw it with draw. The view in draw is fixed at 256 pixels over lon
 * 18.00-18.10 and lat 59.30-59.35, which turns the dataset's micro-degree coordinates into the
 * asserted pixels. Both of these tests hold ArchiveLoader from acquire to release around loading
 * and drawing. Two more tests read config files directly: a temporary one with defines and an
 * include, and the app's bundled style.
 */
package prirotor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;
import static prirotor.RlibWriter.chars;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import prirotor.ArchiveLoader;
import prirotor.RlibWriter;
import prirotor.RlibWriter.Bits;
import prirotor.config.ConfigElement;
import prirotor.config.ConfigNode;
import prirotor.config.LoadListener;
import prirotor.map.draw.Renderer;

/**
 * The map style: read from XML through the config classes into a GeoMap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapStyleTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// The database URL is "file:///" + a path relative to the working directory, as on the
	// device ("file:///sdcard/..." with "/" as working directory).
	@Rule
	public TemporaryFolder data = new TemporaryFolder(new File("target"));

	/**
	 * Opaque ARGB forms of the style's colours: 0x78a0dc is the water's 120 160 220, ROAD is the
	 * key-2 colour 200 60 60, and BACKGROUND is the map's 165 195 215; PIN only fills the symbol
	 * image.
	 */
	private static final int WATER = 0xff78a0dc;
	private static final int ROAD = 0xffc83c3c;
	private static final int BACKGROUND = 0xffa5c3d7;
	private static final int PIN = 0xff20b020;

	/**
	 * A map style loaded as HybridMapManager does (MapLoader2.loadMap), drawn onto a bitmap over
	 * a dataset with a lake in the west and a road running north-south in the east; the road's
	 * colour and width are keyed by its FUNC_CLASS (2).
	 */
	@Test
	public void drawsTheLakeAndTheRoadInTheirStyleColours() throws Exception {
		// The GeoDataset's database attribute points at this folder, which holds a version file
		// and the dataset Base0 as Base0/1.rlib.
		File db = new File(data.getRoot(), "hybrid");
		write(new File(db, "version"), "1");
		RlibWriter.write(new File(db, "Base0/1.rlib"), lakeAndRoad());
		File style = new File(data.getRoot(), "map.xml");
		write(style, "<Map lengthUnitCode='degree' width='256' height='256' background='165 195 215'>\n"
				+ "  <GeoDataset dataset='Base0' database='file:///" + db.getPath() + "/'/>\n"
				+ "  <PolygonLayer name='water' dataset='Base0' className='Water' color='120 160 220'/>\n"
				+ "  <LineLayer name='roads' dataset='Base0' className='Road' color='0 0 0'\n"
				+ "      colorAttribute='FUNC_CLASS' widthAttribute='FUNC_CLASS'>\n"
				+ "    <color key='2' value='200 60 60'/><width key='2' value='5'/>\n"
				+ "  </LineLayer>\n"
				+ "</Map>");

		// release sits in finally so that a failed assertion still releases the loader.
		ArchiveLoader.acquire();
		try {
			GeoMap map = loadMap("file://" + style.getAbsolutePath());
			assertEquals(2, map.getLayerCount());
			Bitmap bitmap = draw(map);

			// With x = (lon - 18.00) / 0.1 * 256 and y = (59.35 - lat) / 0.05 * 256, the lake
			// spans x 25.6-102.4 and y 51.2-204.8, and the road at lon 18.075 runs along x 192
			// from y 25.6 to 230.4.
			assertEquals(WATER, bitmap.getPixel(64, 128));
			assertEquals(ROAD, bitmap.getPixel(192, 128));
			assertEquals(ROAD, bitmap.getPixel(192, 60));
			// 5 px wide: x 190-194
			assertEquals(ROAD, bitmap.getPixel(194, 128));
			// x 196 is past the road, (128,128) at lon 18.05 lies between the lake and the road,
			// and (64,240), near lat 59.303, is south of the lake.
			assertEquals(BACKGROUND, bitmap.getPixel(196, 128));
			assertEquals(BACKGROUND, bitmap.getPixel(128, 128));
			assertEquals(BACKGROUND, bitmap.getPixel(64, 240));
		} finally {
			ArchiveLoader.release(false);
		}
	}

	/** A symbol layer's imageAttribute names the image file of each feature, drawn at its place. */
	@Test
	public void symbolLayerDrawsTheImageThatItsFeatureNames() throws Exception {
		// The PNG's file URL is stored in the city's ICON attribute, which the layer's
		// imageAttribute names.
		File pin = new File(data.getRoot(), "pin.png");
		Bitmap image = Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888);
		image.eraseColor(PIN);
		FileOutputStream out = new FileOutputStream(pin);
		image.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		String icon = "file://" + pin.getAbsolutePath();
		String[][] classes = {
				{ "DatasetInfoItem", "value", "-1" },
				{ "Coord2", "x", "-1", "y", "-1" },
				{ "City", "NAME", "-15", "ICON", "-15", "pos", "1" } };
		// The first four values are the dataset's bounds in micro-degrees, the same lon and lat
		// range that draw shows.
		Bits info = new Bits().record(
				new int[] { 18000000, 18100000, 59300000, 59350000, 4326, 1, 1, 1000000, 1000000, 0 });
		// Name and icon URL are each a length followed by its chars. The position 18.05, 59.325 is
		// the view's centre, so the 9-pixel image covers x and y 124-132, which includes
		// (130,130).
		Bits city = new Bits().record(new int[] { 5 }, chars("SOLNA"), new int[] { icon.length() }, chars(icon),
				new int[] { 18050000 }, new int[] { 59325000 });
		File db = new File(data.getRoot(), "hybrid");
		write(new File(db, "version"), "1");
		// The indices { 0, 2 } pair info with DatasetInfoItem and city with City, by position in
		// classes.
		RlibWriter.write(new File(db, "Base0/1.rlib"), RlibWriter.dataset(2, classes, new int[] { 0, 2 }, info, city));
		File style = new File(data.getRoot(), "map.xml");
		write(style, "<Map lengthUnitCode='degree' width='256' height='256' background='165 195 215'>\n"
				+ "  <GeoDataset dataset='Base0' database='file:///" + db.getPath() + "/'/>\n"
				+ "  <SymbolLayer name='cities' dataset='Base0' className='City' color='0 0 0' width='5'"
				+ " imageAttribute='ICON'/>\n"
				+ "</Map>");

		ArchiveLoader.acquire();
		try {
			GeoMap map = loadMap("file://" + style.getAbsolutePath());
			// the first draw asks for the image; a later one shows it, centred on the city
			int shown = 0;
			// Draws up to 100 times, 20 ms apart, each time on a fresh bitmap, and stops once the
			// pixel shows PIN.
			for (int i = 0; i < 100 && shown != PIN; i++) {
				shown = draw(map).getPixel(130, 130);
				Thread.sleep(20);
			}
			assertEquals(PIN, shown);
		} finally {
			ArchiveLoader.release(false);
		}
	}

	/** The map drawn as HybridMapManager.renderMap does: lon 18.00-18.10, lat 59.30-59.35 on 256 px. */
	private static Bitmap draw(GeoMap map) throws InterruptedException {
		map.setWidth(256);
		map.setHeight(256);
		map.setAdaptiveProjection(false);
		// 256 * 0.1 / (256 * 0.05) = 2, the ratio of geographic width to height, so 0.1 degrees of
		// longitude and 0.05 of latitude each fill 256 pixels.
		map.setLatScale(256 * 0.1 / (256 * 0.05));
		map.setCenterX(18.05);
		map.setCenterY(59.325);
		map.setGeoWidth(0.1);
		map.setGeoHeight(0.05);
		Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		// Pixels that no layer draws keep this fill and read as BACKGROUND.
		bitmap.eraseColor(map.getBackgroundColor());
		LayerRenderer renderer = new LayerRenderer(new LoadListener() {
			public void onLoaded(Object jobId, Object eventType, Object data, Object cookie) {}
			public void onFailed(Object eventType, Object id, Object source, String reason) {}
		});
		boolean done = false;
		// drawAllLayers is retried while it returns false, at most 100 times and 50 ms apart,
		// always onto the same bitmap; assertTrue fails the test if it never returned true.
		for (int i = 0; i < 100 && !done; i++) {
			done = renderer.drawAllLayers(map, new Renderer(new Canvas(bitmap)));
			if (!done)
				Thread.sleep(50);
		}
		assertTrue(done);
		return bitmap;
	}

	/**
	 * Defines are found from a child, an include is read relative to the including file, its
	 * defines join the file's, a MapParameters element sets the map's parameters, and a custom
	 * symbol takes its position from its own element.
	 */
	@Test
	public void configFileRulesReachTheMap() throws Exception {
		File dir = tmp.newFolder("style");
		write(new File(dir, "parts/sizes.xml"),
				"<fragment><define name='w' value='300'/><define name='h' value='200'/></fragment>");
		write(new File(dir, "map.xml"),
				"<?xml version='1.0' encoding='ISO-8859-1'?>\n"
				+ "<Map lengthUnitCode='@unit' width='100' height='100' background='1 2 3'>\n"
				+ "  <define name='unit' value='degree'/>\n"
				+ "  <include file='parts/sizes.xml'/>\n"
				+ "  <MapParameters width='@w' height='@h' background='10 20 30 40'/>\n"
				+ "  <CustomLayer name='pins'><CustomSymbol text='A' position='18.02 59.32'/></CustomLayer>\n"
				+ "</Map>");

		// Built straight from the ConfigElement, without MapLoader2 or ArchiveLoader; the
		// include's relative path resolves against this directory URL.
		GeoMap map = new GeoMap(new ConfigElement(dir.toURI().toString() + "map.xml"));

		// MapParameters replaces the Map element's 100 by 100 with @w and @h, which are defined in
		// the included file.
		assertEquals(300, map.getWidth());
		assertEquals(200, map.getHeight());
		// The fourth background value is the alpha: 10 20 30 40 give 0x0a, 0x14 and 0x1e with
		// alpha 0x28.
		assertEquals(0x280a141e, map.getBackgroundColor());
		assertEquals(1, map.getLayerCount());
		assertEquals("pins", map.getLayer(0).getName());
	}

	/** The app's style resolves as a resource URL and styles every class the app reads. */
	@Test
	public void appStyleLoadsFromAssets() throws Exception {
		ConfigNode style = new ConfigElement("resource:///assets/hybrid-config/map.xml");

		assertEquals("degree", style.getRequired("lengthUnitCode"));
		Set<String> classes = new HashSet<String>();
		// Only children with a className count, and each must use dataset Base0 or
		// Transportation0. The set must equal expected exactly, so a class added to or dropped
		// from the style fails the test.
		for (ConfigNode n : style.getAllChildren()) {
			if (n.hasProperty("className")) {
				classes.add(n.getRequired("className"));
				assertTrue(n.getRequired("dataset").matches("Base0|Transportation0"));
			}
		}
		Set<String> expected = new HashSet<String>(Arrays.asList(
				"Road", "City", "AdminArea", "LandUseA", "Woodland", "Water", "Building"));
		assertEquals(expected, classes);
	}

	private static GeoMap loadMap(String url) throws Exception {
		final List<Object> result = new ArrayList<Object>();
		MapLoader2.loadMap(url, null, new MapLoader2.MapLoadListener() {
			public void onInit() {}
			public void onConfiguring() {}
			public void onError(Exception e) { result.add(e); }
			public void onLoaded(GeoMap map) { result.add(map); }
		});
		// Waits up to 200 times 25 ms, idling the main looper each time so that work posted to it
		// runs.
		for (int i = 0; i < 200 && result.isEmpty(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// If neither callback came, get(0) throws IndexOutOfBoundsException; an error reported by
		// the loader is rethrown.
		if (result.get(0) instanceof Exception)
			throw (Exception) result.get(0);
		return (GeoMap) result.get(0);
	}

	private static void write(File f, String text) throws IOException {
		RlibWriter.write(f, text.getBytes("UTF-8"));
	}

	// ---- a dynamic dataset in the .rlib format, micro-degree cells

	private static byte[] lakeAndRoad() throws IOException {
		String[][] classes = {
				{ "DatasetInfoItem", "value", "-1" },
				{ "Coord2Path", "pts", "-14", "x", "-1", "y", "-1" },
				{ "Coord2Ring", "pts", "-14", "x", "-1", "y", "-1" },
				{ "Water", "NAME", "-15", "area", "2" },
				{ "Road", "NAME", "-15", "FUNC_CLASS", "-5", "line", "1" } };
		Bits info = new Bits().record(
				new int[] { 18000000, 18100000, 59300000, 59350000, 4326, 1, 1, 1000000, 1000000, 0 });
		// A length-prefixed name, a point count of 5, then the x and y lists; the fifth point
		// repeats the first to close the square ring.
		Bits lake = new Bits().record(new int[] { 4 }, chars("LAKE"), new int[] { 5 },
				new int[] { 18010000, 18040000, 18040000, 18010000, 18010000 },
				new int[] { 59310000, 59310000, 59340000, 59340000, 59310000 });
		// FUNC_CLASS 2 picks the style's key-2 colour and 5-pixel width; its two points make a
		// north-south line at lon 18.075.
		Bits road = new Bits().record(new int[] { 4 }, chars("ROAD"), new int[] { 2 }, new int[] { 2 },
				new int[] { 18075000, 18075000 }, new int[] { 59305000, 59345000 });
		// The indices { 0, 3, 4 } pair info, lake and road with DatasetInfoItem, Water and Road,
		// by position in classes.
		return RlibWriter.dataset(2, classes, new int[] { 0, 3, 4 }, info, lake, road);
	}
}
