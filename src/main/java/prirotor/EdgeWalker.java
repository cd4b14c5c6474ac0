/*
 * Reads geometry out of stored elements of a SimpleTile, choosing the route by the element's type
 * slot (1 to 6): one representative point, a full outline in a PointArray, outlines split per
 * patch, or a bounding box. emitSegments stitches an outline from patches. emitPatch takes each
 * patch's interior points from level-table rows, emitEdgeRun joins patch ends along the tile's
 * boundary mesh, and emitCorners supplies the four bounds corners when there are no patches. Node
 * rows are 1-based, so node n is read at index n - 1.
 */
package prirotor;

import prirotor.config.GeometryUtils;

final class EdgeWalker extends GeoStep {

    /**
     * Slots 1, 2, 3, 5 and 6 first reach an element (this one, a field element, or a first child
     * descended through), then read coordinates from its indexed(1) at the end. Slot 4 reads a
     * base-table node directly. Empty slot 3 or slot 6 content gives the centre of the bounds: min
     * (0,0) and max (10,4) give (5,2). Missing slot 5 or slot 6 content gives Integer.MIN_VALUE in
     * every dimension.
     */
    @Override
    public final void nextPoint(int[] coords) throws RouteRuntimeException {
        DataObject v;
        switch (getType().getSlot()) {
            default:
                throw new RouteRuntimeException();
            case 3:
                v = getIndexed(0);
                if (v.getLength() == 0) {
                    int[] p = GeometryUtils.add(((IndexNode) getStore()).getMinBounds(),
                                              ((IndexNode) getStore()).getMaxBounds());
                    p = GeometryUtils.divide(p, 2);
                    for (int i = 0; i < p.length; i++) {
                        coords[i] = p[i];
                    }
                    return;
                }
                v = v.getChild(0).getFirstElementInto(new EdgeWalker());
                v = v.getFieldElementInto(new EdgeWalker());
                break;
            case 5:
                v = getFieldElementInto(new EdgeWalker());
                if (v != null) {
                    v = v.getFieldElementInto(new EdgeWalker());
                } else {
                    for (int i = 0; i < ((IndexNode) getStore()).getDimension(); i++) {
                        coords[i] = Integer.MIN_VALUE;
                    }
                    return;
                }
                break;
            case 6:
                v = getIndexed(0);
                EdgeWalker walker = new EdgeWalker();
                if (v.getLength() > 0) {
                    v = v.getChild(0).getFirstElementInto(walker);
                    v = v.getIndexed(0);
                    if (v.getLength() == 0) {
                        int[] p = GeometryUtils.add(((IndexNode) getStore()).getMinBounds(),
                                                  ((IndexNode) getStore()).getMaxBounds());
                        p = GeometryUtils.divide(p, 2);
                        for (int i = 0; i < p.length; i++) {
                            coords[i] = p[i];
                        }
                        return;
                    }
                    v = v.getChild(0).getFirstElementInto(walker);
                    v = v.getFieldElementInto(walker);
                    break;
                }
                for (int i = 0; i < ((IndexNode) getStore()).getDimension(); i++) {
                    coords[i] = Integer.MIN_VALUE;
                }
                return;
            case 2:
                v = getFieldElementInto(new EdgeWalker());
                break;
            case 1:
                v = this;
                break;
            case 4:
                // Node number 0 leaves coords unchanged; otherwise dimension i is read from column
                // i + 1 at row j - 1.
                int j = getInt();
                if (j == 0) {
                    return;
                }
                ClusterData nodes = ((SimpleTile) getStore()).getBaseTable();
                for (int i = 0; i < ((IndexNode) getStore()).getDimension(); i++) {
                    coords[i] = ((int[]) nodes.getValue(i + 1))[j - 1];
                }
                return;
        }
        v = v.getIndexed(1);
        for (int i = 0; i < ((IndexNode) getStore()).getDimension(); i++) {
            coords[i] = v.getIntAt((short) i);
        }
    }

    /**
     * The dimension is set in every case. When ownerRef is set, nothing else is written and the
     * array's size and points stay as they were. Slots 2, 3, 5 and 6 rebuild the array from size 0
     * through emitPatch or emitSegments; slots 1 and 4 give a single point.
     */
    @Override
    public final void readInto(PointArray array) throws RouteRuntimeException {
        DataObject v;

        array.setDimension(((IndexNode) getStore()).getDimension());

        if (ownerRef != null) {
            if (getType().getSlot() != 3) {
                getType().getSlot();
            }
            return;
        }

        switch (getType().getSlot()) {
            default:
                throw new RouteRuntimeException();
            case 1:
                array.setSize(1);
                int[] coords = new int[array.getDimension()];
                v = getIndexed(1);

                for (short d = 0; d < coords.length; d++) {
                    coords[d] = v.getIntAt(d);
                }

                array.setPoint(0, coords);
                return;
            case 6:
                array.setSize(0);
                v = getIndexed(0);
                if (v.getLength() > 0) {
                    v = v.getChild(0).getFirstElementInto(new EdgeWalker());
                    emitSegments(array, v, (SimpleTile) getStore());
                }
                return;
            case 3:
                array.setSize(0);
                emitSegments(array, this, (SimpleTile) getStore());
                return;
            case 5:
                array.setSize(0);
                v = getFieldElementInto(new EdgeWalker());
                
                if (v != null) {
                    // Boolean field 1 holds the reverse flag for the referenced patch.
                    boolean reverse = getBooleanAt((short) 1);
                    emitPatch(array, (SimpleTile) getStore(), v, reverse, false);
                }
                return;
            case 2:
                array.setSize(0);
                emitPatch(array, (SimpleTile) getStore(), this, false, false);
                return;
            case 4:
                array.setSize(1);
                int[] nodes = new int[array.getDimension()];
                nextPoint(nodes);
                array.setPoint(0, nodes);
                return;
        }
    }

    /**
     * Appends one corner: from 0 gives (lo[0], hi[1]), 1 gives (lo[0], lo[1]), 2 gives (hi[0],
     * lo[1]) and 3 gives (hi[0], hi[1]). emitSegments passes the tile's min as hi and its max as
     * lo, so min (0,0) and max (10,4) give (10,0), (10,4), (0,4) and (0,0).
     */
    private static void emitCorners(int from, int[] hi, int[] lo, PointArray array) {
        array.appendEmpty();
        if (from < 2) {
            array.setX(array.getSize() - 1, lo[0]);
        } else {
            array.setX(array.getSize() - 1, hi[0]);
        }
        if (from > 0 && from < 3) {
            array.setY(array.getSize() - 1, lo[1]);
        } else {
            array.setY(array.getSize() - 1, hi[1]);
        }
    }

    /**
     * Copies node off, which is 1-based, into coords, with one base-table column per dimension
     * starting at column 1.
     */
    private static void fetchColumn(int off,
                                    SimpleTile owner,
                                    int[] coords) {
        ClusterData data = owner.getBaseTable();
        for (short d = 0; d < coords.length; d++) {
            coords[d] = ((int[]) data.getValue(d + 1))[off - 1];
        }
    }

    /**
     * Appends the boundary mesh points between node from and node to, walking forward in mesh
     * order and wrapping around. getNodeCount turns each node into a key offset. Node 0 or an
     * offset of Integer.MAX_VALUE appends nothing.
     */
    private static void emitEdgeRun(PointArray array, SimpleTile owner, int from, int to) {
        if (from == 0 || to == 0) {
            return;
        }
        int off = owner.getNodeCount(from);
        int foff = owner.getNodeCount(to);
        if (off == Integer.MAX_VALUE || foff == Integer.MAX_VALUE) {
            return;
        }
        int[] offs = owner.getSortedKeys();
        int nodes = offs.length;
        int pos = 0;
        int fpos = 0;
        // pos becomes the first mesh index whose key is above off. If foff falls before that key
        // within the same interval, no mesh point lies between the two nodes and nothing is
        // appended.
        for (int i = 1; i < nodes; i++) {
            if (off >= offs[i]) {
                continue;
            }
            // off and foff in same range?
            if (i > 0) {
                if (foff >= off && foff < offs[i] && foff > offs[i - 1]) {
                    return;
                }
            }
            pos = i;
            break;
        }
        // fpos becomes the first mesh index whose key is above foff, and stays 0 when there is
        // none.
        for (int i = 1; i < nodes; i++) {
            if (foff < offs[i]) {
                fpos = i;
                break;
            }
        }
        // both ends in the same range?
        if (pos == fpos) {
            if (foff < off) {
                fpos += nodes;
            } else {
                return;
            }
        }
        // copy edge values
        PointArray mesh = owner.getMesh();
        // For example keys {0, 10, 20, 30}, off 5 and foff 25 give pos 1 and fpos 3, so mesh
        // points 1 and 2 are appended.
        for (int i = 0; i < nodes; i++) {
            int p = (pos + i) % nodes;
            if (p == fpos) {
                break;
            }
            array.append(mesh.getX(p), mesh.getY(p));
        }
    }

    /**
     * Appends one closed outline built from path's patch references, without clearing the array
     * first. Each reference names a level-table row holding a start node, an end node and interior
     * points; a reversed patch swaps its start and end.
     */
    private static void emitSegments(PointArray array, 
                                     DataObject path,
                                     SimpleTile owner) {
        DataObject v = null, p = path.getInto(path);
        int l = p.getLength();
        // With no patches, the outline is the four corners of the tile bounds.
        if (l == 0) {
            emitCorners(0, owner.getMinBounds(), owner.getMaxBounds(), array);
            emitCorners(1, owner.getMinBounds(), owner.getMaxBounds(), array);
            emitCorners(2, owner.getMinBounds(), owner.getMaxBounds(), array);
            emitCorners(3, owner.getMinBounds(), owner.getMaxBounds(), array);
            return;
        }
        int[] v_refs = (int[])p.getRef();
        int v_start = p.getStart();
        boolean[] v_tags = (boolean[])p.getRefAt((short)1);
        if (l > 0) {
            v = new DataObject();
        }
        // pcum: end of the previous patch, pcum0: start of the first patch
        int pcum = 0;
        int pcum0 = 0;
        for (int i = 0; i < l; i++) {
            int off;
            int foff;
            boolean reverse;
            ClusterData running = owner.getLevelTable();
            int ref = v_refs[v_start + i];
            int ref0 = pcum;
            // One DataObject is re-initialised for every row, at ref - 1 because references are
            // 1-based.
            v.init(running, owner, (short)0, ref - 1, (short)0, null);
            off = v.getIntAt((short)0);
            foff = v.getIntAt((short)1);
            reverse = v_tags[v_start + i];
            if (reverse) {
                int noff = foff;
                foff = off;
                off = noff;
            }
            pcum = foff;
            boolean shared = false;
            // A patch that starts where the previous one ended shares that node, so emitPatch
            // leaves out the duplicate. Otherwise the gap is filled along the boundary. ref0 is 0
            // only before the first patch, so no run goes in front of it.
            if (off != ref0) {
                if (ref0 != 0) {
                    emitEdgeRun(array, owner, ref0, off);
                }
                shared = false;
            } else {
                shared = true;
            }
            emitPatch(array, owner, v, v_tags[v_start + i], shared);
            if (i == 0) {
                pcum0 = off;
            }
        }
        // Closes the ring with a boundary run from the last end back to the first start, skipped
        // when the two coincide.
        if (pcum0 != pcum) {
            emitEdgeRun(array, owner, pcum, pcum0);
        }
    }

    /**
     * Appends the start node, the interior points and the end node, then reverses them in place
     * when reverse is set. With shared, the joint already emitted is left out: the start when
     * forward, and when reversed the end, which becomes first after reversal.
     */
    private static void emitPatch(PointArray array,
                                  SimpleTile owner,
                                  DataObject frame,
                                  boolean reverse,
                                  boolean shared) {
        int off = frame.getIntAt((short) 0);
        int foff = frame.getIntAt((short) 1);
        int l = frame.getLengthFrom(2);
        int bounds = array.getSize();
        // Space needed is l interior points plus two endpoints, or one endpoint when shared. For
        // example size 4, l 3 and not shared give fext 5, size 9 and capacity 3 * 9 / 2 + 3 = 16.
        int fext = (shared) ? l + 1 : l + 2;
        array.resize(array.getSize() + fext, 3 * (array.getSize() + fext) / 2 + 3);
        int i = 0;
        int[] p = new int[owner.getDimension()];
        if (!shared || reverse) {
            fetchColumn(off, owner, p);
            array.setPoint(bounds + i++, p);
        }
        int dim = owner.getDimension();
        int level = owner.getLevel();
        int l_start = frame.getStartAt(2);
        int[] data;
        // Each stored value is shifted right by the tile level and then offset by that dimension's
        // height: 40 at level 2 with height 100 gives 110. dcur restarts at i for every dimension,
        // so all coordinates of one point land in the same slot.
        for (short d = 0; d < dim; d++) {
            int delta = owner.getHeights()[d];
            data = (int[]) frame.getRefAt((short) (2 + d));
            int dcur = i;
            for (int j = 0; j < l; j++) {
                int dval = data[j + l_start];
                dval = dval >> level;
                dval += delta;
                array.setValue(bounds + dcur, d, dval);
                dcur++;
            }
        }
        if (!shared || !reverse) {
            fetchColumn(foff, owner, p);
            array.setPoint(array.getSize() - 1, p);
        }
        // Only the slots this call appended, from bounds to the end, are reversed.
        if (reverse) {
            array.reverse(bounds, array.getSize() - bounds);
        }
    }

    /**
     * Slot 6 appends each patch's outline in turn and records the array size after each, so
     * patchList entry i is the end index of patch i. Other slots read one outline and record its
     * size. A patch without a frame clears the array and leaves a single entry of 0.
     */
    @Override
    public final void readIndexed(PointArray array, IntList patchList) throws RouteRuntimeException {
        array.setDimension(((SimpleTile) getStore()).getDimension());
        if (getType().getSlot() == 6) {
            array.setSize(0);
            DataObject patches = getIndexed(0);
            int len = patches.getLength();
            patchList.setSize(len);
            EdgeWalker walker = new EdgeWalker();
            for (int i = 0; i < len; i++) {

                DataObject v = patches.getChildInto(i, walker);
                v = v.getFirstElementInto(walker);
                if (!v.hasFrame()) {
                    array.setSize(0);
                    patchList.setSize(1);
                    patchList.set(0, 0);
                    return;
                }
                emitSegments(array, v, (SimpleTile) getStore());
                patchList.set(i, array.getSize());
            }
        } else {
            readInto(array);
            patchList.setSize(1);
            patchList.set(0, array.getSize());
        }
    }

    /**
     * Starts from the bounds of the first referenced row, merges in each further row, then applies
     * the flags of the path's own row (index + 1). With no references, hi gets the tile's min
     * bounds and lo gets its max bounds.
     */
    private static void collectValues(DataObject path, int[] hi, int[] lo) {
        int[] v_refs = (int[]) path.getRefAt((short) 0);
        int v_start = path.getStartAt(0);
        int l = path.getLengthFrom(0);
        SimpleTile owner = (SimpleTile) path.getStore();
        if (l > 0) {
            owner.copyBounds(v_refs[v_start], hi, lo);
            for (int i = 1; i < l; i++) {
                owner.mergeBounds(v_refs[v_start + i], hi, lo);
            }
            owner.applyFlags(path.index + 1, hi, lo);
        } else {
            for (int i = 0; i < hi.length; i++) {
                hi[i] = owner.getMinBounds()[i];
                lo[i] = owner.getMaxBounds()[i];
            }
        }
    }

    /**
     * A single point gives a degenerate box, with both arrays holding its coordinates.
     */
    private static void copyValues(DataObject point, int[] hi, int[] lo) {
        ((SimpleTile) point.getStore()).readCoords(point, hi);
        for (int i = 0; i < lo.length; i++) {
            lo[i] = hi[i];
        }
    }

    /**
     * hi and lo are left untouched when ownerRef is set; otherwise the tile bounds are computed
     * before the slot's box is read. Missing slot 5 or slot 6 content fills both arrays with
     * Integer.MIN_VALUE. Row-based lookups use index + 1 because rows are addressed from 1.
     */
    @Override
    public final void setBounds(int[] hi, int[] lo) {
        DataObject v;
        if (ownerRef != null) {
            return;
        }
        ((SimpleTile) getStore()).computeBounds();
        switch (getType().getSlot()) {
            default:
                throw new RouteRuntimeException();
            case 6:
                v = getInto(new EdgeWalker());
                if (v.getLength() > 0) {
                    DataObject v2 = v.getChildInto(0, v);
                    DataObject v3 = v2.getFirstElementInto(v);
                    collectValues(v3, hi, lo);
                } else {
                    for (int i = 0; i < ((IndexNode) getStore()).getDimension(); i++) {
                        hi[i] = Integer.MIN_VALUE;
                        lo[i] = Integer.MIN_VALUE;
                    }
                }
                return;
            case 5:
                v = getFieldElementInto(new BlockEncoder());
                if (v != null) {
                    ((SimpleTile) getStore()).copyBounds(v.index + 1, hi, lo);
                } else {
                    for (int i = 0; i < ((IndexNode) getStore()).getDimension(); i++) {
                        hi[i] = Integer.MIN_VALUE;
                        lo[i] = Integer.MIN_VALUE;
                    }
                }
                return;
            case 2:
                ((SimpleTile) getStore()).copyBounds(index + 1, hi, lo);
                return;
            case 3:
                collectValues(this, hi, lo);
                return;
            case 4:
                copyValues(getFieldElementInto(new BlockEncoder()),
                        hi, lo);
                return;
            case 1:
                copyValues(this, hi, lo);
                return;
        }
    }
}
