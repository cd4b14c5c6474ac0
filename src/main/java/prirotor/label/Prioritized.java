package prirotor.label;

/**
 * Prioritized items are sortable by a priority. The label engine uses this to decide which labels are more
 * important than others.
 * 
 *
 */
interface Prioritized
{
    /**
     * Returns negative, zero or positive; the heap sort needs a consistent order.
     */
    public abstract int compareTo(Prioritized arg);
}
