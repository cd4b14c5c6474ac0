/*
 * Forwards each error to Services.logger, which must be installed first.
 */
package se.pridatra.support;

/**
 * Static error log over the installed Services.logger.
 */
public final class Log2 {
   public static void error(String message, Exception e) {
      Services.logger.error(message, e);
   }
}
