/*
 * Draws each frame with one shader program whose fragment colour is a uniform colour times a
 * per-vertex colour, and times a texture sample when texturing is on. The GL callbacks build the
 * program, record the surface size and, on each frame, clear the surface, size a newly set engine
 * once, combine the camera projection with its view, and hand control to the engine. The engine
 * calls back into setRenderState and the draw methods. Those set the MVP and attribute state per
 * drawable through setMatrix and the bind helpers, then disable the attributes again. The engine
 * is swapped under the instance lock, and a volatile flag tells the GL thread to refresh the clear
 * colour.
 */
package se.pridatra.android.client.opengl.renderer;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.opengl.GLEngine;
import se.pridatra.android.client.opengl.Mesh;
import se.pridatra.android.client.opengl.MeshBuffer;
import se.pridatra.android.client.opengl.math.Matrix4;
import se.pridatra.android.client.opengl.math.Vector3;
import se.pridatra.android.client.opengl.scene.Marker;
import se.pridatra.android.client.opengl.scene.NewTrafficLine;
import se.pridatra.android.client.opengl.scene.RouteGeometry;
import se.pridatra.android.client.opengl.scene.Spatial;
import se.pridatra.android.client.opengl.scene.SpatialGroup;
import se.pridatra.android.client.opengl.scene.TrafficLineContainer;
import se.pridatra.android.client.opengl.scene.VectorMap;
import se.pridatra.core.ColorPalette;

/**
 * OpenGL ES 2.0 renderer of the engines. onDrawFrame clears the surface and lets the current
 * engine draw its scene; every drawable reaches setRenderState (markers) or one of the draw
 * methods for line containers.
 *
 * Mesh data: getVertexBuffer holds xyz, getNormals the texture coordinates (two floats a vertex),
 * getNormalBuffer per-vertex RGBA colours, getByteBuffer unsigned byte triangle indices; a mesh
 * without indices is an outline drawn as a line loop. MeshBuffer holds xyz vertices, short
 * triangle indices, texture coordinates and per-vertex colours, either as client buffers or, once
 * uploaded (vertexBufferId != -1), as buffer objects.
 *
 * Nodes under the engine's gui root are drawn with a fixed orthographic projection, x from -1 to 1
 * and y from 0 to 1, the other nodes with the engine camera.
 */
public class GL2Renderer implements GLSurfaceView.Renderer, RendererHost {

	private static final String TAG = "GL2Renderer";

	/** Surface width divided by height; 1 until a surface exists. */
	public static float aspectRatio = 1f;

	/**
	 * Static and volatile because markBackgroundDirty may run on any thread, while only the GL
	 * thread reads and clears the flag.
	 */
	private static volatile boolean backgroundDirty = true;

	private static final String VERTEX_SHADER =
			"uniform mat4 u_MVP;\n"
			+ "uniform vec2 u_TexOffset;\n"
			+ "uniform float u_PointSize;\n"
			+ "attribute vec4 a_Position;\n"
			+ "attribute vec2 a_TexCoord;\n"
			+ "attribute vec4 a_Color;\n"
			+ "varying vec2 v_TexCoord;\n"
			+ "varying vec4 v_Color;\n"
			+ "void main() {\n"
			+ "  gl_Position = u_MVP * a_Position;\n"
			+ "  gl_PointSize = u_PointSize;\n"
			+ "  v_TexCoord = a_TexCoord + u_TexOffset;\n"
			+ "  v_Color = a_Color;\n"
			+ "}\n";

	/**
	 * A missing colour buffer arrives as constant white, so the uniform colour alone decides the
	 * result; u_UseTexture above 0.5 adds the texture sample.
	 */
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n"
			+ "uniform sampler2D u_Texture;\n"
			+ "uniform vec4 u_Color;\n"
			+ "uniform float u_UseTexture;\n"
			+ "varying vec2 v_TexCoord;\n"
			+ "varying vec4 v_Color;\n"
			+ "void main() {\n"
			+ "  vec4 c = u_Color * v_Color;\n"
			+ "  if (u_UseTexture > 0.5) {\n"
			+ "    c = c * texture2D(u_Texture, v_TexCoord);\n"
			+ "  }\n"
			+ "  gl_FragColor = c;\n"
			+ "}\n";

	private final EGLConfig config;
	private GLEngine engine;
	/** The engine that was last given the surface size; an engine set later gets it at its first frame. */
	private GLEngine sizedEngine;
	/**
	 * Stays -1 until onSurfaceChanged; onDrawFrame sizes an engine only when the width is
	 * positive.
	 */
	private int surfaceWidth = -1;
	private int surfaceHeight = -1;

	/**
	 * Stays 0 until onSurfaceCreated, and onDrawFrame draws nothing but the clear while it is 0.
	 */
	private int program = 0;
	private int aPosition;
	private int aTexCoord;
	private int aColor;
	private int uMvp;
	private int uColor;
	private int uUseTexture;
	private int uTexOffset;
	private int uPointSize;
	private int uTexture;

	private final float[] viewMatrix = new float[16];
	private final float[] modelMatrix = new float[16];
	private final float[] rotationMatrix = new float[16];
	private final float[] viewProjection = new float[16];
	private final float[] guiProjection = new float[16];
	private final float[] mvp = new float[16];
	private final float[] scratch = new float[16];
	private final float[] color = new float[4];
	private float[] clearColor = new float[] { 0f, 0f, 0f, 1f };

	public GL2Renderer(EGLConfig config) {
		this.config = config;
		// Fixed for the life of the renderer; vertices in the gui tree map x −1..1 and y 0..1 onto
		// the viewport, with depth −10..10.
		Matrix.orthoM(guiProjection, 0, -1f, 1f, 0f, 1f, -10f, 10f);
	}

	/**
	 * Makes the next frame read the clear colour again, after a day/night change.
	 */
	public static void markBackgroundDirty() {
		backgroundDirty = true;
	}

	/**
	 * Logs every pending GL error with the operation that preceded it.
	 */
	public static void checkGlError(String op) {
		int error;
		// GL can hold several error flags at once, so the loop reads until none remain.
		while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
			Log.e(TAG, op + ": glError " + error + " " + GLU.gluErrorString(error));
		}
	}

	/**
	 * Readies a mesh built on a background thread: it makes no GL call (there is no context on
	 * that thread), it only rewinds the client buffers and marks the mesh as not uploaded, so it
	 * is drawn from its client buffers on the GL thread.
	 */
	public static void prepareMesh(MeshBuffer mesh) {
		if (mesh == null) {
			return;
		}
		if (mesh.getVertices() != null) {
			((Buffer) mesh.getVertices()).position(0);
		}
		if (mesh.getIndices() != null) {
			((Buffer) mesh.getIndices()).position(0);
		}
		if (mesh.getColors() != null) {
			((Buffer) mesh.getColors()).position(0);
		}
		if (mesh.getTexCoords() != null) {
			((Buffer) mesh.getTexCoords()).position(0);
		}
		// With the ids at -1, drawMeshBuffer takes its client-buffer path and never binds a buffer
		// object for this mesh.
		mesh.vertexBufferId = -1;
		mesh.indexBufferId = -1;
		mesh.texCoordBufferId = -1;
	}

	@Override
	public synchronized GLEngine getRenderer() {
		return engine;
	}

	@Override
	public synchronized void setRenderer(GLEngine renderer) {
		// A new engine may have a different day/night background, so the clear colour is read
		// again.
		this.engine = renderer;
		backgroundDirty = true;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
		// A new surface means a new GL context, so the program and every location are rebuilt here
		// and the old ids are dropped.
		program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
		aPosition = GLES20.glGetAttribLocation(program, "a_Position");
		aTexCoord = GLES20.glGetAttribLocation(program, "a_TexCoord");
		aColor = GLES20.glGetAttribLocation(program, "a_Color");
		uMvp = GLES20.glGetUniformLocation(program, "u_MVP");
		uColor = GLES20.glGetUniformLocation(program, "u_Color");
		uUseTexture = GLES20.glGetUniformLocation(program, "u_UseTexture");
		uTexOffset = GLES20.glGetUniformLocation(program, "u_TexOffset");
		uPointSize = GLES20.glGetUniformLocation(program, "u_PointSize");
		uTexture = GLES20.glGetUniformLocation(program, "u_Texture");
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		// LEQUAL lets a later draw at the same depth pass, so overlapping layers at equal z still
		// show.
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		backgroundDirty = true;
		checkGlError("onSurfaceCreated");
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		// A zero height would divide by zero, so it keeps the ratio at 1. Example: 800×480 gives
		// 1.667.
		aspectRatio = height > 0 ? (float) width / (float) height : 1f;
		surfaceWidth = width;
		surfaceHeight = height;
		// Clearing this makes the next frame pass the new size to whichever engine is current.
		sizedEngine = null;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Read once under the lock, so the whole frame uses one engine even if setRenderer runs
		// meanwhile.
		GLEngine current = getRenderer();
		if (backgroundDirty) {
			readClearColor();
		}
		GLES20.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
		// Clearing happens before the null checks, so the background shows even with no engine or
		// program.
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		if (current == null || program == 0) {
			return;
		}
		if (current != sizedEngine && surfaceWidth > 0) {
			current.setSize(surfaceWidth, surfaceHeight);
			current.getCamera().computeProjectionMatrix(surfaceWidth, surfaceHeight);
			sizedEngine = current;
		}
		GLES20.glUseProgram(program);
		// The sampler reads texture unit 0, the unit that bindTexture activates.
		GLES20.glUniform1i(uTexture, 0);
		current.getCamera().computeViewMatrix(viewMatrix);
		// projection × view is computed before draw, because setMatrix multiplies every non-gui
		// model matrix by it.
		Matrix.multiplyMM(viewProjection, 0, current.getCamera().getProjectionMatrix(null), 0, viewMatrix, 0);
		current.draw(this, gl);
	}

	private void readClearColor() {
		// The flag is cleared first; without a context the previous colour stays until something
		// marks it dirty again.
		backgroundDirty = false;
		if (GLEngine.context == null) {
			return;
		}
		int c = GLEngine.context.getResources().getColor(
				ColorPalette.enabled ? R.color.COL_SKY_RAMP_BOTTOM_NIGHT : R.color.COL_SKY_RAMP_BOTTOM);
		// The resource colour is ARGB; alpha is dropped and forced to 1. Example: 0xFF336699 gives
		// 0.2, 0.4, 0.6.
		clearColor[0] = ((c >> 16) & 0xFF) / 255f;
		clearColor[1] = ((c >> 8) & 0xFF) / 255f;
		clearColor[2] = (c & 0xFF) / 255f;
		clearColor[3] = 1f;
	}

	/**
	 * Draws one marker: a vector map's layers, a route's border and main meshes, or the marker's
	 * own mesh, placed by the marker's world translation, rotation and scale.
	 */
	@Override
	public void setRenderState(Marker marker) {
		if (marker instanceof VectorMap) {
			// Layers 0 to 3 are drawn in order with mode -1, so each buffer uses its own primitive
			// mode and later layers paint over earlier ones.
			for (int layer = 0; layer < 4; layer++) {
				drawMeshBuffer(((VectorMap) marker).getMesh(layer), marker, -1);
			}
			return;
		}
		if (marker instanceof RouteGeometry) {
			// The border goes first so the main mesh is drawn over it.
			drawMeshBuffer(((RouteGeometry) marker).getBorderMesh(), marker, GLES20.GL_TRIANGLES);
			drawMeshBuffer(((RouteGeometry) marker).getMainMesh(), marker, GLES20.GL_TRIANGLES);
			return;
		}
		Mesh mesh = marker.getGraphic();
		if (mesh == null || !mesh.isVisible() || mesh.getVertexBuffer() == null) {
			return;
		}
		// Asks for the texture while no frame is set; the mesh is drawn textured only once
		// isFrameSet holds and it has texture coordinates.
		if (mesh.getTexture() != null && !mesh.isFrameSet() && engine != null) {
			engine.timer.loadTexture(mesh);
		}
		setMatrix(marker);
		mesh.getColor(color);
		GLES20.glUniform4fv(uColor, 1, color, 0);
		GLES20.glUniform2f(uTexOffset, 0f, 0f);
		GLES20.glUniform1f(uPointSize, mesh.getLineWidth());
		setCapability(GLES20.GL_DEPTH_TEST, mesh.isDepthTest());
		setCapability(GLES20.GL_CULL_FACE, mesh.isCullFace());
		// Offset meshes leave the depth buffer untouched; depth writes are turned back on at the
		// end so later draws write depth again.
		GLES20.glDepthMask(mesh.getOffset() == 0);

		bindFloats(aPosition, 3, mesh.getVertexBuffer());
		boolean textured = mesh.getTexture() != null && mesh.isFrameSet() && mesh.getNormals() != null;
		bindTexture(textured, mesh.getFrame(), mesh.getNormals());
		bindColors(mesh.getNormalBuffer());

		if (mesh.getByteBuffer() != null) {
			// A client index buffer is read from its position, so it is rewound first.
			mesh.getByteBuffer().position(0);
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.getByteCount(), GLES20.GL_UNSIGNED_BYTE, mesh.getByteBuffer());
		} else {
			// A mesh without indices is drawn as an outline loop through all its vertices at the
			// mesh's line width.
			GLES20.glLineWidth(mesh.getLineWidth());
			GLES20.glDrawArrays(GLES20.GL_LINE_LOOP, 0, mesh.getVertexCount());
		}
		unbind();
		GLES20.glDepthMask(true);
	}

	/**
	 * Draws the lines of a traffic container with its scrolling line texture.
	 */
	public void drawTrafficLines(TrafficLineContainer container) {
		if (!container.visible) {
			return;
		}
		if (container.getTexture() != null && !container.isStyled() && engine != null) {
			engine.timer.loadTexture(container);
		}
		container.getColor(color);
		for (MeshBuffer line : container.getLines()) {
			line.setTextureEnabled(true);
			line.setBlendEnabled(true);
			if (container.isStyled()) {
				// The container's style texture id is copied only when it is styled; otherwise the
				// line keeps its own id.
				line.setSourceId(container.getStyleId());
			}
			line.setColor(color[0], color[1], color[2], color[3]);
			// The container's offset2 becomes the line's u_TexOffset x, shifting the texture along
			// the line.
			line.textureOffset = container.offset2;
			drawMeshBuffer(line, container, GLES20.GL_TRIANGLES);
		}
	}

	/**
	 * Draws a single traffic flow line.
	 */
	public void drawTrafficLine(NewTrafficLine line) {
		MeshBuffer mesh = line.getMesh();
		if (mesh != null && mesh.getTextureSource() != null && !mesh.isSourceIdSet() && engine != null) {
			engine.timer.loadTexture(mesh);
		}
		drawMeshBuffer(mesh, line, GLES20.GL_TRIANGLES);
	}

	/**
	 * Draws a mesh buffer placed by the owner's world transform; mode -1 uses the buffer's own mode.
	 */
	public void drawMeshBuffer(MeshBuffer mesh, Spatial owner, int mode) {
		if (mesh == null || !mesh.isEnabled()) {
			return;
		}
		// A buffer-object id marks an uploaded mesh; otherwise it needs client vertices to draw at
		// all.
		boolean uploaded = mesh.vertexBufferId != -1;
		if (!uploaded && mesh.getVertices() == null) {
			return;
		}
		int count = mesh.getIndexCount();
		// When there are no indices and no vertices, there is nothing to draw.
		if (count <= 0 && mesh.getVertexCount() <= 0) {
			return;
		}
		setMatrix(owner);
		mesh.getColor(color);
		GLES20.glUniform4fv(uColor, 1, color, 0);
		GLES20.glUniform2f(uTexOffset, mesh.textureOffset, 0f);
		GLES20.glUniform1f(uPointSize, mesh.getPointSize());
		// Blended meshes skip the depth test, so translucent lines such as traffic always show
		// over what is already drawn.
		setCapability(GLES20.GL_DEPTH_TEST, !mesh.isBlendEnabled());
		setCapability(GLES20.GL_CULL_FACE, false);
		// Example: setRenderState passes -1 for vector map layers, so the buffer's own mode
		// applies, while routes and traffic force triangles.
		int drawMode = mode != -1 ? mode : mesh.getMode();

		if (uploaded) {
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.vertexBufferId);
			GLES20.glEnableVertexAttribArray(aPosition);
			GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, 0, 0);
			boolean textured = mesh.isTextureEnabled() && mesh.isSourceIdSet() && mesh.texCoordBufferId != -1;
			if (textured) {
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mesh.texCoordBufferId);
				GLES20.glEnableVertexAttribArray(aTexCoord);
				GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 0, 0);
			}
			// The array buffer must be unbound before bindColors passes a client colour buffer, or
			// GL would read that pointer as an offset into the bound buffer.
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			// Passes no coordinates, because the texture coordinates were already bound from their
			// buffer object.
			bindTexture(textured, mesh.getSourceId(), null);
			bindColors(mesh.getColors());
			// In this path the indices always come from the index buffer object, with count taken
			// from the mesh.
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, mesh.indexBufferId);
			GLES20.glDrawElements(drawMode, count, GLES20.GL_UNSIGNED_SHORT, 0);
			// Unbinding lets later client-index draws pass a real buffer instead of an offset.
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		} else {
			bindFloats(aPosition, 3, mesh.getVertices());
			boolean textured = mesh.isTextureEnabled() && mesh.isSourceIdSet() && mesh.getTexCoords() != null;
			bindTexture(textured, mesh.getSourceId(), mesh.getTexCoords());
			bindColors(mesh.getColors());
			// Indexed drawing needs both an index buffer and a positive count; otherwise all
			// vertices are drawn in order.
			if (mesh.getIndices() != null && count > 0) {
				mesh.getIndices().position(0);
				GLES20.glDrawElements(drawMode, count, GLES20.GL_UNSIGNED_SHORT, mesh.getIndices());
			} else {
				GLES20.glDrawArrays(drawMode, 0, mesh.getVertexCount());
			}
		}
		// Disabling every attribute keeps the next drawable from reading this mesh's stale
		// pointers.
		unbind();
	}

	private void setMatrix(Spatial spatial) {
		Vector3 t = spatial.getWorldTranslation();
		Vector3 s = spatial.getWorldScale();
		// The model matrix is built as T × R × S, so a vertex is scaled, then rotated, then
		// translated.
		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.translateM(modelMatrix, 0, t.x, t.y, t.z);
		quaternionToMatrix(spatial.getWorldRotation(), rotationMatrix);
		Matrix.multiplyMM(scratch, 0, modelMatrix, 0, rotationMatrix, 0);
		Matrix.scaleM(scratch, 0, s.x, s.y, s.z);
		// Vertices in the gui tree skip the camera and use the fixed orthographic projection.
		Matrix.multiplyMM(mvp, 0, isGui(spatial) ? guiProjection : viewProjection, 0, scratch, 0);
		GLES20.glUniformMatrix4fv(uMvp, 1, false, mvp, 0);
	}

	private boolean isGui(Spatial spatial) {
		Spatial root = spatial;
		// The climb to the root happens on every draw; a tree counts as gui only if its root is a
		// SpatialGroup named guiNode.
		while (root.getParent() != null) {
			root = root.getParent();
		}
		return root instanceof SpatialGroup && "guiNode".equals(root.getName());
	}

	/**
	 * Column-major rotation matrix of a unit quaternion.
	 */
	static void quaternionToMatrix(Matrix4 q, float[] m) {
		// A null rotation leaves the identity.
		Matrix.setIdentityM(m, 0);
		if (q == null) {
			return;
		}
		float xx = q.x * q.x, yy = q.y * q.y, zz = q.z * q.z;
		float xy = q.x * q.y, xz = q.x * q.z, yz = q.y * q.z;
		float wx = q.w * q.x, wy = q.w * q.y, wz = q.w * q.z;
		// Entries 3, 7, 11 and 12 to 15 keep their identity values. Example: 90° about z, q = (0,
		// 0, 0.707, 0.707), gives zz = wz = 0.5, so m[0] = 0, m[1] = 1, m[4] = -1 and the x axis
		// maps to y.
		m[0] = 1 - 2 * (yy + zz);
		m[1] = 2 * (xy + wz);
		m[2] = 2 * (xz - wy);
		m[4] = 2 * (xy - wz);
		m[5] = 1 - 2 * (xx + zz);
		m[6] = 2 * (yz + wx);
		m[8] = 2 * (xz + wy);
		m[9] = 2 * (yz - wx);
		m[10] = 1 - 2 * (xx + yy);
	}

	private void setCapability(int capability, boolean on) {
		if (on) {
			GLES20.glEnable(capability);
		} else {
			GLES20.glDisable(capability);
		}
	}

	private void bindFloats(int attribute, int size, FloatBuffer buffer) {
		// The position is rewound because GL reads a client buffer from its current position.
		buffer.position(0);
		GLES20.glEnableVertexAttribArray(attribute);
		GLES20.glVertexAttribPointer(attribute, size, GLES20.GL_FLOAT, false, 0, buffer);
	}

	private void bindTexture(boolean textured, int textureId, FloatBuffer texCoords) {
		GLES20.glUniform1f(uUseTexture, textured ? 1f : 0f);
		if (textured) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
			if (texCoords != null) {
				bindFloats(aTexCoord, 2, texCoords);
			}
		} else {
			// Without texturing, the coordinate attribute becomes a constant, so no stale array is
			// read.
			GLES20.glDisableVertexAttribArray(aTexCoord);
			GLES20.glVertexAttrib2f(aTexCoord, 0f, 0f);
		}
	}

	private void bindColors(FloatBuffer colors) {
		if (colors != null) {
			bindFloats(aColor, 4, colors);
		} else {
			GLES20.glDisableVertexAttribArray(aColor);
			// Constant white leaves the uniform colour unchanged in the fragment shader.
			GLES20.glVertexAttrib4f(aColor, 1f, 1f, 1f, 1f);
		}
	}

	private void unbind() {
		GLES20.glDisableVertexAttribArray(aPosition);
		GLES20.glDisableVertexAttribArray(aTexCoord);
		GLES20.glDisableVertexAttribArray(aColor);
	}

	private static int createProgram(String vertexSource, String fragmentSource) {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		// A link failure is only logged, and the handle is returned either way.
		GLES20.glLinkProgram(program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] != GLES20.GL_TRUE) {
			Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
		}
		checkGlError("createProgram");
		return program;
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		// A compile failure is only logged, and the shader handle is returned either way.
		if (compiled[0] == 0) {
			Log.e(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
		}
		return shader;
	}
}
