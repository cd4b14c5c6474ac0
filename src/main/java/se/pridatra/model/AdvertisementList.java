/*
 * Lazily loads one shared list of advertisements from persistent block 14 and writes the whole
 * list back whenever an ad is removed. The stored form is a version digit, a short count and each
 * ad's writeHeader output, which is read back with the wire Advertisement constructor without
 * images.
 */
package se.pridatra.model;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.support.Services;
import se.pridatra.util.PersistenceStore;

public class AdvertisementList {

    private static Object lock = new Object();
    private static AdvertisementList instance = null;
    public Vector ads = new Vector();

    private AdvertisementList() {
        try {
            // block 14 holds the saved advertisement list
            byte[] bytes=PersistenceStore.readBlock(14);
            if (bytes ==null) return;

            DataReader reader = new DataReader(bytes, false);
            // The version is stored as an ASCII digit; e.g. '9' gives 9.
            int version=reader.read()-'0';
            int size=reader.readShort();
            // writeHeader saved absolute visit times, so no epoch is added.
            for (int i=0; i<size; i++) {
                Advertisement ad=new Advertisement(reader, 0, version, false, false);
                this.ads.addElement(ad);
            }
        }catch (Throwable e){
            Services.logger.error("AdvertisementList", e);
        }
    }

    public static AdvertisementList getInstance(){

        // The lock makes concurrent first calls share one instance.
        synchronized (lock) {
            if (instance ==null){
                instance= new AdvertisementList();
            }
            return instance;
        }
    }

    private void save() throws IOException {
        int version='9';
        DataWriter advertisementWriter = new DataWriter();

        advertisementWriter.write(version);
        int size = this.ads.size();
        advertisementWriter.writeShort(size);
        for (int i=0; i< size; i++){
            Advertisement ad = (Advertisement)this.ads.elementAt(i);
            ad.writeHeader(advertisementWriter);
        }
        byte[] advertisementData=advertisementWriter.toByteArray();
        PersistenceStore.writeBlock(14, advertisementData, true);
    }

    /**
     * Removes the first equal entry, if any, then rewrites the block even when nothing was
     * removed; if the save fails, the removal stays in memory.
     */
    public void removeAd(Page ad) throws IOException {
        this.ads.removeElement(ad);
        save();
    }
}
