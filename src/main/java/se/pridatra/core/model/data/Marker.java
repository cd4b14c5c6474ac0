/*
 * Plain mutable record of three integers: an index, a count and a strength.
 */
package se.pridatra.core.model.data;

public class Marker {
    public int index;
    public int count;
    public int strength;
}
