package com.mivalor.maploader.http;

import java.io.IOException;
import java.util.Hashtable;

/**
 * A reusable request description. Connect may be called many times, and createNew derives another
 * provider without changing this one.
 */
public interface ConnectionProvider
{
	/**
	 * Opens a connection.
	 * 
	 * Each connect should connect and not provide any cached or previously 
	 * in-use connection objects.
	 * 
	 * Additional headers should be provided using createNew(...)
	 */
	Connection connect() throws IOException, ServerError;

	/**
	 * Creates a new independent ConnectionProvider.
	 * The old ConnectionProvider may still be used afterwards.
	 */
	ConnectionProvider createNew(String absoluteUrl, Hashtable additionalHeaders);
}
