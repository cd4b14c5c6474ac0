/*
 * Opens one response for a URI or filesystem path and exposes its headers, status code and body
 * stream. The constructor turns the input into a Uri2, issues the request with the given headers,
 * marks the response as taken and keeps its stream for read. Status failures from the request
 * surface as ServerError carrying the original string.
 */
package com.mivalor.maploader.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import unnamed.LoaderContext;
import unnamed.Uri2;
import unnamed.HttpResponse;

public final class DefaultConnection implements Connection
{
	private final HttpResponse response;
	private final InputStream stream;

	public DefaultConnection(String absolutePathOrUri, Hashtable headers) throws IOException, ServerError
	{
		try
		{
			LoaderContext.requireNotNull(absolutePathOrUri, "absolutePathOrUrl");

			String scheme;
			String uri;
			Uri2 fileUri;

			int dividerPos = absolutePathOrUri.indexOf("://");
			if (dividerPos != -1)
			{
				scheme = absolutePathOrUri.substring(0, dividerPos).toLowerCase();
				uri = absolutePathOrUri.substring(dividerPos + 3);
				fileUri = Uri2.parse(scheme, uri);
			}
			else
			{
				// Interpret as file scheme uri
				if (absolutePathOrUri.startsWith("file:"))
				{
					// Strips "file:", so "file:/C:/m" leaves "/C:/m"; the leading slash also goes
					// when Uri2.hasDriveLetter accepts the rest.
					uri = absolutePathOrUri.substring(5);

					// Be forgiving about a single / in front of a drive letter.
					if (uri.startsWith("/"))
					{
						String tmp = uri.substring(1);
						if (Uri2.hasDriveLetter(tmp))
						{
							uri = tmp;
						}
					}

					fileUri = Uri2.fromPath(uri);
				}
				else
				{
					fileUri = Uri2.fromPath(absolutePathOrUri);
				}
			}

			response = HttpResponse.request(fileUri, "", headers);

			// The ready flag keeps a response's stream from being taken twice.
			if (response.ready)
				throw new IllegalStateException("Input stream can only be acquired once.");

			response.ready = true;
			stream = response.stream;
		}
		catch (HttpResponse.ResponseCodeException ex)
		{
			throw new ServerError(absolutePathOrUri, ex.getCode(), ex.getMessage());
		}
	}

	@Override
	public final void close()
	{
		// Close errors are swallowed, so close never throws.
		try {response.stream.close();} catch (Exception e) {}
	}

	@Override
	public final String getHeaderField(String key)
	{
		try
		{
			return response.getHeader(key);
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	@Override
	public final long getHeaderFieldDate(String key, long defaultValue)
	{
		try
		{
			return response.getHeaderDate(key, defaultValue);
		}
		catch (Exception ex)
		{
			return defaultValue;
		}
	}

	@Override
	public final int getResponseCode() throws IOException
	{
		return response.getResponseCode();
	}

	@Override
	public final int read(byte[] buffer) throws IOException
	{
		return stream.read(buffer);
	}
}
