/*
 * Formats each call as "name [LEVEL]: message" and prints it on one of two streams: debug, info
 * and warning go to out, errors go to err.
 */
package com.mivalor.debug;

import java.io.PrintStream;

/**
 * A log handler implementation that uses PrintStream objects for handling i/o.
 */
public final class PrintStreamLogger implements LogHandler {

    private final PrintStream out, err;

    public PrintStreamLogger(PrintStream out, PrintStream err) {
        this.out = out;
        this.err = err;
    }

    @Override
    public final void debug(String name, String message) {
        out.println(name + " [DEBUG]: " + message);
    }

    @Override
    public final void error(String name, String message, Throwable thr) {
        // A throwable's message is appended after a comma, so "load failed" with "timeout" prints
        // "net [ERROR]: load failed, timeout".
        String add = (thr == null) ? "" : (", " + thr.getMessage());
        err.println(name + " [ERROR]: " + message + add);
        if (thr != null) {
            // printStackTrace() writes to System.err, not to err.
            thr.printStackTrace();
        }
    }

    @Override
    public final void info(String name, String message) {
        out.println(name + " [INFO]: " + message);
    }

    @Override
    public final void warning(String name, String message) {
        out.println(name + " [WARNING]: " + message);
    }

}
