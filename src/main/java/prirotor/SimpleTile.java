/*
 * Builds the contents of one tile in a tree of tiles from its parent's records, then derives
 * geometry from them. A child tile picks parent rows through a segment list and copies them,
 * renumbering cross references through per-record maps from parent row to child row; entries
 * described by layer records are added or swapped in along the way. The level table is rebuilt at
 * finer resolution from the parent's points plus detail values, and several pieces cut from one
 * parent row are chained through keyMap so that a reference expands into all of its pieces. Once
 * loaded, a tile can compute per-row bounding boxes and edge flags, build an ordered boundary mesh
 * that includes the corners of neighbouring tiles, and pick the level at which enough tiles in a
 * view are loaded.
 */
package prirotor;

import com.mivalor.debug.Logger;

import prirotor.io.IntArrayView;
import prirotor.util.ArrayMath;
import prirotor.config.ObjectList;

/**
 * Tree node whose records are derived from its parent's when it loads; tiles, keyMap and
 * reverseMap are only filled for child tiles, while the root reads its bounds straight from its
 * own vertex record.
 */
final class SimpleTile extends IndexNode {

    /**
     * Used only to report a failed plain column copy in propagateRun, which is logged instead of
     * thrown.
     */
    private static final Logger logger = Logger.get("prirotor.SimpleTile");

    /**
     * Cached in onLoad from this tile's records of kinds 1, 3 and 6. Child tiles read them through
     * the parent in extractV, onRecordRead and buildIndexMap, and computeBounds reads them here.
     */
    private ClusterData baseTable, levelTable, flagTable;
    /**
     * Indexed by 1-based child row of the level table minus one. Entries form a circular chain of
     * the pieces cut from one parent row, and a negative entry marks a piece to prepend. Allocated
     * on demand while a kind-14 record is read and reset to null in onLoad.
     */
    private int[] keyMap;
    /**
     * Circular chain of kind-6 rows that come from the same parent row, built by buildIndexMap
     * only when a layer exists; each entry holds the next 1-based row in its chain.
     */
    private int[] reverseMap;
    /**
     * One list per parent record, at the same position as that record in the parent. For the
     * matching kind, it maps a 0-based parent row to the 1-based row in this tile, with 0 where
     * the row was not taken over.
     */
    private IntList[] tiles;
    /**
     * Per level-table row, dimension minima followed by dimension maxima, so a row uses 2 ×
     * dimension ints; null until computeBounds has run.
     */
    private int[] bounds;
    /**
     * Per flag-table row, a four-bit mask of the tile corners that row's outline passes, read by
     * applyFlags.
     */
    private byte[] edgeFlags;
    /**
     * Boundary points of this tile, kept in the same order as sortedKeys.
     */
    private PointArray mesh;
    /**
     * Ascending boundary keys parallel to mesh; insertKey keeps them sorted and free of
     * duplicates.
     */
    private int[] sortedKeys;
    /**
     * Per dimension, the midpoint between this tile's minimum and maximum bounds; computeBounds
     * adds it to the shifted level coordinates.
     */
    private int[] heights;

    private SimpleTile(GeoDataset owner, SimpleTile parent, short index) {
        super(owner, parent, index);
        new IntList();
        // Sized by the owner's dimension count so createChild and onRecordRead can fill one
        // midpoint per dimension.
        heights = new int[owner.getDimensions()];
    }

    /**
     * Root tile: no parent and index 0, so every derivation step that needs a parent returns early
     * for it.
     */
    static SimpleTile create(GeoDataset owner) {
        return new SimpleTile(owner, null, (short)0);
    }

    /**
     * Matches by the kind of the parent record at the same position, so tiles must line up with
     * the parent's records array. Returns null when no parent record has that kind; requires a
     * parent and an allocated tiles array.
     */
    private IntList findTile(short kind) {
        for (int i = 0; i < tiles.length; i++) {
            if (getParent().records[i].getSchema().getKind() == kind) {
                return tiles[i];
            }
        }
        return null;
    }

    /**
     * Returns the 1-based parent row numbers that this tile takes for the given class. In a
     * compressed dataset all segments live in the parent's kind-26 record, keyed by this tile's
     * index; otherwise this tile has its own kind-26 record, keyed by id 0. Column 0 of each
     * segment row holds the class id, column 1 the tile id and column 2 the list. An empty view
     * comes back for a root tile or when nothing matches.
     */
    private IntArrayView findSegment(short classId) {
        if (getParent() == null) {
            return new IntArrayView(null, 0, 0);
        }
        DataObject cursor;
        ClusterData segments;
        short id;

        if (getOwner().isCompressed()) {
            segments = getParent().findRecord((short)26);
            id = getIndex();
        } else {
            segments = findRecord((short)26);
            id = 0;
        }

        if (segments != null) {
            // Rows are scanned in order and the first row matching both class and tile id wins.
            for (short s = 1; s <= segments.getCount(); s++) {
                cursor = new DataObject(segments, this, (short)0, s - 1, (short)0, null);
                if (cursor.getShortAt((short)0) == classId
                        && cursor.getShortAt((short)1) == id) {
                    int length = cursor.getLengthFrom(2);
                    int start = cursor.getStartAt(2);
                    // The view covers just this row's slice of the shared column-2 int array, from
                    // its start for its length.
                    return new IntArrayView((int[])cursor.getRefAt((short)2), start, length);
                }
            }
        }
        return new IntArrayView(null, 0, 0);
    }

    // Copies the parent's records of the given kind that this tile's segment selects
    private void fillLayer(short kind) throws DataException {
        if (getParent() == null) {
            return;
        }
        ClusterData src = getParent().findRecord(kind);
        if (src == null || src.getCount() == 0) {
            return;
        }
        ClusterData dst = findRecord(kind);
        if (dst == null) {
            // Created with the parent's schema so the column layout matches the source for
            // propagateRun.
            dst = addRecord(src.getSchema());
        }
        TypeDescriptor cls = getOwner().getClassById(kind);
        IntArrayView segment = findSegment(kind);
        int segLength = segment.getLength();
        int runLength = 1;
        // Out parameter of loadLayer, which writes the found layer's length into slot 0.
        int[] countHolder = new int[1];
        boolean copyArrays;
        int keyColumn;
        int layerLength;
        DataObject layer;
        if (dst.getSchema().isSubtypeOf((short)10)) {
            layer = loadLayer((short)20, kind, countHolder);
            layerLength = countHolder[0];
            copyArrays = true;
            keyColumn = 0;
        } else if (dst.getSchema().isSubtypeOf((short)8)) {
            layer = loadLayer((short)23, kind, countHolder);
            layerLength = countHolder[0];
            keyColumn = 0;
            copyArrays = false;
        } else {
            layer = null;
            // No layer record is read for other kinds, so layerLength stays 0 and the plain run
            // copy below is used.
            keyColumn = 32767;
            layerLength = 0;
            copyArrays = false;
        }

        // A requested layer that isn't found also yields length 0, so this branch only runs when
        // layer entries really exist.
        if (layerLength != 0) {
            int ci = 0;
            int si = 0;
            while (si < segLength) {
                // Segment values are 1-based parent rows, so idx is the 0-based start of the run.
                int idx = segment.valueAt(si) - 1;

                // Get layer border
                int nextAfterLayer;
                if (ci < layerLength) {
                    // The layer's key column holds the 1-based parent row at which the next layer
                    // entry applies.
                    nextAfterLayer = layer.getChild(ci).getIntAt((short)keyColumn);
                } else {
                    // Past the last layer entry no segment value can match, so runs only end at
                    // gaps in the numbering.
                    nextAfterLayer = Integer.MAX_VALUE;
                }

                boolean layerEntry;
                if (segment.valueAt(si) != nextAfterLayer) {
                    runLength = 1;
                    int next;
                    while (true) {
                        next = si + runLength;
                        // A run grows while values stay consecutive and stops just before the row
                        // the layer entry applies to.
                        if (next >= segLength || segment.valueAt(next) - 1 != idx + runLength || segment.valueAt(next) == nextAfterLayer) {
                            break;
                        }
                        runLength++;
                    }
                    // When that row directly continues the run, it is included in the copy and the
                    // layer row is appended after it.
                    if (next < segLength && segment.valueAt(next) - 1 == idx + runLength && segment.valueAt(next) == nextAfterLayer) {
                        runLength++;
                        layerEntry = true;
                    } else {
                        layerEntry = false;
                    }
                } else {
                    layerEntry = true;
                }

                int column = 0;
                while (column < src.getColumnCount()) {
                    // propagateRun returns the last column it consumed (reference lists take
                    // three, arrays more), so adding one moves to the next independent column.
                    column = propagateRun(src, column, idx, runLength, cls, dst) + 1;
                }
                si += runLength;

                if (layerEntry) {
                    if (copyArrays) {
                        // Column 1 of the layer entry holds an int array whose values are copied
                        // into a new row appended to every column of the destination.
                        DataObject source = layer.getChild(ci).getIndexed(1);
                        int[] srcHolder = new int[1];
                        int[] srcArr = source.getOffsetArray(srcHolder);
                        int srcStart = srcHolder[0];
                        int length = source.getLength();
                        dst.growAll();
                        DataObject target = dst.createCursor(dst.getCount(), 0, this);
                        // The new row's array is sized with shiftValues to the source length
                        // before the values are copied into it.
                        target.shiftValues(length);
                        int[] dstHolder = new int[1];
                        int[] dstArr = target.getOffsetArray(dstHolder);
                        int dstStart = dstHolder[0];
                        for (int i = 0; i < length; i++) {
                            dstArr[i + dstStart] = srcArr[i + srcStart];
                        }
                    } else {
                        // Other layers give two ints per entry, written into columns 0 and 1 of
                        // the new row.
                        DataObject source = layer.getChild(ci).getIndexed(1);
                        dst.growAll();
                        DataObject target = dst.createCursor(dst.getCount(), 0, this);
                        target.getIndexed(0).setInt(source.getIntAt((short)0));
                        target.getIndexed(1).setInt(source.getIntAt((short)1));
                    }
                    // Each layer entry is consumed once, so the next comparison uses the following
                    // key.
                    ci++;
                }
                runLength = 1;
            }
            return;
        }

        // No layer: copy every run of adjacent entries
        int si = 0;
        while (si < segLength) {
            int idx = segment.valueAt(si) - 1;
            int count = 1;
            while (si + count < segLength && segment.valueAt(si + count) - 1 == idx + count) {
                count++;
            }
            int column = 0;
            while (column < src.getColumnCount()) {
                column = propagateRun(src, column, idx, count, cls, dst) + 1;
            }
            si += count;
        }
    }

    // Copies the base vertices of the parent that this tile's segment selects
    private void extractV() throws DataException {
        SimpleTile parent = (SimpleTile)getParent();
        if (parent == null) {
            return;
        }
        IntList tile = findTile((short)1);
        if (tile == null) {
            return;
        }
        ClusterData src = parent.baseTable;
        if (src == null) {
            return;
        }
        ClusterData dst = findRecord((short)1);
        if (dst == null) {
            dst = addRecord(getOwner().getClassById((short)1));
        }
        // Sized to the parent's vertex count so any parent vertex number can be looked up later.
        tile.setSize(src.getCount());
        int count = dst.getCount();
        IntArrayView segment = findSegment((short)1);
        for (int i = 0; i < segment.getLength(); i++) {
            if (segment.valueAt(i) != 0) {
                // A zero segment value names no parent row and gets no mapping.
                tile.set(segment.valueAt(i) - 1, i + 1);
                count++;
            }
        }
        // count starts from the rows already in dst and adds one per non-zero segment value.
        dst.setLength(count);
        for (int dim = 1; dim <= getDimension(); dim++) {
            int[] srcCoords = (int[])src.getRawArray(dim);
            int[] dstCoords = (int[])dst.getRawArray(dim);
            for (int i = 0; i < count; i++) {
                // Each coordinate is taken from the parent row named by the segment value at the
                // same position.
                dstCoords[i] = srcCoords[segment.valueAt(i) - 1];
            }
        }
        boolean[] srcFlags = (boolean[])src.getRawArray(0);
        boolean[] dstFlags = (boolean[])dst.getRawArray(0);
        for (int i = 0; i < count; i++) {
            // The boolean column is copied the same way as the coordinates.
            dstFlags[i] = srcFlags[segment.valueAt(i) - 1];
        }
    }

    /**
     * Appends one level-table row to result. row1 is the start of a run of parent points and off1
     * its signed length, so negative values walk backwards. c2A and c2B become the row's two end
     * references, elemOff and elemCount select detail values in c3, and key is added to each
     * parent coordinate before halving, which rescales a parent value into this tile's units.
     */
    private void blendRow(int row1, int off1,
                          ClusterData c1, int c2A, int c2B, int elemOff, int elemCount,
                          ClusterData c3, ClusterData result, int[] key) {

        // Point count of the new row: the parent points plus one new point per detail value.
        int limit = Math.abs(off1) + elemCount;

        // Write element to be subdivided
        result.growAll();
        int targetOffset = result.getOffset(3);
        // Reserves room for limit points in the array column of the new last row; coordinates for
        // it start at targetOffset in columns 3 and up.
        result.createCursor(result.getCount(), 2, this).shiftValues(limit);

        // Write leading and trailing references
        ((int[])result.getValue(0))[result.getOffset(0) - 1] = c2A;
        ((int[])result.getValue(1))[result.getOffset(1) - 1] = c2B;

        // For every dimension
        for (int i = 0; i < getDimension(); i++) {

            // Coordinate columns start at 3 in the level table and at 1 in the detail record.
            int[] aArr = (int[])c1.getValue(i + 3);
            int offA = row1 + off1;
            int[] bArr = (int[])c3.getValue(i + 1);
            int[] cArr = (int[])result.getValue(i + 3);
            int ref = key[i];

            // Without detail values the row is just the parent points rescaled, in the direction
            // given by the sign of off1.
            if (elemCount == 0) {
                if (offA < row1) {
                    for (int a = row1, b = targetOffset; a > offA; a--, b++) {
                        cArr[b] = (aArr[a] + ref) / 2;
                    }
                } else {
                    for (int a = row1, b = targetOffset; a < offA; a++, b++) {
                        cArr[b] = (aArr[a] + ref) / 2;
                    }
                }
                continue;
            }
            // Without parent points, the detail values are already final coordinates and are
            // copied as they are.
            if (offA - row1 == 0) {
                System.arraycopy(bArr, elemOff, cArr, targetOffset, elemCount);
                continue;
            }

            int span = Math.abs(offA - row1);
            int newCount = span + elemCount;

            // Number of halving steps needed to cover all points
            int taskCount;
            // taskCount is the smallest t of at least 1 with span << t reaching span + elemCount.
            // Example: span 3 and 5 detail values give a total of 8; 3 << 1 = 6 is too small and 3
            // << 2 = 12 reaches it, so there are two passes.
            long spanLong = span;
            if (spanLong == 0L) {
                taskCount = 0;
            } else {
                long total = (long)elemCount + spanLong;
                for (taskCount = 1; spanLong << taskCount < total; taskCount++) {
                }
            }

            int times = taskCount;
            int refA = row1;
            int refB = elemOff;
            // For every power of two
            while (times > 0) {
                // checkCount is newCount halved (rounding up) once per remaining pass after this
                // one, minus span: the detail values this pass consumes. Example: newCount 8 with
                // two passes gives (8 + 1) / 2 = 4, minus 3, so 1.
                int checkCount = newCount;
                for (int b = 0; b < times - 1; b++) {
                    checkCount++;
                    checkCount /= 2;
                }
                checkCount -= span;
                int limitB = refB + checkCount;
                int blockEnd = targetOffset + newCount;
                int startIdx = blockEnd - span - checkCount;
                int a = refA;
                int c = startIdx;
                if (offA < refA) {
                    for (int b = refB; b != limitB; b++) {
                        int p = aArr[a] + ref;
                        // Splits p into (p - newx) / 2 and (p + newx) / 2. Adding p's parity makes
                        // both sums even, so the halves are exact and add up to p. Example: p 11
                        // and detail 3 give newx 7 and the pair 2, 9.
                        int newx = bArr[b] * 2 + Math.abs(p % 2);
                        cArr[c++] = (p - newx) / 2;
                        cArr[c++] = (p + newx) / 2;
                        a--;
                    }
                    // Insert the last element
                    if (a != offA) {
                        // The run's last point has no detail value and is only rescaled.
                        cArr[c] = (aArr[a] + ref) / 2;
                    }
                } else {
                    for (int b = refB; b != limitB; b++) {
                        int p = aArr[a] + ref;
                        int newx = bArr[b] * 2 + Math.abs(p % 2);
                        cArr[c++] = (p - newx) / 2;
                        cArr[c++] = (p + newx) / 2;
                        a++;
                    }
                    // Insert the last element
                    if (a != offA) {
                        cArr[c] = (aArr[a] + ref) / 2;
                    }
                }
                // Every pass after the first doubles the values it wrote, lifting them to the
                // scale of the next pass.
                if (times != taskCount) {
                    for (int j = startIdx; j < blockEnd; j++) {
                        cArr[j] <<= 1;
                    }
                }
                if (--times > 0) {
                    // Continue from the points written in this step
                    offA = startIdx + span + checkCount;
                    span += checkCount;
                    refB = limitB;
                    aArr = cArr;
                    refA = startIdx;
                    ref = 0;
                }
            }
        }
    }

    /**
     * Copies count rows starting at 0-based row ref of column srcField from src to dst, together
     * with the columns that belong to it. References are renumbered through tiles, and references
     * to rows this tile lacks are dropped or left at 0. Returns the last column handled, so the
     * caller resumes one column after it.
     */
    private int propagateRun(ClusterData src, int srcField, int ref, int count, TypeDescriptor cls, ClusterData dst) {
        short field = (short)srcField;

        // If it is a reference
        if (cls.getMember(field).getValue().getKind() == 5) {
            // A reference list takes three columns: cumulative end offsets at srcField, 1-based
            // target rows at srcField + 1 and one boolean per reference at srcField + 2.
            int refField = srcField + 1;
            IntList tile = findTile(cls.getMember((short)refField).getSchema().getKind());
            int[] values = ((int[])src.getValue(srcField));
            int firstNewValue = dst.getOffset(srcField);
            // Reserves the end-offset slots that are filled at the bottom of the row loop.
            dst.setCount(srcField, firstNewValue + count);
            int flagField = srcField + 2;
            int[] records = (int[])src.getValue(refField);
            boolean[] usages = (boolean[])src.getValue(flagField);

            for (int curRow = 0; curRow < count; curRow++) {
                int row = curRow + ref;
                // A row's references lie between the previous row's cumulative end and its own;
                // the first row starts at 0.
                int offset = row == 0 ? 0 : values[row - 1];
                int limit = values[row];
                int refCount = 0;

                // Link record can be null
                if (tile != null && tile.size() != 0) {
                    // Without a map for the target kind, the row keeps no references and gets an
                    // empty range.
                    for (; offset < limit; offset++) {

                        // Empty areas can be ignored
                        if (records[offset] == 0) continue;
                        if (tile.get(records[offset] - 1) == 0) continue;

                        int mappedEntry = tile.get(records[offset] - 1);
                        // If the mapped row starts a keyMap chain, the reference starts from the
                        // chain entry instead.
                        if (keyMap != null && keyMap.length != 0 && keyMap[mappedEntry - 1] != 0) {
                            mappedEntry = keyMap[mappedEntry - 1];
                        }

                        // A negative chain entry marks a piece that runs the other way, so its
                        // flag is inverted.
                        boolean neg = mappedEntry < 0;
                        int mapped0 = Math.abs(mappedEntry);
                        int oldOff0 = dst.getOffset(refField);
                        dst.append(refField);
                        dst.setLast(refField, mapped0);

                        // Set flag
                        dst.append(flagField);
                        if (neg) {
                            dst.setLastFlag(flagField, !usages[offset]);
                        } else {
                            dst.setLastFlag(flagField, usages[offset]);
                        }
                        refCount++;

                        // If it is chain
                        if (keyMap != null && keyMap.length != 0 && keyMap[mapped0 - 1] != 0) {
                            int lastRef = keyMap[mapped0 - 1];
                            while (Math.abs(lastRef) != mapped0) {
                                boolean sgn = lastRef < 0;
                                int chained = Math.abs(lastRef);

                                dst.append(refField);
                                dst.setLast(refField, chained);

                                dst.append(flagField);
                                if (sgn) {
                                    dst.setLastFlag(flagField, !usages[offset]);
                                } else {
                                    dst.setLastFlag(flagField, usages[offset]);
                                }
                                lastRef = keyMap[chained - 1];
                                refCount++;
                            }
                            // Change order for reversed part
                            if (usages[offset]) {
                                int off = dst.getOffset(refField);
                                int[] revVals = (int[])dst.getValue(refField);
                                int a = oldOff0;
                                int b = off - 1;
                                int t;
                                while (a < b) {
                                    t = revVals[a];
                                    revVals[a] = revVals[b];
                                    revVals[b] = t;
                                    a++;
                                    b--;
                                }
                                boolean bt;
                                boolean[] revFlags = (boolean[])dst.getValue(flagField);
                                a = oldOff0;
                                b = off - 1;
                                while (a < b) {
                                    bt = revFlags[a];
                                    revFlags[a] = revFlags[b];
                                    revFlags[b] = bt;
                                    a++;
                                    b--;
                                }
                            }
                        }
                    }
                }

                // Set corresponding area for inserted entry
                int[] arr = (int[])dst.getValue(srcField);
                // Ends are cumulative: with a previous end of 7 and 2 kept references this row
                // ends at 9.
                arr[firstNewValue + curRow] = refCount + (firstNewValue + curRow == 0 ? 0 : arr[firstNewValue + curRow - 1]);
            }

            // Skip structure arrays
            return flagField;
        }

        // A single reference followed by a boolean column; 0 stays 0, other values are mapped
        // through the tile of the referenced kind.
        if (cls.getMember(field).getValue().getKind() == 4) {

            // Get lowlevel record tile
            IntList tile = findTile(cls.getMember(field).getSchema().getKind());

            int oldCount = dst.getOffset(srcField);
            // Set new extent
            dst.setCount(srcField, oldCount + count);
            boolean[] oldVals = (boolean[])src.getValue(srcField + 1);
            dst.setCount(srcField + 1, oldCount + count);
            boolean[] newVals = (boolean[])dst.getValue(srcField + 1);

            int value;
            int[] parentRow = (int[])dst.getValue(srcField);
            for (int i = 0; i < count; i++) {
                value = ((int[])src.getValue(srcField))[i + ref];

                // Map to lowlevel layer
                if (value != 0) {
                    value--;
                    value = tile.get(value);
                }

                int offset = oldCount + i;
                parentRow[offset] = value;
                newVals[offset] = oldVals[i + ref];
            }
            // Tells the caller the boolean column was handled here as well.
            return srcField + 1;
        }

        // An array whose one element column holds references: each row keeps only the references
        // that map into this tile.
        if (cls.getMember(field).getType() == 13 && cls.getElementSize(field) == 1) {

            if (cls.getMember((short)(srcField + 1)).hasSchema()) {

                IntList tile = findTile(cls.getMember((short)(srcField + 1)).getSchema().getKind());
                int[] rows = (int[])src.getValue(srcField + 1);
                int offset = ref == 0 ? 0 : ((int[])src.getValue(srcField))[ref - 1];
                for (int i = ref; i < ref + count; i++) {
                    int limit = ((int[])src.getValue(srcField))[i];
                    for (; offset < limit; offset++) {

                        // Nothing to do with ungrounded entries
                        if (rows[offset] == 0) continue;
                        if (tile == null || tile.size() == 0) continue;
                        if (tile.get(rows[offset] - 1) == 0) continue;
                        dst.append(srcField + 1);
                        dst.setLast(srcField + 1, tile.get(rows[offset] - 1));
                    }

                    // And finalize array
                    dst.append(srcField);
                    // The row's end is the current length of the reference column, so ends stay
                    // cumulative over dropped references.
                    dst.setLast(srcField, dst.getOffset(srcField + 1));
                    offset = limit;
                }
                return srcField + 1;
            }
        }

        // Arrays
        if (cls.getMember(field).getType() == 13) {

            // General array: elemWidth element columns follow the end-offset column. The flattened
            // elements of the rows are copied first, then the row ends are rebuilt.
            int elemWidth = cls.getElementSize(field);
            int offset = ref == 0 ? 0 : ((int[])src.getValue(srcField))[ref - 1];
            int limitIdx = ref + count;
            int limit = ((int[])src.getValue(srcField))[limitIdx - 1];

            // Propagate every element column
            int lastField = srcField;
            while (lastField + 1 <= srcField + elemWidth) {
                if (limit - offset < 0) break;
                // Element columns are copied with the flattened element range as their rows; each
                // call returns the last column it consumed, so columns grouped inside an element
                // are skipped.
                lastField = propagateRun(src, lastField + 1, offset, limit - offset, cls, dst);
            }

            // Generate record refs as offsets from inserted references
            offset = ref == 0 ? 0 : ((int[])src.getValue(srcField))[ref - 1];
            // New ends continue from the last end already in dst. Example: source ends [2,5,9]
            // with ref 1 and count 2, over a dst ending at 4, append 7 and 11.
            int offsetIdx = dst.getOffset(srcField) == 0 ? 0 : ((int[])dst.getValue(srcField))[dst.getOffset(srcField) - 1];

            // For every row
            for (int i = ref; i < limitIdx; i++) {
                dst.append(srcField);
                limit = ((int[])src.getValue(srcField))[i];
                offsetIdx += limit - offset;
                dst.setLast(srcField, offsetIdx);
                offset = limit;
            }

            // Return rightmost index processed
            return lastField;
        }

        // Compressed record reference table
        if (cls.getMember(field).hasSchema()) {

            // A plain reference column; 0 means no reference, other values are mapped through the
            // tile of the referenced kind.
            IntList tile = findTile(cls.getMember(field).getSchema().getKind());
            int oldCount = dst.getOffset(field);
            dst.setCount(srcField, oldCount + count);
            for (int i = 0; i < count; i++) {
                int value = ((int[])src.getValue(srcField))[i + ref];
                if (value != 0) {
                    value--;
                    value = tile.get(value);
                }
                ((int[])dst.getValue(srcField))[i + oldCount] = value;
            }
            return srcField;
        }

        // Ordinary data row
        int oldCount = dst.getOffset(field);
        dst.setCount(srcField, oldCount + count);
        if (count > 0) {
            try {
                System.arraycopy(src.getValue(srcField), ref, dst.getValue(srcField), oldCount, count);
            } catch (Exception e) {
                // A failed copy is logged and not rethrown, so the reserved slots keep whatever
                // they held.
                logger.error(e.toString());
            }
        }
        return srcField;
    }

    /**
     * Builds this tile's kind-6 rows from the parent's flag table. Rows listed in the segment are
     * copied in runs, but where a layer entry (kind 17) applies, the parent row is replaced by a
     * row taken from the layer rather than copied as well.
     */
    private void buildIndexMap() throws DataException {
        if (getParent() == null) return;
        ClusterData flag = ((SimpleTile)getParent()).flagTable;
        if (flag == null || flag.getCount() == 0) return;

        // Get new record
        ClusterData dst = findRecord((short)6);
        if (dst == null) dst = addRecord(flag.getSchema());
        TypeDescriptor cls = getOwner().getClassById((short)6);

        // Get layer
        int[] countHolder = new int[1];
        DataObject cursor = loadLayer((short)17, (short)0, countHolder);
        int layerLength = countHolder[0];

        // Get segment
        IntArrayView segment = findSegment((short)6);
        int segLength = segment.getLength();

        // Fill reverse map
        IntList chunk0 = findTile((short)6);
        // Without a kind-6 slot in tiles, the loop still runs on a local list, but that mapping is
        // not kept anywhere.
        if (chunk0 == null) {
            System.out.println("That strange favourite island bug again..");
            chunk0 = new IntList();
        }
        chunk0.setSize(flag.getCount());
        int valCap, afterLayer, oldRef;
        for (int i = 0; i < segLength; i++) {

            // Reverse layer index exists
            if (layerLength != 0) {

                valCap = i + 1;
                // Read before the set below, so oldRef is the previous child row taken from the
                // same parent row, or 0.
                oldRef = chunk0.get(segment.valueAt(i) - 1);
                if (reverseMap == null || reverseMap.length == 0) {
                    reverseMap = new int[findSegment((short)6).getLength()];
                }

                // Link the previous value to this entry
                if (oldRef != 0 && reverseMap[oldRef - 1] != 0) {
                    int newref = reverseMap[oldRef - 1];
                    reverseMap[oldRef - 1] = valCap;
                    reverseMap[valCap - 1] = newref;
                } else {
                    reverseMap[valCap - 1] = valCap;
                }
            }
            // Level map
            chunk0.set(segment.valueAt(i) - 1, i + 1);
        }

        int ci = 0;
        boolean unindexedEntry;
        int nextAfterLayer, si = 0;
        while (si < segLength) {

            int idx = segment.valueAt(si) - 1;

            // Get layer border
            if (ci < layerLength) {
                nextAfterLayer = cursor.getChild(ci).getIntAt((short)0);
            } else {
                nextAfterLayer = Integer.MAX_VALUE;
            }

            // If this is not a gap-filler entry
            if (segment.valueAt(si) != nextAfterLayer) {

                // Try to copy as many segments as possible
                for (afterLayer = 1; si + afterLayer < segLength && segment.valueAt(si + afterLayer) - 1 == idx + afterLayer && segment.valueAt(si + afterLayer) != nextAfterLayer; afterLayer++);

                // As in fillLayer, a directly following layer row is first taken into the count.
                if (si + afterLayer < segLength && segment.valueAt(si + afterLayer) - 1 == idx + afterLayer  && segment.valueAt(si + afterLayer) == nextAfterLayer) {
                    afterLayer++;
                    unindexedEntry = true;
                } else {
                    unindexedEntry = false;
                }
            } else {
                afterLayer = 1;
                unindexedEntry = true;
            }

            // Reverse because of non-including upper bound
            if (unindexedEntry) {
                // Then taken back out, so the matched parent row is not copied and only the layer
                // row stands in for it. Example: segment [4,5,6,9] with key 6 copies 0-based rows
                // 3 and 4, then appends the layer row in place of row 6.
                afterLayer--;
            }

            // A segment value that equals the key on its own gives afterLayer 0, so nothing is
            // copied.
            if (afterLayer > 0) {
                int column = 0;
                while (column < flag.getColumnCount()) {
                    column = propagateRun(flag, column, idx, afterLayer, cls, dst) + 1;
                }

                // Move (si) to next nonlayer value
                si += afterLayer;
            }

            if (unindexedEntry) {

                // Get source reference chunk
                DataObject c2A = cursor.getChild(ci).getIndexed(1);
                int[] refHolder = new int[1];
                int[] refArr = c2A.getOffsetArray(refHolder);
                int refStart = refHolder[0];
                int[] boolHolder = new int[1];
                boolean[] loArr  = c2A.getBooleanArray(boolHolder);
                int loStart = boolHolder[0];

                int refLen = c2A.getLength();

                dst.growAll();
                DataObject c2B = dst.createCursor(dst.getCount(), 0, this);
                c2B.shiftValues(refLen);
                int[] dstRefHolder = new int[1];
                int[] dstRefs = c2B.getOffsetArray(dstRefHolder);
                int refStart2 = dstRefHolder[0];

                int[] dstBoolHolder = new int[1];
                boolean[] dstLos = c2B.getBooleanArray(dstBoolHolder);
                int start2 = dstBoolHolder[0];

                for (int i = 0; i < refLen; i++) {
                    dstRefs[refStart2 + i] = refArr[refStart + i];
                    dstLos[start2 + i] = loArr[loStart + i];
                }

                ci++;
                // Steps past the replaced parent row; together with the run advance, every pass
                // moves si on by at least one.
                si++;
            }
        }
    }

    /**
     * For each member of cls that refers to another kind without a record here yet, builds that
     * record first: kind 6 through buildIndexMap, any other kind through fillLayer.
     */
    private void processElements(TypeDescriptor cls) throws DataException {
        for (short i = 0; i < cls.memberCount(); i++) {
            AttributeDef memb = cls.getMember(i);
            if (!memb.hasSchema()) continue;
            short kind = memb.getSchema().getKind();
            if (findRecord(kind) != null) continue;
            if (kind == 6) {
                buildIndexMap();
            } else {
                fillLayer(kind);
            }
        }
    }

    /**
     * Finds the row of a layer record belonging to this tile, read from the parent in a compressed
     * dataset by this tile's index and otherwise from this tile with id 0. A non-zero indexKind
     * must also match column 5. Returns a cursor on column 1 of that row and writes its length
     * into height[0], 0 when nothing is found; null for a root tile.
     */
    private DataObject loadLayer(short layerKind, short indexKind, int[] height) {
        Cluster p = getParent();
        if (p == null) return null;
        ClusterData layers;
        short dstId;

        if (getOwner().isCompressed()) {
            layers = getParent().findRecord(layerKind);
            dstId = getIndex();
        } else {
            layers = findRecord(layerKind);
            dstId = 0;
        }
        DataObject layer = null;
        if (layers != null) {
            for (int i = 1; i <= layers.getCount(); i++) {
                // Entry found
                if (layers.getShortAt(i, (short)0) == dstId
                        && (indexKind == 0 || indexKind == layers.getShortAt(i, (short)5))) {
                    layer = layers.createCursor(i, 1, this);
                    break;
                }
            }
        }
        height[0] = layer != null ? layer.getLength() : 0;
        return layer;
    }

    @Override
    final Cluster createChild(short index) {
        // A child sits one level below this tile; its min and max bounds come from this tile's
        // per-child ranges.
        SimpleTile child = new SimpleTile(getOwner(), this, index);
        child.depth = getStart((int)index);
        // baseOffset and stride are only taken over when the child starts at this tile's own
        // depth.
        if (child.depth == depth) {
            int[] range = getRange((int)index);
            child.baseOffset = range[0];
            child.stride = range[1];
        }
        child.setLevel(getLevel() - 1);
        int[] minArr = child.getMinBounds();
        int[] maxArr = child.getMaxBounds();
        int[] hArr = child.heights;
        getParentBounds(index, minArr);
        getBounds(index, maxArr);
        for (int i = 0; i < minArr.length; i++) {
            // Midpoint per dimension: bounds 0 and 100 give 50.
            hArr[i] = (maxArr[i] + minArr[i]) / 2;
        }
        return child;
    }

    final int[] getHeights() {
        return heights;
    }

    private boolean isLayerKind(short kind) {
        // Kinds numbered from the owner's next class id upward are treated as layer kinds and
        // derived through fillLayer.
        return kind >= getOwner().getNextClassId();
    }

    @Override
    final void onRecordLoaded(int type) throws DataException {

        // Create tiles if necessary
        if (tiles == null && getParent() != null) {
            tiles = new IntList[getParent().records.length];
            for (int i = 0; i < getParent().records.length; i++) {
                tiles[i] = new IntList();
            }

            // Extract compressed references
            if (getOwner().isCompressed()) {
                extractV();
            }
        }

        TypeDescriptor cls = records[type].getSchema();
        short kind = cls.getKind();

        // Kinds 1 and 3 are built elsewhere (extractV and the kind-14 read), so nothing is done
        // for them here.
        switch (kind) {
            case 1:
            case 3:
                break;
            case 6:
                buildIndexMap();
                break;
            default:
                if (isLayerKind(kind)) {
                    // Records the layer kind refers to are built before the layer itself.
                    processElements(cls);
                    fillLayer(kind);
                }
                break;
        }
    }

    @Override
    final void onRecordRead(int type) throws DataException {
        super.onRecordRead(type);

        short kind = records[type].getSchema().getKind();

        switch (kind) {
            case 1:
                // Read bounds of the root
                if (getParent() != null) break;
                // The root's bounds come from rows count - 1 and count of its vertex table, one
                // coordinate column per dimension.
                int[] minArr = getMinBounds();
                int[] maxArr = getMaxBounds();
                int[] hArr = heights;
                ClusterData vertices = findRecord((short)1);
                int halfCount = vertices.getCount();
                for (int i = 0; i < minArr.length; i++) {
                    minArr[i] = vertices.getIntAt(halfCount - 1, (short)(i + 1));
                    maxArr[i] = vertices.getIntAt(halfCount, (short)(i + 1));
                    hArr[i] = (maxArr[i] + minArr[i]) / 2;
                }
                break;
            case 14:
                // Expands the parent's level table into this tile's kind-3 rows, using the kind-14
                // detail values and the kind-13 layer. Each child row i comes from parent row
                // segment[i - 1].
                if (findRecord((short)14) == null) break;
                if (findRecord((short)3) == null) {
                    addRecord(getOwner().getClassById((short)3));
                }
                ClusterData srcCd = findRecord((short)14);
                ClusterData dstCd = findRecord((short)3);
                ClusterData pCd = ((SimpleTile)getParent()).levelTable;
                dstCd.ensureCount(dstCd.getCount() + srcCd.getCount());
                // Capacity estimate for the coordinate columns: with one child, room for
                // everything the parent holds; otherwise three slots per detail value.
                int offset = dstCd.getOffset(3) + (getParent().getChildCount() == 1 ? pCd.getOffset(3) + pCd.getOffset(1) : srcCd.getOffset(1) * 3);
                for (int i = 0; i < getDimension(); i++) {
                    dstCd.ensureCapacity(i + 3, offset);
                }

                int[] countHolder = new int[1];
                DataObject layer = loadLayer((short)13, (short)0, countHolder);
                int layerLength = countHolder[0];
                IntList tile1 = findTile((short)1);

                IntArrayView segment = findSegment((short)3);
                IntList chunk3 = findTile((short)3);

                // Sized to the parent's level row count so any parent row can be looked up.
                chunk3.setSize(pCd.getCount());

                int limit = srcCd.getCount();
                // Parent level columns: 0 and 1 are the two end vertex references, 2 the
                // cumulative point ends. Column 0 of the detail record holds cumulative detail
                // ends.
                int[] phArr = (int[])pCd.getRawArray(2);
                int[] p1Arr = (int[])pCd.getRawArray(0);
                int[] p2Arr = (int[])pCd.getRawArray(1);
                int[] segArr = (int[])srcCd.getRawArray(0);
                // facePos is the reference key for blendRow: the parent's offsets (heights) relative
                // to this tile's, in the parent's stored units, i.e. times 1 << (level + 1).
                int[] facePos = ArrayMath.scale(ArrayMath.subtract(((SimpleTile)getParent()).heights, heights), 1 << getLevel() + 1);
                int hIndex = 0;
                int i = 1;
                while (i <= limit) {

                    int offset1 = segment.valueAt(i - 1);
                    int hValue;
                    if (hIndex < layerLength) {
                        hValue = layer.getChild(hIndex).getIntAt((short)0);
                    } else {
                        hValue = Integer.MAX_VALUE;
                    }

                    // Direct hit: the entry is described by the layer
                    if (offset1 == hValue) {
                        DataObject layerEntry = layer.getChild(hIndex);
                        int relStart = layerEntry.getIntAt((short)1);
                        int start = (offset1 == 1 ? 0 : phArr[offset1 - 2]) + relStart;
                        int count = layerEntry.getIntAt((short)2);
                        int firstRef = layerEntry.getIntAt((short)3);
                        int lastRef = layerEntry.getIntAt((short)4);
                        if (getOwner().isCompressed()) {
                            // In a compressed dataset the layer's vertex references are parent
                            // vertex rows and are mapped to this tile's rows.
                            firstRef = tile1.get(firstRef - 1);
                            lastRef = tile1.get(lastRef - 1);
                        }
                        int prevOffset = i == 1 ? 0 : segArr[i - 2];
                        blendRow(start, count, pCd, firstRef, lastRef,
                                 prevOffset, segArr[i - 1] - prevOffset, srcCd, dstCd, facePos);

                        int value = chunk3.get(offset1 - 1);
                        // Mark to append or prepend
                        boolean prep = count < 0 || count == 0 && relStart == 1;

                        if (keyMap == null || keyMap.length == 0) {
                            keyMap = new int[findSegment((short)3).getLength()];
                        }

                        // Mark chain
                        int chained;
                        // Links row i into the chain of earlier pieces of the same parent row; a
                        // first piece starts out pointing to itself.
                        if (value != 0) {
                            chained = keyMap[value - 1];
                            keyMap[value - 1] = prep ? -i : i;
                        } else {
                            chained = prep ? -i : i;
                        }
                        keyMap[i - 1] = chained;
                        chunk3.set(offset1 - 1, i);
                        i++;
                        hIndex++;
                        continue;
                    }

                    // Entries up to the next layer entry
                    for (; i <= limit; i++) {
                        offset1 = segment.valueAt(i - 1);
                        if (offset1 == hValue) {
                            break;
                        }

                        int lower = offset1 == 1 ? 0 : phArr[offset1 - 2];
                        int count = phArr[offset1 - 1] - lower;

                        int prevOffset = i == 1 ? 0 : segArr[i - 2];
                        int prevCount = segArr[i - 1] - prevOffset;

                        blendRow(lower, count,
                                 pCd,
                                 tile1.get(p1Arr[offset1 - 1] - 1), tile1.get(p2Arr[offset1 - 1] - 1),
                                 prevOffset, prevCount, srcCd, dstCd, facePos);

                        chunk3.set(offset1 - 1, i);
                    }
                }
                // The detail record is no longer needed once expanded into the level table.
                srcCd.release();
                break;
            default:
                if (kind == getOwner().heightKind) {
                    // Reading the owner's height record starts this tile with a fresh zero-filled
                    // offset array.
                    heights = new int[getOwner().getDimensions()];
                } else if (kind == 26 && !getOwner().isCompressed()) {
                    // Without compression the segment lives in this tile, so vertices can only be
                    // taken over once it has been read.
                    extractV();
                }
                break;
        }
    }

    @Override
    final void onLoad() throws DataException {
        // After the base load, a child builds every layer kind the parent has that this tile still
        // lacks.
        super.onLoad();
        if (getParent() != null) {
            if (tiles == null || tiles.length == 0) {
                tiles = new IntList[getParent().records.length];
                for (int i = 0; i < tiles.length; i++) {
                    tiles[i] = new IntList();
                }
            }
            for (int i = 0; i < getParent().records.length; i++) {
                ClusterData record = getParent().records[i];
                short kind = record.getSchema().getKind();
                if (isLayerKind(kind) && findRecord(kind) == null) {
                    processElements(record.getSchema());
                    fillLayer(kind);
                }
            }
        }
        baseTable = findRecord((short)1);
        levelTable = findRecord((short)3);
        flagTable = findRecord((short)6);
        // Cleared so the chains of one load are not carried into the next.
        keyMap = null;
        reverseMap = null;
        if (!getOwner().isCompressed()) {
            for (int i = 0; i < records.length; i++) {
                if (records[i] != null) {
                    short kind = records[i].getSchema().getKind();
                    // Without compression, records of kinds 15, 21 and 18 are released after
                    // loading.
                    if (kind == 15 || kind == 21 || kind == 18) {
                        records[i].release();
                    }
                }
            }
        }
    }

    final ClusterData getBaseTable() {
        return baseTable;
    }

    final ClusterData getLevelTable() {
        return levelTable;
    }

    /**
     * Copies coordinate columns 1 to dimension of a vertex row; column 0 is skipped.
     */
    final void readCoords(DataObject src, int[] dst) {
        for (short j = 0; j < getDimension(); j++) {
            dst[j] = src.getIntAt((short)(j + 1));
        }
    }

    /**
     * Fills bounds, and edgeFlags when a flag table exists, once per tile. Level coordinates are
     * stored scaled, so each is shifted right by the level and offset by heights: level 2,
     * coordinate 20 and height 100 give 105.
     */
    final void computeBounds() {

        if (levelTable == null) return;
        if (bounds != null) return;

        synchronized (this) {

            // Check again
            if (bounds != null) return;

            int dim = getDimension();
            int stride = dim * 2;
            int[] tmp = new int[levelTable.getCount() * stride];

            int[] seg = (int[])levelTable.getValue(0);
            int[] str = (int[])levelTable.getValue(1);
            int[] seg2 = (int[])levelTable.getValue(2);
            int[][] coords = new int[getDimension()][];
            int[][] baseCoords = new int[getDimension()][];

            for (int i = 0; i < dim; i++) {
                coords[i] = (int[])levelTable.getValue(i + 3);
                baseCoords[i] = (int[])baseTable.getValue(i + 1);
            }

            int level = getLevel();
            int loIdx, hiIdx, levelKey, idx, idx2;
            for (int i = 0; i < levelTable.getCount(); i++) {

                levelKey = i * stride;
                idx2 = levelKey + dim;
                // Level columns 0 and 1 hold 1-based vertex rows of the row's two end points.
                loIdx = seg[i] - 1;
                hiIdx = str[i] - 1;

                // Bounds of the end points
                for (int j = 0; j < dim; j++) {
                    tmp[levelKey + j] = Math.min(baseCoords[j][loIdx], baseCoords[j][hiIdx]);
                    tmp[idx2 + j] = Math.max(baseCoords[j][loIdx], baseCoords[j][hiIdx]);
                }

                // Column 2 holds cumulative ends, so the row's inner points run from the previous
                // end to its own.
                idx = i == 0 ? 0 : seg2[i - 1];
                int end = seg2[i];

                for (; idx < end; idx++) {

                    // Coordinates dimension by dimension
                    for (int j = 0; j < dim; j++) {

                        int h = (coords[j][idx] >> level) + heights[j];
                        if (h < tmp[levelKey + j]) {
                            tmp[levelKey + j] = h;
                        }
                        if (h > tmp[idx2 + j]) {
                            tmp[idx2 + j] = h;
                        }
                    }
                }
            }

            if (flagTable != null && edgeFlags == null) {
                edgeFlags = new byte[flagTable.getCount()];
                int[] seg0 = (int[])flagTable.getValue(0);
                int[] seg1 = (int[])flagTable.getValue(1);
                boolean[] order = (boolean[])flagTable.getValue(2);
                for (int i = 0; i < flagTable.getCount(); i++) {

                    idx = i == 0 ? 0 : seg0[i - 1];
                    idx2 = seg0[i];

                    // A row without references is flagged on all four corners.
                    if (idx2 - idx == 0) {
                        edgeFlags[i] = 15;
                        continue;
                    }

                    edgeFlags[i] = 0;
                    int first = 0;
                    int previous = 0;
                    for (int j = idx; j < idx2; j++) {
                        int edge = seg1[j] - 1;
                        int exitNode = seg[edge];
                        int entryNode = str[edge];
                        // A cleared order flag means the level row is used backwards, so its entry
                        // and exit vertices swap.
                        if (!order[j]) {
                            int q = exitNode;
                            exitNode = entryNode;
                            entryNode = q;
                        }
                        // Mark the tile edges passed between two consecutive edges
                        if (entryNode != previous && previous != 0) {
                            edgeFlags[i] |= EdgeMath.edgeMask(this, previous, entryNode);
                        }
                        if (j == idx) {
                            first = entryNode;
                        }
                        previous = exitNode;
                    }
                    // Closes the outline from the last exit back to the first entry.
                    if (first != previous) {
                        edgeFlags[i] |= EdgeMath.edgeMask(this, previous, first);
                    }
                }
            }
            // Assigned only at the end, so a non-null bounds means both arrays are filled.
            bounds = tmp;
        }
    }

    /**
     * level is a 1-based level-table row. Example with two dimensions: row 3 starts at (3 - 1) × 4
     * = 8, so minima are at 8 and 9 and maxima at 10 and 11.
     */
    final void copyBounds(int level, int[] minBounds, int[] maxBounds) {
        for (int i = 0; i < getDimension(); i++) {
            minBounds[i] = bounds[(level - 1) * 2 * getDimension() + i];
            maxBounds[i] = bounds[(level - 1) * 2 * getDimension() + getDimension() + i];
        }
    }

    /**
     * Widens the given box to include the bounds of the given row, using the same layout as
     * copyBounds.
     */
    final void mergeBounds(int level, int[] minBounds, int[] maxBounds) {
        for (int i = 0; i < getDimension(); i++) {
            if (bounds[(level - 1) * 2 * getDimension() + i] <  minBounds[i]) {
                minBounds[i] = bounds[(level - 1) * 2 * getDimension() + i];
            }
            if (bounds[(level - 1) * 2 * getDimension() + getDimension() + i] > maxBounds[i]) {
                maxBounds[i] = bounds[(level - 1) * 2 * getDimension() + getDimension() + i];
            }
        }
    }

    /**
     * Stretches the box out to this tile's corners: bit 1 is max x with min y, bit 2 max x with
     * max y, bit 4 min x with max y and bit 8 min x with min y. An empty row, flagged 15, reaches
     * all four corners.
     */
    final void applyFlags(int level, int[] minBounds, int[] maxBounds) {
        byte b = edgeFlags[level - 1];

        if (b == 0) return;
        if ((b & 0x01) != 0) {
            maxBounds[0] = getMaxBounds()[0];
            minBounds[1] = getMinBounds()[1];
        }
        if ((b & 0x02) != 0) {
            maxBounds[0] = getMaxBounds()[0];
            maxBounds[1] = getMaxBounds()[1];
        }
        if ((b & 0x04) != 0) {
            minBounds[0] = getMinBounds()[0];
            maxBounds[1] = getMaxBounds()[1];
        }
        if ((b & 0x08) != 0) {
            minBounds[0] = getMinBounds()[0];
            minBounds[1] = getMinBounds()[1];
        }
    }

    /**
     * Inserts point (limit, b) at the sorted position of its boundary key; a key already present
     * is ignored. Needs buildMesh to have created mesh and sortedKeys.
     */
    private final void insertKey(int limit, int b) {

        // Compose key
        int key = EdgeMath.edgeOffset(limit, b, minBounds, maxBounds);
        int length = sortedKeys.length;
        int index = 0;
        for (; index < length; index++) {
            if (key == sortedKeys[index]) {
                return;
            }
            if (key < sortedKeys[index]) {
                break;
            }
        }

        // Grows mesh by one, then moves the tail one place right to open the slot at index.
        mesh.appendEmpty();
        int[] tmp = new int[length + 1];

        if (index != 0) {
            System.arraycopy(sortedKeys, 0, tmp, 0, index);
        }
        if (index != length) {
            mesh.copyFrom(mesh, index, length - index, index + 1);
            System.arraycopy(sortedKeys, index, tmp, index + 1, length - index);
        }
        mesh.setX(index, limit);
        mesh.setY(index, b);
        sortedKeys = tmp;
        sortedKeys[index] = key;
    }

    /**
     * Walks down from an ancestor to the tiles at the given level lying along line b. Each such
     * tile gets a point where the requesting tile's edge ends fall strictly inside it, and the
     * requesting tile gets the tile's own edge ends that fall strictly inside its range. coord
     * says whether b is a y value (true) or an x value; limit says whether the wanted tiles have
     * their min side (true) or max side on b.
     */
    private void propagateEdge(int level, int min, int max, int b, boolean coord, boolean limit, SimpleTile tile) {
        if (getLevel() == level) {
            if (coord) {  // Vertical
                if (minBounds[0] < min && maxBounds[0] > min) {
                    insertKey(min, b);
                }
                if (minBounds[0] < max && maxBounds[0] > max) {
                    insertKey(max, b);
                }
            } else { // Horizontal
                if (minBounds[1] < min && maxBounds[1] > min) {
                    insertKey(b, min);
                }
                if (minBounds[1] < max && maxBounds[1] > max) {
                    insertKey(b, max);
                }
            }

            // And insert reference to the opposite tile
            if (coord) {  // Vertical
                int new0 = minBounds[0];
                int new1 = maxBounds[0];
                if (tile.minBounds[0] < new0 && tile.maxBounds[0] > new0) {
                    tile.insertKey(new0, b);
                }
                if (tile.minBounds[0] < new1 && tile.maxBounds[0] > new1) {
                    tile.insertKey(new1, b);
                }
            } else { // Horizontal
                int new0 = minBounds[1];
                int new1 = maxBounds[1];
                if (tile.minBounds[1] < new0 && tile.maxBounds[1] > new0) {
                    tile.insertKey(b, new0);
                }
                if (tile.minBounds[1] < new1 && tile.maxBounds[1] > new1) {
                    tile.insertKey(b, new1);
                }
            }
            return;
        }

        SimpleTile next;

        for (short i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) == null) continue;

            next = (SimpleTile)this.getChildAt(i);

            if (coord) {
                // Only children overlapping the range and touching line b from the wanted side are
                // visited.
                if (next.minBounds[0] < max && next.maxBounds[0] > min) {
                    if (limit && next.minBounds[1] == b || !limit &&  next.maxBounds[1] == b) {
                        next.propagateEdge(level, min, max, b, coord, limit, tile);
                    }
                }
            } else {
                if (next.minBounds[1] < max && next.maxBounds[1] > min) {
                    if (limit && next.minBounds[0] == b || !limit &&  next.maxBounds[0] == b) {
                        next.propagateEdge(level, min, max, b, coord, limit, tile);
                    }
                }
            }
        }
    }

    /**
     * Starts from the four corners, going (min,min), (max,min), (max,max), (min,max), with keys 0,
     * 1 << 29, 1 << 30 and 3 × (1 << 29), already ascending. Then, for each side, it adds the
     * corners of the tiles across that side.
     */
    final void buildMesh() {
        mesh = new PointArray(2, 4);
        int count = 4;
        sortedKeys = new int[count];

        mesh.setX(0, minBounds[0]);
        mesh.setY(0, minBounds[1]);
        sortedKeys[0] = 0;
        mesh.setX(1, maxBounds[0]);
        mesh.setY(1, minBounds[1]);
        sortedKeys[1] = 1 << 29;
        mesh.setX(2, maxBounds[0]);
        mesh.setY(2, maxBounds[1]);
        sortedKeys[2] = 1 << 30;
        mesh.setX(3, minBounds[0]);
        mesh.setY(3, maxBounds[1]);
        sortedKeys[3] = 3 * (1 << 29);

        SimpleTile together = (SimpleTile)getParent();

        // Unite along X axis
        while (together != null && together.minBounds[0] == minBounds[0]) {
            together = (SimpleTile)together.getParent();
        }
        if (together != null) {
            // Left side: the neighbours' max x equals this tile's min x, hence limit false.
            together.propagateEdge(getLevel(), minBounds[1], maxBounds[1], minBounds[0], false, false, this);
        }
        together = (SimpleTile)getParent();

        while (together != null && together.maxBounds[0] == maxBounds[0]) {
            together = (SimpleTile)together.getParent();
        }
        if (together != null) {
            together.propagateEdge(getLevel(), minBounds[1], maxBounds[1], maxBounds[0], false, true, this);
        }
        together = (SimpleTile)getParent();

        // Unite along Y axis
        while (together != null && together.minBounds[1] == minBounds[1]) {
            together = (SimpleTile)together.getParent();
        }
        if (together != null) {
            together.propagateEdge(getLevel(), minBounds[0], maxBounds[0], minBounds[1], true, false, this);
        }
        together = (SimpleTile)getParent();

        while (together != null && together.maxBounds[1] == maxBounds[1]) {
            together = (SimpleTile)together.getParent();
        }
        if (together != null) {
            together.propagateEdge(getLevel(), minBounds[0], maxBounds[0], maxBounds[1], true, true, this);
        }
    }

    final PointArray getMesh() {
        return mesh;
    }

    final int[] getSortedKeys() {
        return sortedKeys;
    }

    final int getNodeCount(int index) {
        // The boundary key, as built by EdgeMath.edgeOffset, of base vertex index from its columns
        // 1 and 2.
        return EdgeMath.edgeOffset(baseTable.getIntAt(index, (short)1), baseTable.getIntAt(index, (short)2), minBounds, maxBounds);
    }

    /**
     * Tries levels from stopAt up to this tile's level and stops at the first where the share of
     * loaded tiles overlapping the view reaches percent, leaving those tiles in path. Share =
     * loaded × 100 / (loaded + unloaded weight): 3 loaded and weight 1 give 75. If no level
     * reaches it, path is rebuilt for the best level seen.
     */
    @Override
    protected final void computeProgress(ObjectList path, int stopAt, int[] minBounds, int[] maxBounds, int percent, ClusterCache tbuf, int[] progress) {
        if (stopAt > getLevel()) {
            return;
        }
        synchronized (getOwner()) {

            // Runs under the owner's lock so the query and the tree walk see one state.
            getOwner().getTileLoader().beginQuery(getOwner());

            ClusterCache cache = tbuf;
            int bestResult = 0;
            int progressAtBestLevel = stopAt;
            int fallback;
            int level = stopAt;
            while (true) {
                fallback = 100;
                if (level > getLevel()) {
                    break;
                }
                int maxDatasize = accumulateWeight(path, level, minBounds, maxBounds, cache);
                // A weight of 0 means every overlapping tile at this level is loaded, so the share
                // is 100.
                if (maxDatasize != 0) {
                    fallback = path.size() * 100 / (maxDatasize + path.size());
                }
                progress[0] = fallback;
                if (progress[0] >= percent) {
                    return;
                }
                path.clear();
                if (progress[0] > bestResult) {
                    bestResult = progress[0];
                    progressAtBestLevel = level;
                }
                // The cache is only handed over on the first pass.
                cache = null;
                level++;
            }

            System.out.println("Returning best level " + progressAtBestLevel);
            int maxDatasize2 = accumulateWeight(path, progressAtBestLevel, minBounds, maxBounds, cache);
            progress[0] = maxDatasize2 != 0 ? path.size() * 100 / (maxDatasize2 + path.size()) : fallback;
        }
    }

    /**
     * Adds this tile to path if it sits at the wanted level; otherwise recurses into children
     * overlapping the view. Returns the summed weight of unloaded subtrees.
     */
    private int accumulateWeight(ObjectList path, int level, int[] viewportMin, int[] viewportMax, ClusterCache cache) {

        int tileLevel = getLevel();
        if (tileLevel == level) {
            path.add(this);
        }

        int count = 0;
        if (tileLevel > level) {
            short childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {

                // Get child index and possible load status
                ClusterData children = getChildTable();
                // Column 0 of the child table holds the 1-based child index for overlap slot i.
                SimpleTile t = (SimpleTile)getChildAt((short)(children.getIntAt(i + 1, (short)0) - 1));

                if (overlaps(viewportMin, viewportMax, i)) {
                    if (t != null) {
                        count += t.accumulateWeight(path, level, viewportMin, viewportMax, cache);
                    } else {
                        // Unloaded subtree counts as all its tiles at the requested level
                        count += 1 << tileLevel - 1 - level;
                    }
                }
            }
        }

        if (cache != null) {
            // With a cache, this node's entry is passed through removeEntry and the result stored
            // back.
            entry = cache.removeEntry(entry);
        }

        return count;
    }
}
