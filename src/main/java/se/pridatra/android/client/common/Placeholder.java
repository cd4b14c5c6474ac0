/*
 * Empty public class with no fields, constructors or methods.
 */
package se.pridatra.android.client.common;

public class Placeholder {

}
