/*
 * Plain mutable record of a weighted link between two integer endpoints.
 */
package se.pridatra.core.model.data;

public class Link {
    public int from;
    public int to;
    public int weight;
}
