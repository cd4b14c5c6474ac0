/*
 * Tracks a point on a route as a segment index into the route's part list 0, a vertex within that
 * segment, and an offset through that vertex scaled from 0 to 10000. moveNext steps vertex by
 * vertex, then segment by segment. At the last vertex of the last segment it sets the offset to
 * 10000, which is what isAtEnd tests for. getDistance turns the position into a running total
 * using RouteLengths and per-vertex times. Every position change clears the cache link.
 */
package prirotor.path;

import prirotor.Route;
import prirotor.RouteLengths;
import prirotor.RoutePart2;

/**
 * Position on a route
 * 
 * 
 */
public final class PathPosition
{
    private int segment;
    private int vertex;

    // position offset on vertex, in units of 10000
    // 0 = beginning of vertex
    // 10000 = end of vertex
    private int offset;

    private PathLink cache = null;

    // never changes; final
    final Route route;
    private boolean initialized;


    // copy constructor
    PathPosition(PathPosition cp)
    {
        route = cp.route;
        // reset runs first so that initialized is set; copyFrom then overwrites the zero position.
        reset();
        copyFrom(cp);
    }

    
    public PathPosition(Route p, int i, int j, int k)
    {
        route = p;
        this.setPosition(i, j, k);
        initialized = true;
    }


    public final boolean isValid()
    {
        return getSection(segment) != null;
    }


    public final void reset()
    {
        this.setPosition(0, 0, 0);
        initialized = true;
    }


    public final void copyFrom(PathPosition p)
    {
        this.setPosition(p.segment, p.vertex, p.offset);
    }


    public final void setPosition(int aSegment, int aVertex, int aOffset)
    {
        segment = aSegment;
        vertex = aVertex;
        offset = aOffset;
        cache = null;
    }

    
    final boolean moveNext()
    {
        if (!(isValid()))
        {
            return false;
        }

        cache = null;
        // The offset is cleared before the branches, so once the route end is reached the last
        // branch always fires and pins offset to 10000.
        offset = 0;

        if (vertex + 1 < getCurrentSection().getPointCount())
        {
            vertex++;
        }
        else if (segment < route.getPartCount(0) - 1) 
        {
            vertex = 0;
            segment++;
        }
        else if (offset < 10000L)
        {
            offset = 10000;
        }
        return isValid();
    }

    
    // never returns null; throws if the position is not valid
    final RoutePart2 getCurrentSection()
    {
        RoutePart2 ret = getSection(segment);
        
        if (ret == null)
        {
            throw new IllegalStateException("Position is not ready.");
        }

        return ret;
    }
    
    
    final RoutePart2 getSection(int segmentIndex)
    {
        return route.getPart(0, segmentIndex, true);
    }


    public final short getCurrentKind()
    {
        if (!(isValid()))
        {
            return -1;
        }
        return getCurrentSection().getType(vertex);
    }


    public final String getCurrentName()
    {
        return getCurrentSection().getName(vertex);
    }


    // we're at end of route
    public final boolean isAtEnd()
    {
        if (segment < route.getPartCount(0) - 1)
        {
            return false;
        }

        if (vertex < getCurrentSection().getPointCount() - 1)
        {
            return false;
        }

        // Only the last vertex of the last segment with offset exactly 10000 counts, which is what
        // moveNext's final step sets.
        return offset == 10000L;
    }


    public final int getDistance()
    {
        int skip = 0;
        if (segment == 0)
        {
            skip = 0;
        }
        else
        {
            skip = RouteLengths.lengthBefore(route, segment - 1);
        }

        RoutePart2 section = getCurrentSection();
        for (int i = 0; i < vertex; ++i)
        {
            skip += section.getTime(i);
        }

        // Example: in segment 0 with times 30 and 50 for vertices 0 and 1, vertex 1 at offset 5000
        // gives 30 + 50*5000/10000 = 55.
        return (int) (skip + section.getTime(vertex) * offset / 10000L);
    }

    
    final int getX()
    {
        return getCurrentSection().getStartDir(vertex);
    }


    final int getY()
    {
        return getCurrentSection().getEndDir(vertex);
    }


    public final String toString()
    {
        return segment + ", " + vertex + ", " + offset + ", " + getX() + ", " + getY();
    }
}
