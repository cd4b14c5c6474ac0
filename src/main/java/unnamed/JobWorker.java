package unnamed;

import com.mivalor.debug.Logger;

/**
 * Repeatedly takes jobs from a JobQueue and runs them on the thread that
 * runs the worker.
 */
final class JobWorker implements Runnable {
    private static final Logger log = Logger.get("com.mivalor.util.concurrent.JobPerformer");

    private final JobQueue queue;

    /**
     * Creates a job worker for the given JobQueue. Several workers may share
     * one queue to process jobs in parallel.
     */

    public JobWorker(JobQueue jobQueue) {
        queue = jobQueue;

    }

    /**
     * Takes the jobs from the JobQueue in order and runs them one after the
     * other.
     * <p>
     * The method only ends when {@link JobQueue#take() JobQueue.take()}
     * returns <code>null</code>.
     */
    @Override
    public final void run() {
        while (true) {
            // Blocks while the queue is empty; null is the only signal that ends this worker.
            Runnable job = queue.take();
            if (job == null) {
                // No more jobs, end of processing
                log.debug("Job performer exiting.");
                break;
            }
            try {
                job.run();
            } catch (Throwable ex) {
                log.error("Job performer caught exception.", ex);
            } finally {
                // Runs in finally so the running count drops even when the job throws.
                queue.jobDone();
            }
        }
    }
}
