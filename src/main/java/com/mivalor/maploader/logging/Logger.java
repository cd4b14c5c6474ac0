/*
 * Wraps a com.mivalor.debug.Logger looked up by name and passes each log call to it. The global
 * handler is set on the debug logger directly. It is read back wrapped by LogBridge into this
 * package's LogHandler type. Both static handler accessors synchronize on the Logger class.
 */
package com.mivalor.maploader.logging;

import unnamed.LogBridge;

/**
 * Forwards every call to the com.mivalor.debug.Logger of the same name.
 */
public class Logger
{
	private final com.mivalor.debug.Logger delegate;

	private Logger(com.mivalor.debug.Logger delegate)
	{
		this.delegate = delegate;
	}

	public static Logger get(String name)
	{
		com.mivalor.debug.Logger delegate = com.mivalor.debug.Logger.get(name);
		return new Logger(delegate);
	}

	public static synchronized LogHandler getHandler()
	{
		com.mivalor.debug.LogHandler sink = com.mivalor.debug.Logger.getHandler();
		LogHandler wrapped = LogBridge.wrap(sink);
		return wrapped;
	}

	public static synchronized void setHandler(LogHandler handler)
	{
		com.mivalor.debug.Logger.setHandler(handler);
	}

	public final void debug(String msg)
	{
		delegate.debug(msg);
	}

	public final void error(String msg)
	{
		// Passes a null throwable.
		error(msg, null);
	}

	public final void error(String msg, Throwable e)
	{
		delegate.error(msg, e);
	}

	public final void info(String msg)
	{
		delegate.info(msg);
	}

	public final void warning(String msg)
	{
		delegate.warning(msg);
	}
}
