/*
 * Adapts a debug-package LogHandler to the maploader LogHandler interface by passing each of
 * debug, info, warning and error straight to the wrapped sink. The private constructor makes wrap
 * the only way to build one.
 */
package unnamed;

import com.mivalor.maploader.logging.LogHandler;

public final class LogBridge
    implements LogHandler
{
    private com.mivalor.debug.LogHandler sink;

    private LogBridge(com.mivalor.debug.LogHandler sink)
    {
        this.sink = sink;
    }

    /**
     * Adapts a debug LogHandler to the maploader LogHandler; each call is passed on unchanged.
     */
    public final static LogHandler wrap(com.mivalor.debug.LogHandler sink)
    {
        return new LogBridge(sink);
    }

    public final void debug(String tag, String msg)
    {
        sink.debug(tag, msg);
    }

    public final void error(String tag, String msg, Throwable e)
    {
        sink.error(tag, msg, e);
    }

    public final void info(String tag, String msg)
    {
        sink.info(tag, msg);
    }

    public final void warning(String tag, String msg)
    {
        sink.warning(tag, msg);
    }
}
