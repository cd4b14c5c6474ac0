package se.pridatra.support;

/**
 * Logger with five levels. Only error takes a Throwable.
 */
public interface Logger2 {
   void info(String message);

   void error(String message, Throwable throwable);

   void warn(String message);

   void debug(String message);

   void trace(String message);
}
