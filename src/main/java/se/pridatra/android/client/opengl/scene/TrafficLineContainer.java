/*
 * Merges every route segment of one level into a single textured ribbon mesh per buildLines call
 * and keeps these meshes in a list that shares one colour, texture and style id. buildLines
 * projects each segment's offset polylines relative to a shared origin, widens them, and fills
 * vertex, texture and index buffers. createBuffers, run with a current GL context, uploads these
 * buffers into buffer objects and drops the client copies. dispose queues deletion of those
 * objects on glQueue. update scrolls offset2 for all meshes at once, and render passes the
 * container to GL2Renderer.drawTrafficLines.
 */
package se.pridatra.android.client.opengl.scene;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.model.GeoPoint;
import se.pridatra.route.Polyline;
import se.pridatra.route.RouteSegment;
import se.pridatra.android.client.opengl.BufferUtil;
import se.pridatra.android.client.opengl.GLEngine;
import se.pridatra.android.client.opengl.MeshBuffer;
import se.pridatra.android.client.opengl.Projection;
import se.pridatra.android.client.opengl.math.Vector3;
import se.pridatra.android.client.opengl.renderer.GL2Renderer;
import se.pridatra.android.client.opengl.renderer.RendererHost;
import se.pridatra.android.client.util.CachedBitmap;

public class TrafficLineContainer extends Spatial {

	public boolean visible = true;
	public GeoPoint origin = null;

	public float speed = 0;
	/**
	 * Shared texture scroll offset: update adds speed*tpf*0.003 and subtracts 1 once the value
	 * passes 1.
	 */
	public float offset2 = 0;

	private ArrayList<MeshBuffer> lines = new ArrayList<MeshBuffer>();
	private CachedBitmap texture;

	/**
	 * Zoom of the latest buildLines call.
	 */
	public  float scale;

	/**
	 * dispose submits buffer deletion through this queue; when it is null, nothing is deleted.
	 */
	private GLEngine glQueue = null;
	private float[] color = new float[]{1.0f,1.0f,1.0f,1.0f};
	/**
	 * A value of -1 with styled false means no style is assigned; setTexture resets both, and
	 * setStyleId sets both.
	 */
	private int styleId = -1;
	private boolean styled = false;
	private boolean dirty2 = false;

	public TrafficLineContainer(String name, GLEngine glQueue, float speed) {
		super(name);
		this.glQueue = glQueue;
		this.speed = speed;
		setTexture(CachedBitmap.forResource(R.drawable.traffic_lines));
	}

	@Override
	public void update (float tpf) {
		super.update(tpf);

		offset2 += (speed * tpf*0.003f);
		if ( offset2 > 1 ) {
			offset2 -= 1;
		}
	}

	@Override
	public void render(RendererHost renderer) {
		if (enabled && renderer instanceof GL2Renderer) {
			((GL2Renderer) renderer).drawTrafficLines(this);
		}
	}

	public int getStyleId() {
		return styleId;
	}

	/**
	 * Converts the packed int's red, green and blue to 0..1 floats; the int's own alpha is
	 * replaced by the alpha argument.
	 */
	public void setColor(int color, float alpha) {
		setRgba(android.graphics.Color.red(color)/255.f,android.graphics.Color.green(color)/255.f,android.graphics.Color.blue(color)/255.f,alpha);
	}

	private void setRgba(float r, float g, float b, float a) {
		color[0] = r;
		color[1] = g;
		color[2] = b;
		color[3] = a;
	}

	/**
	 * Copies the colour into outcolor, allocating a 4-element array when it is null, so callers
	 * never hold the internal array.
	 */
	public float[] getColor(float[] outcolor) {
		if(outcolor==null)
			outcolor = new float[4];
		outcolor[0] = color[0];
		outcolor[1] = color[1];
		outcolor[2] = color[2];
		outcolor[3] = color[3];
		return outcolor;
	}

	/**
	 * Only segments whose level equals level are used, and totalList must hold RouteSegment
	 * objects or the cast throws. The colour is set once per matching segment, so the last one
	 * decides it. origin is fixed by the first polyline ever seen and persists across calls, so
	 * later meshes share its frame. With fewer than two points gathered nothing is added;
	 * otherwise one MeshBuffer is appended to lines.
	 */
	public void buildLines(Vector totalList, int level, float zoom, int texIndex ) {
		
		if(totalList==null) return;

		scale = zoom;
		
		MeshBuffer line = new MeshBuffer();
		
		ArrayList<ArrayList<Vector3>> pointsList = new ArrayList<ArrayList<Vector3>>();
		ArrayList<Integer> widthList = new ArrayList<Integer>();
		int pointsCount = 0;
		
		int listSize = totalList.size();
		for ( int i=0; i<listSize; i++) {
			RouteSegment segment = (RouteSegment)totalList.get(i);
			if (segment.level != level)  continue;

			setColor(segment.firstVertex, 0.8f);

			// segment.length sets both the sideways path offset (half of it, negated when
			// reversed) and, through widthList, the ribbon half-width.
			float offset = (float)segment.length/2;
			if (segment.reversed) offset = -offset;

			int polyLineListSize = segment.polylines.length;
			for ( int j=0; j<polyLineListSize; j++) {

				Polyline subLine = segment.polylines[j];

				if ( origin == null ) {
					origin = new GeoPoint(subLine.coords[0], subLine.coords[1]);
				}

				float[] pts = subLine.offsetPath(zoom, offset);
				ArrayList<Vector3> eatenPoints = new ArrayList<Vector3>();
				
				int lineListSize = pts.length;
				
				for ( int k=0; k<lineListSize; k+=2) {

					// Same projection as NewTrafficLine, but without thinning, so every point is
					// kept.
					float lineX1 = Projection.multiply(pts[k+1], zoom) - Projection.multiply(origin.longitude, zoom);
					float lineY1 = -Projection.latToY(pts[k], zoom) + Projection.latToY(origin.latitude, zoom);
					
					Vector3 v = new Vector3(lineX1, 0, lineY1);
					eatenPoints.add(v);
				}
				pointsCount += eatenPoints.size();
				pointsList.add(eatenPoints);
				widthList.add(segment.length);
			}
		}
		
		if(pointsCount < 2){
			return;
		}
		
		// Sized as if all points formed one strip. A polyline of n points fills 2n vertices and 4n
		// texture floats but only (n-1)*6 indices. Of the (pointsCount-1)*6 index slots,
		// (pointsCount - polylineCount)*6 are therefore written; polylines of 3 and 2 points write
		// 18 of 24.
		FloatBuffer vertexbuf = BufferUtil.allocateFloatBuffer(pointsCount*6);
		FloatBuffer texbuf = BufferUtil.allocateFloatBuffer(pointsCount*4);
		ShortBuffer vertexIndexBuffer = BufferUtil.allocateShortBuffer((pointsCount-1)*2*3);
		
		// Reuse vectors for performance
		Vector3 v1b = new Vector3();
		
		float texuStart = texIndex * 0.25f;
		float texuEnd = 0.25f+texuStart;
		
		Vector3 v1 = new Vector3();
		new Vector3();
		Vector3 v1a = new Vector3();
		Vector3 v1c = new Vector3();

		int vIndex = 0; // Vertex index
		int polyLineListSize = pointsList.size();
		for ( int i=0; i<polyLineListSize; i++) {
			
			ArrayList<Vector3> eatenPoints = pointsList.get(i);
			int width = widthList.get(i);
			
			// First end: the perpendicular of the first segment, scaled by width; each polyline
			// needs at least two points for this read.
			Vector3 dir = eatenPoints.get(1).subtractInto(eatenPoints.get(0), v1);
			Vector3 v2 = new Vector3(-dir.z, dir.y, dir.x);
			v2.normalize();
			v2.scale(width);
			Vector3 v5 = eatenPoints.get(0).addInto(v2, v1a);
			Vector3 v5b = eatenPoints.get(0).subtractInto(v2, v1c);

			vertexbuf.put( (1 *  v5.x ) ); 
			vertexbuf.put( 0.1f  ); 
			vertexbuf.put( (1 *  v5.z ) ); 

			vertexbuf.put( (1 *  v5b.x ) ); 
			vertexbuf.put( 0.1f ); 
			vertexbuf.put( (1 *  v5b.z ) ); 
			
			Vector3 n3 = new Vector3(0.f,0.f,0.f);
			Vector3 n4 = new Vector3(0.f,0.f,0.f);

			for ( int j=1; j<eatenPoints.size()-1; j++ ) {
				
				// dir and v3 swap roles as scratch vectors here. n3 and n4 are reset with set on
				// each pass, so addInPlace changing n3 does not carry over to the next point.
				Vector3 v3 = eatenPoints.get(j+1).subtractInto(eatenPoints.get(j), dir);
				n3.set( -v3.z, v3.y, v3.x);
				n3.normalize();

				dir = eatenPoints.get(j).subtractInto(eatenPoints.get(j-1), v3);
				n4.set(-dir.z, dir.y, dir.x);
				n4.normalize();

				v2.copyFrom(n3.addInPlace(n4));
				v2.normalize();
				v2.scale(width);

				v5 = eatenPoints.get(j).addInto(v2, v5);
				v5b = eatenPoints.get(j).subtractInto(v2, v5b);

				vertexbuf.put( (1 *  v5.x) ); 
				vertexbuf.put( 0.1f ); 
				vertexbuf.put( (1 *  v5.z) ); 

				vertexbuf.put( (1 *  v5b.x) ); 
				vertexbuf.put( 0.1f ); 
				vertexbuf.put( (1 *  v5b.z) ); 
			}
			
			// The last end uses the perpendicular of the final segment.
			v1 = eatenPoints.get(eatenPoints.size()-1).subtractInto(eatenPoints.get(eatenPoints.size()-2), dir);
			v2.set(-v1.z, v1.y, v1.x);
			v2.normalize();
			v2.scale(width);

			v1a = eatenPoints.get(eatenPoints.size()-1).add(v2);
			v1c = eatenPoints.get(eatenPoints.size()-1).subtract(v2);

			vertexbuf.put( (1 *  v1a.x) ); 
			vertexbuf.put( 0.1f ); 
			vertexbuf.put( (1 *  v1a.z) ); 

			vertexbuf.put( (1 *  v1c.x) ); 
			vertexbuf.put( 0.1f ); 
			vertexbuf.put( (1 *  v1c.z) ); 
			
			texbuf.put(texuStart);
			texbuf.put(0);

			texbuf.put(texuEnd);
			texbuf.put(0);

			int eatenPointsSize = eatenPoints.size();
			float tv = 0;

			// v restarts at 0 for each polyline and grows by segment length over 4*width; with
			// width 10, a 60-unit segment adds 1.5.
			for ( int j=1; j<eatenPointsSize; j++) {

				tv += eatenPoints.get(j).subtractInto(eatenPoints.get(j-1), v1b).length() / (width*4);

				texbuf.put(texuStart);
				texbuf.put(tv);

				texbuf.put(texuEnd);
				texbuf.put(tv);
			}
			
			// Two triangles per segment, indices continue after the previous polyline's vertices
			int indexCount = (eatenPoints.size()-1)*2;

			// Indices are shifted by vIndex, the number of vertices already written. Polylines of
			// 3 and 2 points give triangles 012, 123, 234 and 345, then 678 and 789.
			for ( int j=0; j<indexCount; j++ ) {
				vertexIndexBuffer.put( (short)(j+vIndex));
				vertexIndexBuffer.put( (short)(j+1+vIndex) );
				vertexIndexBuffer.put( (short)(j+2+vIndex) );
			}
			
			// Adding 2 turns 2(n-1) into 2n, the vertex count of this polyline, so vIndex points
			// at the next polyline's first vertex.
			indexCount += 2;
			vIndex += indexCount;
			
		}
		
		vertexbuf.position(0);
		line.setVertices( vertexbuf );
		texbuf.position(0);
		line.setTexCoords( texbuf );
		vertexIndexBuffer.position(0);
		line.setIndices(vertexIndexBuffer);

		lines.add(line);


	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isStyled() {
		return styled;
	}

	public CachedBitmap getTexture() {
		return texture;
	}

	/**
	 * Recycles the previous bitmap when it owns it, and clears the style so a style is assigned
	 * again for the new texture.
	 */
	private void setTexture(CachedBitmap b) {

		if(this.texture!=null){
			this.texture.recycleIfOwned();
		}

		this.texture = b;
		styleId = -1;
		styled = false;
	}

	public ArrayList<MeshBuffer> getLines() {
		return lines;
	}

	public void setStyleId(int id) {
		styled = true;
		styleId = id;
	}

	/**
	 * Must run with a current GLES 2.0 context. Meshes already uploaded have null vertices and are
	 * skipped with an error log. A call after further buildLines calls therefore uploads only the
	 * new meshes, but it logs one line for each older mesh.
	 */
	public void createBuffers(){
		int vertexBufferIndex = 0;
		int coordinateBufferIndex = 1;
		int indexBufferIndex = 2;
		
		// Create array for buffer handles
		int[] bufferHandles = new int[3];
		
		for(MeshBuffer mb: lines){
			try{
				// Make sure vertices are set
				if(mb.getVertices() == null){
					Log.e("TrafficLineContainer", "Trafficline with null vertices, something must be wrong with the callables.");
					continue;
				}
				
		    	// Do the actual buffer creation
		        GLES20.glGenBuffers(3, bufferHandles, 0);
		        GL2Renderer.checkGlError("Failed generating buffers");
		        
		        // Bind the buffers
		        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferHandles[vertexBufferIndex]);
		        // Sizes are in bytes, 4 per float and 2 per short, taken over each buffer's whole
		        // capacity.
		        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mb.getVertices().capacity()*4, mb.getVertices(), GLES20.GL_STATIC_DRAW);
		        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferHandles[coordinateBufferIndex]);
		        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mb.getTexCoords().capacity()*4, mb.getTexCoords(), GLES20.GL_STATIC_DRAW);
		        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufferHandles[indexBufferIndex]);
		        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, mb.getIndices().capacity()*2, mb.getIndices(), GLES20.GL_STATIC_DRAW);
		        GL2Renderer.checkGlError("Failed binding buffers");
		         
		        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		        
		        // Release the data that has now been copied into the one's from OpenGL ES
		        mb.setVertices(null);
		        mb.setTexCoords((FloatBuffer)null);
		        mb.setIndices((ShortBuffer)null);
		        
		        // Set the new buffer handles
		        mb.vertexBufferId = bufferHandles[vertexBufferIndex];
		        mb.texCoordBufferId = bufferHandles[coordinateBufferIndex];
		        mb.indexBufferId = bufferHandles[indexBufferIndex];
		    } catch (Exception e) {
		        Log.e("NewTrafficLine", "Failed to generate VBOs for "+name, e);
		    }
		}
	}

	@Override
	public void dispose() {
		// Deletion runs later as a queued callable. Meshes with any id of -1 are skipped, and ids
		// are set back to -1 after deletion so a second dispose deletes nothing twice.
		if(glQueue != null)
		glQueue.enqueue(new Callable() {
			
			@Override
			public Object call() throws Exception {
				int[] bufferIds = new int[3];
				for(MeshBuffer mb: lines){
					if(mb.vertexBufferId == -1 || mb.texCoordBufferId == -1 || mb.indexBufferId == -1)
						continue;
			    	// Delete the buffers
					try{
						bufferIds[0] = mb.vertexBufferId;
						bufferIds[1] = mb.texCoordBufferId;
						bufferIds[2] = mb.indexBufferId;
				        GLES20.glDeleteBuffers(bufferIds.length, bufferIds, 0);
				        mb.vertexBufferId = -1;
				        mb.texCoordBufferId = -1;
				        mb.indexBufferId = -1;
				    } catch (Exception e) {
				        Log.e("NewTrafficLine", "Failed to delete VBOs for "+name, e);
				    }
				}
				
				return null;
			}
		});
		
	}
}
