/*
 * Declares a callback that turns a context object and a size into an int.
 */
package se.pridatra.util;

public interface Evaluator
{
    public int evaluate(Object context, int size);
}
