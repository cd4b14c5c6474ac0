/*
 * Maps each server request onto a URL under baseUrl. It derives a provider from the prototype
 * through createNew, so prototype headers are kept and per-request headers are added. The paths
 * are base/version/name for files, base/version/partitions/<encoded name>,
 * base/version/partitions/all and base/versions.
 */
package com.mivalor.maploader.http;

import com.mivalor.maploader.PartitionId;

import java.util.Hashtable;

import unnamed.FileStore;

public class PlainHttpServerFacade implements ServerFacade
{
	private final String baseUrl;
	private final ConnectionProvider connectionProvider;

	public PlainHttpServerFacade(String baseUrl)
	{
		this(baseUrl, DefaultConnectionProvider.createPrototype());
	}

	public PlainHttpServerFacade(String baseUrl, ConnectionProvider connectionProvider)
	{
		this.baseUrl = baseUrl;
		this.connectionProvider = connectionProvider;
	}

	private ConnectionProvider createProvider(String url, Hashtable headers)
	{
		return connectionProvider.createNew(url, headers);
	}

	private ConnectionProvider providerFor(String url)
	{
		return createProvider(url, new Hashtable());
	}

	@Override
	public final ConnectionProvider file(String name, long offset, String version)
	{
		Hashtable headers = new Hashtable();
		// A positive offset asks for the rest of the file from that byte; offset 1024 sends
		// "Range: bytes=1024-". Zero or negative offsets fetch the whole file.
		if (offset > 0)
		{
			headers.put("Range", "bytes=" + offset + "-");
		}

		String url = baseUrl + "/" + version + "/" + name;
		ConnectionProvider provider = createProvider(url, headers);

		return provider;
	}

	@Override
	public final ConnectionProvider partitionInfo(PartitionId partition)
	{
		// The partition name goes through FileStore.encodeFileName before it is placed in the
		// path.
		String url = baseUrl + "/" + partition.version() + "/partitions/" + FileStore.encodeFileName(partition.name());
		ConnectionProvider provider = providerFor(url);

		return provider;
	}

	@Override
	public final ConnectionProvider partitions(String version)
	{
		String url = baseUrl + "/" + version + "/partitions/all";
		ConnectionProvider provider = providerFor(url);

		return provider;
	}

	@Override
	public final ConnectionProvider versions()
	{
		String url = baseUrl + "/versions";
		ConnectionProvider provider = providerFor(url);

		return provider;
	}
}
