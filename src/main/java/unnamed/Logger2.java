package unnamed;

import java.io.PrintStream;

/**
 * Logger with a context name that forwards all messages to the shared
 * {@link LogSink}. By default debug, info and warning messages are discarded
 * and error messages go to System.err.
 */
public final class Logger2 {
    /**
     * Debug, info and warning go to a discarding stream; errors go to System.err.
     */
    private static LogSink sink =
    new StreamLogSink( new PrintStream( NullStreams.nullStream), System.err );
    private final String name;

    private Logger2( String name ) {
        this.name = name;
    }

    /**
     * Returns the currently active log sink.
     */
    public static synchronized LogSink getSink() {
        // Synchronized so a sink set on one thread is seen by readers on another.
        return sink;
    }

    /**
     * Create logger using the given context name, for example the name of
     * the class that uses the logger.
     */

    public static Logger2 forName( String context ) {
        return new Logger2( context );
    }

    /**
     * Set the log sink that receives the messages of all loggers.
     */

    public static synchronized void setSink( LogSink newSink ) {
        sink = newSink;
    }

    /**
     * Logs an error message, including an exception.
     */

    public final void error( String message, Throwable ex ) {
        // Reads sink without the lock, so a logger may still use the old sink for a moment after
        // setSink.
        sink.error( name, message, ex );
    }

    /**
     * Logs a debug message.
     */

    public final void debug( String message ) {
        sink.debug( name, message );
    }

    /**
     * Logs an info message.
     */

    public final void info( String message ) {
        sink.info( name, message );

    }

    /**
     * Logs a warning message.
     */
    public final void warning( String message ) {
        sink.warning( name, message );
    }
}
