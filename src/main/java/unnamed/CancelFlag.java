/*
 * A thread-safe, one-way cancellation flag: once cancel() sets it, isCancelled() stays true.
 */
package unnamed;

public final class CancelFlag
{
    private boolean cancelled = false;

    public final synchronized void cancel()
    {
        this.cancelled = true;
    }

    public final synchronized boolean isCancelled()
    {
        return this.cancelled;
    }
}
