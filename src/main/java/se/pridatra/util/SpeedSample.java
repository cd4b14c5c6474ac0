package se.pridatra.util;

/**
 * Base for decoded images: the platform's bitmap, with its height and width in pixels.
 */
public abstract class SpeedSample
{
    public abstract int getHeight();
    public abstract int getWidth();
}
