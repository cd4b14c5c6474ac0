/*
 * The four server requests, each returning a provider that opens that request's connection on
 * demand.
 */
package com.mivalor.maploader.http;

import com.mivalor.maploader.PartitionId;

public interface ServerFacade
{
	ConnectionProvider file(String name, long offset, String version);

	ConnectionProvider partitionInfo(PartitionId partition);

	ConnectionProvider partitions(String version);

	ConnectionProvider versions();
}
