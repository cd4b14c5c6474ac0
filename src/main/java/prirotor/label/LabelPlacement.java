package prirotor.label;

/**
 * Represents a label placement parameter object.<br>
 * This object holds the necessary information for one type of label placement. Instances of this
 * class are used to find a good position for a label. Clients may create own instances of this
 * class to exert some control over label placement.
 *
 */
public final class LabelPlacement
{
    
    /**
     * Offsets are in quarters of the label height or width; see computeRow and computeCol.
     */
    private static final int[] cornerRowOffsets = { -4, -2,  0 };
    private static final int[] cornerColOffsets = { -1, -2,  0 };
    private static final int[] cornerRowScales  = {  4,  0 };
    private static final int[] cornerColScales  = { -1,  0 };

    private static final int[] centerRowOffsets = { -3, -2, -1 };
    private static final int[] centerColOffsets = { -2,  0, -2 };
    private static final int[] centerRowScales  = {  4,  2,  0 };
    private static final int[] centerColScales  = { -2,  0, -1 };

    private static final int[] fixRowOffsets    = { -2 };
    private static final int[] fixColOffsets    = {  0 };
    private static final int[] fixRowScales     = {  2 };
    private static final int[] fixColScales     = {  0 };
    

    /** A standard placement arranged in the four corners */
    public static LabelPlacement CORNER = new LabelPlacement("CORNER", cornerRowOffsets, cornerColOffsets, cornerRowScales, cornerColScales);

    /** A standard placement arranged in the center */
    public static LabelPlacement CENTER = new LabelPlacement("CENTER", centerRowOffsets, centerColOffsets, centerRowScales, centerColScales);

    /** A standard placement arranged in the center, averaged */
    public static LabelPlacement CENTER_AVERAGE = new LabelPlacement("CENTER_AVERAGE", centerRowOffsets, centerColOffsets, centerRowScales, centerColScales, true);

    /** A standard placement with a single candidate position */
    public static LabelPlacement CENTER_FIX = new LabelPlacement("CENTER_FIX", fixRowOffsets, fixColOffsets, fixRowScales, fixColScales);


    private final String name;
    private final int[] rowOffsets;
    private final int[] rowScales;
    private final int[] colOffsets;
    private final int[] colScales;
    private boolean averaged;
    private final boolean strictlyInside;
    private final byte rotation;
    private final int maxCost;
    private final int maxDistance;
    private final byte[] rowIndex;
    private final byte[] colIndex;
    private final byte[] rowAdjust;
    private final byte[] colAdjust;


    /**
     * Creates a new label position.
     * @param name     the internal name for this placement.
     * @param rowOffsets an int array containing the <code>ROW_OFFSET</code>s associated with <code>rowScales</code>
     * @param rowScales an int array containing the various row modifier factors used for placement
     * @param colOffsets an int array containing the <code>COL_OFFSET</code>s associated with <code>colScales</code>
     * @param colScales an int array containing the various col modifier factors used for placement
     */
    public LabelPlacement(String name, int[] rowOffsets, int[] rowScales, int[] colOffsets, int[] colScales)
    {
        this(name, rowOffsets, rowScales, colOffsets, colScales, false);
    }


    private static int[] copyArray(int[] in) {
        int[] out = new int[in.length];

        System.arraycopy(in, 0, out, 0, in.length);

        return out;
    }


    /**
     * Creates a new label position.
     * @param name     the internal name for this placement.
     * @param rowOffsets an int array containing the <code>ROW_OFFSET</code>s associated with <code>rowScales</code>
     * @param rowScales an int array containing the various row modifier factors used for placement
     * @param colOffsets an int array containing the <code>COL_OFFSET</code>s associated with <code>colScales</code>
     * @param colScales an int array containing the various col modifier factors used for placement
     * @param averaged whether this placement is averaged
     */
    public LabelPlacement(String name, int[] rowOffsets, int[] rowScales, int[] colOffsets, int[] colScales, boolean averaged)
    {
        // Set default attribs
        this(name, rowOffsets, rowScales, colOffsets, colScales, averaged, true, (byte)0, 500, -1);
    }


    /**
     * Arrays are copied, so later changes to the caller's arrays have no effect. Each table holds
     * one entry per row and column combination.
     */
    private LabelPlacement(String name, int[] rowOffsets, int[] rowScales, int[] colOffsets, int[] colScales, boolean averaged, boolean strictlyInside, byte rotation, int maxDistance, int maxCost)
    {
        this.name = name;
        this.rowOffsets = copyArray(rowOffsets);
        this.rowScales = copyArray(rowScales);
        this.colOffsets = copyArray(colOffsets);
        this.colScales = copyArray(colScales);
        this.averaged = averaged;
        this.strictlyInside = strictlyInside;
        this.rotation = rotation;
        this.maxDistance = maxDistance;
        this.maxCost = maxCost;

        // Indices are stored as bytes, so row and column counts must stay below 128.
        rowIndex = new byte[this.rowOffsets.length * this.colOffsets.length];
        colIndex = new byte[this.rowOffsets.length * this.colOffsets.length];
        rowAdjust = new byte[this.rowOffsets.length * this.colOffsets.length];
        colAdjust = new byte[this.rowOffsets.length * this.colOffsets.length];

        computeTables();
    }

 
    /** Gets the maxDistance attribute of the LabelPlacement object */
    public final int getMaxDistance() {
        return maxDistance;
    }


    /** Gets the strictlyInside attribute of the LabelPlacement object */
    public final boolean getStrictlyInside() {
        return strictlyInside;
    }


    /**
     * Recalculates the precalculated tables that speed up label placement.
     * This method is used internally. Any changes to the class attributes must trigger
     * a call to this method.
     */
    private void computeTables()
    {
        int top = Integer.MAX_VALUE; // current maximum value
        int k = 0;

        // This is a somewhat tricky sort of a 2D matrix
        // We look for the top scores in both matrices and sort them top to bottom
        while (k < rowIndex.length)
        {
            int max = Integer.MIN_VALUE;

            // Find the maximum
            for (int i = 0; i < rowOffsets.length; i++)
            {
                for (int j = 0; j < colOffsets.length; j++)
                {
                    int i1 = rowScales[i] + colScales[j];
                    if (i1 < top && i1 > max)
                    {
                        max = i1;
                    }
                }
            }

            // Add the scores to the table
            for (int i = 0; i < rowOffsets.length; i++)
            {
                for (int j = 0; j < colOffsets.length; j++)
                {
                    if (rowScales[i] + colScales[j] == max)
                    {
                        rowIndex[k] = (byte) i;
                        colIndex[k] = (byte) j;
                        k++;
                    }
                }
            }
            top = max;
        }

        // Compute items adjustments immediately
        int len = rowIndex.length;
        for (int i = 0; i < len; i++)
        {
            // Row offset 0 is shifted by +rotation, -4 by -rotation. Column offset 4 is shifted by
            // +rotation, 0 by -rotation. All others are unshifted.
            if (rowOffsets[rowIndex[i]] == 0) {
                rowAdjust[i] = rotation;
            } else if (rowOffsets[rowIndex[i]] == -4) {
                rowAdjust[i] = (byte) (-rotation);
            } else {
                rowAdjust[i] = 0;
            }
            if (colOffsets[colIndex[i]] == 4) {
                colAdjust[i] = rotation;
            } else if (colOffsets[colIndex[i]] == 0) {
                colAdjust[i] = (byte) (-rotation);
            } else {
                colAdjust[i] = 0;
            }
        }
    }


    /**
     * Returns this same instance when the rotation is unchanged; otherwise builds a new placement
     * with fresh tables.
     */
    public final LabelPlacement withRotation(byte parameter) {
        if (this.rotation == parameter) {
            return this;
        } else {
            return new LabelPlacement(name, rowOffsets, rowScales, colOffsets, colScales, averaged, strictlyInside, parameter, maxDistance, maxCost);
        }
    }


    final int getCandidateCount() {
        return rowIndex.length;
    }


    /**
     * E.g. height 20 at offset -2 gives -10, plus the candidate's adjustment; division truncates
     * toward zero.
     */
    final int computeRow(int height, int i) {
        return height * rowOffsets[rowIndex[i]] / 4 + rowAdjust[i];
    }


    final int computeCol(int width, int i) { 
        return width * colOffsets[colIndex[i]] / 4 + colAdjust[i];
    }


    /** Gets the maxCost attribute of the LabelPlacement object */
    public final int getMaxCost() {
        return maxCost;
    }
}
