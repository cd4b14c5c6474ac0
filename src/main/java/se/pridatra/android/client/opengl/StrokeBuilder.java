/*
 * Turns a flat x,y array into outline vertices for a stroked line. Points are visited in order,
 * and each adds a pair of points on opposite sides of the path, or two pairs at turns sharper than
 * about 134 degrees. Vertical offsets are divided by the aspect ratio. Open lines also get one
 * point extended 0.7 stroke widths beyond each end, while closed lines wrap around and revisit the
 * first point.
 */
package se.pridatra.android.client.opengl;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the outline vertices of a stroked polyline.
 * The angle between consecutive segments decides how each joint is built.
 */
public class StrokeBuilder {

    /**
     * pointCount counts floats, two per point, so 4 means two points.
     */
    public static float[] createStroke(float[] glPoints, int pointCount, float strokeWidth, float aspectRatio, boolean close) {

        return createStrokeWithCaps(glPoints, pointCount, strokeWidth, aspectRatio, 0, pointCount, close);
    }


    public static float[] createStrokeWithCaps(float[] glPoints, int pointCount, float strokeWidth, float aspectRatio, int endStyle, int joinStyle, boolean close) {

        // These asserts run only when assertions are enabled; at runtime only fewer than 4 floats
        // is caught, returning null.
        assert (strokeWidth > 0);
        assert (pointCount >= 4);
        assert (pointCount % 2 == 0);

        if (pointCount < 4) {
            return null;
        }

        return buildOutline(glPoints, pointCount, strokeWidth, aspectRatio, close);
    }

    private static float[] buildOutline(float[] glPoints, int pointCount, float strokeWidth, float aspectRatio, boolean close) {
        List<Float> finalPoints = new ArrayList<Float>(pointCount * 2 + 12);

        // Initialize prevStroke
        float[] prevStroke = new float[2], nextStroke = new float[2];

        if (close) {
            int startPoint = 0, endPoint = pointCount;
            // A closed input that repeats its first point at the end has that copy dropped: a
            // square given as five points, 10 floats, continues with 8.
            if (glPoints[0] == glPoints[pointCount - 2] && glPoints[1] == glPoints[pointCount - 1]) {
                // The polygon is already closed, so remove the duplicated closing point.
                endPoint -= 2;
                pointCount -= 2;
            }
            // Starting from the segment that runs from the last point back to the first gives the
            // first joint its wrap-around turn.
            prevStroke[0] = glPoints[startPoint] - glPoints[endPoint - 2];
            prevStroke[1] = glPoints[startPoint + 1] - glPoints[endPoint - 1];
            prevStroke = normalize(prevStroke);
            int finalPointsLen = 0;

            // Runs pointCount / 2 + 1 times with indices taken modulo pointCount. For a square of
            // 8 floats, i is 0, 2, 4, 6, 8, and the last pass rebuilds the joint at the first
            // point so the outline closes.
            for (int i = startPoint; i <= startPoint + pointCount; i += 2) {
                nextStroke[0] = glPoints[(i + 2) % pointCount] - glPoints[(i + 0) % pointCount];
                nextStroke[1] = glPoints[(i + 3) % pointCount] - glPoints[(i + 1) % pointCount];

                nextStroke = normalize(nextStroke);

                finalPointsLen = addJoin(glPoints[i % pointCount], glPoints[(i + 1) % pointCount], strokeWidth, aspectRatio, prevStroke, nextStroke, finalPoints, finalPointsLen);

                prevStroke[0] = nextStroke[0];
                prevStroke[1] = nextStroke[1];
            }

            assert (finalPointsLen <= pointCount * 4 + 8);
        } else {
            prevStroke[0] = glPoints[2] - glPoints[0];
            prevStroke[1] = glPoints[3] - glPoints[1];
            prevStroke = normalize(prevStroke);

            // Start cap: one point 0.7 stroke widths back along the first segment.
            finalPoints.add(0, glPoints[0] - (0.7f * prevStroke[0] * strokeWidth));
            finalPoints.add(1, glPoints[1] - (0.7f * prevStroke[1] * strokeWidth));
            int finalPointsLen = 2;

            for (int j = 0; j < pointCount; j += 2) {
                // At the last point nextStroke keeps the last segment's direction, so the final
                // joint is straight and sits perpendicular to that segment.
                if (j < pointCount - 2) {
                    nextStroke[0] = glPoints[j + 2] - glPoints[j + 0];
                    nextStroke[1] = glPoints[j + 3] - glPoints[j + 1];

                    nextStroke = normalize(nextStroke);
                }

                finalPointsLen = addJoin(glPoints[j], glPoints[j + 1], strokeWidth, aspectRatio, prevStroke, nextStroke, finalPoints, finalPointsLen);

                prevStroke[0] = nextStroke[0];
                prevStroke[1] = nextStroke[1];


            }

            // End cap: one point 0.7 stroke widths past the last point.
            finalPoints.add(finalPointsLen++, glPoints[pointCount - 2] + (0.7f * nextStroke[0] * strokeWidth));
            finalPoints.add(finalPointsLen++, glPoints[pointCount - 1] + (0.7f * nextStroke[1] * strokeWidth));
            assert (finalPointsLen <= pointCount * 4 + 4);
        }

        // Unboxes the list into the primitive array the caller gets.
        float[] finalArr = new float[finalPoints.size()];
        for (int i = 0; i < finalArr.length; i++) {
            finalArr[i] = finalPoints.get(i);
        }

        return finalArr;
    }


    /**
     * Scales in place to unit length and returns the same array; a zero vector is left as it is.
     */
    private static float[] normalize(float[] v) {
        float mag2 = (v[0] * v[0]) + (v[1] * v[1]);
        if (mag2 != 0) {
            float mag = (float) Math.sqrt(mag2);
            v[0] /= mag;
            v[1] /= mag;
        }
        return v;
    }

    /**
     * dot is the cosine of the turn between the unit directions. Below -0.7, a turn over about 134
     * degrees, a plain perpendicular pair is added for each segment instead of a mitre. Otherwise
     * the mitre offset is d = width * sqrt(2 / (1 + dot)), which is width on a straight line,
     * about 1.41 width at a right angle and at most about 2.58 width.
     */
    private static int addJoin(float x, float y, float strokeWidth, float aspectRatio, float[] prevStroke, float[] nextStroke, List<Float> finalPoints, int finalPointsLen) {
        float d;

        float iar = 1f / aspectRatio;
        float dx, dy;

        float dot = (prevStroke[0] * nextStroke[0]) + (prevStroke[1] * nextStroke[1]);
        if (dot < -0.7) {
            // The perpendicular is the direction turned a quarter: heading along +x with width w,
            // the pair is (x, y - w) then (x, y + w), before aspect scaling.
            dx = prevStroke[1] * strokeWidth;
            dy = prevStroke[0] * strokeWidth;
            finalPoints.add(finalPointsLen++, x + dx);
            finalPoints.add(finalPointsLen++, y - (dy * iar));
            finalPoints.add(finalPointsLen++, x - dx);
            finalPoints.add(finalPointsLen++, y + (dy * iar));

            dx = nextStroke[1] * strokeWidth;
            dy = nextStroke[0] * strokeWidth;
            finalPoints.add(finalPointsLen++, x + dx);
            finalPoints.add(finalPointsLen++, y - (dy * iar));
            finalPoints.add(finalPointsLen++, x - dx);
            finalPoints.add(finalPointsLen++, y + (dy * iar));
        } else {
            d = strokeWidth * (float) Math.sqrt(2f / (1 + dot));

            // This expands to prev.x * next.y - next.x * prev.y, the 2D cross product, whose sign
            // gives the turn direction. The order of each pair is swapped by sign so the first
            // point stays on the same side as in the straight case.
            float cross2 = (prevStroke[0] * (prevStroke[1] + nextStroke[1])) - ((prevStroke[0] + nextStroke[0]) * prevStroke[1]);
            if (cross2 > 1e-4f) {
                // next minus prev runs along the mitre line. Turning left from +x to +y gives (-1,
                // 1) normalised, and the first point lands at (x + 0.707d, y - 0.707d), on the
                // same side as (x, y - w) in the straight case.
                dx = nextStroke[0] - prevStroke[0];
                dy = nextStroke[1] - prevStroke[1];
                float[] vec = {dx, dy};
                vec = normalize(vec);
                dx = vec[0] * d;
                dy = vec[1] * d;

                finalPoints.add(finalPointsLen++, x - dx);
                finalPoints.add(finalPointsLen++, y - (dy * iar));
                finalPoints.add(finalPointsLen++, x + dx);
                finalPoints.add(finalPointsLen++, y + (dy * iar));
            } else if (cross2 < -1e-4f) {
                dx = nextStroke[0] - prevStroke[0];
                dy = nextStroke[1] - prevStroke[1];
                float[] vec = {dx, dy};
                vec = normalize(vec);
                dx = vec[0] * d;
                dy = vec[1] * d;

                finalPoints.add(finalPointsLen++, x + dx);
                finalPoints.add(finalPointsLen++, y + (dy * iar));
                finalPoints.add(finalPointsLen++, x - dx);
                finalPoints.add(finalPointsLen++, y - (dy * iar));
            } else {
                // Nearly straight joints, with the cross product within 1e-4 of zero, use the
                // plain perpendicular at width w.
                dx = prevStroke[1] * strokeWidth;
                dy = prevStroke[0] * strokeWidth;

                finalPoints.add(finalPointsLen++, x + dx);
                finalPoints.add(finalPointsLen++, y - (dy * iar));
                finalPoints.add(finalPointsLen++, x - dx);
                finalPoints.add(finalPointsLen++, y + (dy * iar));
            }
        }
        // Returns the new length so the caller keeps appending at the end.
        return finalPointsLen;
    }
}
