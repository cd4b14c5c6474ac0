/*
 * Runs one background thread that calls listeners back after delays, keeping pending tasks in a
 * singly linked list sorted by due time. schedule inserts under the object lock and notifies the
 * thread only when the new task becomes the head; run waits on the same lock until the head is
 * due, unlinks it and fires it outside the lock. Exceptions thrown by a callback are logged, and
 * the loop goes on. The constructor starts the thread, so each instance owns a running thread.
 */
package se.pridatra.util;

import se.pridatra.request.ShortMessageListener;
import se.pridatra.support.Services;

public final class TimerThread extends Thread
{
    private Task    head    = null;
    private boolean stopped = false;

    public TimerThread()
    {
        // start timer thread immediately
        start();
    }

    public void schedule(long delay, short id, ShortMessageListener listener)
    {
        // The due time is absolute wall-clock milliseconds, so a delay of zero or less makes the
        // task due at once.
        insertTask(new Task(System.currentTimeMillis() + delay, id, listener));
    }

    private void insertTask(Task task)
    {
        synchronized (this)
        {
            // insert task, sorted by ms-time, into queue. simple linear search, for the few cases of task-count.
            if (this.head == null || this.head.time > task.time)
            {
                // action is next
                task.next = this.head;
                this.head = task;
                // Wakes run so it recomputes its wait for the earlier head; an insert further back
                // keeps the head and its timeout, so no wake-up is needed.
                notify();
            }
            else
            {
                Task
                    currentTask = this.head;
                    // Walks to the last task due no later than the new one, so tasks with equal
                    // times keep their insertion order; if stopped is set, the task is not
                    // inserted.
                    while (!this.stopped)
                    {
                        Task
                            nextTask = currentTask.next;
                        // Example: with a queue of 100, 200, 300, a task at 200 goes between 200
                        // and 300.
                        if (nextTask == null || nextTask.time > task.time)
                        {
                            // insert here
                            task.next = currentTask.next;
                            currentTask.next = task;
                            break;
                        }
                        currentTask = nextTask;
                    }
            }
        }
    }

    /**
     * Removes and returns the first pending task whose listener is the same object and whose id
     * matches, or returns null; a task already unlinked for firing can no longer be found.
     */
    public Task cancelTask(ShortMessageListener listener, short id)
    {
        // lookup unfired tasks
        synchronized (this)
        {
            Task
                currentTask = this.head,
                foundTask = null;

            // early out with no items in queue
            if (currentTask == null)
                return null;

            // shortcut
            if (currentTask.id == id && currentTask.listener == listener)
            {
                foundTask = currentTask;
                this.head = currentTask.next;
            }
            else
            {
                // flat-search through the few items in pending queue
                foundTask = null;
                // currentTask trails one node behind, so a match is unlinked by relinking its
                // predecessor.
                while (true)
                {
                    Task
                        nextTask = currentTask.next;
                    if (nextTask == null)
                        break;

                    if (nextTask.id == id && nextTask.listener == listener)
                    {
                        foundTask = nextTask;
                        currentTask.next = nextTask.next;
                        break;
                    }
                    currentTask = nextTask;
                }
            }
            return foundTask;
        }
    }

    @Override
    public void run()
    {
        try
        {
            while (!this.stopped)
            {
                Task
                    action = null;

                synchronized (this)
                {
                    // send off elapsed notifications
                    if (this.head == null)
                    {
                        // Waits without timeout until insertTask notifies.
                        wait();
                    }
                    else
                    {
                        // issue timer notification or event
                        long
                            remaining = this.head.time - System.currentTimeMillis();
                        if (remaining > 0)
                        {
                            // The wait can end early on a notify for a new head, so the head is
                            // checked again, and a task not yet due is left for the next pass to
                            // recompute.
                            wait(remaining);
                            if (this.head != null && System.currentTimeMillis() >= this.head.time)
                            {
                                // notify
                                action = this.head;
                                this.head = this.head.next;
                            }
                        }
                        else
                        {
                            // notify
                            action = this.head;
                            this.head = this.head.next;
                        }
                    }
                }

                // notify item
                if (action != null)
                {
                    try
                    {
                        // Runs outside the lock, so a callback can schedule or cancel on this
                        // timer without blocking the queue.
                        action.fire();
                    }
                    catch (Throwable e) {
                        Services.logger.log("timer", e);
                    }
                }
            }
        }
        catch (Throwable t) { }
    }

    /**
     * A queue node: time is the absolute due time and next links to the next task due no earlier.
     */
    public static class Task
    {
        long    time     = 0;
        Task    next     = null;
        short   id       = 0;
        ShortMessageListener listener = null;

        Task(long time, short id, ShortMessageListener listener)
        {
            this.time = time;
            this.id = id;
            this.listener = listener;
        }

        void fire()
        {
            // The listener receives the task id and a null object.
            this.listener.onShortEvent(id, null);
        }
    }
}
