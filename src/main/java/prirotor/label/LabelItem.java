package prirotor.label;

/**
 * An item to be displayed on the screen with a rectangular bounding box and an optional text to be drawn on top.
 * These labels are placed to avoid overlaps among themselves.
 * 
 *
 */
public abstract class LabelItem extends LabelData implements Prioritized
{
    /** The placement parameters of this label (which position it may occupy) */
    public LabelPlacement placement;
    int order;
    /** The label's bounding box. */
    public int left;
    public int top;
    public int right;
    public int bottom;
    /** Alignment, passed on to the overlap test; 1 shrinks the tested box by half the size on each side */
    byte alignment = 1;
    /** Set once the label has been added to the placed labels */
    boolean hidden = false;


    /**
     * Compares a label to another prioritized item by priority, then order, then layer,
     * then position.
     */
    @Override
    public final int compareTo(Prioritized obj) {
        LabelItem other = (LabelItem) obj;
        if (other.priority != priority) {
            return other.priority - priority;
        }
        int otherOrder = other.order;
        int myOrder = this.order;
        if (otherOrder != myOrder) {
            return otherOrder - myOrder;
        }
        if (layer != other.layer) {
            return layer - other.layer;
        }
        return other.left + other.top - (left + top);
    }

    
    /**
     * Placement method.
     */
    public abstract void place(LabelEngine layoutlabels);


    public abstract boolean tryPlace(int myIndex, LabelEngine layoutlabels, int maxTryMode);
 

    /* 
     * @return true -> may be replaced by another label
     * false -> can not be replaced (default)
     */

    public boolean isOptional() {
        return false;
    }
}
