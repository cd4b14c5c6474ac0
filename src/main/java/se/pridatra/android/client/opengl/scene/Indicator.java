/*
 * Keeps a map object pinned to a screen position derived from its geographic location, and fades
 * it by its distance from the current guidance position. Each update offsets and camera-rotates
 * the local position, projects it to screen space into worldTranslation, and then shifts it per
 * orientation. The two scratch vectors carry the intermediate sums, so no vectors are allocated
 * per frame.
 */
package se.pridatra.android.client.opengl.scene;

import android.content.res.Configuration;

import se.pridatra.android.client.opengl.GLEngine;
import se.pridatra.android.client.opengl.GuidanceGLEngine;
import se.pridatra.android.client.opengl.math.Vector3;
import se.pridatra.model.GeoPoint;

public class Indicator extends MapObject {
  
  private Vector3 tmpMatrixA = new Vector3();
  private Vector3 tmpMatrixB = new Vector3();
  /**
   * Scratch array that the fade reads the current color into.
   */
  float[] alphaColor = new float[4];
  
  public Indicator(GeoPoint point, int type, Object data) {
    super(point, type, data);
    localRotation.set(GuidanceGLEngine.skyRotation);
    animating = true;
  }
  
  @Override
  public void update(float tpf) {
    super.update(tpf);
    
    if (!enabled) {
      return;
    }
    
    // Projects a point slightly below the local position to screen space; landscape uses a 0.45
    // drop and larger scale, portrait 0.6.
    if (GLEngine.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      GLEngine.projectToScreen(
          GuidanceGLEngine.cameraMatrix.rotate(GuidanceGLEngine.worldOffset.addInto(localTranslation.addOffsetInto(0, 0, -0.45f, tmpMatrixA),
              tmpMatrixB), worldTranslation), worldTranslation);
      localScale.set(2f, 2f, 2f);
      // Landscape stretches x by four around the middle, so an x of 0.5 becomes 0.
      worldTranslation.set(worldTranslation.x * 4.0f - 2.0f, worldTranslation.y, worldTranslation.y);
    } else {
      GLEngine.projectToScreen(
          GuidanceGLEngine.cameraMatrix.rotate(GuidanceGLEngine.worldOffset.addInto(localTranslation.addOffsetInto(0, 0, -0.6f, tmpMatrixA),
              tmpMatrixB), worldTranslation), worldTranslation);
      localScale.set(0.85f, 0.85f, 0.85f);
      // Portrait shifts left by half a unit plus the quad radius divided by 3.7 and scaled by
      // 0.85.
      worldTranslation.set(worldTranslation.x - 0.5f - (((BillboardQuad) graphic).getRadius() / 3.7f) * localScale.x,
          worldTranslation.y, worldTranslation.y);
    }
    
    // Beyond 350 units, alpha is 1 - (dist - 350) / 50, so 375 gives 0.5 and 400 gives 0. Closer
    // in, alpha climbs back toward 1 by the frame time on each update.
    if (GuidanceGLEngine.getInstance().getCurrentPosition() != null) {
      graphic.getColor(alphaColor);
      float dist = point.distanceTo(GuidanceGLEngine.getInstance().getCurrentPosition());
      if (dist > 350) {
        graphic.setColor(1, 1, 1, 1 - 1 / (50 / (dist - 350)));
      } else if (alphaColor[3] < 1) {
        graphic.setColor(alphaColor[0], alphaColor[1], alphaColor[2], Math.min(1, alphaColor[3] + tpf));
      } else {
        graphic.setColor(1, 1, 1, 1);
      }
    }
    
    worldRotation.set(GuidanceGLEngine.skyRotation);
  }
}
