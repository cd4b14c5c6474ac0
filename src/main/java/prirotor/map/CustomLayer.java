/*
 * A map layer holding MapSymbols. Each frame, the symbols are drawn only while the view's level
 * lies within the layer's min and max scale, and only those whose laid-out box overlaps the view
 * bounds. Symbol positions are stored as integers by dividing coordinates by pixelScale, which is
 * also reported as both the min and the max factor for the layer's projection. The ConfigNode
 * constructor builds a CustomSymbol from each child node of that type.
 */
package prirotor.map;

import java.util.Vector;

import prirotor.buffer.CoordBuffer;
import prirotor.config.ConfigException;
import prirotor.config.ConfigNode;
import prirotor.config.GeometryUtils;
import prirotor.config.LoadListener;
import prirotor.config.Projection;
import prirotor.map.draw.Renderer;

/**
 * A CustomLayer contains custom, user-drawn symbols.
 * @see prirotor.map.CustomSymbol
 */
public class CustomLayer extends Feature {
	private final Vector symbols = new Vector();
	private boolean background=false;
	private final double pixelScale;
	
	/**
	 * Creates a CustomLayer.
	 * @param coordinateSystem the coordinate system of the symbol positions
	 */
	public CustomLayer(int coordinateSystem) {
		
		// scale factor between pixel and coordSys
		switch(coordinateSystem) {
			case 0:
				pixelScale=2.2522522522522524e-06;
				break;
			case 1:
				pixelScale=0.25;
				break;
			case 2:
				pixelScale=0.2735229759299781;
				break;
			case 3:
				pixelScale=0.819672131147541;
				break;
			default:
				// Codes outside 0 to 3 are rejected, so pixelScale is always set.
				throw new IllegalArgumentException("No such coordinate system.");	
		}
		
	}
	
	CustomLayer(ConfigNode node) throws Exception {
		super(node);
		
		// scale factor between pixel and meters/degrees
		this.pixelScale=2.2522522522522524e-06;
		
		this.background=node.getBoolean("background",this.background);
		loadSymbols(node);
	}
	
	private void loadSymbols(ConfigNode node) throws ConfigException {
		ConfigNode[] all=node.getAllChildren();
		for(int i=0;i<all.length;i++) {
			if (!all[i].getValue().equals("CustomSymbol")) {
				continue;
			}
			CustomSymbol symbol=new CustomSymbol();
			symbol.setText(all[i].getString("text",null));
			if (all[i].hasProperty("image")) {
				// The image is only requested here; the icon arrives later through the symbol's
				// load callback.
				symbol.fireEvent(all[i].getResolved("image"));
			}
			CoordBuffer position=MapValueParser.parsePoints(all[i],"position");
			// Exactly one point is required; a missing attribute or two or more points fails the
			// whole layer load.
			if (position==null || position.getSize()!=1) {
				throw new ConfigException("A CustomSymbol must be configured with a position attribute with x and y.");
			}
			symbol.setPosition(toPixels(position.getX(0)),toPixels(position.getY(0)));
			this.addSymbol((MapSymbol)symbol);
		}
	}
	
	public CustomLayer() {
		this(0);
	}
	
	public void addSymbol(MapSymbol symbol) {
		symbols.addElement(symbol);
	}
	
	private boolean isVisible(Projection metrics) {
		if (metrics == null) return true;
		int level=metrics.getLevel();
		return (level>=this.getMinScale() && level<=this.getMaxScale());
	}
	
	@Override
	public void draw(Renderer g) {
		Projection metrics=this.getViewMetrics();
		// Nothing is drawn until view metrics have been assigned.
		if (metrics==null) return;
		if (!this.isVisible(metrics)) return;
		MapSymbol symbol;
		int[] from=new int[2];
		int[] to=new int[2];
		int[] bounds=new int[4];
		metrics.getBounds(bounds);
		metrics.expandBounds(bounds);
		for(int i=0;i<symbols.size();i++) {
			symbol=(MapSymbol)symbols.elementAt(i);
			// Each symbol writes its box corners into the shared from and to arrays, which are
			// reused on every iteration.
			symbol.layout(from,to,metrics);
			if (GeometryUtils.rectsOverlap(
			    bounds[0],bounds[1],bounds[2],bounds[3],
			    from[0],from[1],to[0],to[1])==false) continue;
			symbol.draw(g,metrics);
		}
	}
	
	@Override
    public boolean isDeferred() {
        return this.background;
    }
	
	// nothing to prepare for this layer
	@Override
	public void prepare(boolean skipCreation,LoadListener marker) {
		
	}
	
	/**
	 * Truncates toward zero, so with pixelScale 0.25, 1.9 gives 7 and -1.9 gives -7.
	 */
	public final int toPixels(double coordinate) {
		return (int)(coordinate/pixelScale);
	}
	
	@Override
	public final double getMinFactor() { return pixelScale; }
	@Override
	public final double getMaxFactor() { return pixelScale; }
}
