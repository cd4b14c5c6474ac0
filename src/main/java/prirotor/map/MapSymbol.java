package prirotor.map;

import prirotor.config.Projection;
import prirotor.map.draw.Renderer;

/**
 * A MapSymbol is used to draw custom symbols in a <code>CustomLayer</code>.
 */
public interface MapSymbol {
	/**
	 * Draws the symbol using the given projection.
	 */
	void draw(Renderer graphics,Projection mapping);
	/**
	 * Fills from and to with the symbol's bounding corners.
	 */
	void layout(int[] from,int[] to,Projection mapping);
}
