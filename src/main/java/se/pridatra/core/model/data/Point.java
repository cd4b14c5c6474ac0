/*
 * Plain mutable pair of integer x and y coordinates with public fields.
 */
package se.pridatra.core.model.data;

public class Point {
    public int xCoord;
    public int yCoord;
}
