/*
 * Tracks one named download: its URL, target path, a three-value state, progress in bytes with an
 * optional cap, and a list of named parts whose sizes add up to a total. The state and progress
 * methods are synchronized on the item, so one thread can update them while another reads. The
 * part list and total take no lock on the item. Items sort by name through evaluate.
 */
package se.pridatra.model;

import java.util.Vector;

import se.pridatra.util.Evaluator;

public final class DownloadItem implements Evaluator
{
	private String name;
	private String url;
	private String path;
	private int state;
	private long totalSize;
	private long bytesDone;
	/**
	 * A value of -1 means there is no cap; getCurrentBytes clamps only when this is positive.
	 */
	private long maxBytes = -1;
	private Vector parts = new Vector();

	public DownloadItem(String name, String url, String path)
	{
		this.name = name;
		this.url = url;
		this.path = path;
		state = STATE_QUEUED;
	}

	@Override
	public int evaluate(Object obj, int sortHint)
	{
		// Orders by name alone and ignores sortHint; obj must be a DownloadItem, or the cast
		// throws ClassCastException.
		return name.compareTo(((DownloadItem)obj).name);
	}

	public String getName()
	{
		return name;
	}

	public String getUrl()
	{
		return url;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public synchronized long getCurrentBytes()
	{
		// Clamps progress to the cap, e.g. maxBytes 100 with bytesDone 130 gives 100, while a cap
		// of -1 or 0 returns bytesDone unchanged.
		return (bytesDone >= maxBytes && maxBytes > 0) ? maxBytes : bytesDone;
	}

	public synchronized void setBytesDone(long bytesDone)
	{
		this.bytesDone = bytesDone;
	}

	public synchronized void setBytesLimit(long bytesLimit)
	{
		this.maxBytes = bytesLimit;
	}

	public synchronized int getState()
	{
		return state;
	}

	public synchronized boolean isQueued()
	{
		return state == STATE_QUEUED;
	}

	public synchronized boolean isRunning()
	{
		return state == STATE_RUNNING;
	}

	public synchronized boolean isFinished()
	{
		return state == STATE_FINISHED;
	}

	public synchronized void setQueued()
	{
		state = STATE_QUEUED;
	}

	public synchronized void setRunning()
	{
		state = STATE_RUNNING;
	}

	public synchronized void setFinished()
	{
		state = STATE_FINISHED;
		// Finishing removes the cap, so getCurrentBytes then reports the raw count.
		maxBytes = -1;
	}

	public int getPartCount()
	{
		return parts.size();
	}

	public long getTotalSize()
	{
		return totalSize;
	}

	public String getPartName(int index)
	{
		return ((Part)parts.elementAt(index)).name;
	}

	public long getPartSize(int index)
	{
		return ((Part)parts.elementAt(index)).size;
	}

	public long getPartSizeByName(String name)
	{
		// Linear scan that returns the size of the first part with a matching name.
		int l = parts.size();
		for (int i = 0; i < l; i++)
		{
			if (name.equals(((Part)parts.elementAt(i)).name))
				return ((Part)parts.elementAt(i)).size;
		}

		// A missing name returns 0, which looks the same as a part of size zero.
		return 0;
	}
	
	public void addPart(String partName, long size)
	{
		parts.addElement(new Part(partName, size));
		// The total only grows, because parts are never removed.
		totalSize += size;
	}

	private static class Part
	{
		public Part(String name, long size)
		{
			this.name = name;
			this.size = size;
		}

		String name;
		long size;
	}

	public static final int STATE_QUEUED = 1;
	public static final int STATE_RUNNING = 2;
	public static final int STATE_FINISHED = 3;
}
