/*
 * Formats each message as the context, a level tag and the text, and prints errors to one
 * PrintStream and every other level to the other.
 */
package unnamed;

import java.io.PrintStream;

/**
 * A log sink that prints errors to one stream and all other messages to
 * another.
 */
public final class StreamLogSink implements LogSink {
    private PrintStream out;
    private PrintStream err;

    public StreamLogSink() {

    }

    public StreamLogSink( PrintStream out, PrintStream err ) {
        this.out = out;
        this.err = err;
    }

    @Override
    public final void debug( String context, String message ) {
        String pre = context + " [DEBUG]: ";
        out.println( pre + message );
    }

    @Override
    public final void error( String context, String message, Throwable ex ) {
        // With an exception the line reads, for example, "Loader [ERROR]: load failed, timeout";
        // an exception with a null message prints "null" there.
        String text = message + ( ( ex != null ) ? ", " + ex.getMessage() : "" );
        String pre = context + " [ERROR]: ";
        message = pre + text;
        err.println( message );
        if ( ex != null ) {
            // The stack trace goes to System.err through printStackTrace, not to the err stream.
            ex.printStackTrace();
        }
    }

    @Override
    public final void info( String context, String message ) {
        String pre = context + " [INFO]: ";
        out.println( pre + message );
    }

    @Override
    public final void warning( String context, String message ) {
        String pre = context + " [WARNING]: ";
        out.println( pre + message );
    }
}
