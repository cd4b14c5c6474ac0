package se.pridatra.android.client.opengl;

import se.pridatra.android.client.opengl.math.Vector3;

/**
 * Two endpoints kept as given; the vectors are not copied, so later changes to them show through.
 */
public class Line {

    private Vector3 start, end;

    /**
     * @param start The start point of the ray
     * @param end   The end point of the ray
     */
    public Line(Vector3 start, Vector3 end) {
        this.start = start;
        this.end = end;
    }


    public Vector3 getStart() {
        return start;
    }

    public Vector3 getEnd() {
        return end;
    }
}
