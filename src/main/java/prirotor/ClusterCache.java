/*
 * Keeps loaded clusters in a linked list ordered from oldest to newest, with totalSize summing
 * their item counts. addEntry inserts a cluster at the end or beside a given iterator, and
 * removeEntry moves one to the end. trim evicts from the front until totalSize fits a limit built
 * from the configured capacity and free JVM memory. Removed clusters are also cleared from their
 * parent's slot, so each one must have a parent.
 */
package prirotor;

import prirotor.io.DoublyLinkedList;

/**
 * Keeps loaded clusters in a list and evicts the oldest ones when the
 * cache grows beyond a size derived from its capacity and free memory.
 */
final class ClusterCache{
    private final DoublyLinkedList cache = new DoublyLinkedList();
    private int lastCheckedSize = 0;
    private int minFree = 0;
    private int capacity = 1000;
    private int totalSize = 0;
    private int entryCount = 0;

    public ClusterCache() {
    }

    /**
     * Capacity is in kilobytes; trim multiplies the derived limit by 1024 before comparing it with
     * totalSize.
     */
    final synchronized void setCapacity(int kb){

        this.capacity = kb;
    }

    final synchronized int getCapacity(){ return this.capacity; }

    final synchronized int getEntryCount(){ return this.entryCount; }

    final synchronized DoublyLinkedList.ListIterator addEntry(Cluster page, DoublyLinkedList.ListIterator entry){
        entryCount++;
        totalSize += page.getItemCount();
        if (entry == null){
            this.cache.addLast(page);
            return this.cache.listIterator(cache.getSize()-1);
        } else {
            entry.add(page);
            return entry.copy();
        }
    }

    // Moves the cluster at the given entry to the end of the cache list.
    final synchronized DoublyLinkedList.ListIterator removeEntry(DoublyLinkedList.ListIterator entry){
        // The entry's next element is taken as the cluster to move, and the returned iterator
        // points at its new last position.
        entryCount++;
        if (entry != null){
            Cluster page = (Cluster)entry.next();
            entry.remove();
            this.cache.addLast(page);
            return this.cache.listIterator(cache.getSize()-1);
        } else
        return null;
    }

    final void trim(int theSize) throws DataException{
        synchronized(this){
            // Nothing is done when totalSize has not changed since the last trim.
            if (lastCheckedSize == totalSize){
                return;
            }

            /*
            ** Smooth out the downward fluctuations
            */
            if ( theSize >= minFree){
                // minFree is the number of list entries that are never evicted. It jumps to
                // theSize+2 when theSize is at least minFree, and otherwise decays a tenth of the
                // way down; for example, 50 with theSize 10 becomes 46.
                minFree = theSize+2;
            } else {
                minFree = (minFree*9+theSize)/10;
            }
            lastCheckedSize = totalSize;

            /*
            ** Check the free memory, collecting garbage if it is low
            */
            int cacheSizeKb = this.getCapacity();
            int freeSpaceKb = (int)(Runtime.getRuntime().freeMemory()/1000);
            if (freeSpaceKb < 300){
                Runtime.getRuntime().gc();
                freeSpaceKb = (int)(Runtime.getRuntime().freeMemory()/1000);
            }
            /*
            ** grow or shrink the cache
            */
            if (freeSpaceKb > 300){
                // For example, with 800 KB free and a capacity of 1000, the limit becomes
                // min(1500, 1250) = 1250 KB.
                cacheSizeKb = Math.min(cacheSizeKb*3/2, cacheSizeKb + (freeSpaceKb-300)/2);
            } else {
                cacheSizeKb = Math.max(cacheSizeKb/2, cacheSizeKb - (300-freeSpaceKb)/2);
            }
            cacheSizeKb *= 1024;
            while (totalSize > cacheSizeKb && cache.getSize() > minFree){
                Cluster page = (Cluster)cache.peekFirst();
                totalSize -= page.getItemCount();
                page.clearEntry();

                page.getParent().removeChild(page);
                cache.removeFirst();
            }
        }
    }

    final void removeByLoader(GeoDataset o) {
        synchronized (this) {
            for (DoublyLinkedList.ListIterator i = cache.listIterator(0); i.hasNext(); ) {
                Cluster page = (Cluster)i.next();

                if (page.getOwner() == o) {
                    i.remove();

                    totalSize -= page.getItemCount();
                    page.clearEntry();
                    page.getParent().removeChild(page);
                }
            }
        }
    }


}
