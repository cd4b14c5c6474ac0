/*
 * Holds the data and render state for one drawable: a vertex buffer with a count of xyz triples,
 * optional byte data, two further float buffers, a texture with a chosen frame, an RGBA colour and
 * flags for visibility, depth test, face culling and wireframe. Its setters only store state;
 * nothing here issues GL calls.
 */
package se.pridatra.android.client.opengl;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import se.pridatra.android.client.opengl.math.Vector3;
import se.pridatra.android.client.util.CachedBitmap;

public class Mesh {

    private FloatBuffer vertexBuffer;
    private CachedBitmap texture;


    protected float lineWidth = 2f;

    private int offset = 0;
    private FloatBuffer vertices = null;
    private Buffer byteBuffer = null;
    private int frame = -1;
    private boolean frameSet = false;
    private boolean visible = true;
    private boolean depthTest = true;
    private boolean cullFace = false;
    private boolean wireframe = false;
    private int byteCount = -1;
    private int vertexCount = -1;
    /**
     * Defaults to opaque white; setColor and getColor copy values in and out, so this array itself
     * is never handed out.
     */
    private final float[] color = new float[]{1f, 1f, 1f, 1f};


    private FloatBuffer normalBuffer = null;

    private Vector3 position = new Vector3(0, 0, 0);

    /**
     * Copies the array into a new buffer and rewinds it. The count is floats divided by three, so
     * 12 floats make 4 vertices and any trailing remainder is dropped.
     */
    public void setVertices(float[] vecs) {
        vertices = BufferUtil.allocateFloatBuffer(vecs.length * 4);

        vertices.put(vecs);
        vertices.position(0);
        vertexCount = vecs.length / 3;
    }

    /**
     * Keeps the caller's buffer without rewinding it and counts vertices from its capacity, so a
     * 30-float buffer counts 10 whatever its position or limit.
     */
    public void setVertexBuffer(FloatBuffer vecs) {
        vertices = vecs;
        vertexCount = vecs.capacity() / 3;
    }

    public FloatBuffer getVertexBuffer() {
        return vertices;
    }


    protected void setByteData(byte[] byteData) {
        byteBuffer = BufferUtil.allocateByteBuffer (byteData.length);
        ((ByteBuffer) byteBuffer).put(byteData);
        byteBuffer.position(0);
        byteCount = byteData.length;
    }

    public Buffer getByteBuffer() {
        return byteBuffer;
    }

    public int getByteCount() {
        return byteCount;
    }

    public float scaleX = 0, scaleY = 0, scaleZ = 0;

    /**
     * All four start at -1.
     */
    public int sourceBlend = -1;
    public int destBlend = -1;
    public int alphaFunc = -1;
    public int textureUnit = -1;


    /**
     * Stored in vertexBuffer, which getNormals returns; it is separate from the vertices buffer.
     */
    protected void setNormals(float[] normalData) {
        vertexBuffer = BufferUtil.allocateFloatBuffer (normalData.length);
        vertexBuffer.put (normalData);
        vertexBuffer.position (0);
    }


    public void setColor(float r, float g, float b, float a) {
        color[0] = r;
        color[1] = g;
        color[2] = b;
        color[3] = a;
    }

    /**
     * Fills the given array, which needs at least four slots, or a new one when null.
     */
    public float[] getColor(float[] colorData) {
        if (colorData == null) {
            colorData = new float[4];
        }

        colorData[0] = color[0];
        colorData[1] = color[1];
        colorData[2] = color[2];
        colorData[3] = color[3];

        return colorData;
    }

    public FloatBuffer getNormalBuffer() {
        return normalBuffer;
    }

    /**
     * Replacing the texture with a different one releases the old one if it owns its bitmap;
     * setting the same one again keeps it. Frame state is reset, so no frame is selected for the
     * new texture until setFrame runs.
     */
    public synchronized void setTexture(CachedBitmap texture) {
        if (this.texture != null && this.texture != texture) {
            this.texture.recycleIfOwned();
        }

        this.texture = texture;

        frame = -1;
        frameSet = false;
    }

    public CachedBitmap getTexture() {
        return texture;
    }


    public FloatBuffer getNormals() {
        return vertexBuffer;
    }

    public int getFrame() {
        return frame;
    }

    public void setFrame(int i) {
        frameSet = true;
        frame = i;
    }

    public boolean isFrameSet() {
        return frameSet;
    }

    /**
     * Stored in normalBuffer, returned by getNormalBuffer, and rewound to the start.
     */
    public void setPositionBuffer(FloatBuffer buf) {
        normalBuffer = buf;
        normalBuffer.position(0);
    }

    /**
     * byteCount is taken from the buffer's capacity, and the buffer is rewound.
     */
    public void setByteBuffer(ByteBuffer buf) {
        byteBuffer = buf;
        byteBuffer.position(0);
        byteCount = buf.capacity();
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getVertexCount() {
        return vertexCount;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public boolean isDepthTest() {
        return depthTest;
    }

    public void setCullFace(boolean cullFace) {
        this.cullFace = cullFace;
    }

    public boolean isCullFace() {
        return cullFace;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isWireframe() {
        return wireframe;
    }

    public void setWireframe(boolean wireframe) {
        this.wireframe = wireframe;
    }
}
