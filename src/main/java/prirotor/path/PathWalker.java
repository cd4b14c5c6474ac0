/*
 * Keeps three positions on one route: position, anchor as a copy of position from before the last
 * step, and altAnchor one step past position. advance moves all three together. getHeadingError
 * compares the heading at position, or at altAnchor for kind 11, with the anchor's Y value,
 * wrapped once by 360 toward the range -179 to 180.
 */
package prirotor.path;

import prirotor.Route;

/**
 * Walks along a route, keeping an anchor one step behind the position.
 */
public final class PathWalker
{
    private final PathPosition position, anchor, altAnchor;
    private boolean enabled = true;
    

    public PathWalker(Route path)
    {
        position = new PathPosition(path, 0, 0, 0); // first step to walk
        anchor = new PathPosition(position);
        altAnchor = new PathPosition(position);
    }

    
    final void advance()
    {
        anchor.copyFrom(position);
        position.moveNext();
        altAnchor.copyFrom(position);
        altAnchor.moveNext();
    }


    private int computePositionHeading()
    {
        return angleDelta(position.getX());
    }

    
    public final int getHeadingError()
    {
        if (position.getCurrentKind() == 11)
        {
            // for kind 11 the heading is taken from the step after the position
            return angleDelta(altAnchor.getX());
        }
        else
        {
            return computePositionHeading();
        }
    }


    private int angleDelta(int heading)
    {
        int a = anchor.getY();
        int x = heading;

        // Example: heading 10 against anchor 350 gives -340, wrapped to 20, and heading 350
        // against 10 gives 340, wrapped to -20.
        int i = x - a;
        if (i > 180)
            i -= 360;
        if (i <= -180)
            i += 360;
        return i;
    }


    public final PathPosition getPosition()
    {
        return position;
    }


    final PathPosition getAnchor()
    {
        return anchor;
    }


    public final String toString()
    {
        return new StringBuffer().append("anchor: " + anchor.toString()).append(", position: " + position.toString() + ", " + getHeadingError()).toString();
    }


    final void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }


    public final boolean isValid()
    {
        // All three must be valid, so altAnchor's extra step counts too.
        return anchor.isValid() && position.isValid() && altAnchor.isValid();
    }
}
