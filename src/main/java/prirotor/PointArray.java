/*
 * Stores integer points in one flat int array, dimension values per point, so point i occupies
 * data[i*dimension] through data[i*dimension+dimension-1]. size counts points, while data.length
 * is the capacity in ints and only grows. Accessors index straight into data without checking
 * against size, so within capacity a read past size returns leftover or zero values instead of
 * failing. Geometry helpers provide a ray-casting point-in-ring test and a bounding box over the
 * first two or all components.
 */
package prirotor;

public final class PointArray {
    /**
     * A shared zero-length array lets new instances allocate nothing until they first grow.
     */
    private static int[] EMPTY_DATA = new int[0];
    private int[] data = EMPTY_DATA;
    private int dimension = 1;
    private int size = 0;

    public PointArray() {
    }

    public PointArray(int dimension, int size) {
        this.dimension = dimension;
        this.setSize(size);
    }

    public final int getSize() {
        return this.size;
    }

    public final void setSize(int size) {
        // Grows to exactly size*dimension ints and copies only the live points. Shrinking keeps
        // the existing buffer.
        if (size * this.dimension > this.data.length) {
            int[] old = this.data;
            this.data = new int[size * this.dimension];
            System.arraycopy(old, 0, this.data, 0, this.size * this.dimension);
        }
        this.size = size;
    }

    final void resize(int size, int initialCapacity) {
        // Grows to the larger of size and initialCapacity. Example: size 5, initialCapacity 20 and
        // dimension 2 allocate 40 ints when the capacity is under 10, and size then becomes 5.
        int maxIndices = initialCapacity < size ? size : initialCapacity;
        if (this.dimension * size > this.data.length) {
            this.setSize(maxIndices);
        }
        this.size = size;
    }

    public final int getDimension() {
        return this.dimension;
    }

    public final void setDimension(int dim) {
        if (this.dimension <= 0) {
            throw new IllegalArgumentException("Invalid dimension in PointArray. Must be >0.");
        }
        // Changing the dimension drops all points, because the flat layout no longer lines up with
        // the old data.
        this.size = 0;
        this.dimension = dim;
    }

    public final int[] getPoint(int index, int[] point) {
        for (int i = 0; i < this.dimension; i++) {
            point[i] = this.data[this.dimension * index + i];
        }
        return point;
    }

    public final void setPoint(int index, int[] point) {
        for (int i = 0; i < this.dimension; i++) {
            this.data[this.dimension * index + i] = point[i];
        }
    }

    public final int getValue(int dim, int index) {
        return this.data[index * this.dimension + dim];
    }

    final void copyRange(int start, int count, PointArray target) {
        // The target takes this array's dimension and is sized to count points. Then points start
        // through start+count-1 are copied to its front.
        target.setDimension(this.getDimension());
        target.setSize(0 + count);
        System.arraycopy(this.data, start * this.dimension, target.data, 0 * this.dimension, count * this.dimension);
    }

    final void copyFrom(PointArray source, int sourceIndices, int indices, int targetIndices) {
        // All three offsets are counted in points and multiplied by this array's dimension.
        System.arraycopy(source.data, sourceIndices * this.dimension, this.data, targetIndices * this.dimension, indices * this.dimension);
    }

    final void appendEmpty() {
        int count = this.size;
        // Grows when one more point will not fit, to about 4/3 of the current count plus 3.
        // Example: a full array of 9 points grows to room for 15.
        if (this.data.length < count * this.dimension + this.dimension) {
            this.setSize(count * 4 / 3 + 3);
        }
        this.size = ++count;
    }

    final void append(int x, int y) {
        this.appendEmpty();
        // Writes x and y into components 0 and 1 of the newly added last point.
        this.setX(this.getSize() - 1, x);
        this.setY(this.getSize() - 1, y);
    }

    final void reverse(int start, int end) {
        for (int i = 0; i < end / 2; i++) {
            // Swaps whole points, one component at a time, pairing point start+i with point
            // start+end-1-i.
            int idx2 = (start + end - 1 - i) * this.dimension;
            int idx1 = (start + i) * this.dimension;
            for (int j = 0; j < this.dimension; j++) {
                int v = this.data[idx1];
                this.data[idx1] = this.data[idx2];
                this.data[idx2] = v;
                idx1++;
                idx2++;
            }
        }
    }

    public final void setValue(int index, int component, int value) {
        this.data[this.dimension * index + component] = value;
    }

    public final int getX(int pointIndex) {
        return this.data[pointIndex * this.dimension];
    }

    public final void setX(int pointIndex, int value) {
        this.data[pointIndex * this.dimension] = value;
    }

    public final int getY(int pointIndex) {
        return this.data[pointIndex * this.dimension + 1];
    }

    public final void setY(int pointIndex, int value) {
        this.data[pointIndex * this.dimension + 1] = value;
    }

    public final int[] getData() {
        return this.data;
    }

    /**
     * Determines if the coordinates form a polygon (ring) that contains the given point.
     * This implementation uses the ray casting algorithm.
     */
    final boolean containsPoint(int[] coord) {
        // Each edge runs from the previous point to the current one, starting with the edge from
        // the last point back to the first. c toggles whenever a ray cast rightward from coord
        // crosses an edge, so an odd number of crossings means inside. The half-open y test stops
        // a vertex on the ray from counting twice and skips horizontal edges, so yj-yi is never
        // zero in the division.
        boolean c = false;
        double x = coord[0];
        double y = coord[1];

        double xi, yi;
        double xj = this.getX(this.getSize() - 1);
        double yj = this.getY(this.getSize() - 1);

        for (int i = 0, l = this.getSize(); i < l; i++) {
            xi = this.getX(i);
            yi = this.getY(i);
            if ((yi <= y && y < yj) || (yj <= y && y < yi)) {
                // Example: for the edge from (10,10) to (0,0) and the point (2,5), the edge
                // crosses y=5 at x=5, and since 2<5, c flips.
                if (x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                    c = !c;
                }
            }
            xj = xi;
            yj = yi;
        }
        return c;
    }

    final void getBounds(int[] min, int[] max) {
        int size = this.getSize();
        // On an empty array, min and max are left untouched. Otherwise both are seeded from point
        // 0 and widened per component, so each needs at least dimension slots.
        if (size == 0) {
            return;
        }
        for (int i = 0; i < this.dimension; i++) {
            min[i] = this.getValue(i, 0);
            max[i] = this.getValue(i, 0);
        }
        for (int i = 1; i < size; i++) {
            for (int j = 0; j < this.dimension; j++) {
                int v = this.getValue(j, i);
                if (v < min[j]) {
                    min[j] = v;
                }
                if (v > max[j]) {
                    max[j] = v;
                }
            }
        }
    }
}
