package com.mivalor.debug;

/**
 * Defines functionalities for classes that implement logging of application events.
 */
public interface LogHandler {

    /**
     * Every method receives the logger's name first, so one handler can serve all Logger
     * instances.
     */
    void debug(String name, String message);

    void error(String name, String message, Throwable thr);

    void info(String name, String message);

    void warning(String name, String message);
}
