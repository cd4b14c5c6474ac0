/*
 * Places a map object on each update by rotating its offset local position with the guidance
 * camera matrix, and enlarges it with distance from the current position.
 */
package se.pridatra.android.client.opengl.scene;

import se.pridatra.android.client.opengl.GuidanceGLEngine;
import se.pridatra.android.client.opengl.Mesh;
import se.pridatra.android.client.opengl.math.Vector3;
import se.pridatra.model.GeoPoint;

/**
 * A map object that is positioned through the guidance camera.
 */
public class RouteCamera extends MapObject implements Cullable {
  
  private Vector3 transform = new Vector3();
  
  /**
   * Constructor
   * 
   * @param name the name of this RouteCamera
   * @param graphic the graphic rendered
   */
  public RouteCamera(String name, Mesh graphic) {
    super(name, graphic);
  }
  
  public RouteCamera(GeoPoint point, int type, Object data) {
    super(point, type, data);
    localRotation.set(GuidanceGLEngine.skyRotation);
    graphic.setWireframe(true);
  }
  
  @Override
  public void update(float tpf) {
    super.update(tpf);
    
    // Type 9 skips positioning and distance scaling and only takes the sky rotation.
    if (type != 9) {
      GuidanceGLEngine.cameraMatrix.rotate(GuidanceGLEngine.worldOffset.addInto(localTranslation, transform), worldTranslation);
      
      if (GuidanceGLEngine.getInstance().getCurrentPosition() != null) {
        float dist = point.distanceTo(GuidanceGLEngine.getInstance().getCurrentPosition());
        // The factor runs from 0.6 at the current position to 1.3 at 400 units, so 200 units gives
        // 0.95 times scale. This step needs a parent, whose world scale it copies.
        setScale(scale * (0.6f + (dist / 400f) * 0.7f));
        worldScale.copyFrom(parent.getWorldScale()).scaleBy(localScale);
      }
    }

    if (type != 9) {
      worldRotation.set(GuidanceGLEngine.skyRotationAlt);
    } else {
      worldRotation.set(GuidanceGLEngine.skyRotation);
    }
    // Clears the scratch vector shared with the hit test.
    offset.copyFrom(Vector3.ZERO);
    
  }
  
}
