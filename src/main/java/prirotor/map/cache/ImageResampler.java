/*
 * Draws a rendered map image into a Renderer at a new centre, either scaled by the ratio of two
 * heights or unscaled, and fills the uncovered parts of the canvas with a background colour.
 * resample reads the source pixels into a static buffer and hands them to resampleInto, which
 * scales by nearest-neighbour sampling into a second static buffer before drawing it. Both buffers
 * are shared across calls, so every method holds the class lock while using them.
 */
package prirotor.map.cache;

import prirotor.map.draw.ImageBuffer;
import prirotor.map.draw.Renderer;

public final class ImageResampler
{
    private static int[] sourcePixels;
    private static int[] tempPixels;

    public synchronized static void resample(ImageBuffer source, Renderer dest, int x, int y, 
                                             int srcHeight, int destHeight, int backgroundColor)
    {
        // The current colour is saved because the margin fills draw in backgroundColor; it is
        // restored afterwards.
        int oldColor = dest.getColor();

        // Reuses the pixel buffers between calls
        int pixelCount = source.getWidth() * source.getHeight();
        // The buffer is reallocated only when the pixel count changes, so same-size images reuse
        // it.
        if (sourcePixels == null || sourcePixels.length != pixelCount) {
            sourcePixels = new int[pixelCount];
        }
        
        source.readPixels(sourcePixels, 0, source.getWidth(), 0, 0,
                          source.getWidth(), source.getHeight());

        dest.setColor(backgroundColor);
        ImageResampler.resampleInto(dest, sourcePixels, source.getWidth(), source.getHeight(),
                                    x, y, srcHeight, destHeight);

        dest.setColor(oldColor);
    }

    private static void resampleInto(Renderer dest, int[] pixels, int xWidth, int xHeight, int x0, int y0, int srcHeight, int destHeight)
    {
        synchronized (ImageResampler.class)
        {

        // Prevent int wrap
        while ((srcHeight > 10000 || destHeight > 10000) && destHeight > 2 && srcHeight > 2) {
            // Halving both keeps products such as destHeight * xWidth within int range while
            // roughly keeping the ratio; e.g. 40000 and 30000 become 10000 and 7500 and stop
            // there, since 10000 is not above the limit.
            srcHeight /= 2;
            destHeight /= 2;
        }

        if (tempPixels == null || tempPixels.length != pixels.length) {
            tempPixels = new int[pixels.length];
        }

        // Returning here keeps the scale arithmetic below from dividing by zero.
        if (destHeight == 0) {
            return; // Nothing to scale to
        }

        if (srcHeight == destHeight) {
            dest.drawPixels(pixels, 0, xWidth, 0, 0, xWidth, xHeight, false);
        } else if (srcHeight > destHeight) {
            // Shrink and center

            int heightFade = (destHeight * xWidth / srcHeight);
            // The shrunk size is the source size times destHeight / srcHeight; e.g. a 200x100
            // image with heights 400 and 200 gives heightFade 100 and widthFade 50, centred by
            // offsets of 50 and 25.
            int widthFade = (destHeight * xHeight / srcHeight);
            if (heightFade <= 0 || widthFade <= 0) {
                return; // Shrunk to nothing
            }

            int widthOffset = (xWidth - heightFade) / 2;
            int heightOffset = (xHeight - widthFade) / 2;

            for (int i = 0; i < widthFade; i++) {
                int tempIndex = (xWidth * (i + heightOffset)) + widthOffset;
                // Row i reads source row srcHeight*i/destHeight and column j reads
                // srcHeight*j/destHeight, so at a ratio of 2 every other pixel is taken.
                int srcIndex = ((srcHeight * i / destHeight) * xWidth);

                for (int j = 0; j < heightFade; j++) {
                    tempPixels[tempIndex + j] = pixels[srcIndex + (srcHeight * j / destHeight)];
                }
            }

            // Blit
            dest.drawPixels(tempPixels, 
                widthOffset + (xWidth * heightOffset), xWidth, 
                widthOffset + x0 - xWidth / 2, heightOffset + y0 - xHeight / 2, 
                heightFade, widthFade, false);

            // Blank the trimmings
            int upperBound = widthOffset + x0 - xWidth / 2;
            // The shrunk image lands centred on (x0, y0); the four strips fill the canvas area
            // outside it with the current, background, colour.
            int topBound = heightOffset + y0 - xHeight / 2;
            dest.fillRect(0, 0, upperBound, xHeight);                           // Left strip
            dest.fillRect(upperBound, 0, (upperBound + heightFade) - upperBound, topBound);     // Top strip
            dest.fillRect(upperBound + heightFade, 0, xWidth - (upperBound + heightFade), xHeight); // Right strip
            dest.fillRect(upperBound, topBound + widthFade, (upperBound + heightFade) - upperBound,
                              xHeight - (topBound + widthFade));                // Bottom strip
        } else {
            // Enlarge and center

            // Offsets of the source area that is enlarged
            int widthFade = (xWidth - (srcHeight * xWidth / destHeight)) / 2;
            // These offsets crop the centre of the source: heights 100 and 200 on a width of 200
            // give a crop origin of 50, so source columns 50 to 149 fill all 200 output columns.
            int heightFade = (xHeight - (srcHeight * xHeight / destHeight)) / 2;

            for (int i = 0; i < xHeight; i++) {
                int tempIndex = (xWidth * i);
                int srcIndex = ((srcHeight * i / destHeight + heightFade) * xWidth);

                for (int j = 0; j < xWidth; j++) {
                    tempPixels[tempIndex + j] = pixels[srcIndex + (srcHeight * j / destHeight) + widthFade];
                }
            }

            // Blit
            dest.drawPixels(tempPixels, 0, xWidth, x0 - xWidth / 2, y0 - xHeight / 2, 
                            xWidth, xHeight, false);

            // Blank out margins
            int borderX, borderY, borderWidth, borderHeight;
            // The enlarged image's top-left is at x0 - xWidth/2, so a centre left of the middle
            // exposes a right margin and one right of it exposes a left margin; borderX and
            // borderWidth keep the later vertical strip out of the column band already filled.
            if (x0 < (xWidth / 2)) {
                // Right margin
                dest.fillRect(xWidth / 2 + x0,0,xWidth / 2 - x0,xHeight);
                borderWidth = xWidth / 2 + x0;
                borderX = 0;
            } else if (x0 > (xWidth / 2)) {
                // Left margin
                dest.fillRect(0, 0, x0 - xWidth / 2,xHeight);
                borderX = x0 - xWidth / 2;
                borderWidth = xWidth - borderX;
            } else {
                borderX = 0;
                borderWidth = xWidth;
            } 
            
            if (y0 < (xHeight / 2)) {
                // Bottom margin
                dest.fillRect(borderX, xHeight / 2 + y0, borderWidth, xHeight / 2 - y0);
            } else if (y0 > (xHeight / 2)) {
                // Top margin
                dest.fillRect(borderX, 0, borderWidth, y0 - xHeight / 2);
            }
        }

        }
    }

    public synchronized static void drawCentered(ImageBuffer source, Renderer dest, int x, int y, int backgroundColor)
    {
        // The margin arithmetic below treats the image as centred on (x, y) by the anchor value 3.
        dest.drawImage(source, x, y, 3);

        int oldColor = dest.getColor();
        dest.setColor(backgroundColor);
        
        int borderWidth = source.getWidth();
        int borderX;
        boolean horizontal = (x < source.getWidth() / 2);
        boolean vertical = (x > source.getWidth() / 2);
        // E.g. a 200-wide image at x = 80 spans -20 to 180, so the strip from 180 to 200 is filled
        // and the vertical strips are limited to the 180 columns left of it.
        if (horizontal) {
            dest.fillRect(source.getWidth() / 2 + x, 0, source.getWidth() / 2 - x, source.getHeight());
            borderWidth = source.getWidth() / 2 + x;
            borderX = 0;
        } else if (vertical) {
            dest.fillRect(0, 0, x - source.getWidth() / 2, source.getHeight());
            borderX = x - source.getWidth() / 2;
            borderWidth -= borderX;
        } else {
            borderX = 0;
        }

        // Vertical
        boolean flat = (y < source.getHeight() / 2);
        vertical = (y > source.getHeight() / 2);
        if (flat) {
            dest.fillRect(borderX, source.getHeight() / 2 + y, borderWidth, source.getHeight() / 2 - y);
        } else if (vertical) {
            dest.fillRect(borderX, 0, borderWidth, y - source.getHeight() / 2);
        }

        dest.setColor(oldColor);
    }
}
