/*
 * Builds the route line as a main triangle mesh and, unless the mode is dotted, a black border
 * mesh from a wider stroke. Both constructors reduce their input to a packed latitude, longitude
 * array plus the cosine of one latitude, which buildMeshes passes to the stroke builder.
 * createMesh then projects each stroke point to x and z relative to the origin point and indexes
 * consecutive triples as triangles. The width field holds the ppd value that the projection uses.
 */
package se.pridatra.android.client.opengl.scene;

import android.graphics.Color;
import android.util.Log;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import se.pridatra.android.client.config.AppConfig;
import se.pridatra.android.client.opengl.BufferUtil;
import se.pridatra.android.client.opengl.MeshBuffer;
import se.pridatra.android.client.opengl.Projection;
import se.pridatra.android.client.opengl.StrokeBuilder;
import se.pridatra.model.GeoPoint;
import se.pridatra.support.Services;

/**
 * Simplified geometry for route lines.
 *
 */
public class RouteGeometry extends Marker {
  
  private MeshBuffer mainMesh;
  private MeshBuffer borderMesh;
  
  public float width;
  
  public GeoPoint origin;
  
  /** Constructor for a route given as points */
  public RouteGeometry(GeoPoint[] points, int start, int nLinks, float ppd, float lineWidth, int color, int dummy, float mapDens,
      int mode) {
    super(mode == NewTrafficLine.MODE_DOTTED ? "Flow on route" : "Route");
    buildFromAds(points, start, nLinks, points[start], ppd, color, lineWidth, mapDens, mode != NewTrafficLine.MODE_DOTTED);
    
  }
  
  /** Constructor for a route given as a packed latitude/longitude array */
  public RouteGeometry(float[] latLons, int start, int lenLatLon, float ppd, float lineWidth, int color, int dummy, float mapDens,
      int mode) {
    super(mode == NewTrafficLine.MODE_DOTTED ? "Flow on route" : "Route");
    width = ppd;
    // nLinks here is the number of points, so lenLatLon 10 gives 5.
    int nLinks = lenLatLon / 2;
    origin = new GeoPoint(latLons[0], latLons[1]);
    
    int cosLatIndex;
    
    // Picks whichever of nLinks - 2 and nLinks - 1 is even, so the index is a latitude entry when
    // start is even. Both 5 and 6 points give index 4.
    if (nLinks % 2 == 0) {
      cosLatIndex = nLinks - 2;
    } else {
      cosLatIndex = nLinks - 1;
    }
    
    if (AppConfig.debug && RouteGeometry.this.name.equals("Route")) {
      Log.d("NewRouteGeometry", "cosLatIndex " + cosLatIndex);
    }

    float cos = Services.mathUtil.cosLatitude(latLons[cosLatIndex + start]);
    buildMeshes(latLons, nLinks, origin, cos, width, color, lineWidth, mapDens, mode != NewTrafficLine.MODE_DOTTED);
  }
  
  public MeshBuffer getMainMesh() {
    return mainMesh;
  }
  
  public MeshBuffer getBorderMesh() {
    return borderMesh;
  }
  
  private void buildFromAds(GeoPoint[] points, int start, int nLinks, GeoPoint ref, float ppd, int color, float width, float mapDens,
      boolean doBorder) {
    
    this.width = ppd;
    // Copies the points from start through start + nLinks inclusive, one more than the link count.
    float[] latLons = new float[(nLinks + 1) * 2];
    int lenLatLon = nLinks * 2 + 2;
    origin = ref;
    
    for (int i = 0; i < nLinks + 1; i++) {
      GeoPoint p = points[i + start];
      latLons[2 * i] = p.latitude;
      latLons[2 * i + 1] = p.longitude;
    }
    
    // lenLatLon / 4 is about the middle point: 4 links give 10 / 4 = 2, the middle of five points.
    float cos = Services.mathUtil.cosLatitude(points[lenLatLon / 4 + start].latitude);
    
    // Passes the point count, not the link count.
    buildMeshes(latLons, nLinks + 1, ref, cos, ppd, color, width, mapDens, doBorder);
    
  }
  
  private void buildMeshes(float[] latLons, int nLinks, GeoPoint ref, float cos, float ppd, int color, float lineWidth,
      float mapDens, boolean doBorder) {
    // The ppd terms cancel, leaving 32768 / mapDens. A density of 2 gives 16384, so with lineWidth
    // 1 the main stroke is about 0.98 and the border about 1.64.
    float width = 32768.0f / ppd * (ppd / mapDens);
    
    float mainStrokeWidth = 0.00006f * width * lineWidth;
    float borderStrokeWidth = 0.0001f * width * lineWidth;
    
    float[] pairedStroke = StrokeBuilder.createStroke(latLons, nLinks * 2, mainStrokeWidth, cos, false);
    mainMesh = createMesh(pairedStroke, color, ref);
    
    // The border uses color 0, which becomes black after the channel split in createMesh.
    if (doBorder) {
      pairedStroke = StrokeBuilder.createStroke(latLons, nLinks * 2, borderStrokeWidth, cos, false);
      borderMesh = createMesh(pairedStroke, 0, ref);
    }
  }
  
  private MeshBuffer createMesh(float[] pairedStroke, int color, GeoPoint ref) {
    MeshBuffer mesh = new MeshBuffer();
    // Each stroke point is a latitude, longitude pair and becomes three floats.
    int nPositions = pairedStroke.length / 2;
    int nVertices = nPositions * 3;
    
    if (AppConfig.debug && RouteGeometry.this.name.equals("Route")) {
      Log.d("NewRouteGeometry", "addVerticesAndBuildVBO: length " + pairedStroke.length + " nPositions " + nPositions
          + " nVertices " + nVertices + " calc " + nVertices);
    }

    FloatBuffer buffer = BufferUtil.allocateFloatBuffer(nVertices);
    float minx = 0;
    float minz = 0;
     
    for (int i = 0; i < pairedStroke.length; i += 2) {
      // Uses the width field, the ppd from the constructor, not the local width in buildMeshes.
      // The height y is fixed at 0.1.
      float x = Projection.multiply(pairedStroke[i + 1], width) - Projection.multiply(ref.longitude, width);
      float z = -Projection.latToY(pairedStroke[i], width) + Projection.latToY(ref.latitude, width);
      
      if (x > minx) {
        minx = x;
      }
      if (z > minz) {
        minz = z;
      }
      buffer.put(x);
      buffer.put(0.1f);
      buffer.put(z);
    }
    
    ((Buffer) buffer).position(0);
    mesh.setVertices(buffer);
    
    // Consecutive stroke points form a strip, so n points give n - 2 triangles, indexed i, i + 1,
    // i + 2.
    short nIndices = (short) ((pairedStroke.length / 2) - 2);
    
    if (AppConfig.debug && RouteGeometry.this.name.equals("Route")) {
      Log.d("NewRouteGeometry", "addVerticesAndBuildVBO: nIndices " + (int) nIndices + " shortBuffer " + ((nIndices) * 3)
          + " calc " + ((pairedStroke.length / 2) - 2));
    }
    
    // The cast wraps past 32767 triangles, so a mismatch means the triangle count cannot fit in a
    // short.
    if (nIndices != (pairedStroke.length / 2) - 2) {
      Log.e("NewRouteGeometry", "addVerticesAndBuildVBO: Overflow in index buffer! " + ((pairedStroke.length / 2) - 2));
      throw new IllegalArgumentException("Indexbuffer value " + ((pairedStroke.length / 2) - 2) + " out of range for short");
    }
    
    /* indexbuffer */
    ShortBuffer shortBuffer;
    shortBuffer = BufferUtil.allocateShortBuffer(nIndices * 3);
    
    if (AppConfig.debug && RouteGeometry.this.name.equals("Route")) {
      Log.d("NewRouteGeometry", "addVerticesAndBuildVBO: indexBuffer " + shortBuffer.capacity());
    }

    for (short i = 0; i < nIndices; i++) {
      shortBuffer.put(i);
      shortBuffer.put((short) (i + 1));
      shortBuffer.put((short) (i + 2));
    }
    
    ((Buffer) shortBuffer).position(0);
    mesh.setIndices(shortBuffer);
    
    float red = Color.red(color) / 255f;
    float green = Color.green(color) / 255f;
    float blue = Color.blue(color) / 255f;
    // Alpha is always 1, whatever alpha the color holds.
    float alpha = 1;
    mesh.setColor(red, green, blue, alpha);
    return mesh;
  }
  
}
