/*
 * Wraps an array of points; the constructor keeps the array reference it is given.
 */
package se.pridatra.core.model.data;

public class Polyline {
    private Point[] points;

    public Polyline(Point[] coords) {
        this.points = coords;
    }

}
