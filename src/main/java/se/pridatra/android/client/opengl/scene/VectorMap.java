/*
 * Builds the map's GPU geometry and street-name labels from a RouteData: rebuild starts fresh
 * per-layer vertex, index and color lists, walks mapData.segments, and sends each point strip
 * through addStrip. addStrip picks a layer with layerFor and turns the strip into triangles with
 * one color per vertex. uploadLayer then makes the vertices relative to origo, scales them by 1000
 * and hands each non-empty layer to GL2Renderer.prepareMesh. Label indicators are placed directly
 * in a SpatialGroup. getMesh returns null for a layer until a rebuild has uploaded geometry into
 * it.
 */
package se.pridatra.android.client.opengl.scene;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

import se.pridatra.android.client.gps.PathUtils;
import se.pridatra.android.client.opengl.BufferUtil;
import se.pridatra.android.client.opengl.GuidanceGLEngine;
import se.pridatra.android.client.opengl.GLEngine;
import se.pridatra.android.client.opengl.MeshBuffer;
import se.pridatra.android.client.opengl.math.Vector3;
import se.pridatra.android.client.opengl.renderer.GL2Renderer;
import se.pridatra.core.AppCore;
import se.pridatra.support.Services;
import se.pridatra.core.ColorPalette;
import se.pridatra.model.GeoPoint;
import se.pridatra.speech.DriveRoute;
import se.pridatra.nav.route.FloatPath;
import se.pridatra.nav.route.LabeledPoint;
import se.pridatra.nav.route.RoadSegment;
import se.pridatra.nav.route.RouteData;
import se.pridatra.nav.route.TaggedSegment;

/** A polyline array on the map. */
public class VectorMap extends Marker {
	/**
	 * One mesh per layer, indexed by the value from layerFor (0 to 3).
	 */
	private MeshBuffer[] meshes = new MeshBuffer[4];
	/**
	 * Per-layer scratch lists that addStrip fills and uploadLayer empties. uploadLayer sets each
	 * to null once it has copied it, so addStrip only works after rebuild has created fresh lists.
	 */
	private List<Float>[] vertexLists = new ArrayList[4];
	private List<Short>[] indexLists = new ArrayList[4];
	private List<Float>[] colorLists = new ArrayList[4];
	/**
	 * Temporary buffers used only inside uploadLayer, which sets them back to null after each
	 * layer is handed to the renderer.
	 */
	private FloatBuffer vertexBuffer;
	private FloatBuffer colorBuffer;
	private ShortBuffer indexBuffer;
	/**
	 * Added to every color code before the ColorPalette lookup in addStrip.
	 */
	private int colorBase = 0;
	private SpatialGroup labels = new SpatialGroup("Street Names");
	private RouteData mapData;
	/** If this map should be drawn mirrored. */
	private boolean mirrored = false;

	public VectorMap(RouteData mapData) {
		super("VectorMap");
		this.mapData = mapData;
	}

	public RouteData getMapData() {
		return mapData;
	}

	/** Rebuild the buffers around this point. */
	public void rebuild(GeoPoint regionCenter, Vector3 origo) {
		// Fresh lists are needed because uploadLayer left the previous ones null.
		for (int i = 0; i < colorLists.length; i++) {
			vertexLists[i] = new ArrayList<Float>();
			indexLists[i] = new ArrayList<Short>();
			colorLists[i] = new ArrayList<Float>();
		}
		labels.clearChildren();
		if (mapData != null) {
			// Returns before any layer is uploaded, so the meshes from an earlier rebuild stay as
			// they were.
			if (mapData.segments == null) {
				Services.logger.info("Map has not hatched!");
				return;
			}
			for (Object p : mapData.segments) {
				if (p instanceof RoadSegment) {
					// Add "asphalt"
					RoadSegment seg = (RoadSegment) p;
					// Road class 11 gets only its inner strip. Every other road gets the outer
					// strip first and the inner one after, so the inner strip's triangles come
					// later in the same layer's index list.
					if (seg.roadClass == 11) {
						addStrip(seg.innerPoints, seg.getSignCode(), false);
					} else {
						addStrip(seg.outerPoints, seg.getAltSignCode(), false); // Add
																																		// kerb
																																		// and
																																		// body
						addStrip(seg.innerPoints, seg.getSignCode(), false);
					}
				} else if (p instanceof FloatPath) {
					FloatPath path = (FloatPath) p;
					// Paths of type 10 are skipped.
					if (path.type != 10) {
						addStrip(path.points, path.getTypeCode(), false);
					}
				} else if (p instanceof LabeledPoint) {
					int childCount = labels.size();
					LabeledPoint lp = (LabeledPoint) p;
					Indicator i = new Indicator(lp, 5, null);
					double sx = GLEngine.scaleByCos(lp.longitude);
					// Uses the same transform that uploadLayer applies to strip vertices (x
					// through scaleByCos, minus origo, times 1000), so labels line up with the
					// roads. The z of 0.03 lifts them above the strips, which sit at z 0.
					i.setTranslation((float) ((sx - origo.x) * 1000), (lp.latitude - origo.y) * 1000, 0.03f);
					boolean valid = true;
					// Keeps the first label in segment order and drops any later one closer than
					// 50 units to a label already kept. For example, a second label 30 units from
					// the first is never added.
					for (int a = 0; a < childCount; a++) {
						Indicator ind = (Indicator) labels.getChild(a);
						if (ind.getPoint().distanceTo(i.getPoint()) < 50) {
							valid = false;
							break;
						}
					}
					if (valid) {
						labels.add(i);
					}
				} else if (p instanceof TaggedSegment) {
					Services.logger.info("Outlined polygon trying to be created " + (int) ((TaggedSegment) p).kind);
				}
			}
			DriveRoute route = AppCore.getInstance().navigation.getRoute();
			if (route != null) {
				int[] indices = PathUtils.findRange(mapData, route);
				// Equal indices mean findRange found no stretch of the route inside this map, so
				// no corridor is drawn.
				if (indices[0] != indices[1]) {
					float[] corridor = PathUtils.buildCorridor(route.points, indices[0], indices[1], 0.000018f);
					// Code 220 is 0xDC, which layerFor sends to layer 3, so the route corridor
					// gets its own mesh.
					addStrip(corridor, 220, false);
				}
			}
		}

		// Runs even when mapData is null. The lists are then all empty and no layer is uploaded.
		for (int i = 0; i < 4; i++) {
			uploadLayer(origo, i);
		}
	}

	/** Add a strip polygon to the map */
	private void addStrip(float[] xys, int code, boolean ensureMirrored) {
		// Each pair in xys is read as (y, x): the second value goes through GLEngine.scaleByCos
		// and becomes x, the first becomes y, and z is 0.
		if (xys == null) {
			return;
		}
		if (ensureMirrored && mirrored) {
			for (int i = 4; i < xys.length - 3; i += 4) {
				float f0 = xys[i + 0];
				float f1 = xys[i + 1];
				xys[i + 0] = xys[i + 2];
				xys[i + 1] = xys[i + 3];
				xys[i + 2] = f0;
				xys[i + 3] = f1;
			}
		}
		int layer = layerFor(code);
		// Index of this strip's first vertex in the layer. The strip's indices are offset by it
		// because each layer shares one vertex list.
		int vertIndex = vertexLists[layer].size() / 3;

		for (int i = 0; i < xys.length; i += 2) {
			vertexLists[layer].add((float) (GLEngine.scaleByCos(xys[i + 1])));
			vertexLists[layer].add(xys[i + 0]);
			vertexLists[layer].add(0f);
			if (ensureMirrored && mirrored) {
				vertexLists[layer].add((float) (GLEngine.scaleByCos(xys[i + 1])));
				vertexLists[layer].add(xys[i + 0]);
				vertexLists[layer].add(0.0001f);
			}
		}
		int count = (ensureMirrored && mirrored) ? xys.length : xys.length / 2;
		// Turns the strip into a plain triangle list, with n points giving n-2 triangles. For
		// example, 4 points starting at vertex 10 give (10,11,12) and (11,12,13).
		for (int i = 0; i < count - 2; i++) {
			indexLists[layer].add((short) (vertIndex + i));
			indexLists[layer].add((short) (vertIndex + i + 1));
			indexLists[layer].add((short) (vertIndex + i + 2));
		}

		// The palette entry is packed 0xRRGGBB. For 0x336699 the shifts give r 0.2, g 0.4 and b
		// 0.6, and alpha is always 1.
		int color = ColorPalette.colors[colorBase + code];
		float cr = ((color >> 16) & 0xFF) / 255f;
		float cg = ((color >> 8) & 0xFF) / 255f;
		float cb = ((color >> 0) & 0xFF) / 255f;
		count = (ensureMirrored && mirrored) ? xys.length : xys.length / 2;
		// Adds one RGBA color per vertex so the color list stays the same length as the vertex
		// list.
		for (int i = 0; i < count; i++) {
			colorLists[layer].add(cr);
			colorLists[layer].add(cg);
			colorLists[layer].add(cb);
			colorLists[layer].add(1f);
		}
	}

	/**
	 * Upload a layer of the map.
	 *
	 * @param origo
	 *          point the vertices are made relative to
	 * @param index
	 *          of layer to upload
	 */
	private void uploadLayer(Vector3 origo, int index) {
		int vertCount = vertexLists[index].size();
		// A layer that no strip went to is skipped, and nothing is allocated for it.
		if (vertCount == 0) {
			return;
		}
		vertexBuffer = BufferUtil.allocateFloatBuffer(vertCount);
		for (int i = 0; i < vertCount; i++) {
			float v = vertexLists[index].get(i);
			// The component is chosen from i % 3 because vertices are stored as flat xyz triples.
			// For example, x 12.345 with origo.x 12.340 becomes 5.0 after the subtraction and the
			// scaling by 1000.
			switch (i % 3) {
			case 0:
				v -= origo.x;
				break;
			case 1:
				v -= origo.y;
				break;
			case 2:
				break;
			}
			vertexBuffer.put(v * 1000);
		}
		vertexBuffer.position(0);
		// The list is released once copied. This is also why rebuild must create new lists before
		// the next addStrip.
		vertexLists[index] = null;
		vertCount = indexLists[index].size();
		indexBuffer = BufferUtil.allocateShortBuffer(vertCount);
		for (int i = 0; i < vertCount; i++) {
			indexBuffer.put(indexLists[index].get(i));
		}
		indexBuffer.position(0);
		indexLists[index] = null;
		vertCount = colorLists[index].size();
		colorBuffer = BufferUtil.allocateFloatBuffer(vertCount);
		for (int i = 0; i < vertCount; i++) {
			colorBuffer.put(colorLists[index].get(i));
		}
		colorBuffer.position(0);
		colorLists[index] = null;

		meshes[index] = new MeshBuffer();
		meshes[index].setIndexed(true);
		meshes[index].setVertices(vertexBuffer);
		meshes[index].setColors(colorBuffer);
		meshes[index].setIndices(indexBuffer);
		GL2Renderer.prepareMesh(meshes[index]);
		vertexBuffer = null;
		colorBuffer = null;
		indexBuffer = null;
	}

	/**
	 * Return the list of labels on this map.
	 */
	public SpatialGroup getLabels() {
		return labels;
	}

	public MeshBuffer getMesh(int layer) {
		return meshes[layer];
	}

	/**
	 * Return true if this map is empty
	 */
	public boolean isEmpty() {
		// A layer counts as content only when it was uploaded and has at least one index.
		for (MeshBuffer mb : meshes) {
			if (mb != null && mb.getIndexCount() > 0) {
				return false;
			}
		}
		return true;
	}

	// Maps a color code to one of the four mesh layers.
	private int layerFor(int colorIndex) {
		// Several codes share a layer, and any code not listed falls back to layer 0.
		switch (colorIndex) {
		case 0xD6:
			return 0;
		case 0xD8:
			return 0;
		case 0xD9:
			return 0;
		case 0xDA:
			return 0;
		case 0xE8:
			return 1;
		case 0xE9:
			return 1;
		case 0xEA:
			return 1;
		case 0xE1:
			return 2;
		case 0xE2:
			return 2;
		case 0xE3:
			return 2;
		case 0xDC:
			return 3;
		default:
			return 0;
		}
	}
}
