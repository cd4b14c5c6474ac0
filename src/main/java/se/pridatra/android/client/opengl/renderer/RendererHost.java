package se.pridatra.android.client.opengl.renderer;

import se.pridatra.android.client.opengl.GLEngine;
import se.pridatra.android.client.opengl.scene.Marker;

/**
 * Interface for classes who could hold a Renderer
 */
public interface RendererHost {
	/**
	 * @return the renderer the host is using
	 */
	public GLEngine getRenderer();
	
	/**
	 * @param renderer the renderer the host should use
	 */
	public void setRenderer(GLEngine renderer);
	
	/**
	 * Set the render state
	 * @param newRenderState the new render state
	 */
	public void setRenderState(Marker newRenderState);
}
