/*
 * Accepts only file names that start with android_gps_ and end with .log, the recordings that
 * listRecordings offers.
 */
package se.pridatra.android.client.location;

import java.io.File;
import java.io.FilenameFilter;

class RecordFileFilter implements FilenameFilter
{
    @Override
    public boolean accept(File dir, String filename)
    {
        return filename.startsWith("android_gps_") && filename.endsWith(".log");
    }
}
