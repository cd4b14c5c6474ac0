/*
 * Shares a renderer and a stored color with subclasses; setColor only records the color, which
 * subclasses apply themselves.
 */
package prirotor.map.draw;

public class StyledDrawer {
	protected final Renderer g;
	protected int color = 0;

	public StyledDrawer(Renderer g) {
		this.g = g;
	}

	public final void setColor(int color) {
		this.color = color;
	}

	protected final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}
}
