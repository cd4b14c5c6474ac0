/*
 * Holds Job objects in first-in, first-out order behind the instance's monitor. Producers call
 * add, and consumer threads block in take until a job arrives or close is called. Closing wakes
 * every waiter. After that, add throws and take returns null, even if jobs remain.
 */
package prirotor.e.jobs;

import com.mivalor.debug.Logger;

import prirotor.config.ObjectList;

/**
 * A thread-safe queue that is used to dispatch data loading jobs.
 */
public final class FifoJobQueue {
	private static final Logger log = Logger.get("prirotor.misc.internal.FifoJobQueue");

	private final ObjectList jobs;
	private boolean open;

	public FifoJobQueue() {
		jobs = new ObjectList();
		open = true;
	}

	public final synchronized void add(Job job) {
		if (!open)
			throw new IllegalStateException("Can not add job to closed queue.");
		jobs.add(job);
		notifyAll();
	}

	/**
	 * Returns null on close or on interrupt. The loop re-checks after each wake because notifyAll
	 * wakes every taker, and another one may have emptied the list first.
	 */
	public final Job take() {
		synchronized (this) {
			if (!open)
				return null;
			if (!isEmpty())
				return removeFirst();
			try {
				for (;;) {
					if (!open || !isEmpty())
						break;
					wait();
				}
			} catch (InterruptedException e) {
				log.error("error while waiting for jobs", e);
				return null;
			}
			if (!open)
				return null;
			return removeFirst();
		}
	}

	private synchronized Job removeFirst() {
		if (isEmpty())
			return null;
		Job result = (Job) jobs.get(0);
		jobs.removeAt(0);
		return result;
	}

	public final boolean isEmpty() {
		synchronized (this) {
			return jobs.size() == 0;
		}
	}

	public final synchronized void close() {
		open = false;
		notifyAll();
	}

	public final boolean isClosed() {
		synchronized (this) {
			return !open;
		}
	}
}
