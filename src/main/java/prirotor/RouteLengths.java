package prirotor;

/**
 * Running totals along a route, read from its info records.
 */
public final class RouteLengths {

    private RouteLengths() {
    }

    /**
     * Returns the accumulated time of the route from its start to the end of part
     * segment, as stored in that part's info record.
     */
    public static int lengthBefore(Route route, int segment) {
        return route.getAccTime(segment);
    }
}
