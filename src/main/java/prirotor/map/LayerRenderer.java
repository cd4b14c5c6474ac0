/*
 * Draws a map's layers in two passes, deferred features first and then the normal ones. Each pass
 * first gives every eligible feature a new projection and prepares it, then draws it. A pass
 * returns false when any feature it drew is still pending. Features that are not ready, or are
 * hidden for the current mode, are reset instead of drawn.
 */
package prirotor.map;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import prirotor.config.LoadListener;
import prirotor.map.draw.Renderer;

/**
 * Prepares and draws the layers of a map.
 */
public final class LayerRenderer {

	private final LoadListener environment;
	
	public LayerRenderer(LoadListener environment) {
		this.environment = environment;
	}
	
	final boolean drawDeferredLayers(GeoMap map, Renderer r, boolean fast) {		
		prepareLayers(map, true, fast);
		
		return drawPass(map, r, true, fast);
	}
	
	final boolean drawLayers(GeoMap map, Renderer r) {
		prepareLayers(map, false, false);
		return drawPass(map, r, false, false);
	}
	
	final boolean allLayersReady(GeoMap map) {
		Enumeration e = map.getLayers().elements();
		
		while(e.hasMoreElements()) {
			Feature f = (Feature)e.nextElement();
			
			// The map counts as not ready only when a deferred, visible feature is not enabled for
			// the listener.
			if(f.isDeferred() && f.isVisible() && !f.isEnabledFor(environment)) {
				return false;
			}
		}

		return true;
	}
	
	
	private void prepareLayers(GeoMap map, boolean deferred, boolean fast) {
		Enumeration e = map.getLayers().elements();	
		
		try {
			while(e.hasMoreElements()) {				
				Feature f = (Feature)e.nextElement();
				
				// Skips features of the other group and those hidden in this mode; fast passes use
				// intermediate visibility.
				if(f.isDeferred() != deferred || !(fast ? f.isIntermediateVisible() : f.isVisible())) {
					continue;
				}
				
				f.setViewMetrics(map.createProjection(f.getViewMetrics(), f.getMinFactor(), f.getMaxFactor()));
				f.prepare(fast, environment);
			}
		} catch(NoSuchElementException ignored) {
			
		}
	}
	public final boolean drawAllLayers(GeoMap map, Renderer r) {
		// Because && short-circuits, normal layers are neither prepared nor drawn while a deferred
		// layer is pending.
		return drawDeferredLayers(map, r, false) && drawLayers(map, r);
	}
	
	private static boolean drawPass(GeoMap map, Renderer r, boolean deferred, boolean fast) {
		Enumeration e = map.getLayers().elements();
		boolean ready = true;
		
		try {
			while(e.hasMoreElements()) {
				Feature f = (Feature)e.nextElement();
				
				if(f.isDeferred() != deferred) {
					continue;
				}
				
				boolean visible = fast ? f.isIntermediateVisible() : f.isVisible();
				
				if(!f.isReady() || !visible) {
					f.reset();
					continue;
				}
				
				f.draw(r);
				if(f.isPending()) {
					ready = false;
				}
			}
		} catch(NoSuchElementException ignored) {
			
		}
		
		return ready;
	}
}
