/*
 * Shows a map label mesh that fades from fully transparent to opaque, then fades in once more when
 * its graphic first reports a frame set. layoutAt places it on a diagonal staircase of tiles,
 * sized against the pixels-per-longitude value taken from its bitmap item.
 */
package se.pridatra.android.client.opengl.scene;

import se.pridatra.android.client.opengl.Mesh;
import se.pridatra.android.client.opengl.math.Matrix4;
import se.pridatra.android.client.util.BitmapItem;

public class FadingLabel extends Marker {
  
  private boolean fading = true;
  
  private float[] alphaColor = new float[4];
  
  private String label;
  
  private int columnWidth;
  private int rowHeight;
  private int index;
  private float scale;
  
  private boolean finished;
  
  public FadingLabel(String name, BitmapItem bitmapItem, Mesh graphic) {
    super(name, graphic);
    graphic.setColor(1, 1, 1, 0.0f);
    graphic.setCullFace(true);
    setRotation(new Matrix4().setEuler(-1.570796f, 0, 0));
    this.label = bitmapItem.getKey();
    this.columnWidth = bitmapItem.getTileWidth();
    this.rowHeight = bitmapItem.getTileHeight();
    this.scale = bitmapItem.pixPerLon;
  }
  
  @Override
  public void update(float tpf) {
    super.update(tpf);
    
    // Alpha rises by twice the frame time, so a fade from 0 takes half a second (tpf 0.1 gives
    // 0.2, 0.4 … 1.0 over five updates). Once opaque, the scratch array is dropped.
    if (fading) {
      graphic.getColor(alphaColor);
      if (alphaColor[3] < 1) {
        graphic.setColor(alphaColor[0], alphaColor[1], alphaColor[2], Math.min(alphaColor[3] + tpf * 2, 1));
      } else {
        graphic.setColor(1, 1, 1, 1);
        alphaColor = null;
        fading = false;
      }
    }
    
    // Runs only once. The second fade starts from the current alpha, not from zero.
    if (!finished && this.graphic.isFrameSet()) {
      finished = true;
      alphaColor = new float[4];
      fading = true;
    }
  }
  
  public String getLabel() {
    return label;
  }
  
  public void setIndex(int index) {
    this.index = index;
  }
  
  /**
   * Tile index 3 with 100 by 20 tiles gives x = 300 + 1 = 301 and y = -60 - 1 = -61, both then
   * multiplied by scale / this.scale.
   */
  public void layoutAt(float scale) {
    float x = (columnWidth * index) + (index / 2);
    float y = (-index * rowHeight) - (index / 2);
    setTranslation(x * (scale / this.scale), 0, y * (scale / this.scale));
    setScale(scale / this.scale);
  }

  public float getScale() {
    return scale;
  }
  
  /**
   * Invalidates the texture of the label graphic.
   */
  public void resetGraphic() {
    getGraphic().getTexture().recycleIfOwned();
  }
  
}
