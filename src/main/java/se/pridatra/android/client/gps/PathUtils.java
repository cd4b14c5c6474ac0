/*
 * Geometry helpers over route points given as latitude and longitude floats. findRange finds the
 * span of a DriveRoute's points that lie inside, or pass through, a RouteData bounding box.
 * buildCorridor turns a run of points into a flat array of vertex coordinates outlining a band of
 * half-width coef around them. Longitude offsets are divided by the cosine of latitude to keep the
 * band's width even.
 */
package se.pridatra.android.client.gps;

import se.pridatra.model.BoundingBox;
import se.pridatra.model.GeoPoint;
import se.pridatra.nav.route.RoadSegment;
import se.pridatra.nav.route.RouteData;
import se.pridatra.speech.DriveRoute;
import se.pridatra.speech.Point;
import se.pridatra.support.MathUtil;
import se.pridatra.support.Services;

public class PathUtils {

    /**
     * Returns the first and last index of points in DriveRoute that is inside the RouteData.bounds.
     *
     * @param routeData RouteData
     * @param driveRoute DriveRoute
     * @return int[]
     */
    public static int[] findRange(RouteData routeData, DriveRoute driveRoute) {
        // Both indexes stay -1 when no point qualifies, and always when the route has fewer than
        // two points.
        int first = -1;
        int last = -1;
        int count = driveRoute.getPointCount();

        boolean hasInside = false;
        BoundingBox bounds = routeData.bounds;

        if (count > 1) {
            Point last_point = driveRoute.getPoint(0);

            // If the first point is inside, first is 0 and last is 1, which the clamp below
            // corrects for a short route.
            if (bounds.containsPosition(last_point)) {
                first = 0;
                last = 1;
                hasInside = true;
            }

            for (int i = 1; i < count; i++) {
                Point cur_point = driveRoute.getPoint(i);

                // add point if inside bounding box, or if path passes through box edge
                boolean passThroughBounds = false;

                if (bounds.containsPosition(cur_point)) {
                    passThroughBounds = true;
                    // last is set one past the inside point; the clamp at the end keeps it within
                    // count - 1.
                    last = i + 1;
                    hasInside = true;

                } else if (!hasInside) {
                    // While no point has counted as inside, a segment is skipped only if both ends
                    // lie beyond the same side of the box by these comparisons. Otherwise it may
                    // cross the box and counts.
                    if ((cur_point.latitude < bounds.minLon && last_point.latitude < bounds.minLon) ||
                            (cur_point.latitude > bounds.maxLon && last_point.latitude > bounds.maxLon) ||
                            (cur_point.longitude < bounds.minLat && last_point.longitude < bounds.minLat) ||
                            (cur_point.longitude > bounds.maxLat && last_point.longitude > bounds.maxLat)) {

                        passThroughBounds = false;

                    } else {
                        passThroughBounds = true;
                        last = i;
                        hasInside = true;
                    }

                } else {
                    // An outside point after an inside one clears hasInside, so the next outside
                    // segment is tested again for crossing.
                    hasInside = false;
                }

                if (first == -1 && passThroughBounds) {
                    // first is the point before the first qualifying one, so the segment entering
                    // the box is kept.
                    first = i - 1;
                }

                last_point = cur_point;
            }
        }

        if (last >= count) {
            // Clamps the one-past index: with 5 points and the last one inside, last becomes 5 and
            // is clamped to 4.
            last = count - 1;
        }

        return new int[]{first, last};
    }

    /**
     * Builds the outline of a corridor around the points from startIndex to endIndex, widened by coef
     * on both sides and extended by a point before the first and after the last point.
     *
     * @param points GeoPoint array
     * @param startIndex int
     * @param endIndex int
     * @param coef float
     * @return float array
     */
    public static float[] buildCorridor(GeoPoint[] points, int startIndex, int endIndex, float coef) {
        MathUtil mathUtil = Services.mathUtil;
        // The cosine of the start latitude is used for the whole corridor.
        float cosPhi = mathUtil.cosLatitude(points[startIndex].latitude);
        float coef_cos = coef / cosPhi;
        float corridor_dx, corridor_dy, corridor_dx_cos;

        int i = startIndex;
        GeoPoint cur_point = points[i];
        GeoPoint next_point = points[++i];

        float last_bearing = cur_point.bearingTo(next_point);

        // The perpendicular to the first segment is its bearing minus 90 degrees.
        double corridor_phi = (last_bearing - 90.0f);
        corridor_dx = (float) (coef * Math.sin(Math.toRadians(corridor_phi)));
        corridor_dx_cos = (float) (coef_cos * Math.cos(Math.toRadians(corridor_phi)));

        // Two floats (latitude, longitude) per vertex, with the vertex count taken from
        // RoadSegment.pointCount for this range.
        float[] vertexes = new float[RoadSegment.pointCount(startIndex, endIndex) * 2];
        int idx = 0;

        // PtFirst[-1]
        vertexes[idx++] = cur_point.latitude - mathUtil.sinDegrees(last_bearing) * coef * 0.7f;
        vertexes[idx++] = cur_point.longitude - mathUtil.cosDegrees(last_bearing) * coef_cos * 0.7f;
        // The two side vertices of the first point, offset along the perpendicular.
        vertexes[idx++] = cur_point.latitude + corridor_dx;
        vertexes[idx++] = cur_point.longitude + corridor_dx_cos;
        vertexes[idx++] = cur_point.latitude - corridor_dx;
        vertexes[idx++] = cur_point.longitude - corridor_dx_cos;

        // Each point from startIndex+1 to endIndex-1 adds a pair of side vertices; next_point ends
        // as points[endIndex].
        while (i++ < endIndex) {
            cur_point = points[i - 1];

            next_point = points[i];
            float latitude = cur_point.latitude;
            float longitude = cur_point.longitude;
            float theta = cur_point.bearingTo(next_point);
            // Despite its name, this holds the mean bearing of the incoming and outgoing segments,
            // not a cosine.
            float cosTheta = RoadSegment.meanBearing(last_bearing, theta);

            float cur_coef;
            float angleDifference = RoadSegment.angleDifference(last_bearing, theta);

            // For turns sharper than 100 degrees, the offset uses the incoming bearing plus 90 and
            // the plain width.
            if (angleDifference < -100.0f || angleDifference > 100.0f) {
                // Turning angle is larger than 100 degrees - ignore middle point
                cosTheta = last_bearing + 90.0f;
                cur_coef = coef;

            } else {
                // Dividing by the cosine of half the turn widens the offset at the corner: a 60°
                // turn gives coef / cos 30° ≈ 1.155 × coef.
                cur_coef = coef / mathUtil.cosDegrees(angleDifference / 2.0f);
            }

            float phi1 = (float) (cosTheta - 180.0f);
            corridor_dx = cur_coef * mathUtil.sinDegrees(phi1);
            corridor_dy = cur_coef * mathUtil.cosDegrees(phi1) / cosPhi;

            vertexes[idx++] = latitude + corridor_dx;
            vertexes[idx++] = longitude + corridor_dy;
            vertexes[idx++] = latitude - corridor_dx;
            vertexes[idx++] = longitude - corridor_dy;

            last_bearing = theta;
        }

        // The last point is points[endIndex], or points[startIndex+1] when the loop did not run.
        cur_point = next_point;

        float latitude = cur_point.latitude;
        float longitude = cur_point.longitude;
        // This angle is in degrees even though its name says radian; sinDegrees and cosDegrees
        // take it in degrees.
        float corridor_h_radian = 90.0f + last_bearing;
        float corridor_h_dx = coef * mathUtil.sinDegrees(corridor_h_radian);
        float corridor_h_dx_cos = coef_cos * mathUtil.cosDegrees(corridor_h_radian);

        vertexes[idx++] = latitude - corridor_h_dx;
        vertexes[idx++] = longitude - corridor_h_dx_cos;
        vertexes[idx++] = latitude + corridor_h_dx;
        vertexes[idx++] = longitude + corridor_h_dx_cos;
        // PtLast[+1]
        vertexes[idx++] = latitude + coef * mathUtil.sinDegrees(last_bearing) * 0.7f;
        vertexes[idx++] = longitude + coef_cos * mathUtil.cosDegrees(last_bearing) * 0.7f;
        return vertexes;
    }

}
