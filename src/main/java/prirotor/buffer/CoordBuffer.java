/*
 * Stores (x, y) pairs interleaved in one double array, with x at index 2*i and y at 2*i+1. setSize
 * grows the backing array through ensureCapacity, and set, getX and getY read and write pairs
 * directly.
 */
package prirotor.buffer;

/**
 * An array of coordinates. Basically an ArrayList
 * with primitive coordinates.
 * 
 * 
 */
public final class CoordBuffer
{
    private static double[] EMPTY = new double[0];

    private double[] data = EMPTY;
    private int size = 0;


    public final int getSize()
    {
        return size;
    }

    
    public final void setSize(int size)
    {
        if (size * 2 > data.length)
        {
            // For example, setSize(10) on an empty buffer asks for capacity 17, which gives a
            // 34-double array. The copy uses the old size, because size is updated only after this
            // call.
            ensureCapacity(size * 3 / 2 + 2);
        }
        this.size = size;
    }

    
    public final void ensureCapacity(int cap)
    {
        if (cap < size)
            return;

        int grow = cap * 2;
        if (grow > data.length)
        {
            double[] newData = new double[grow];
            System.arraycopy(data, 0, newData, 0, size * 2);
            data = newData;
        }        
    }


    public final void set(int idx, double x, double y)
    {
        data[idx * 2 + 0] = x;
        data[idx * 2 + 1] = y;
    }


    public final double getX(int idx)
    {
        return data[idx * 2 + 0];
    }

    
    public final double getY(int idx)
    {
        return data[idx * 2 + 1];
    }
    
    
}
