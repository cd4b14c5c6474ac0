/*
 * Base for map projections that stores view size, origin, scale, tile size, rotation and latitude
 * limit, and leaves the actual point mapping to project and unproject in subclasses. configure
 * sets every parameter at once, replacing zero scales and sizes with defaults, then calls
 * onConfigured so a subclass can derive its state from the new values. toScreen, transform and
 * expandBounds send points through project or unproject as two-element int arrays.
 */
package prirotor.config;

import prirotor.PointArray;

public abstract class Projection {

    private double resolution;
    private double tileWidth;
    private double tileHeight;
    private double originX = 0.0;
    private double originY = 0.0;
    private double scaleX = 0.0;
    private double scaleY = 0.0;
    protected int width = 100;
    protected int height = 100;
    private double rotation;
    private double latitudeLimit = 90.0;

    /**
     * dst needs at least four slots and receives 0, 0, width, height.
     */
    public final void getBounds(final int[] dst) {
        dst[0] = 0;
        dst[1] = 0;
        dst[2] = getWidth();
        dst[3] = getHeight();
    }

    /**
     * latLon[0] is divided by tile width and latLon[1] by tile height, truncated toward zero to
     * int before projecting.
     */
    public final void toScreen(final double[] latLon, final int[] dst) {
        final int[] tilePosition = new int[2];
        tilePosition[0] = (int) (latLon[0] / tileWidth);
        tilePosition[1] = (int) (latLon[1] / tileHeight);
        project(tilePosition, dst);
    }

    public final double getOriginX() {
        return originX;
    }

    public final double getOriginY() {
        return originY;
    }

    public final double getScaleY() {
        return scaleY;
    }

    public final double getScaleX() {
        return scaleX;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public abstract void project(int[] sourcePoint, int[] result);

    public abstract void unproject(int[] sourcePoint, int[] result);

    public final double getRotation() {
        return rotation;
    }

    public final double getLatitudeLimit() {
        return latitudeLimit;
    }

    /**
     * Truncated to int; e.g. scaleX 8, resolution 0.5 and height 4 give level 4.
     */
    public final int getLevel() {
        return (int) (getScaleX() / (resolution * height));
    }

    protected final double getTileWidth() {
        return tileWidth;
    }

    protected final double getTileHeight() {
        return tileHeight;
    }

    /**
     * scaleY comes before scaleX in the parameter list.
     */
    public final void configure(final double originX, final double originY, final double scaleY, final double scaleX, final int width, final int height, final double tileWidth, final double tileHeight, final double rotation, final double latitudeLimit, final double resolution) {
        this.originX = originX;
        this.originY = originY;
        // A zero scale becomes the reciprocal of the tile size, e.g. tile width 256 gives 1/256; a
        // zero width or height becomes 1, while negative values are kept.
        this.scaleX = scaleX == 0.0 ? 1 / tileWidth : scaleX;
        this.scaleY = scaleY == 0.0 ? 1 / tileHeight : scaleY;
        this.width = width == 0 ? 1 : width;
        this.height = height == 0 ? 1 : height;
        this.resolution = resolution;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.rotation = rotation;
        this.latitudeLimit = latitudeLimit;
        // Runs only after every field is set, so the subclass sees the complete new configuration.
        onConfigured();
    }

    protected abstract void onConfigured();

    /**
     * Projects each point in place; the stride is the point dimension, which must be at least 2,
     * and coordinates past the first two are left untouched.
     */
    public void transform(final PointArray pointArray) {
        final int[] data = pointArray.getData();
        final int size = pointArray.getDimension();
        final int stopper = pointArray.getSize() * size;
        final int[] coordinate = new int[2];
        for (int i = 0; i < stopper; i += size) {
            coordinate[0] = data[i];
            coordinate[1] = data[i + 1];
            project(coordinate, coordinate);
            data[i] = coordinate[0];
            data[i + 1] = coordinate[1];
        }
    }

    /**
     * Replaces the rectangle with the bounding box of its four unprojected corners.
     */
    public void expandBounds(final int[] viewSize3d) {
        // viewSize3d holds min x, min y, max x, max y. All four corners are unprojected because a
        // mapping that is not axis-aligned can put the extremes at the other two corners.
        final int[] p0 = new int[2];
        final int[] p1 = new int[2];
        final int[] bounds = new int[4];
        unproject(new int[]{viewSize3d[0], viewSize3d[1]}, p0);
        unproject(new int[]{viewSize3d[2], viewSize3d[3]}, p1);
        bounds[0] = Math.min(p0[0], p1[0]);
        bounds[1] = Math.min(p0[1], p1[1]);
        bounds[2] = Math.max(p0[0], p1[0]);
        bounds[3] = Math.max(p0[1], p1[1]);
        unproject(new int[]{viewSize3d[0], viewSize3d[3]}, p0);
        unproject(new int[]{viewSize3d[2], viewSize3d[1]}, p1);
        viewSize3d[0] = Math.min(bounds[0], Math.min(p0[0], p1[0]));
        viewSize3d[1] = Math.min(bounds[1], Math.min(p0[1], p1[1]));
        viewSize3d[2] = Math.max(bounds[2], Math.max(p0[0], p1[0]));
        viewSize3d[3] = Math.max(bounds[3], Math.max(p0[1], p1[1]));
    }
}
