package se.pridatra.support;

/**
 * Logger with five levels. Each level but warn also takes a Throwable.
 */
public interface Logger2 {
   void info(String message);

   void info(String message, Throwable throwable);

   void error(String message);

   void error(String message, Throwable throwable);

   void warn(String message);

   void debug(String message);

   void debug(String message, Throwable throwable);

   void log(String message);

   void log(String message, Throwable throwable);
}
