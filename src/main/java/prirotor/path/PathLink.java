package prirotor.path;

/**
 * Cache link held by a PathPosition.
 *
 */
public final class PathLink
{
}
