/*
 * Builds a connection provider for each server request by asking ServerConfig for the URL and
 * wrapping it in an inner provider. That provider's connect opens the URL through the
 * HttpConnectionFactory. The inner class reads the outer factory field, so every provider built
 * here shares one factory. Resume support is read from the same config.
 */
package com.mivalor.maploader.http;

import com.mivalor.maploader.HttpConnectionFactory;
import com.mivalor.maploader.PartitionId;
import com.mivalor.maploader.ServerConfig;

import java.io.IOException;
import java.util.Hashtable;

public class Adapter implements ServerFacade
{
	private final HttpConnectionFactory connectionFactory;
	private final ServerConfig serverConfig;

	public Adapter(HttpConnectionFactory connectionFactory, ServerConfig serverConfig)
	{
		this.connectionFactory = connectionFactory;
		this.serverConfig = serverConfig;
	}

	public Adapter(ServerConfig serverConfig)
	{
		// Falls back to a fresh HttpConnectionFactory when none is supplied.
		this(new HttpConnectionFactory(), serverConfig);
	}

	@Override
	public ConnectionProvider file(String name, long offset, String version)
	{
		// ServerConfig takes the arguments in a different order: version, offset, name.
		return new UrlConnectionProvider(serverConfig.fileURL(version, offset, name));
	}

	@Override
	public ConnectionProvider partitionInfo(PartitionId partition)
	{
		return new UrlConnectionProvider(serverConfig.partitionInfoURL(partition));
	}

	@Override
	public ConnectionProvider partitions(String version)
	{
		return new UrlConnectionProvider(serverConfig.partitionsURL(version));
	}

	public boolean supportsResume()
	{
		return this.serverConfig.supportsResume();
	}

	@Override
	public ConnectionProvider versions()
	{
		return new UrlConnectionProvider(serverConfig.versionsURL());
	}

	final class UrlConnectionProvider implements ConnectionProvider
	{
		public UrlConnectionProvider(String url)
		{
			this.url = url;
		}

		private final String url;

		@Override
		public final Connection connect() throws IOException, ServerError
		{
			return connectionFactory.connect(url);
		}

		@Override
		public final ConnectionProvider createNew(String url, Hashtable headers)
		{
			// Only the URL carries over; this provider does not use the headers argument.
			return new UrlConnectionProvider(url);
		}
	}
}
