/*
 * Draws a polyline as a band of filled triangles. Each segment gets a perpendicular offset, four
 * projected corners around its end points and two triangles over that quad, plus joint triangles
 * toward the previous segment and a pointed cap at each end.
 */
package prirotor.map.draw;

import prirotor.FixedMath;
import prirotor.PointArray;
import prirotor.config.Projection;

public final class LineCanvas extends StyledDrawer {
	public LineCanvas(Renderer g) {
		super(g);
	}

	public final void outline(final PointArray pts, final int width, final int minWidth, Projection projection) {
		int lastX = 0;
		int lastY = 0;
		int dx, dy;
		long length;
		final int[] lp1 = new int[2];
		final int[] lp2 = new int[2];
		final int[] cp1 = new int[2];
		final int[] cp2 = new int[2];
		final int[] cpo1 = new int[2];
		final int[] cpo2 = new int[2];

		g.setColor(color);

		for (int i = 1; i < pts.getSize(); i++) {

			dy = pts.getY(i - 1) - pts.getY(i);
			dx = pts.getX(i - 1) - pts.getX(i);

			// With no x change the offset lies along x only: width 16 gives lastX -2 and lastY 0,
			// so the corners sit one unit either side of each point.
			if (dx != 0) {
				length = FixedMath.sqrt(dx * (long) dx + dy * (long) dy) * 8;
				lastX = -FixedMath.toInt(FixedMath.divide(FixedMath.fromInt(dy), length) * width);
				lastY = FixedMath.toInt(FixedMath.divide(FixedMath.fromInt(dx), length) * minWidth);
				// A zero offset is raised to one unit so the band keeps some thickness.
				if (lastX == 0) {
					lastX = -1;
				}
				if (lastY == 0) {
					lastY = 1;
				}
			} else {
				lastX = -width / 8;
				lastY = 0;
			}

			// Saved before cp1 and cp2 are overwritten, because the joint triangles need the
			// previous segment's end corners.
			cpo1[0] = cp1[0];
			cpo1[1] = cp1[1];
			cpo2[0] = cp2[0];
			cpo2[1] = cp2[1];

			lp1[0] = pts.getX(i - 1) - (lastX / 2);
			lp2[0] = lp1[0] + lastX;
			cp1[0] = pts.getX(i) - (lastX / 2);
			cp2[0] = cp1[0] + lastX;
			lp1[1] = pts.getY(i - 1) - (lastY / 2);
			lp2[1] = lp1[1] + lastY;
			cp1[1] = pts.getY(i) - (lastY / 2);
			cp2[1] = cp1[1] + lastY;

			projection.project(lp1, lp1);
			projection.project(lp2, lp2);
			projection.project(cp1, cp1);
			projection.project(cp2, cp2);

			fillTriangle(lp1[0], lp1[1], lp2[0], lp2[1], cp1[0], cp1[1]);
			fillTriangle(lp2[0], lp2[1], cp1[0], cp1[1], cp2[0], cp2[1]);

			if (i > 1) {
				fillTriangle(lp1[0], lp1[1], lp2[0], lp2[1], cpo1[0], cpo1[1]);
				fillTriangle(lp2[0], lp2[1], lp1[0], lp1[1], cpo2[0], cpo2[1]);
			} else {
				final int[] open = new int[]{pts.getX(i - 1) + (lastY / 4), pts.getY(i - 1) - (lastX / 4)};
				projection.project(open, open);
				fillTriangle(lp1[0], lp1[1], lp2[0], lp2[1], open[0], open[1]);
			}
		}

		// The end cap's apex is offset with signs opposite to the start cap's.
		final int[] open = new int[]{pts.getX(pts.getSize() - 1) - (lastY / 4), pts.getY(pts.getSize() - 1) + (lastX / 4)};
		projection.project(open, open);
		fillTriangle(cp1[0], cp1[1], cp2[0], cp2[1], open[0], open[1]);
	}
}
