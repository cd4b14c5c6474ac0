package com.mivalor.maploader.http;

import java.io.IOException;

/**
 * One opened request: status, headers and a sequential byte read. Call close once reading is done.
 */
public interface Connection
{
	/**
	 * Closes the connection.
	 */
	void close();
	
	/**
	 * Returns the value of the header field with given key.
	 */
	String getHeaderField(String key);
	
	/**
	 * Returns the date value of the header field with given key, or defaultValue.
	 */
	long getHeaderFieldDate(String key, long defaultValue);

	/**
	 * Returns the HTTP response code.
	 */
	int getResponseCode() throws IOException;

	/**
	 * Reads incoming data into the argument buffer and returns the number of bytes that were actually read.
	 */
	int read(byte[] buffer) throws IOException;
}
