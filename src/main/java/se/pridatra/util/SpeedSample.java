package se.pridatra.util;

/**
 * Base for speed samples that report a current speed and a limit.
 */
public abstract class SpeedSample
{
    public abstract int getSpeed();
    public abstract int getLimit();
}
