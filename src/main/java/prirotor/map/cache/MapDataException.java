/*
 * Checked exception with an optional detail message and no other state.
 */
package prirotor.map.cache;

public final class MapDataException extends Exception
{
    public MapDataException()
    {
        super();
    }

    public MapDataException(String message)
    {
        super(message);
    }
}
