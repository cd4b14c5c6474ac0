package unnamed;

/**
 * Interface for logging. Implement to route messages to a specific target,
 * e.g. System.err or a log file.
 */
public interface LogSink {
    /**
     * Logs a debug message.
     * 
     * @param context
     *            Ideally the name of the class that generated the message.
     */
    public void debug(String context, String message);

    /**
     * Logs an error message, optionally with an accompanying exception.
     * 
     * @param context
     *            Ideally the name of the class that generated the message.
     */
    public void error(String context, String message, Throwable e);

    /**
     * Logs an info message.
     * 
     * @param context
     *            Ideally the name of the class that generated the message.
     */
    public void info(String context, String message);

    /**
     * Logs a warning message.
     * 
     * @param context
     *            Ideally the name of the class that generated the message.
     */
    public void warning(String context, String message);
}
