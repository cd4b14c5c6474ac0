/*
 * Empty class with no fields or methods, so it carries no state.
 */
package se.pridatra.android.client.util;

public class EmptyHolder {
}
