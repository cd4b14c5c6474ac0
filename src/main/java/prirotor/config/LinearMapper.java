package prirotor.config;

import prirotor.PointArray;

/**
 * Maps linearly in original (untilted, non-rotated) coordinates.
 * This only handles scale and origin.
 *
 */
public final class LinearMapper extends Projection {
    /**
     * Screen = (map - origin) * num / den + offset; defaults of 1 keep mapping an identity if
     * onConfigured has not run.
     */
    private int scaleXNum = 1, scaleXDen = 1, scaleYNum = 1, scaleYDen = 1, offsetX, offsetY;
    private int originX = 0;
    private int originY = 0;

    @Override
    protected final void onConfigured() {
        /* Calculate precomputed ints here, instead of floats that need
          to be converted to ints, so that mapping needs as few
          operations as possible.
          */
        double originXn = getOriginX() / getTileWidth();
        double originYn = getOriginY() / getTileHeight();

        // Width in tiles comes from getScaleY and height from getScaleX, so the two scales are
        // crossed on purpose here.
        double deltaX = getScaleY() / getTileWidth(); // Tiles along X axis
        double deltaY = getScaleX() / getTileHeight(); // Tiles along Y axis

        /* Offset to get top left corner */
        double w2 = originXn - deltaX / 2;
        double h2 = originYn + deltaY / 2;

        this.originX = (int) Math.floor(w2);
        this.scaleXNum = this.getWidth();
        this.scaleXDen = (int) deltaX;
        this.scaleYNum = this.getHeight();
        this.scaleYDen = (int) deltaY;
        this.originY = (int) Math.floor(h2);

        // Flooring w2 to an int drops its fraction, so this offset puts the lost fraction of a tile
        // back as screen pixels. For example, w2 = 10.25 with 800 / 4 gives (10 - 10.25) * 200 =
        // -50.
        double offsetRealX = (Math.floor(w2) - w2) *
                scaleXNum / scaleXDen;
        double offsetRealY = (h2 - Math.floor(h2)) *
                scaleYNum / scaleYDen;

        this.offsetX = (int) offsetRealX;
        this.offsetY = (int) offsetRealY;

        /*
         * Prevent overfow on big scale changes
         */
        int incrCyc = 0;

        // Halving both terms keeps their ratio while limiting the size of (map - origin) * num
        // before it is divided. There are at most four halvings, a factor of 16.
        while (this.scaleXDen > 1000000 && incrCyc < 4) {
            this.scaleXDen = this.scaleXDen / 2;
            this.scaleXNum = this.scaleXNum / 2;

            incrCyc++;

        }

        incrCyc = 0;

        while (this.scaleYDen > 1000000 && incrCyc < 4) {
            this.scaleYDen = this.scaleYDen / 2;
            this.scaleYNum = this.scaleYNum / 2;

            incrCyc++;
        }

        //*This should never happen when dealing with screen size info */
        if (this.scaleXDen == 0)
            this.scaleXDen = 1;

        if (this.scaleYDen == 0)
            this.scaleYDen = 1;

        //*This should never happen when dealing with screen size info */
        if (this.scaleXNum == 0)
            this.scaleXNum = 1;

        if (this.scaleYNum == 0)
            this.scaleYNum = 1;
    }

    @Override
    public final void project(int[] ptIn, int[] ptOut) {
        ptOut[0] = this.x(ptIn[0]);
        ptOut[1] = this.y(ptIn[1]);
    }

    @Override
    public final void unproject(int[] ptIn, int[] ptOut) {
        ptOut[0] = this.mapX(ptIn[0]);
        ptOut[1] = this.mapY(ptIn[1]);
    }

    @Override
    public final void transform(PointArray pa) {
        final int data[] = pa.getData();
        final int step = pa.getDimension();
        final int limit = step*pa.getSize();

        for (int i=0;i<limit;i+=step)
        {
        	data[i] = this.x(data[i]);
        	data[i+1] = this.y(data[i+1]);
        }
    }

    private final int x(int mapX) {
        int result =
                (mapX - this.originX)*scaleXNum / scaleXDen + offsetX;
        return result;
    }

    private final int y(int mapY) {
        int result =
                (originY - mapY)*scaleYNum / scaleYDen + offsetY; /* Y axis is inverted */
        return result;
    }

    /**
     * This is the inverse of x(). Integer division makes a round trip exact only to within one map
     * unit per pixel.
     */
    private final int mapX(int screenX) {
        int result =
                (screenX - offsetX)*scaleXDen / scaleXNum + originX;
        return result;
    }

    private final int mapY(int screenY) {
        int result =
                originY - (screenY - offsetY)*scaleYDen / scaleYNum; /* Y axis is inverted */
        return result;
    }
}
