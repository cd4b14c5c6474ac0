package se.pridatra.android.client.opengl.scene;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import org.microemu.android.se.pridatra.lp.A1Navi.R;
import se.pridatra.android.client.opengl.BufferUtil;
import se.pridatra.android.client.opengl.GLEngine;
import se.pridatra.android.client.opengl.Mesh;
import se.pridatra.android.client.opengl.math.Vector3;
import se.pridatra.core.ColorPalette;
import se.pridatra.speech.ElevationProfile;
import se.pridatra.speech.TurnInstruction;

/**
 * Node that renders a pictogram as a filled polygon with an outline.
 */

public class PictogramNode extends SpatialGroup {

    /** the vertices */
    private ArrayList<Float> vertices;
    /** the triangle indices */
    private ArrayList<Byte> indices;

    /**
     * Translation is in thousandths of a degree relative to offset, with longitude scaled by
     * cosine. The z value of 0.03 lifts the pictogram off the map plane.
     */
    public PictogramNode(int turnIndex, TurnInstruction segment, Vector3 offset) {
        super("Picotgram ");

        localTranslation.set(
                (float) ((GLEngine.scaleByCos(segment.longitude) - offset.x) * 1000.0),
                (segment.latitude - offset.y) * 1000, 0.03f);

        // Extract outline and filling
        ElevationProfile elevationProfile = (ElevationProfile) segment.subSegments
                .elementAt(0);

        // Create filling
        vertices = new ArrayList<Float>();
        indices = new ArrayList<Byte>();
        // Each segment adds its own triangle strip. The index base continues from the vertices
        // already added, so all segments share one vertex buffer.
        for (int i = 0; i < elevationProfile.segments.length; ++i) {
            addTriangles(elevationProfile.segments[i], true);
        }

        Mesh pictogramFilling = buildMesh(
                GLEngine.context
                        .getResources()
                        .getColor(
                                ColorPalette.enabled ? R.color.COL_MAP_PICTOGRAM_NIGHT
                                        : R.color.COL_MAP_PICTOGRAM),
                true, offset);
        // The outline is offset by 1 so it does not fight the filling in depth.
        pictogramFilling.setWireframe(true);

        RouteCamera filling = new RouteCamera("Filling", pictogramFilling);
        filling.type = 9;
        add(filling);
        filling.setSelected(false);

        // Build outlines
        vertices.clear();
        indices.clear();
        addTriangles(elevationProfile.points, false);

        Mesh pictogramOutline = buildMesh(
                GLEngine.context
                        .getResources()
                        .getColor(
                                ColorPalette.enabled ? R.color.COL_MAP_PICTOGRAM_OUTLINE_NIGHT
                                        : R.color.COL_MAP_PICTOGRAM_OUTLINE),
                false, offset);
        pictogramOutline.setWireframe(true);
        pictogramOutline.setOffset(1);

        RouteCamera outline = new RouteCamera("Outline", pictogramOutline);
        outline.type = 9;
        outline.setSelected(false);
        add(outline);

        // Save memory
        vertices = null;
        indices = null;
    }

    /**
     * Add the vertices of a polygon and, if requested, its triangles
     * 
     * @param points
     *            the vertices as pairs of coordinates
     * @param anglesIncreasing
     *            whether triangle indices should be added for the points
     */
    private void addTriangles(float[] points, boolean anglesIncreasing) {

        // Index of the first vertex added here
        int same = vertices.size() / 3;

        // Add all vertices
        int i, num = points.length;
        // Input pairs are (latitude, longitude). They are stored as x = scaled longitude, y = 0, z
        // = latitude. An odd-length array throws on the last pair.
        for (i = 0; i < num; i += 2) {
            vertices.add((float) GLEngine.scaleByCos(points[i + 1]));
            vertices.add(0.0f);
            vertices.add(points[i]);
        }

        if (anglesIncreasing) {

            // A strip of n vertices gives n-2 triangles; 5 points (10 floats) give 3 triangles.
            // Fewer than 3 points give none.
            int numberOfTiles = num / 2 - 2;
            // One triangle for each run of three consecutive vertices
            for (i = 0; i < numberOfTiles; i++) {

                // Indices are bytes, so vertices past 127 wrap to negative values; the total
                // should stay within the byte range.
                indices.add((byte) (i + same));
                indices.add((byte) (i + 1 + same));
                indices.add((byte) (i + 2 + same));
            }

        }
    }

    /**
     * Build a mesh for this pictogram
     * 
     * @param modelColor
     *            the color that should be used to build the mesh
     * @param createIndices
     *            flag for building triangles or lines
     * @param referenceOrigin
     *            offset the pictogram vertices to some point
     * @return the model that can be put to a scene graph
     */
    private Mesh buildMesh(int modelColor, boolean createIndices,
            Vector3 referenceOrigin) {

        Mesh mesh = new Mesh();
        int i, count = vertices.size();
        FloatBuffer scratch = BufferUtil.allocateFloatBuffer(count);
        for (i = 0; i < count; ++i) {
            float coord = vertices.get(i);
            // Component 0 is shifted by origin.x. Component 2 is shifted by origin.y and negated,
            // so north maps to -z. Everything is then scaled by 1000.
            int dex = (i % 3);
            if (dex == 0) {
                coord -= referenceOrigin.x;
            } else if (dex == 2) {
                coord = -(coord - referenceOrigin.y);
            }
            scratch.put(coord * 1000);
        }

        ((Buffer) scratch).position(0);
        mesh.setVertexBuffer(scratch);

        if (createIndices) {
            count = indices.size();
            ByteBuffer byteBuffer = BufferUtil.allocateByteBuffer(count);
            for (i = 0; i < count; ++i) {
                byteBuffer.put(indices.get(i).byteValue());
            }
            ((Buffer) byteBuffer).position(0);
            mesh.setByteBuffer(byteBuffer);
        }

        // The color is taken as 0xRRGGBB with its alpha ignored and a fixed alpha of 0.75.
        mesh.setColor(((modelColor >> 16) & 0xff) / 255.0f,
                ((modelColor >> 8) & 0xff) / 255.0f, ((modelColor >> 0) & 0xff)
                        / 255.0f, 0.75f);

        return mesh;
    }
}
