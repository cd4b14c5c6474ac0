package com.mivalor.maploader.logging;

/**
 * Lets a handler passed to Logger.setHandler be installed directly as the debug LogHandler.
 */
public interface LogHandler extends com.mivalor.debug.LogHandler
{
}
