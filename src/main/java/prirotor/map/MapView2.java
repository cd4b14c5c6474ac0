/*
 * Holds the map state and a render thread that is created and started on first use. draw either
 * copies the thread's back buffer or renders live, then hands the renderer to every input handler.
 * When the state is dirty, draw refreshes: it clamps the scale to its range, wakes the render
 * thread and clears the dirty flag.
 */
package prirotor.map;

import java.util.Vector;

import prirotor.config.LoadListener;
import prirotor.map.draw.Renderer;
import prirotor.map.input.MapInputHandler;

public abstract class MapView2 {

	private GeoMap state;
	protected boolean rotatable;
	protected Vector listeners;
	private MapRenderThread renderThread;
	private LoadListener environment;
	private Object lock = new Object();
	
	public GeoMap getState() {
		return state;
	}

	public final void draw(Renderer r) {
		MapRenderThread t;
		
		synchronized(lock) {
			t = getRenderThread();
		}
		
		// The back buffer is used whenever the view is rotatable or the tilt is not 90.
		if(rotatable || state.getTilt() != 90) {
			t.copyBackBufferTo(r);
		} else {
			t.renderLiveTo(r);
		}	
		
		int n = listeners.size();
		
		for(int i = 0; i < n; ++i) {
			((MapInputHandler)listeners.elementAt(i)).setRenderer(r);
		}
		
		if(!state.isDirty()) {
			return;
		}
		
		refresh();
	}
	
	public void refresh() {
		int scale = state.getScale();
		
		// For example, a scale of 8000 with a maximum of 5000 calls setGeoHeightInPixels(5000).
		if(scale > state.getMaxScale()) {
			state.setGeoHeightInPixels(state.getMaxScale());
		}
		
		if(scale < state.getMinScale()) {
			state.setGeoHeightInPixels(state.getMinScale());
		}
		
		getRenderThread().signalReady();
		state.setDirty(false);
	}
	
	private MapRenderThread getRenderThread() {
		if(renderThread == null) {
			renderThread = new MapRenderThread(state, environment);
			renderThread.start();
		}

		return renderThread;
	}
	
	public int getWidth() {
		return state.getWidth();
	}

	public int getHeight() {
		return state.getHeight();
	}	
	
	void stopRenderThread() {
		synchronized(lock) {
			if(renderThread != null) {
				try {
					renderThread.shutdown();
					renderThread.join();
					// The field is cleared only after join returns; an interrupt leaves it set.
					renderThread = null;
					
				} catch(InterruptedException e) {
					/* ignore */
				}
			}
		}
	}
}
