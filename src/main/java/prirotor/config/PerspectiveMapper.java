/*
 * Projects map coordinates into a tilted, rotated perspective view. onConfigured turns the
 * Projection settings into integer and float fields, and every other method reads them. project
 * runs rotateScale and then applyPerspective on one point. transform does the same for a whole
 * PointArray, but first clips points that pass the horizon line in rotated space, inserting an
 * intersection point where a line enters or leaves view. unproject reverses both steps for a
 * screen point, and expandBounds uses it on four corners.
 */
package prirotor.config;

import prirotor.PointArray;

public final class PerspectiveMapper extends Projection {


	/* Actually scale Y is being used */
	private int scaleX2 = 1;
	private int depthScale = 4096;
	private int unitScale = 1;
	private int scaleY = 1;

	/* Rotation values for flat view */
	private int cosAngle = 4096;
	private int sinAngle = 0;

	/* Coordinate translation for flat view */
	private int originX2 = 0;
	private int originY2 = 0;

	private int horizonY = 0;
	private float sinTilt = 1;
	private float cosTilt = 0;

	@Override
	protected final void onConfigured() {

		// Tiles spanned per axis, taken from the swapped scale getters; both are clamped to 1
		// below because rotateScale divides by them.
		scaleX2 = (int)(this.getScaleY() / this.getTileWidth());
		scaleY = (int)(this.getScaleX() / this.getTileHeight());

		if (scaleX2 == 0) scaleX2 = 1;
		if (scaleY == 0) scaleY = 1;

		originX2 = (int)(this.getOriginX() / this.getTileWidth());
		originY2 = (int)(this.getOriginY() / this.getTileHeight());


		// The constant converts degrees to radians; the latitude limit sets the tilt.
		sinTilt = (float)Math.sin(this.getLatitudeLimit() * 0.017453292519943295);
		cosTilt = (float)Math.cos(this.getLatitudeLimit() * 0.017453292519943295);
		depthScale = 4096;
		
		// Halves depthScale until it is no more than ten times scaleX2. For example, scaleX2 = 100
		// gives 4096, 2048, 1024, then 512; scaleX2 = 1 stops at 8.
		while (depthScale > scaleX2 * 10)
		{
			depthScale /= 2;
		}

		unitScale = depthScale * this.getHeight() / this.getWidth();

		// The horizon sits lower as the limit shrinks. For example, height 600 and limit 45 give
		// 300 + 90 = 390.
		horizonY = (int)(this.height/2 + (180 - this.getLatitudeLimit() * 2));

		// Sine and cosine of the negated rotation are scaled by 4096, so the products in
		// rotateScale are shifted right by 12 to undo the scaling.
		cosAngle = (int)(4096 * 
				Math.cos(-this.getRotation() * 0.017453292519943295));
		//Scaled sine
		sinAngle = (int)(4096 * 
				Math.sin(-this.getRotation() * 0.017453292519943295));

	}

	private void rotateScale(int[]ptIn,int[]ptOut)
	{

		int translateX = 
			depthScale * 
				(ptIn[0] - this.originX2);	
		// Adding half the divisor rounds non-negative quotients to the nearest integer.
		translateX = (translateX + scaleX2/2) / scaleX2;

		int translateY = 
			unitScale * 
				(ptIn[1] - this.originY2);
		translateY = (translateY + scaleY/2) / scaleY;

		// Rotate
		int xRot = cosAngle * translateX + sinAngle * translateY;
		int yRot = -sinAngle * translateX + cosAngle * translateY;

		xRot = xRot >> 12;
		yRot = yRot >> 12;

		ptOut[0] = xRot;
		ptOut[1] = yRot;
	}

	

	private void applyPerspective(int[]ptIn,int[]ptOut)
	{
		int	xPres = ptIn[0];
		int yPres = (int) (ptIn[1] * this.sinTilt);
		// Depth grows with rotated y, with the viewer 1000 units away; clamping to 1 avoids
		// division by zero or a sign flip for points behind the viewer.
		int	zPres = (int) (ptIn[1] * this.cosTilt * this.width / this.depthScale)
		+ 1000;
		if (zPres <= 0)
		{
			zPres = 1;
		}
		// 1000 units away from rotation point; x and z are viewed on a 1000-perspective
		xPres = (xPres * (1000 * this.width / this.depthScale) +
				zPres / 2) / zPres;
		yPres = (yPres * (1000 * this.width / this.depthScale) + 
				zPres / 2) / zPres;

		xPres += this.width / 2;
		yPres = this.horizonY - yPres;

		ptOut[0] = xPres;
		ptOut[1] = yPres;
	}

	@Override
	public final void project(int[] ptIn, int[] ptOut) {
		
		this.rotateScale(ptIn, ptOut);
		this.applyPerspective(ptOut, ptOut);

	}

	@Override
	public final void transform(PointArray pa)
	{
		// Rotated y below this value lies beyond the horizon; such points are dropped or clipped
		// onto it.
		int maxY = -900 - this.unitScale / 2;
		final int arr []  = {0, 0};
		boolean aboveHorizon = true;
		int skipped = 0;
		int lastX = 0;
		int lastY = 0;

		for (int i=0; i<pa.getSize(); i++) {

			arr[0] = pa.getX(i);
			arr[1] = pa.getY(i);
			
			this.rotateScale(arr, arr);
			int newX = arr[0];
			int newY = arr[1];
			boolean skip;

			// If the previous point was visible, this point is moved onto the horizon; otherwise
			// it only counts as skipped.
			if (arr[1] < maxY) {
				if (aboveHorizon == false) {
					/* Previous point was visible, so clip this one to the horizon line */
					this.clipToHorizon(lastX, lastY, arr, maxY);
					skip = false;
					aboveHorizon = true;
				} else {
					skipped++;
					skip = true;
					aboveHorizon = true;
				}
			} else {
				// Coming back into view needs an extra point on the horizon. With no free slot,
				// the array grows by one and later points shift up; i++ and skipped++ then make i
				// - skipped the freed slot, and skipped-- afterwards writes the current point at
				// i.
				if (aboveHorizon == true && i > 0) {
					if (skipped == 0) {
						int beforeAddition = pa.getSize();
						pa.setSize(pa.getSize() + 1);

						for (int s=beforeAddition; s>i; s--) {
							pa.setX(s, pa.getX(s - 1));
							pa.setY(s, pa.getY(s - 1));
						}

						i++;
						skipped++;
					}

					int segment[] = {arr[0], arr[1]};

					/* Insert intersection as positional point */
					this.clipToHorizon(lastX, lastY, segment, maxY);
					pa.setX(i - skipped, segment[0]);
					pa.setY(i - skipped, segment[1]);

					skipped--;
				}
				skip = false;
				aboveHorizon = false;
			}

			if (skip == false) {
				pa.setX(i - skipped, arr[0]);
				pa.setY(i - skipped, arr[1]);
			}

			// Keeps the unclipped rotated position, so the next intersection uses the real
			// segment.
			lastX = newX;
			lastY = newY;
		}

		// Drops the trailing slots left free by skipped points.
		if (skipped > 0) {
			pa.setSize(pa.getSize() - skipped);
		}

		// Perspective runs only after clipping, so the whole array is still in rotated space until
		// here.
		for (int s=0; s<pa.getSize(); s++) {
			arr[0] = pa.getX(s);
			arr[1] = pa.getY(s);
			
			this.applyPerspective(arr, arr);
			pa.setX(s, arr[0]);
			pa.setY(s, arr[1]);
		}

	}

	/**
	 * Finds x where the segment crosses y = maxY. For example, (0, 0) to (10, -2000) with maxY =
	 * -1000 gives nx = 5. Equal y returns early to avoid dividing by zero.
	 */
	private static final void clipToHorizon(double x, double y,
			int[]ptPos, int maxY)
	{
		/* Both points at the same height, nothing to intersect */
		if (ptPos[1] == y) {
			return;
		}

		/* 
      At this point we know one point is on or above the line
      and another below the line
		 */
		int nx = (int)(
				(maxY - y)
				* (ptPos[0] - x)
				/ (ptPos[1] - y)
				+ x
		);
		ptPos[0] = nx; ptPos[1] = maxY;
	}

	@Override
	public final void unproject(int[] ptIn, int[] ptOut) {

		int screenX = ptIn[0] - this.width / 2;
		/*X is 0 at center, positive at right*/

		int screenY = this.horizonY - ptIn[1];
		/*Y is 0 at horizon, positive going up*/
		

		/* translateDepth means that x is a scalar comparable to depth */
		double translateDepth = 
			(1000 * this.width / this.depthScale);

		double z;
		if (screenY == 0) {
			z = 0;
		} else {
			z =	translateDepth / (double)screenY -
			(cosTilt / sinTilt * width / depthScale);
			z = 1000 / z;
		}

		/* Limit the depth of points that lie too far away */
		if (z > this.unitScale * 5 ||
				(screenY > 0 && translateDepth / (double)screenY < 
						cosTilt / sinTilt * width / depthScale)) {
			z = this.unitScale * 5;

			screenY = (int)(translateDepth / (1000 / z + (cosTilt / sinTilt * width / depthScale)));
		}

		double x;
		if (z == 0)
			x = screenX * this.depthScale / this.width;
		else {
			x = 
				(z / (double)screenY) * (double)screenX;
		}

		int arr = (int)x;
		int depth = (int)(z / sinTilt);

		// Applies the inverse rotation, then rescales to tiles with rounding and adds the origin
		// back.
		int xRot = ((cosAngle * arr - sinAngle * depth) >> 12) * this.scaleX2;
		ptOut[0] = (xRot + this.depthScale / 2) / this.depthScale + this.originX2;

		int yRot = ((sinAngle * arr + cosAngle * depth) >> 12) * this.scaleY;
		ptOut[1] = (yRot + this.unitScale / 2) / this.unitScale + this.originY2;
	}

	@Override
	public final void expandBounds(int[] arr)
	{
		final int p1[] = {0, 0};
		final int p2[] = {0, 0};

		final int tmp[] = new int[4];

		/* Unproject all four corners and take their bounding box */

		this.unproject(new int[]{arr[0], arr[1]}, p1);
		this.unproject(new int[]{arr[2], arr[3]}, p2);

		tmp[0] = (p1[0] < p2[0]) ? p1[0] : p2[0];
		tmp[1] = (p1[1] < p2[1]) ? p1[1] : p2[1];
		tmp[2] = (p1[0] > p2[0]) ? p1[0] : p2[0];
		tmp[3] = (p1[1] > p2[1]) ? p1[1] : p2[1];

		this.unproject(new int[]{arr[0], arr[3]}, p1);
		this.unproject(new int[]{arr[2], arr[1]}, p2);

		int min0, min1, max0, max1;
		min0 = (p1[0] < p2[0]) ? p1[0] : p2[0];
		min1 = (p1[1] < p2[1]) ? p1[1] : p2[1];
		max0 = (p1[0] > p2[0]) ? p1[0] : p2[0];
		max1 = (p1[1] > p2[1]) ? p1[1] : p2[1];

		min0 = (tmp[0] < min0) ? tmp[0] : min0;
		min1 = (tmp[1] < min1) ? tmp[1] : min1;
		max0 = (tmp[2] > max0) ? tmp[2] : max0;
		max1 = (tmp[3] > max1) ? tmp[3] : max1;

		arr[0] = min0;
		arr[1] = min1;
		arr[2] = max0;
		arr[3] = max1;
	}

}
