package se.pridatra.android.client.opengl.scene;

import se.pridatra.android.client.opengl.Mesh;
import se.pridatra.android.client.opengl.TextureManager;
import se.pridatra.android.client.opengl.renderer.RendererHost;

/**
 * A simple class that extends Spatial but only contains a graphic and a name.
 */
public class Marker extends Spatial {
  
  /**
   * May be null, for example when built through the name-only constructor, so every use below
   * checks it first.
   */
  protected Mesh graphic;
  
  /**
   * Constructor
   * 
   * @param name the name of this Marker;
   * @param graphic the graphical element of this Marker
   */
  public Marker(String name, Mesh graphic) {
    this.name = name;
    this.graphic = graphic;
  }
  
  public Marker(String name) {
    this(name, null);
  }
  
  @Override
  public void render(RendererHost rendererHost) {
    if (enabled) {
      rendererHost.setRenderState(this);
    }
  }
  
  /**
   * Sets the graphic used to render this marker.
   * 
   * @param graphic the new graphic
   */
  public void setGraphic(Mesh graphic) {
    this.graphic = graphic;
  }
  
  /**
   * Gets the graphic used to render this marker.
   * 
   * @return the marker graphic
   */
  public Mesh getGraphic() {
    return graphic;
  }
  
  @Override
  public void detach(TextureManager handler) {
    // Releases the texture handle through the manager before recycling, and only when a manager is
    // given; with a null handler nothing is freed here.
    if (graphic != null && graphic.getTexture() != null && handler != null) {
      handler.unloadTextureKey(graphic.getTexture().getName());
      graphic.getTexture().recycle();
    }
  }
  
  @Override
  public void dispose() {
    // Unlike detach, this recycles the texture without releasing its handle through a texture
    // manager.
    if (graphic != null && graphic.getTexture() != null) {
      graphic.getTexture().recycle();
    }
  }
  
}
