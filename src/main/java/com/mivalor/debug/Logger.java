package com.mivalor.debug;

import com.mivalor.util.Streams;

import java.io.PrintStream;

/**
 * Logging class used on functionality specific for the development process. Provides methods for
 * logging on several severity levels: debug, information, warning, and error. The actual output
 * is done through an assigned log handler. By default that handler writes error messages to the
 * system error stream and all other messages to a separate output stream.
 */
public final class Logger {

	/**
	 * The default handler discards debug, info and warning output through a null stream and sends
	 * only errors to System.err.
	 */
	private static LogHandler handler = new PrintStreamLogger(new PrintStream(Streams.NULL_STREAM),
			System.err);

	/**
	 * Creates a new instance of this logging class and assigns a name to the created logger.
	 * 
	 * @param name  The logger's name
	 * @return   A new instance of this logging class
	 */
	public static Logger get(String name) {
		// Each call builds a fresh instance; loggers with the same name are not shared or cached.
		return new Logger(name);
	}

	/**
	 * Obtains the installed log handler.
	 * 
	 * @return   The currently used log handler
	 */
	public static synchronized LogHandler getHandler() {
		return handler;
	}

	/**
	 * Replaces the current log handler with a new one.
	 * 
	 * @param h   The new log handler
	 */
	public static synchronized void setHandler(LogHandler h) {
		// A null handler is stored as given, and later logging calls would then fail with a
		// NullPointerException.
		handler = h;
	}

	private final String name;

	private Logger(String name) {
		this.name = name;
	}

	/**
	 * Prints a message to the debug stream. Should be used to output information on internal
	 * execution steps that are usually not visible to the user.
	 * 
	 * @param message The message to print
	 */
	public final void debug(String message) {
		// The handler field is read here without the lock that getHandler and setHandler take, so
		// a handler swap made on another thread may not be seen right away.
		handler.debug(name, message);
	}

	/**
	 * Prints an error message to the error stream.
	 * 
	 * @param message The error message to print
	 */
	public final void error(String message) {
		// A null throwable tells the handler that there is no stack trace to print.
		error(message, null);
	}

	/**
	 * Prints an error message and the stack trace for a throwable to the error stream.
	 * 
	 * @param message The error message to print
	 * @param throwable      The throwable with the stack trace to print
	 */
	public final void error(String message, Throwable throwable) {
		handler.error(name, message, throwable);
	}

	/**
	 * Prints an informative message to the normal output stream. Errors or warnings should not
	 * use this method, but a more appropriate one for that cause.
	 * 
	 * @param message The information message to print
	 */
	public final void info(String message) {
		handler.info(name, message);
	}

	/**
	 * Prints a warning message to the normal output stream. Normal textual information and errors
	 * should not use this method, but a more appropriate one for that cause.
	 * 
	 * @param message The warning message to print
	 */
	public final void warning(String message) {
		handler.warning(name, message);
	}

	/**
	 * Logs a note and prints a newly created stack trace to the standard error stream. Intended
	 * for debugging purposes and not suited to be used during regular execution.
	 * 
	 * @param note The note to include in the stack trace report
	 */
	public final void printStackTrace(String note) {
		try {
			// The exception is thrown and caught at once only to capture the current call stack;
			// it never escapes this method.
			throw new RuntimeException(note);
		} catch (Throwable thr) {
			info("Requested stack trace: " + note);
			// The trace goes to System.err directly, not through the handler, so it still appears
			// when the handler discards info output.
			thr.printStackTrace();
		}
	}

}
