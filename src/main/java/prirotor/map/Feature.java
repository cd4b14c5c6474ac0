/*
 * Holds per-layer settings read from a config node, each falling back to its field default when
 * the key is absent: name, visibility in normal and fast drawing, pickability, scale range,
 * horizon factor and the synchronous flag. Subclasses supply preparation and drawing. The
 * package's layer renderer installs a fresh view projection through setViewMetrics before each
 * prepare call. It then resets layers that are not ready instead of drawing them, and treats a
 * pending layer as an unfinished frame.
 */
package prirotor.map;

import prirotor.config.ConfigException;
import prirotor.config.ConfigNode;
import prirotor.config.LinearMapper;
import prirotor.config.LoadListener;
import prirotor.config.Projection;
import prirotor.map.draw.Renderer;

/**
 * Base class of map features, holding settings such as name, 
 * visibility, scale limits, threading and view metrics.
 */
public abstract class Feature {

	private String name = "";
	private boolean visible = true;
	private boolean intermediateVisible = true;
	private boolean pickable = true;
	private int minScale = 0;
	/**
	 * Together with minScale, the default range of 0 to Integer.MAX_VALUE admits every scale.
	 */
	private int maxScale = Integer.MAX_VALUE;
	private boolean pending = false;
	private boolean ready = true;
	private boolean synchronous = true;
	private double horizonFactor = 4.0;
	
	private String[] keys = null;
	private String[] values = null;

	private Projection metrics = new LinearMapper();
		
	protected Feature() { }

	protected Feature(ConfigNode config) throws ConfigException {

		this.name = config.getString("name", this.name);
		this.visible = config.getBoolean("visible", this.visible);
		// Without its own key, intermediate visibility follows "visible" when that key is present
		// and otherwise stays true, so visible=false alone also hides the layer in fast drawing.
		this.intermediateVisible = config.getBoolean("intermediateVisible", config.hasProperty("visible") ? visible: intermediateVisible);
		this.minScale = config.getInt("minScale", this.minScale);
		this.maxScale = config.getInt("maxScale", this.maxScale);
		this.pickable = config.getBoolean("pickable", this.pickable);
		this.horizonFactor = config.getDouble("horizonFactor", this.horizonFactor);
		this.synchronous = config.getBoolean("synchronous", this.synchronous);
	}
	
	public void setName(String name) {
		this.name = name;
	}


	public String getName() {
		return name;
	}


	public boolean isVisible() {
		return visible;
	}
	
	public void setIntermediateVisible(boolean visible) {
		this.intermediateVisible = visible;
	}
	
	public boolean isIntermediateVisible() {
		return intermediateVisible;
	}
	
	public void setPickable(boolean enabled) {
		this.pickable = enabled;
	}


	public int getMinScale() {
		return minScale;
	}


	public int getMaxScale() {
		return maxScale;
	}
	
	public final void setSynchronous(boolean synchronous) {
		this.synchronous = synchronous;
	}
	
	public final boolean isSynchronous() {
		return synchronous;
	}	
	
	public final boolean isPending() {
		return pending;
	}
	
	protected final void setPending(boolean pending) {
		this.pending = pending;
	}	
	
	public final boolean isReady() {
		return ready;
	}
	
	/**
	 * Package-private, so only classes in this package can change readiness.
	 */
	final void setReady(boolean ready) {
		this.ready = ready;
	}

	public void setAttributeMappings(String[] className, String[] fileName) {
		this.keys = className;
		this.values = fileName;
	}

	final void setViewMetrics(Projection metrics) {
		this.metrics = metrics;
	}

	public final Projection getViewMetrics() {
		return metrics;
	}
	
	public double getHorizonFactor() {
		return horizonFactor;
	}
	
	/**
	 * Decides which of the renderer's two passes, deferred or normal, prepares and draws this
	 * feature.
	 */
	public abstract boolean isDeferred();

	public abstract void draw(Renderer r);
	public abstract void prepare(boolean fast, LoadListener environment);
	
	public boolean isEnabledFor(LoadListener environment) {
		return true;
	}
	
	public void reset() { }
	
	/**
	 * Both factors are passed with the current metrics to the map's createProjection; 1.0 is the
	 * default for each.
	 */
	public double getMinFactor() {
		return 1.0;
	}
	
	public double getMaxFactor() {
		return 1.0;
	}

}
