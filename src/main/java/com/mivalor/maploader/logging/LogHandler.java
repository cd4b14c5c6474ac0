package com.mivalor.maploader.logging;

import unnamed.LogSink;

/**
 * Lets a handler passed to Logger.setHandler be installed directly as the LogSink.
 */
public interface LogHandler extends LogSink
{
}
