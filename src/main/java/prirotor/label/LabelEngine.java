package prirotor.label;

import prirotor.PointArray;
import prirotor.config.ConfigNode;
import prirotor.config.GeometryUtils;
import prirotor.config.ObjectList;

/**
 * Places labels in a map while avoiding overlaps among them.
 *
 */
public class LabelEngine extends LabelVisitor 
{
    private int minX, minY, maxX, maxY;
    private final ObjectList labels = new ObjectList();
    private final ObjectList placedLabels = new ObjectList();
    private boolean needsLayout = true;
    private boolean viewOptimization = true;
    private boolean strictlyInside = false;
    private int borderWidth = 0;
    private int borderHeight = 0;
    private int labelCount = 0;
    private int tryMode = 5;


    /**
     * Visit a map parameters and loads its settings
     * 
     * @param node The new labeling parameters
     * 
     */
    @Override
    public void visit(ConfigNode node) {
         // Absent keys keep the current value. strictlyInside goes through the setter, so it may
         // also switch on viewOptimization.
         tryMode = node.getInt("tryMode", tryMode);
         viewOptimization = node.getBoolean("viewOptimization", viewOptimization);
         setStrictlyInside(node.getBoolean("strictlyInside", strictlyInside));
         borderWidth = node.getInt("borderWidth", borderWidth);
         borderHeight = node.getInt("borderHeight", borderHeight);
    }


    /**
     * Gets a true/false flag if view optimization is applied
     */
    public boolean getViewOptimization() {
        return viewOptimization;
    }


    /**
     * Sorts the labels with a heap sort and then tries to place them in that order.
     */
    private void sortLabels(Prioritized[] as, int len) {
        // Heap Sort
        if (len > 1) {
            int i, k;
            Prioritized v;

            k = len - 1;

            // Build the heap
            for (i = len / 2; i-- != 0;)
            {
                int child;
                int p = i;


                while (true) // sift down
                {
                    child = p * 2 + 1;
                    
                    if ((child > k) || (as[child].compareTo(as[p]) <= 0))
                    {
                        child = p;
                    }

                    if (((p * 2 + 2) <= k) && (as[p * 2 + 2].compareTo(as[child]) > 0))
                    {
                        child = p * 2 + 2;
                    }

                    if (child != p)
                    {
                        v = as[child];
                        as[child] = as[p];
                        as[p] = v;
                    }
                    
                    if (child != p)
                    {
                        p = child;
                    }
                    else
                    {
                        break;
                    }
                    
                    
                }
               
            }

            // Move the top of the heap to the end, one by one
            k = len;
            // Swaps the heap top to the end, then sifts down over the shrunk range 0..k-1.
            while (k-- != 1)
            {
                int p;

                v = as[k];
                as[k] = as[0];
                as[0] = v;

                // sift down
                {
                    int child;
                    p = 0;

                    while (true)
                    {
                        child = p * 2 + 1;
                        if ((child > k - 1) || (as[child].compareTo(as[p]) <= 0))
                        {
                            child = p;
                        }

                        if (((p * 2 + 2) <= k - 1) && (as[p * 2 + 2].compareTo(as[child]) > 0))
                        {
                            child = p * 2 + 2;
                        }

                        if (child != p)
                        {
                            v = as[child];
                            as[child] = as[p];
                            as[p] = v;
                        }

                        if (child != p)
                        {
                            p = child;
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                 
            }
        }
        // write the sorted order back into the label list
        System.arraycopy(as, 0, labels.toArray(), 0, labels.size());
        
        // Labels are tried in sorted order, skipping discarded ones. The index lets tryPlace act
        // on labels after it.
        for (int j = 0; j < len; j++) {
            LabelItem x = (LabelItem)labels.get(j);
            if (!x.discarded) {
                x.tryPlace(j, this, getTryMode());
            }
        }
    }


    /**
     * Erases all the labels and resets the label manager.
     */
    final void reset() {
        // Clears only after a layout has run; repeated calls before the next layout do nothing.
        if (!needsLayout) {
            labels.clear();
            placedLabels.clear();
            needsLayout = true;
        }
    }


    /** Does the layouting dance */
    final void layout() {
        // Steps must stay in order: prepare every label, sort, try placement, then discard every
        // label that never reached the placed list.
        if (!needsLayout)
            return;

        placedLabels.clear();
        if (labels.size() != 0) {
            // Prepare the labels for placement
            for (int i = 0; i < labels.size(); i++) {
                ((LabelItem)labels.get(i)).place((LabelEngine)this);
            }

            // Sort the list.
            Prioritized[] asorted = new Prioritized[labels.size()];
                
            // A positive border width always throws here.
            if (borderWidth > 0) {
                throw new Error("Border in labeler not supported on small devices!");
            } 
            else {
            	System.arraycopy(labels.toArray(), 0, asorted, 0, labels.size());
                labelCount = labels.size();
            }
            sortLabels(asorted, labels.size());
        
            // discard every label that did not get placed
            for (int i = 0; i < labels.size(); i++) {
                LabelItem label = (LabelItem)labels.get(i);

                if (!label.hidden) {
                    label.discarded = true;
                }
            }
        }
        needsLayout = false;
    }


    /**
     * Adds a label anchored at a point.
     */
    final PointLabel addLineLabel(int x, int y, LabelProvider dd, String text, short size, int rank, LabelPlacement placement) {
        labels.add(new PointLabel(x, y, dd, text, size, rank, placement));
        return (PointLabel) labels.last();
    }


    /**
     * Adds a label along a line geometry.
     */
    public LineLabel addPointLabel(PointArray geometry, short layer, short rank, String text, short size, LabelPlacement placement) {
        labels.add(new LineLabel(geometry, layer, rank, text, size, placement));
        return (LineLabel) labels.last();
    }


    /**
     * Are two labels overlapping?
     */
    private static boolean overlaps(LabelItem f, LabelItem l) {
        // Alignment 1 pulls both ends in by size/2+1; e.g. size 10 moves each end by 6.
        int fw = f.size/2+1;
        int lw = l.size/2+1;

        return GeometryUtils.lineIntersectsBox(
        f.left+((f.alignment==1) ? (fw): 0), f.top, 
            f.right-((f.alignment==1) ? (fw): 0), f.bottom, fw, f.alignment,
        l.left+((l.alignment==1) ? (lw): 0), l.top, 
            l.right-((l.alignment==1) ? (lw): 0), l.bottom, lw, l.alignment);
    }


    /**
     * Does this label overlap with any other label?
     */
    final boolean overlapsAny(LabelItem f) {
        for (int i = 0; i < placedLabels.size(); i++) {
            LabelItem lm = (LabelItem)placedLabels.get(i); 
            if (overlaps(f, lm)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Finds the single placed label that overlaps f. Returns f itself if more than one
     * placed label overlaps it or if the single overlapping label is not optional, and
     * null if none overlaps it.
     */
    final LabelItem findOverlap(LabelItem f) {
        LabelItem r = null;

        for (int j = 0; j < placedLabels.size(); j++) {
            LabelItem lm = (LabelItem)placedLabels.get(j);
            if (overlaps(f, lm)) {
                if ((r == null) && (j >= 0)) {
                    r = lm;
                } else {
                    return f;
                }
            }
        }

        if ((r != null) && (!r.isOptional())) {
            return f;
        }
        return r;
    }


    /** Marks f as hidden and adds it to the placed labels */
    final void hide(LabelItem f) {
        f.hidden = true;
        placedLabels.add(f);
    }



    /**
     * Discards the labels after index i that have the given text and lie within
     * their maximum distance of label i.
     */
    final void discardDuplicates(int i, String name) {
        // Only labels after index i are checked. If the maximum distance covers the whole view,
        // every same-text label is discarded; otherwise the boxes are padded vertically by half
        // the size.
        LabelItem f1 = (LabelItem) labels.get(i);

        int deg = Math.max(maxX - minX , maxY - minY);
 
        for (int j = i + 1; j < labels.size(); j++) {
            LabelItem f2 = (LabelItem) labels.get(j);
            if (f2.text.equals(name)) {
                int md = Math.min(f1.placement.getMaxDistance(), f2.placement.getMaxDistance());
                if ((md >= deg) || GeometryUtils.rectsOverlap(f1.left    - md, Math.min(f1.top, f1.bottom) - f1.size/2  - md,
                    f1.right   + md, Math.max(f1.top, f1.bottom) + f1.size/2  + md,
                    f2.left,         Math.min(f2.top, f2.bottom) - f2.size/2 ,
                    f2.right,        Math.max(f2.top, f2.bottom) + f2.size/2)) {


                    f2.discarded = true;
                }
            }
        }
    }

    /**
     * Bounds are exclusive: a point on the edge counts as outside.
     */
    final boolean isOutsideBounds(int x, int y) {
            return x <= minX || x >= maxX || y <= minY || y >= maxY;
    }

    final boolean isRectOutside(int x, int y, int deltax, int deltay) {
            return x <= minX || deltax >= maxX || y <= minY || deltay >= maxY;
    }


    /** Sets the bounds attribute of the LayoutLabels object */
    final void setBounds(int x1, int y1, int x2, int y2) {
        // The y values are ordered here; the x values are taken as given.
        minX = x1;
        minY = Math.min(y1, y2);
        maxX = x2;
        maxY = Math.max(y1, y2);
    }


    /**
     * Returns an unvisited line label other than l with the same text that starts
     * or ends at (x, y), or null if there is none.
     */
    final LineLabel findNearbyLabel(int x, int y, LineLabel l) {
        // Searches only the first labelCount labels. Endpoints must match exactly.
        for (int i = 0; i < labelCount; i++) {
            if (labels.get(i) instanceof LineLabel) {
                LineLabel j = (LineLabel) labels.get(i);
                if ((j != l) && !(j.visited) && (!j.hidden) && (!j.discarded) && (j.text.equals(l.text))) {
                    if ((j.points.getX(0) == x && j.points.getY(0) == y) ||
                        (j.points.getX(j.points.getSize()-1) == x && 
                         j.points.getY(j.points.getSize()-1) == y)) {
                        return j;
                    }
                }
            }
        }
        return null;
    }


    /* Gets the tryMode attribute */
    public int getTryMode() {
        return tryMode;
    }


    /**
     * Replace label by a new Label. The new label may be of another class than the old one.
     *
     * @param label   class = Label
     * @param index   index in labels-ObjectList
     * @param replace True -> replace also in placedLabels-ObjectList. Note this will cause an error
     *                if the label is not in placedLabels-ObjectList
     */
    final void replaceLabel(LabelItem label, LabelItem newLabel, int index, boolean replace) {
        // Puts newLabel where label was and label at index. Throws Error when label is absent from
        // either list that is searched.
        int i0 = -1;
    
        int size = labels.size();
        for (int i=0; i<size; i++) {
            if (labels.get(i) == label) {
                i0 = i;
                break;
            }
        }

        if (i0 == -1) {
            throw new Error("Internal Error: Label not found in labels list.");
        }
        labels.set(i0, newLabel);
        labels.set(index, label);
        if (!replace) {
            return;
        }

        i0 = -1;
    
        size = placedLabels.size();
        for (int i=0; i<size; i++) {
            if (placedLabels.get(i) == label) {
                i0 = i;
                break;
            }
        }

        if (i0 == -1) {
            throw new Error("Internal Error: Label not found in placed labels list.");
        }
        placedLabels.set(i0, newLabel);
    }
    
    
    public boolean getStrictlyInside() {
        return this.strictlyInside;
    }
    
    
    /**
     * Turning this on forces view optimization; turning it off leaves view optimization as it is.
     */
    public void setStrictlyInside(boolean strictlyInside) {
        this.strictlyInside = strictlyInside;
        if (strictlyInside) {
            this.viewOptimization = true;
        }
    }
}
