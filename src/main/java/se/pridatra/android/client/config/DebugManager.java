/*
 * Provides two static debugging helpers. One turns debug mode on when the favourites store holds a
 * destination with a given name. The other dumps the device logcat into timestamped files on
 * external storage. The check needs the app core to exist and returns false otherwise. The dump
 * runs on its own low-priority thread, so the caller returns at once. It writes the main buffer
 * first and then the events buffer, each in its own try block, so a failure in one does not stop
 * the other.
 */
package se.pridatra.android.client.config;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import se.pridatra.core.AppCore;
import se.pridatra.model.DestinationStore;
import se.pridatra.model.Page;
import se.pridatra.request.Favourites;

public class DebugManager {
	
	/**
	 * Returns true only when some destination in the favourites store is named exactly
	 * "GiveMeDebugMode". The comparison is case-sensitive and destinations with null names are
	 * skipped.
	 */
	public static boolean isDebugModeEnabled() {
		// Probes the core singleton first: if getInstance throws a RuntimeException, the store is
		// never read and debug mode counts as off.
		try {
			AppCore.getInstance();
		} catch (RuntimeException e) {
			return false;
		}
		
		
		DestinationStore store = Favourites.getStore();
		// The size is read once, and destinations are looked up by index from 0 to size-1.
		int iMax = store.size();
		for (int i = 0; i < iMax; ++i) {
			Page p = store.getDestination(i);
			if (p.getName()!= null &&
				p.getName().equals("GiveMeDebugMode")) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Starts the worker thread and returns immediately, so the log files appear some time after
	 * this call.
	 */
	public static void dumpLogs(final String extra) {
		Thread t = new Thread() {
			@Override
			public void run() {
				
				// Lowest priority, so the dump competes as little as possible with other threads.
				setPriority(MIN_PRIORITY);
				
				// The formatter and calendar are created once, so both files from one dump share
				// the same yyyy-MM-dd-HH-mm-ss suffix.
				SimpleDateFormat 	sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                Calendar 			cal = Calendar.getInstance();
                OutputStream 		logOutputStream = null;
                File 				appRoot = null;
                File 				logFolder = null;
                
                appRoot = Environment.getExternalStorageDirectory();
                
                if (appRoot == null) {
					Log.e("DebugManager", "No external path found, aborting");
					return;
				}
				
				// The mkdirs result is not checked, so a folder that cannot be created surfaces as
				// an IOException when the output file is opened below.
				logFolder = new File(appRoot.getAbsolutePath() + "/Wisepilot" + "/dumpLogs/");
                
                if (!logFolder.exists())
                	logFolder.mkdirs();
          
                try {    
	                StringBuilder sb = new StringBuilder();
	             	File outputFile = new File(logFolder.getAbsolutePath() + "/logCat" + sdf.format(cal.getTime()) + ".log");
	                
	                // default: -v threadtime
	                StringBuilder sbProcess = new StringBuilder()
	                	.append("logcat")
	                	.append(" -d")
	                	.append(" -v threadtime");
	                
	                Log.d("DebugManager", "cmd: " + sbProcess.toString());
	                // The -d flag makes logcat print the current buffer and exit, so the read loop
	                // below ends at end of output instead of waiting for new lines.
	                Process process = Runtime.getRuntime().exec(sbProcess.toString());
	                
	                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	                String line;
	                // The whole output is buffered in memory, rejoined with \n, and written in one
	                // call.
	                while ((line = reader.readLine()) != null) {
	                	sb.append(line)
	                	.append("\n");
	                }
	                
	                logOutputStream = new FileOutputStream(outputFile);
	                OutputStreamWriter writer = new OutputStreamWriter(logOutputStream);
	                
	                writer.write(sb.toString());
	                writer.flush();
                }
	            catch (IOException e) {
	                Log.e("Application", "Failed to write main logcat", e);
	            }
	            finally {
	                // Runs whether or not the write succeeded, so an opened file is closed even
	                // after an IOException.
	                closeStream(logOutputStream);
	            }
                
                //LOGCAT EVENTS BUFFER
	            try {    
	            	StringBuilder sb = new StringBuilder();
	            	File outputFile = new File(logFolder.getAbsolutePath() + "/logEvents" + sdf.format(cal.getTime()) + ".log");
	             
	            	// default: -v threadtime
	            	StringBuilder sbProcess = new StringBuilder()
	            	.append("logcat")
	            	.append(" -d")
	            	.append(" -b events")
	            	.append(" -v threadtime");
	            	
	            	Log.d("DebugManager", "cmd2: " + sbProcess.toString());
	            	// Same steps as the main dump, but -b events selects the events buffer and the
	            	// file prefix is logEvents.
	            	Process process = Runtime.getRuntime().exec(sbProcess.toString());
	                
	            	BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	            	String line;
	            	while ((line = reader.readLine()) != null) {
	            		sb.append(line)
	            		.append("\n");
	            	}
	            	
	            	logOutputStream = new FileOutputStream(outputFile);
	            	OutputStreamWriter writer = new OutputStreamWriter(logOutputStream);
	            	
	            	writer.write(sb.toString());
	            	writer.flush();
	            }
	            catch (IOException e) {
	            	Log.e("Application", "Failed to write events logcat", e);
	            }
	            finally {
	            	closeStream(logOutputStream);
	            }
				
				//END EVENTS LOGCAT
			}
			
			// Null-safe close; a failure to close is only logged as a warning and not rethrown.
			private void closeStream(OutputStream stream) {
                if (stream != null) {
                	try {
                		stream.close();
					} catch (IOException e) {
						Log.w("DebugManager", "Failed to close file", e);
					}
                }
            }
		};
		t.start();
	}
	
}
