package se.pridatra.android.client.opengl.scene;

import se.pridatra.android.client.opengl.Line;

/**
 * This interface is used by the culling system to check
 * whether a line hits a certain spatial.
 */
public interface Cullable {

  /** 
   * Checks whether the given line hits the bounding sphere
   * of a spatial.
   * 
   * @param plane The line to check against.
   * @return True if the line hits the spatial.
   */
  public boolean isVisible(Line plane);
  
}
