package prirotor.map.cache;

/**
 * Marker passed to DatasetCache as its dataset opener.
 */
public final class EmptyTag
{

}
