package unnamed;

import com.mivalor.debug.Logger;

/**
 * A generic first in first out data queue that stores {@link java.lang.Runnable Runnable} objects.
 */
public final class JobQueue {
    private static final Logger log =
    Logger.get("com.mivalor.util.concurrent.FifoJobQueue");

    private final Object lock = new Object();
    private final ObjectStack jobs = new ObjectStack();
    private int running = 0;
    /**
     * 0 means open, 1 closed but still draining queued jobs, 2 ends take at once even with jobs
     * left.
     */
    private int state = 0;

    JobQueue() {

    }

    /**
     * Takes the oldest job out of the queue, waiting while the queue is
     * empty. Returns <code>null</code> once the queue is closed and empty.
     */

    public final Runnable take() {
        synchronized (lock) {
            // Take work from the queue or wait until there is something to do.
            // If the queue was closed there will never again be anything to do.
            while (true) {
                if (state == 2) {
                    return null;
                }
                if (jobs.size == 0) {
                    if (state == 1) {
                        return null;
                    }
                    try {
                        // An interrupt is only logged; the loop then checks the state again and
                        // goes on waiting.
                        lock.wait();
                    } catch (InterruptedException e) {
                        log.error("Thread interrupted.", e);
                    }
                } else {
                    break;
                }
            }
            // Counts the job as running until jobDone is called by the worker.
            running++;
            // New jobs are inserted at the front, so the oldest one is last
            jobs.size--;
            // The slot is cleared so the queue does not keep the job reachable after it is handed
            // out.
            Object obj = jobs.elements[jobs.size];
            jobs.elements[jobs.size] = null;
            return (Runnable) obj;

        }
    }

    /**
     * Add a new job to the FIFO queue.
     */
    public final void add(Runnable job) {
        synchronized (lock) {
            if (state != 0) {
                throw new IllegalStateException("Can not add jobs to closed queue.");
            }
            // Inserting at index 0 shifts every queued job, so adding costs time in proportion to
            // the queue length.
            jobs.insert(0, job);
            // Wakes every waiting worker, although only one of them can take this job.
            lock.notifyAll();
        }
    }

    /**
     * Signals that a job has been completed.
     */
    public final void jobDone() {
        // The running job is completely performed.
        synchronized (lock) {
            running--;
            lock.notifyAll();
        }
    }

    /**
     * Closes the queue for new jobs. Jobs already queued are still handed
     * out; after that {@link #take()} returns <code>null</code>.
     */
    public final void close() {
        synchronized (lock) {
            state = 1;
            // Wakes idle workers so they see the closed state and return null once the queue is
            // empty.
            lock.notifyAll();
        }
    }
}
