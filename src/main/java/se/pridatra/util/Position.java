/*
 * Holds an x,y point with an optional time and a settable distance; equality and hashing use only
 * x and y, so points that differ only in time or distance compare equal.
 */
package se.pridatra.util;

public class Position
{
    private int   x, y;
    private long  time;
    private float distance;

    /**
     * Time stays 0 with this constructor.
     */
    public Position(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    public Position(int x, int y, long time)
    {
        this.x = x;
        this.y = y;
        this.time = time;
    }

    public int getX()
    {
        return this.x;
    }

    public int getY()
    {
        return this.y;
    }

    public long getTime()
    {
        return this.time;
    }

    @Override
    public int hashCode()
    {
        // The sum of the coordinates agrees with equals; (1,2) and (2,1) share hash 3 but are not
        // equal.
        return this.x + this.y;
    }

    @Override
    public boolean equals(Object other)
    {
        if (other instanceof Position)
        {
            Position model = (Position) other;
            return this.x == model.x && this.y == model.y;
        }
        return false;
    }

    @Override
    public String toString()
    {
        return this.x + "," + this.y;
    }

    public void setDistance(float distance)
    {
        this.distance = distance;
    }

    public float getDistance()
    {
        return this.distance;
    }
}
