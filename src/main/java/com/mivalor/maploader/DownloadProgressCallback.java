package com.mivalor.maploader;

/**
 * An interface for classes that provide progress feedback on downloading data
 * partitions.
 */
public interface DownloadProgressCallback {

    /**
     * Informs the callback of the current download progress of a partition.
     * 
     * @param partition The partition being downloaded
     * @param totalSize The total download size, in bytes
     * @param alreadyDownloadedSize The amount of data downloaded thus far, in bytes
     */
    void downloadProgress(PartitionId partition, long totalSize, long alreadyDownloadedSize);

    /**
     * Informs the callback of the current progress of validating the integrity of a downloaded
     * partition.
     * 
     * @param partition The partition being verified
     * @param totalSize The total verification size, in bytes
     * @param alreadyProcessedSize The amount of data already verified, in bytes
     */
    void verifyProgress(PartitionId partition, long totalSize, long alreadyProcessedSize);

}
