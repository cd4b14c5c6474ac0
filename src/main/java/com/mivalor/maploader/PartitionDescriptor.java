package com.mivalor.maploader;

/**
 * Defines the information necessary to work on a partition. This includes the
 * partition <i>ID</i> of course, but also a list of included files.
 */
public class PartitionDescriptor {

	/**
	 * Both fields are set once in the constructor and never reassigned; the file collection is
	 * kept as passed in, without a copy.
	 */
	private final PartitionId partitionId;
	private final FileCollection fileCollection;

	/**
	 * Builds a partition descriptor instance.
	 * @param id information identifying the partition
	 * @param files a set of files that make up this partition.
	 */
	public PartitionDescriptor(PartitionId id, FileCollection files) {
		this.partitionId = id;
		this.fileCollection = files;
	}

	/**
	 * Retrieves the list of files used by this partition.
	 * @return the file list
	 */
	public FileCollection files() {
		return fileCollection;
	}

	/**
	 * Retrieves partition identification information.
	 * @return the partition name and version identifying this partition
	 */
	public PartitionId id() {
		return partitionId;
	}

}
