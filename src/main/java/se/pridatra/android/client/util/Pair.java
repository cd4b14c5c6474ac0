/*
 * Mutable holder that pairs any object with an integer code.
 */
package se.pridatra.android.client.util;

public class Pair {
	public Object value;
	public int code;

	public Pair(Object v, int c) {
		this.value = v;
		this.code = c;
	}
}
