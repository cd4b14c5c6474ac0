package unnamed;

/**
 * A pool of threads that run the jobs of a shared job queue.
 */
public final class ThreadPool {
    public final JobQueue jobQueue = new JobQueue();
    public final Thread[] threads;

    /**
     * Creates a new thread pool and starts the given number of threads, each
     * running a {@link JobWorker JobWorker}. Submit jobs with
     * {@link #execute execute(Runnable)}.
     *
     * @param threads
     *            The number of threads to be managed by this pool.
     * @param name
     *            A name that is part of each thread's name.
     */
    public ThreadPool(int threads, String name) {
        // Zero or negative counts fail before any thread is started.
        LoaderContext.checkArgument(threads > 0, "Need at least one thread to be useful.");
        LoaderContext.requireNotNull(name, "name");
        this.threads = new Thread[threads];
        for (int i = 0; i < threads; i++) {
            // The index in the name tells the threads of one pool apart, for example "ThreadPool,
            // io, Thread 0".
            String threadName = "ThreadPool, " + name + ", Thread " + i;
            JobWorker jobPerformer = new JobWorker(jobQueue);
            this.threads[i] = new Thread(jobPerformer, threadName);
            // Threads start in the constructor and run until the shared queue is closed.
            this.threads[i].start();
        }
    }

    /**
     * Adds a new job to the queue of the pool.
     *
     * @param job
     *            The job to be run.
     * @exception IllegalStateException
     *                The job queue is closed and not available for new jobs.
     */
    public final void execute(Runnable job) {
        LoaderContext.requireNotNull(job, "job");
        try {
            jobQueue.add(job);
        } catch (IllegalStateException e) {
            // Turns the queue's closed-state error into one that names this pool.
            throw new IllegalStateException("May not add jobs to closed run service.");
        }
    }
}
