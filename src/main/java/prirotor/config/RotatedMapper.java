package prirotor.config;

import prirotor.PointArray;

public final class RotatedMapper extends Projection {
    // Coordinate conversion members
    private int scaleXNum = 1;
    private int scaleXDen = 1;
    private int scaleYNum = 1;
    private int scaleYDen = 1;
    private int originX = 0;
    private int originY = 0;
    private int offsetX = 0;
    private int offsetY = 0;

    // Rotation angle cosine and sine
    private int cosScaled = 4096;
    private int sinScaled = 0;

    @Override
    protected final void onConfigured() {
        /* Calculate precomputed ints here, instead of floats that need
      to be converted to ints, so that mapping needs as few
      operations as possible.
		 */
        double originXn = getOriginX() / getTileWidth();
        double originYn = getOriginY() / getTileHeight();

        // X and Y are swapped
        final double deltaX = getScaleY() / getTileWidth();
        final double deltaY = getScaleX() / getTileHeight();

        /* Offset to get top left corner */
        double w2 = originXn - deltaX / 2;
        double h2 = originYn + deltaY / 2;

        this.originX = (int) Math.floor(w2);
        this.scaleXNum = this.getWidth();
        this.scaleXDen = (int) deltaX;
        this.scaleYNum = this.getHeight();
        this.scaleYDen = (int) deltaY;
        this.originY = (int) Math.floor(h2);

        //Scaled cosine
        this.cosScaled = (int) (4096 *
                Math.cos(getRotation() * 0.017453292519943295));
        //Scaled sine
        this.sinScaled = (int) (4096 *
                Math.sin(getRotation() * 0.017453292519943295));

        // Rotate around the center of the screen
        this.offsetX = ((-cosScaled * scaleXNum / 2 - sinScaled * scaleYNum / 2) >> 12)
                + scaleXNum / 2;
        this.offsetY = ((sinScaled * scaleXNum / 2 - cosScaled * scaleYNum / 2) >> 12)
                + scaleYNum / 2;

        /*
		 * Prevent overfow on big scale changes
		 */
        int incrCyc = 0;

        // The halving runs after offsetX and offsetY have used the full-size scaleXNum and
        // scaleYNum. Only the mapping ratios are reduced.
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

        //This should never happen when dealing with screen size info */
        if (this.scaleXDen == 0)
            this.scaleXDen = 1;

        if (this.scaleYDen == 0)
            this.scaleYDen = 1;

        double offsetRealX = (Math.floor(w2) - w2) *
                scaleXNum / scaleXDen;

        double offsetRealY = (h2 - Math.floor(h2)) *
                scaleYNum / scaleYDen;

        // The sub-tile offset is in unrotated screen pixels, so it is rotated by the same angle
        // before it is added.
        offsetX += (int) (cosScaled * offsetRealX +
                sinScaled * offsetRealY) >> 12;
        offsetY += (int) (-sinScaled * offsetRealX +
                cosScaled * offsetRealY) >> 12;
    }

    @Override
    public final void project(int[] ptIn, int[] ptOut) {
        //Map coords to screen
        int translateX = this.scaleXNum *
                (ptIn[0] - this.originX);
        // Adding half the denominator rounds to the nearest value instead of truncating, for
        // non-negative values.
        translateX = (translateX + this.scaleXDen / 2) / this.scaleXDen;

        int translateY = this.scaleYNum *
                (this.originY - ptIn[1]);
        translateY = (translateY + this.scaleYDen / 2) / this.scaleYDen;

        // Rotate
        int xRot = cosScaled * translateX + sinScaled * translateY;
        int yRot = -sinScaled * translateX + cosScaled * translateY;

        xRot = xRot >> 12;
        yRot = yRot >> 12;

        // Translate back into position
        xRot += offsetX;
        yRot += offsetY;

        ptOut[0] = xRot;
        ptOut[1] = yRot;
    }

    @Override
    public final void unproject(int[] ptIn, int[] ptOut) {
        int translateX = ptIn[0];
        int translateY = ptIn[1];

        //Translate down to origin
        translateX -= offsetX;
        translateY -= offsetY;

        //Rotate
        int xRot = (cosScaled * translateX - sinScaled *
                translateY) >> 12;

        int yRot = (sinScaled * translateX + cosScaled *
                translateY) >> 12;

        //Translate back to original zoom factor
        xRot = xRot * this.scaleXDen / this.scaleXNum;
        // X divides by scaleXNum straight away. Y defers its division to the output line, where it
        // rounds by adding half of scaleYNum.
        yRot = yRot * this.scaleYDen;

        ptOut[0] = xRot + originX;
        ptOut[1] = originY -
                (yRot + scaleYNum / 2) / scaleYNum; /* Y axis is inverted */
    }

    @Override
    public final void transform(PointArray pa) {
        final int[] data = pa.getData();
        final int step = pa.getDimension();
        final int limit = step * pa.getSize();

        // This repeats project inline for each point. It reads only the first two values of each
        // step-sized record.
        for (int i = 0; i < limit; i += step) {
            //Map coords to screen
            int translateX = this.scaleXNum *
                    (data[i] - this.originX);
            translateX = (translateX + this.scaleXDen / 2) / this.scaleXDen;

            int translateY = this.scaleYNum *
                    (this.originY - data[i + 1]);
            translateY = (translateY + this.scaleYDen / 2) / this.scaleYDen;

            // Rotate
            int xRot = cosScaled * translateX + sinScaled * translateY;
            int yRot = -sinScaled * translateX + cosScaled * translateY;

            xRot = xRot >> 12;
            yRot = yRot >> 12;

            // Translate back into position
            xRot += offsetX;
            yRot += offsetY;

            data[i] = xRot;
            data[i + 1] = yRot;
        }
    }
}
