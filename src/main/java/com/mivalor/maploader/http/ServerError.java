/*
 * IOException for a failed response that keeps the request URL and status code. The message reads
 * url (code) : state, for example "u (404) : Not Found".
 */
package com.mivalor.maploader.http;

import java.io.IOException;

public final class ServerError extends IOException
{
	private final String requestUrl;
	private final int statusCode;

	public ServerError(String requestUrl, int statusCode, String state)
	{
		super(requestUrl + " (" + statusCode + ") : " + state);

		this.requestUrl = requestUrl;
		this.statusCode = statusCode;
	}

	public final int responseCode()
	{
		return statusCode;
	}

	public final String url()
	{
		return requestUrl;
	}
}
