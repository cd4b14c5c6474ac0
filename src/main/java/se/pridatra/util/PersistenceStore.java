/*
 * Forwards block reads and writes by index to the shared file store; both methods synchronize on
 * the class, so calls through them run one at a time.
 */
package se.pridatra.util;

import se.pridatra.support.Services;

public class PersistenceStore
{
    public static Object lock = new Object();

    synchronized public static void writeBlock(int index, byte[] data, boolean flush)
    {
        Services.fileStore.writeBlock(index, data, flush);
    }

    synchronized public static byte[] readBlock(int index)
    {
        return Services.fileStore.readBlock(index);
    }
}
