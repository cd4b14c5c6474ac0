package com.mivalor.maploader;

/**
 * Represents a set of files. Methods are provided for accessing the paths of all files in
 * this listing, as well as the files size information.
 */
public interface FileCollection {

	/**
	 * Obtains the number of files in this collection.
	 * 
	 * @return Total file count
	 */
	int fileCount();

	/**
	 * Obtains the file path of the nth file in this collection.
	 * 
	 * @param n the file index
	 * @return The path of the nth file in this collection
	 */
	String filePath(int n);

	/**
	 * Obtains the size of a file in this collection.
	 * 
	 * @param filePath The path to the file of interest
	 * @return Size of the specified file, in bytes
	 */
	long size(String filePath);

	/**
	 * Computes the size of all files in this collection.
	 * 
	 * @return The total size of the file collection (all files), in bytes
	 */
	long totalSize();

}
