package unnamed;

import com.mivalor.maploader.logging.LogHandler;

public final class LogBridge
    implements LogHandler
{
    private LogSink sink;

    private LogBridge(LogSink sink)
    {
        this.sink = sink;
    }

    /**
     * Adapts a LogSink to LogHandler: a maps to debug, or to error when a throwable is passed; b
     * maps to info; c maps to warning.
     */
    public final static LogHandler wrap(LogSink sink)
    {
        return new LogBridge(sink);
    }

    public final void a(String tag, String msg)
    {
        sink.debug(tag, msg);
    }

    public final void a(String tag, String msg, Throwable e)
    {
        sink.error(tag, msg, e);
    }

    public final void b(String tag, String msg)
    {
        sink.info(tag, msg);
    }

    public final void c(String tag, String msg)
    {
        sink.warning(tag, msg);
    }
}
