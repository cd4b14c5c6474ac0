/*
 * Holds the geometry buffers and draw state for one mesh: vertex, index, normal,
 * texture-coordinate and per-vertex colour buffers, plus a flat colour, draw mode, offsets and
 * flags. Setters store buffers as given and derive counts from their capacities. A texture is
 * attached with setTextureSource. TextureManager.loadTexture(MeshBuffer) later uploads it and
 * records the GL texture name through setSourceId.
 */
package se.pridatra.android.client.opengl;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

import se.pridatra.android.client.util.CachedBitmap;

public class MeshBuffer {

	/**
	 * Released through recycleIfOwned when a different bitmap replaces it.
	 */
	private CachedBitmap textureSource;
	protected float pointSize = 2.0f;
	/**
	 * Starts in point mode and becomes GL_TRIANGLES only through setIndexed(true).
	 */
	private int mode = GL10.GL_POINTS;
	private FloatBuffer vertices = null;
	private ShortBuffer indices = null;
	private FloatBuffer normals = null;
	private int sourceId = -1;
	/**
	 * The flag, not the -1 in sourceId, records whether a texture name has been assigned.
	 * setTextureSource clears both.
	 */
	private boolean sourceIdSet = false;
	private boolean enabled = true;
	private boolean dirty = false;
	private boolean lit = false;
	/**
	 * Both counts are -1 until their buffer is set. setVertices(null) sets vertexCount to 0, while
	 * setIndices(null) leaves indexCount as it was.
	 */
	private int indexCount = -1;
	private int vertexCount = -1;
	/**
	 * Defaults to opaque white. getColor copies values out, so callers never hold this array.
	 */
	private final float[] color = new float[] {1f,1f,1f,1f};
	private FloatBuffer texCoords = null;

	public float offsetX = 0f;
	public float offsetY = 0f;
	public float offsetZ = 0f;
	public boolean selected = false;

	public float textureOffset = 0f;
	private FloatBuffer colors = null;
	private boolean blendEnabled = false;
	private boolean textureEnabled = false;
	public int vertexBufferId = -1;
	public int indexBufferId = -1;
	public int normalBufferId = -1;
	public int texCoordBufferId = -1;
	
	public float scale = 0f;

	public MeshBuffer(){
		
	}

	public void setNormals(FloatBuffer buffer){
		normals = buffer;
	}

	public void setVertices(FloatBuffer buffer){
		vertices = buffer;
		// Assumes three floats per vertex and uses capacity, not position or limit; a 30-float
		// buffer gives 10 vertices.
		vertexCount = buffer != null ? buffer.capacity() / 3 : 0;
	}
	
	public FloatBuffer getVertices(){
		return vertices;
	}

	public synchronized void setTextureSource(CachedBitmap cachedBitmap){
		
		// Passing the same instance again keeps it alive; only a replaced bitmap is recycled.
		if (textureSource != null && textureSource != cachedBitmap)
		{
			textureSource.recycleIfOwned();
		}
		textureSource = cachedBitmap; 
		// Resetting the id makes the new bitmap be uploaded on the next texture load instead of
		// reusing the old name.
		sourceId = -1;
		sourceIdSet = false;
	}
	
	public CachedBitmap getTextureSource(){
		return textureSource;
	}
	
	public FloatBuffer getNormals(){
		return normals;
	}

	public int getSourceId() {
		return sourceId;
	}

	public void setSourceId(int sourceId) {
		this.sourceIdSet = true;
		this.sourceId = sourceId;
	}

	public boolean isSourceIdSet()
	{
		return this.sourceIdSet;
	}
	
	public ShortBuffer getIndices() {
		return indices;
	}
	
	public int getIndexCount() {
		return indexCount;
	}
	
	public void setColor(float r, float g, float b, float alpha){
		color[0] = r;
		color[1] = g;
		color[2] = b;
		color[3] = alpha;
	}

	/**
	 * Reuses the caller's array when one is given, which must hold at least four floats. With
	 * null, a new float[4] is returned.
	 */
	public float[] getColor(float[] cached){
		if(cached == null){
			cached = new float[4];
		}
		cached[0] = color[0];
		cached[1] = color[1];
		cached[2] = color[2];
		cached[3] = color[3];
		return cached;
	}
	
	public FloatBuffer getTexCoords(){
		return texCoords;
	}

	public void setTexCoords(FloatBuffer buffer){
		
		texCoords = buffer;
		// Rewinds to the first element so reads start at the beginning regardless of earlier use.
		if (texCoords != null) {
			((Buffer) texCoords).position(0);
		}
	}

	public void setIndices(ShortBuffer indices) {
		this.indices = indices;
		if (indices != null) {
			((Buffer) this.indices).position(0);
			// One index per short, so a 12-short buffer gives indexCount 12, which is four
			// triangles in GL_TRIANGLES mode.
			indexCount = indices.capacity();
		}
		
	}

	public int getMode() {
		return mode;
	}


	public int getVertexCount() {
		return vertexCount;
	}

	public float getPointSize(){
		return pointSize;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public boolean isDirty() {
		return dirty;
	}
	/**
	 * @return the selected
	 */
	public boolean isSelected() {
		return selected;
	}
	/**
	 * @param selected the selected to set
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	/**
	 * @return the lit
	 */
	public boolean isLit() {
		return lit;
	}
	/**
	 * @param lit the lit to set
	 */
	public void setLit(boolean lit) {
		this.lit = lit;
	}
	
	
	

	/**
	 * Indexed meshes are drawn as triangles through their index buffer; others as points.
	 */
	public void setIndexed(boolean indexed) {
		mode = indexed ? GL10.GL_TRIANGLES : GL10.GL_POINTS;
	}

	/**
	 * Per-vertex RGBA colours (four floats per vertex); null uses the single colour.
	 */
	public void setColors(FloatBuffer buffer) {
		colors = buffer;
		if (colors != null) {
			((Buffer) colors).position(0);
		}
	}

	public FloatBuffer getColors() {
		return colors;
	}

	public void setBlendEnabled(boolean blendEnabled) {
		this.blendEnabled = blendEnabled;
	}

	public boolean isBlendEnabled() {
		return blendEnabled;
	}

	public void setTextureEnabled(boolean textureEnabled) {
		this.textureEnabled = textureEnabled;
	}

	public boolean isTextureEnabled() {
		return textureEnabled;
	}
}
