/*
 * Plain mutable record of a titled stop with integer start and end values.
 */
package se.pridatra.core.model.data;

public class Stop {
    public String title;
    public int start;
    public int end;
}
