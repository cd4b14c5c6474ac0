/*
 * Forwards the lookup to Services.stringTable, which must be installed first.
 */
package se.pridatra.support;

/**
 * Static string lookup over the installed Services.stringTable.
 */
public final class Strings {
   public static String get(int id) {
      return Services.stringTable.getString(id);
   }
}
