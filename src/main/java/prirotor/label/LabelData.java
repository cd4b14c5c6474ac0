/*
 * Holds plain public label attributes with no behavior; discarded starts false and state starts at
 * 0.
 */
package prirotor.label;

/**
 * Data shared by all labels.
 * 
 *
 */
public class LabelData 
{
    public short layer;
    public short priority;
    public short size;
    public short width;
    public boolean discarded = false;
    public String text;
    public int weight;
    public int rank;
    public short state = 0;
}
