/*
 * Walks a PathWalker forward from a start position while the route keeps a close heading, a
 * compatible kind and the same base name as the start. The walk stops once the walker is more than
 * limit distance past the start. The constructor copies the start into a probe, moves the walker's
 * position onto the start and advances once, so walk begins one step beyond the start.
 */
package prirotor.path;

/**
 * Steps a PathWalker forward from a start position.
 *
 */
public final class PathStepper implements Steppable
{
    private final PathWalker walker;
    private final int limit;
    private final PathPosition probe;


    public PathStepper(PathWalker walker, PathPosition start,
            int limit)
    {
        super();
        this.walker = walker;
        this.limit = limit;
        this.probe = new PathPosition(start);
        
        // move the walker to the start position
        this.walker.getPosition().copyFrom(start); 
        this.walker.advance();
    }
    

    public final boolean walk()
    {
        while (walker.isValid() && probe.isValid())
        {
            walker.setEnabled(true);

            if (walker.getPosition().isAtEnd())
            {
                return true;
            }
            
           
            // Going past the limit disables the walker but still reports true.
            if (walker.getPosition().getDistance() - probe.getDistance() > limit)
            {
                walker.setEnabled(false); 
                return true;
            }
           
            // The heading error must be under 15 in absolute value to continue.
            boolean doEnableWalker = Math.abs(walker.getHeadingError()) < 15; // close in angle; ok

            PathPosition anchor = walker.getAnchor();
            PathPosition position = walker.getPosition();
            short a = anchor.getCurrentKind();
            short p = position.getCurrentKind();

            // a change of kind must not lead into kinds 10 to 13 or out of kinds 10, 11 and 13
            doEnableWalker = doEnableWalker
                    && (a == p || (p != 12 && p != 10 && p != 11 && p != 13 && a != 10 && a != 11 && a != 13));

            // compare the names up to the first '/'
            PathPosition tmppp = this.probe;
            String aCurrentName = walker.getPosition().getCurrentName();
            String probeName = tmppp.getCurrentName();

            // 47 is the character code of '/', so only the text before the first slash is
            // compared; a name without a slash is compared whole.
            int indexOf = aCurrentName.indexOf(47);

            if (indexOf >= 0)
            {
                aCurrentName = aCurrentName.substring(0, indexOf);
            }

            indexOf = probeName.indexOf(47);

            if (indexOf >= 0)
            {
                probeName = probeName.substring(0, indexOf);
            }

            boolean sameName = aCurrentName.equals(probeName);

            if (doEnableWalker && sameName)
            {
                walker.advance();
            }
            else
            {
                // A mismatch ends the walk, and the result then only reflects walker validity.
                return walker.isValid();
            }
        }

        return false;
    }
}
