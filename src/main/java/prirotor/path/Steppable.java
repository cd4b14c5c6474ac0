package prirotor.path;

/**
 * Marker interface for objects that step along a path.
 * 
 * 
 */
public interface Steppable 
{
}
