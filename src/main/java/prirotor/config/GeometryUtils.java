/*
 * Integer geometry helpers for hit tests: a point-to-line squared distance, a coarse overlap test
 * between two segments built from the bounding boxes of their pieces, a step count for splitting a
 * segment, element-wise int vector arithmetic, and an inclusive rectangle overlap test that
 * lineIntersectsBox relies on. All arithmetic is int and divisions truncate toward zero, so the
 * results are approximations.
 */
package prirotor.config;

public final class GeometryUtils {

    /**
     * Squared distance from (px, py) to its projection onto the line through
     * p1 and p2; the projection factor is scaled down to avoid overflow.
     */
    public static int pointSegmentDistanceSq(int px, int py, int p1x, int p1y, int p2x, int p2y) {
        int xx1 = p2x - p1x;
        int yy1 = p2y - p1y;
        int xx2 = px - p1x;
        int yy2 = py - p1y;

        // d is the dot product of the segment direction with the point's offset from p1, and len_2
        // is the segment's squared length.
        int d = xx1 * xx2 + yy1 * yy2;
        int len_2 = xx1 * xx1 + yy1 * yy1;

        if (len_2 != 0) {
            // Halving keeps d * xx1 small enough for int, and len_2 is halved with it to keep the
            // ratio; e.g. d = 100000 and len_2 = 1000 become 25000 and 250, still ratio 100. len_2
            // is halved only above 2, so it never reaches 0.
            while (Math.abs(d) > 36863) {
                d /= 2;
                if (Math.abs(len_2) > 2) {
                    len_2 /= 2;
                }
            }
            // p1 moves by d/len_2 times the direction, landing on the projected point; a
            // zero-length segment skips this and measures to p1 itself.
            p1x += (d * xx1) / len_2;
            p1y += (d * yy1) / len_2;
        }

        final int dx = px - p1x;
        final int dy = py - p1y;
        return dx * dx + dy * dy;
    }

    /**
     * Splits both segments into the given number of pieces and checks whether
     * the margin-expanded bounding boxes of any two pieces overlap.
     */
    public static boolean lineIntersectsBox(int x1, int y1, int x2, int y2, int margin, int segments, int x3, int y3, int x4, int y4, int otherMargin, int otherSegments) {
        // Quick reject: if the whole margin-expanded boxes do not touch, no pair of pieces can.
        if (!rectsOverlap(Math.min(x1, x2) - margin, Math.min(y1, y2) - margin, Math.max(x1, x2) + margin, Math.max(y1, y2) + margin, Math.min(x3, x4) - otherMargin, Math.min(y3, y4) - otherMargin, Math.max(x3, x4) + otherMargin, Math.max(y3, y4) + otherMargin))
            return false;

        int ax = x2 - x1;
        int ay = y2 - y1;
        int bx = x4 - x3;
        int by = y4 - y3;
        // segments and otherSegments must be positive or the divisions throw. Piece i starts at x1
        // + ax*i/segments and spans ax/segments; e.g. ax = 10 and 3 pieces start at 0, 3 and 6,
        // each spanning 3.
        for (int i = 0; i < segments; i++) {
            int mx1 = ax * i / segments + x1;
            int my1 = ay * i / segments + y1;
            int mx2 = ax / segments + mx1;
            int my2 = ay / segments + my1;

            for (int k = 0; k < otherSegments; k++) {
                int nx1 = x3 + bx * k / otherSegments;
                int ny1 = y3 + by * k / otherSegments;
                int nx2 = nx1 + bx / otherSegments;
                int ny2 = ny1 + by / otherSegments;

                if (rectsOverlap(Math.min(mx1, mx2) - margin, Math.min(my1, my2) - margin, Math.max(mx1, mx2) + margin, Math.max(my1, my2) + margin, Math.min(nx1, nx2) - otherMargin, Math.min(ny1, ny2) - otherMargin, Math.max(nx1, nx2) + otherMargin, Math.max(ny1, ny2) + otherMargin))
                    return true;
            }
        }

        return false;
    }

    /**
     * Smallest number of pieces for which the distance between a piece and
     * a corner of its bounding box is at most tolerance.
     */
    public static int computeStepCount(int x1, int y1, int x2, int y2, int margin, int tolerance) {
        final int u = x2 - x1;
        final int v = y2 - y1;

        // Compared against squared quantities, so tolerance is squared once here.
        final int threshold = tolerance * tolerance;

        int n = 1;

        while (true) {
            int sx = u / n;
            int sy = v / n;

            int dx = sx * sx;
            int dy = sy * sy;

            // A step of zero length ends the loop at once; otherwise dx*dy/(dx+dy) of the step's
            // squared components is held to the threshold, using long to avoid overflow. E.g. u =
            // 30, v = 40, tolerance 10: n = 1 gives 576, n = 2 gives 144, n = 3 gives 62, so 3 is
            // returned.
            if (dx + dy == 0 || (long) dx * dy / (dy + dx) <= threshold)
                return n;

            n++;
        }
    }

    public static final int[] subtract(final int[] s1, final int[] s2) {
        // The length comes from s1, so s2 must be at least as long; subtract, add, scale and
        // divide all return new arrays and leave their inputs unchanged.
        final int length = s1.length;
        final int[] result = new int[length];
        for (int i = 0; i < length; i++) {
            result[i] = s1[i] - s2[i];
        }
        return result;
    }

    public static final int[] add(final int[] s1, final int[] s2) {
        final int length = s1.length;
        final int[] result = new int[length];
        for (int i = 0; i < length; i++) {
            result[i] = s1[i] + s2[i];
        }
        return result;
    }

    public static final int[] scale(final int[] s1, final int s2) {
        final int length = s1.length;
        final int[] result = new int[length];
        for (int i = 0; i < length; i++) {
            result[i] = s1[i] * s2;
        }
        return result;
    }

    public static final int[] divide(final int[] s1, final int s2) {
        final int length = s1.length;
        final int[] result = new int[length];
        for (int i = 0; i < length; i++) {
            // A zero divisor throws ArithmeticException.
            result[i] = s1[i] / s2;
        }
        return result;
    }

    public static final int squaredNorm(final int[] s1) {
        // The sum is int and wraps silently on overflow, as in dot.
        int result = 0;
        for (int i = 0; i < s1.length; i++) {
            result += s1[i] * s1[i];
        }
        return result;
    }

    public static final int dot(final int[] s1, final int[] s2) {
        int result = 0;
        for (int i = 0; i < s1.length; i++) {
            result += s1[i] * s2[i];
        }
        return result;
    }

    /**
     * Each box is given as min x, min y, max x, max y; the comparisons are inclusive, so boxes
     * that only share an edge or corner count as overlapping.
     */
    public static boolean rectsOverlap(int x0a, int y0a, int x1a, int y1a, int x0b, int y0b, int x1b, int y1b) {
        return x0a <= x1b && x1a >= x0b && y0a <= y1b && y1a >= y0b;
    }
}
