/*
 * Text lookup by int id, plus formatting of a value chosen by a type byte.
 */
package se.pridatra.support;

public interface StringTable {
   String format(byte type, Object value);

   String getString(int id);

   String getText(int id);
}
