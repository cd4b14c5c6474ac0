/*
 * Holds a URL and a private header table, and opens a new DefaultConnection with them on each
 * connect. Headers are copied entry by entry into the provider's own table, so later changes to
 * the caller's table do not reach it. Prototypes have headers but no URL. Calling createNew on a
 * prototype yields a provider with those headers and a real URL.
 */
package com.mivalor.maploader.http;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class DefaultConnectionProvider implements ConnectionProvider
{
	private final String url;
	private final Hashtable headers;
	
	private DefaultConnectionProvider()
	{
		this.headers = new Hashtable();
		this.url = null;
	}
	
	public DefaultConnectionProvider(String url)
	{
		this(url, new Hashtable());
	}

	public DefaultConnectionProvider(String url, Hashtable headers)
	{
		this.headers = new Hashtable();

		if (url == null)
		{
			throw new IllegalArgumentException("url may not be null");
		}

		this.url = url;

		copyHeaders(headers);
	}

	private void copyHeaders(Hashtable headers)
	{
		if (headers != null)
		{
			Enumeration keys = headers.keys();
			while (keys.hasMoreElements())
			{
				Object key = keys.nextElement();
				Object value = headers.get(key);

				this.headers.put(key, value);
			}
		}
	}

	public static ConnectionProvider createPrototype()
	{
		return new DefaultConnectionProvider();
	}

	public static ConnectionProvider createPrototype(Hashtable headers)
	{
		DefaultConnectionProvider copy = (DefaultConnectionProvider)createPrototype();
		copy.copyHeaders(headers);
		return copy;
	}

	@Override
	public final Connection connect() throws IOException, ServerError
	{
		return new DefaultConnection(this.url, this.headers);
	}

	@Override
	public final ConnectionProvider createNew(String url, Hashtable headers)
	{
		DefaultConnectionProvider copy = new DefaultConnectionProvider(url);
		// Own headers go in first, then the arguments. On a duplicate key the argument value wins,
		// because the later put replaces it.
		copy.copyHeaders(this.headers);
		copy.copyHeaders(headers);
		return copy;
	}
}
