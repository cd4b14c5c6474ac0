package com.mivalor.maploader;

import com.mivalor.maploader.http.Connection;
import com.mivalor.maploader.http.DefaultConnection;
import com.mivalor.maploader.http.ServerError;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Creates HTTP connections to the remote server.
 */
public class HttpConnectionFactory {

	/**
	 * This method is responsible for initiating a connection.
	 * The caller is responsible for managing the created connection
	 * after this method exits (especially for closing it, when
	 * appropriate).
	 * @param url    The url to open a connection to
	 * @return An open connection to the specified URL
	 * @throws java.io.IOException
	 * @throws ServerError 
	 */
	public Connection connect(String url) throws IOException, ServerError {
		// Every connection starts with an empty header table, and the caller must close the
		// connection it receives.
		return new DefaultConnection(url, new Hashtable<String, String>());
	}

}
