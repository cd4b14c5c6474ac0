/*
 * Integer geometry helpers for rectangular tiles: a box test used by the tile loader, and
 * classification of boundary nodes by the side of a tile's bounds they lie on. edgeMask uses
 * edgeIndex to find the side of each of two nodes and turns the pair into a bitmask of the sides
 * passed between them.
 */
package prirotor;

final class EdgeMath {

    /**
     * Returns true only when every dimension d has lo0[d] > hi1[d] and hi0[d] < lo1[d]; one
     * failing dimension gives false, and zero-length arrays give true.
     */
    static final boolean overlaps(int[] hi0, int[] lo0, int[] hi1, int[] lo1) {
        for (int d = 0; d < hi0.length; d++) {
            if (lo0[d] <= hi1[d] || hi0[d] >= lo1[d]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Node x is column 1 and y is column 2. Sides are 0 for minimum y, 1 for maximum x, 2 for
     * maximum y, 3 for minimum x and -1 for none. They are tested in that order, so a corner takes
     * the lower number: a node at (max x, min y) gets 0.
     */
    private static final int edgeIndex(int off, SimpleTile owner) {
        int x = owner.getBaseTable().getIntAt(off, (short)1);
        int y = owner.getBaseTable().getIntAt(off, (short)2);
        
        if (y == owner.getMinBounds()[1]) {
            return 0;
        }
        if (x == owner.getMaxBounds()[0]) {
            return 1;
        }
        if (y == owner.getMaxBounds()[1]) {
            return 2;
        }
        if (x == owner.getMinBounds()[0]) {
            return 3;
        }
        return -1;
    }

    /**
     * Gives a position along the perimeter, with each later side shifted by a further 0x20000000.
     * For example x == lo[0] at y = hi[1] + 3 gives 0x20000000 + 3, and a point on none of the
     * lines gives Integer.MAX_VALUE.
     */
    static final int edgeOffset(int x, int y, int[] hi, int[] lo) {
        if (y == hi[1]) {
            return x - hi[0];
        }
        if (x == lo[0]) {
            return y + 0x20000000 - hi[1];
        }
        if (y == lo[1]) {
            return lo[0] + 0x40000000 - x;
        }
        if (x == hi[0]) {
            return lo[1] + 0x60000000 - y;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Sets bit i for each side from the start node's side up to, but not including, the end node's
     * side, wrapping after 3. Node row 0 or a node off the boundary gives 0.
     */
    static final byte edgeMask(SimpleTile owner,
                               int off,
                               int foff) {
        if (off == 0 || foff == 0) {
            return (byte)0x00;
        }
        int start = edgeIndex(off, owner);
        int stop = edgeIndex(foff, owner);

        if (start == -1 || stop == -1) {
            return (byte)0x00;
        }
        
        byte mask = 0;
        
        // When both nodes are on one side, the result is 0x0F if the end lies behind the start in
        // the walk direction: x rising on side 0, y rising on 1, x falling on 2, y falling on 3.
        // Otherwise the loop runs zero times and the result is 0.
        if (start == stop) {
            boolean edge_overflow = false;
            switch (start) {
                case 0:
                    edge_overflow
                            = (owner.getBaseTable().getIntAt(off, (short)1)
                            > owner.getBaseTable().getIntAt(foff, (short)1));
                    break;
                case 1:
                    edge_overflow
                            = (owner.getBaseTable().getIntAt(off, (short)2)
                            > owner.getBaseTable().getIntAt(foff, (short)2));
                    break;
                    
                case 2:
                    edge_overflow
                            = (owner.getBaseTable().getIntAt(off, (short)1)
                            < owner.getBaseTable().getIntAt(foff, (short)1));
                    break;
                    
                case 3:
                    edge_overflow
                            = (owner.getBaseTable().getIntAt(off, (short)2)
                            < owner.getBaseTable().getIntAt(foff, (short)2));
                    break;
                    
                default: throw new IllegalArgumentException();
            }
            if (edge_overflow) {
                return (byte)0x0F;
            }
        }

        // For example start 3 and stop 1: i = 3 sets 0x08, wraps to 0 and sets 0x01, then stops at
        // 1, giving 0x09.
        for (int i = start; i != stop; i++, i%=4) {
            mask |= (1 << i%4);
        }
        return mask;
    }
}
