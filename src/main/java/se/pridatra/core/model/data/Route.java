/*
 * Mutable record grouping a route's names, code, index range, level, path, and its stops, markers
 * and links.
 */
package se.pridatra.core.model.data;

public class Route {
    public String name;
    public String label;
    public String code;
    public int startIndex;
    public int endIndex;
    public int level;

    public Polyline path;

    public Stop[] stops;
    public Marker[] marks;
    public Link[] links;
}
