/*
 * Builds, scrolls and hit-tests a flat textured ribbon for one traffic line, made from a flat
 * array of latitude/longitude pairs. build must run first, because it creates the mesh that update
 * scrolls, render passes to GL2Renderer.drawTrafficLine and isVisible reads. Points are projected
 * at the given zoom relative to the first pair and thinned. Each kept point is then widened
 * sideways by radius into two vertices at height 0.1. The ribbon gets texture coordinates that
 * repeat along its length and an index list of consecutive vertex triples.
 */
package se.pridatra.android.client.opengl.scene;

import android.graphics.Color;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.model.GeoPoint;
import se.pridatra.route.TrafficMessage;
import se.pridatra.android.client.opengl.BufferUtil;
import se.pridatra.android.client.opengl.Line;
import se.pridatra.android.client.opengl.MeshBuffer;
import se.pridatra.android.client.opengl.Projection;
import se.pridatra.android.client.opengl.math.Vector3;
import se.pridatra.android.client.opengl.renderer.GL2Renderer;
import se.pridatra.android.client.opengl.renderer.RendererHost;
import se.pridatra.android.client.util.CachedBitmap;

public class NewTrafficLine extends Spatial implements Cullable  {

	/**
	 * Scroll rate: update adds speed times tpf times 0.003 to the mesh texture offset on each
	 * call.
	 */
	public float speed = 0;

	/**
	 * Geographic anchor set by build to the first pair of pts; every vertex position is a
	 * projected offset from it.
	 */
	public GeoPoint origin;
	private TrafficMessage lineData; 

	public static int NONE = 0; 
	public static int MODE_SOLID = 1; 
	public static int MODE_DASHED = 2; 
	public static int MODE_DOTTED = 3; 

	private MeshBuffer mesh;
	private float[] colour = new float[3];

	public NewTrafficLine(String name, TrafficMessage lineData, float speed) {
		super(name);
		this.lineData = lineData;
		this.speed = speed;
	}

	@Override
	public void update (float tpf) {
		super.update(tpf);

		// Needs the mesh from build, or this throws. Example: speed 10 and tpf 20 add 0.6, so 0.9
		// becomes 1.5 and then 0.5; one subtraction keeps the offset at most 1 only while a single
		// step adds no more than 1.
		mesh.textureOffset += (speed * tpf*0.003f);
		if ( mesh.textureOffset > 1 ) {
			mesh.textureOffset -= 1;
		}
	}

	/**
	 * Same as the full overload with alpha 0.8.
	 */
	public void build(float[] pts, float zoom, float elev, int color, int radius, int texture) {

		build(pts, zoom, elev, color, radius, texture, 0.8f);
	}

	/**
	 * pts holds latitude at even indices and longitude at odd ones. At least two points must
	 * survive the thinning, since the end caps read elements 0, 1 and size-2. texture picks a
	 * quarter-wide column of the image: u runs from texture*0.25 to that plus 0.25, so values 0 to
	 * 3 stay inside it.
	 */
	public void build(float[] pts, float zoom, float elev, int color, int radius, int texture, float alpha) {
		
		this.origin = new GeoPoint(pts[0], pts[1]);

		mesh = new MeshBuffer();

		ArrayList<Vector3> eatenPoints = new ArrayList<Vector3>(); 

		float prevLineX = 9999;
		float prevLineY = 9999;
		for ( int i=0; i<pts.length; i+=2) {

			float lineX1 = Projection.multiply(pts[i+1], zoom) - Projection.multiply(origin.longitude, zoom);
			float lineY1 = -Projection.latToY(pts[i], zoom) + Projection.latToY(origin.latitude, zoom);

			// Thinning compares squared distances, so 300 keeps a point only when it lies more
			// than about 17.3 projected units from the last kept one. The 9999 start normally lets
			// the first point pass, and the last pair is always kept.
			float eatenPointsGap = 300;
			float distX = lineX1-prevLineX;
			float distY = lineY1-prevLineY;
			float dist = distX*distX+distY*distY;
			
			if ( dist > eatenPointsGap || i==pts.length-2) {

				prevLineX = lineX1;
				prevLineY = lineY1;
				Vector3 v = new Vector3(lineX1, 0, lineY1);
				eatenPoints.add(v);
			}
		}

		FloatBuffer vertexbuf = BufferUtil.allocateFloatBuffer(eatenPoints.size()*6);

		// The first end uses the perpendicular of its only segment: (x, z) becomes (-z, x) in the
		// ground plane, scaled to radius, giving the left and right vertices.
		Vector3 v1 = eatenPoints.get(1).subtract(eatenPoints.get(0));
		Vector3 v2 = new Vector3(-v1.z, v1.y, v1.x);

		v2.normalize();
		v2.scale(radius);
		Vector3 v1a = eatenPoints.get(0).add(v2);
		Vector3 v1b = eatenPoints.get(0).subtract(v2);

		vertexbuf.put( 1 *  v1a.x ); 
		vertexbuf.put( 0.1f ); 
		vertexbuf.put( 1 *  v1a.z ); 

		vertexbuf.put( 1 *  v1b.x ); 
		vertexbuf.put( 0.1f ); 
		vertexbuf.put( 1 *  v1b.z ); 

		// An interior point is offset along the normalized sum of the two adjacent segment
		// normals, scaled to radius, so the ribbon bends at the joint without a gap. The width is
		// measured along that bisector, not perpendicular to either segment.
		for ( int i=1; i<eatenPoints.size()-1; i++ ) {


			Vector3 v3 = eatenPoints.get(i+1).subtract(eatenPoints.get(i));
			Vector3 n3 = new Vector3( -v3.z, v3.y, v3.x);
			n3.normalize();

			Vector3 v4 = eatenPoints.get(i).subtract(eatenPoints.get(i-1));
			Vector3 n4 = new Vector3(-v4.z, v4.y, v4.x);
			n4.normalize();

			Vector3 n5 = n3.add(n4);
			n5.normalize();
			n5.scale(radius);

			Vector3 v5 = eatenPoints.get(i).add(n5);
			Vector3 v5b = eatenPoints.get(i).subtract(n5);

			vertexbuf.put( (1 *  v5.x) ); 
			vertexbuf.put( 0.1f ); 
			vertexbuf.put( (1 *  v5.z) ); 

			vertexbuf.put( (1 *  v5b.x) ); 
			vertexbuf.put( 0.1f ); 
			vertexbuf.put( (1 *  v5b.z) ); 

		}

		Vector3 vLast = eatenPoints.get(eatenPoints.size()-1).subtract(eatenPoints.get(eatenPoints.size()-2));
		Vector3 v2Last = new Vector3(-vLast.z, vLast.y, vLast.x);
		v2Last.normalize();
		v2Last.scale(radius);

		Vector3 v7 = eatenPoints.get(eatenPoints.size()-1).add(v2Last);
		Vector3 v7b = eatenPoints.get(eatenPoints.size()-1).subtract(v2Last);

		vertexbuf.put( (1 *  v7.x) ); 
		vertexbuf.put( 0.1f ); 
		vertexbuf.put( (1 *  v7.z) ); 

		vertexbuf.put( (1 *  v7b.x) ); 
		vertexbuf.put( 0.1f ); 
		vertexbuf.put( (1 *  v7b.z) ); 


		vertexbuf.position(0);

		mesh.setVertices(vertexbuf);

		// texture
		FloatBuffer texbuf = BufferUtil.allocateFloatBuffer(eatenPoints.size()*4);

		float texuStart = texture * 0.25f;
		float texuEnd = 0.25f+texuStart;

		texbuf.put(texuStart);
		texbuf.put(0);

		texbuf.put(texuEnd);
		texbuf.put(0);

		float tv = 0;

		// v advances by segment length over four radii, so the pattern repeats every 4*radius
		// units; with radius 5, a 60-unit segment adds 3.
		for ( int i=1; i<eatenPoints.size(); i++) {

			tv += eatenPoints.get(i).subtract(eatenPoints.get(i-1)).length() / (radius*4);

			texbuf.put(texuStart);
			texbuf.put(tv);

			texbuf.put(texuEnd);
			texbuf.put(tv);

		}

		texbuf.position(0);
		mesh.setTexCoords(texbuf);

		// Vertex order
		ShortBuffer vertexIndexBuffer = BufferUtil.allocateShortBuffer((eatenPoints.size()-1)*2*3);

		// Vertices alternate left and right along the path, so each triple (i, i+1, i+2) is one
		// triangle. n points give 2n vertices and 2(n-1) triangles, and the highest index used is
		// 2n-1.
		for ( int i=0; i<(eatenPoints.size()-1)*2; i++ ) {

			vertexIndexBuffer.put( (short)i );
			vertexIndexBuffer.put( (short)(i+1) );
			vertexIndexBuffer.put( (short)(i+2) );

		}

		vertexIndexBuffer.position(0);
		mesh.setIndices( vertexIndexBuffer );

		// Colour is premultiplied by alpha; 0xFF8000 at alpha 0.8 gives 0.8, about 0.40 and 0,
		// with 0.8 as alpha.
		mesh.setColor(Color.red(color)/255.f*alpha,Color.green(color)/255.f*alpha,Color.blue(color)/255.f*alpha,alpha);
		mesh.setBlendEnabled(true);

		CachedBitmap tex = CachedBitmap.forResource(R.drawable.traffic_lines);

		mesh.setTextureSource(tex);
		mesh.setTextureEnabled(true);

	}

	@Override
	public void render(RendererHost renderer) {
		if (enabled && mesh != null && renderer instanceof GL2Renderer) {
			((GL2Renderer) renderer).drawTrafficLine(this);
		}
	}

	public MeshBuffer getMesh() { 
		return mesh;
	}
	
	@Override
	public boolean isVisible(Line line) {
		// Walks every pair of consecutive vertices in buffer order, which alternates between the
		// two sides of the ribbon. Both vertices are moved into world space, and the distance from
		// the line's start point to that segment is measured in the x/z plane. Squared distances
		// are compared with 0.0225, which is 0.15 units.
		FloatBuffer vertices = mesh.getVertices().duplicate();
		vertices.rewind();
		Vector3 v0 = new Vector3();
		Vector3 v1 = new Vector3();
		tempVector.copyFrom(line.getStart());
		for(int i = 0; i < vertices.capacity()-3; i+=3){
			// v0
			v0.set(vertices.get(i), vertices.get(i+1), vertices.get(i+2));
			v0.scaleBy(worldScale).addInPlace(worldTranslation);
			
			// v1
			v1.set(vertices.get(i+3), vertices.get(i+4), vertices.get(i+5));
			v1.scaleBy(worldScale).addInPlace(worldTranslation);
			
			float diffX = v0.x - tempVector.x;
			float diffZ = v0.z - tempVector.z;
			
			float relPointX = v1.x - v0.x;
			float relPointZ = v1.z - v0.z;
			
			float length = (relPointX * relPointX + relPointZ * relPointZ);
			float dot = (-diffX * relPointX) + (-diffZ * relPointZ);
			
			// dot is the start point's projection onto the segment times the segment length.
			// Outside 0..length the nearest point is an endpoint; otherwise the squared
			// perpendicular distance is cross squared over length.
			if(dot < 0 || dot > length){
				// Note: pow distance is used instead of actual distance
				float dist0 = (diffX * diffX + diffZ * diffZ);
				float diffX1 = v1.x - tempVector.x;
				float diffZ1 = v1.z - tempVector.z;
				float dist1 = (diffX1 * diffX1 + diffZ1 * diffZ1);
				if(!(dist0 < dist1)){
					dist0 = dist1;
				}
				if(dist0 < 0.0225f)
					return true;
			}else{
				float cross = (relPointX * diffZ) - (relPointZ * diffX);
			    float dist = (cross * cross) / length;
			    if(dist < 0.0225f)
			    	return true;
			}
		}
		return false;
	}

}
