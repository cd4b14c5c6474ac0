package com.mivalor.maploader.logging;

import unnamed.LogBridge;
import unnamed.LogSink;
import unnamed.Logger2;

/**
 * Forwards every call to the Logger2 of the same name.
 */
public class Logger
{
	private final Logger2 delegate;

	private Logger(Logger2 delegate)
	{
		this.delegate = delegate;
	}

	public static Logger get(String name)
	{
		Logger2 delegate = Logger2.forName(name);
		return new Logger(delegate);
	}

	/**
	 * The sink is read under the class lock that setHandler also holds.
	 */
	public static synchronized LogHandler getHandler()
	{
		LogSink sink = Logger2.getSink();
		LogHandler wrapped = LogBridge.wrap(sink);
		return wrapped;
	}

	public static synchronized void setHandler(LogHandler handler)
	{
		Logger2.setSink(handler);
	}

	public final void debug(String msg)
	{
		delegate.debug(msg);
	}

	public final void error(String msg)
	{
		// Logs with a null Throwable.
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
