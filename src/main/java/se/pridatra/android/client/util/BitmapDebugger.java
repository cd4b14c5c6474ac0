/*
 * Writes a throttled memory report to the Android debug log. logMemory prints native heap figures
 * in megabytes and in raw bytes, the Java runtime's total, maximum and free memory, and the
 * calling class; when a texture manager is given, it also prints that manager's status. All
 * callers share one timestamp, so at most one report appears in any 2000 ms window.
 */
package se.pridatra.android.client.util;

import android.graphics.Bitmap;
import android.os.Debug;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.HashMap;

import se.pridatra.android.client.opengl.TextureManager;

/**
 * Helpers for monitoring bitmap memory usage.
 * The bitmap registration hooks are no-ops.
 */
public class BitmapDebugger {

	private static HashMap<Bitmap, String> bitmapNames = new HashMap<Bitmap, String>();
	
	public static void registerBitmap(Bitmap bitmap, String name){
	}
	
	public static void unregisterBitmap(Bitmap bitmap){
	}
	
	/**
	 * Epoch milliseconds of the last report. Because it starts at 0, the first call always logs.
	 */
	public static long lastLogTime = 0l;
	public static void logMemory(Class clazz, TextureManager renderer){
		long now = System.currentTimeMillis();
		// The comparison is strict: calls at t, t+1500 and t+2000 give one report, and t+2001
		// gives the next.
		if(now - lastLogTime> 2000l){
			lastLogTime = now;
			// Dividing by 1048576 (1024 × 1024) turns bytes into megabytes, so 3145728 bytes
			// formats as 3.00.
			Double nativeHeapAllocatedMb = new Double(Debug.getNativeHeapAllocatedSize())/new Double(1048576);
			Double nativeHeapSizeMb = new Double(Debug.getNativeHeapSize()) / 1048576.0;
			Double nativeHeapFreeSizeMb = new Double(Debug.getNativeHeapFreeSize()) / 1048576.0;
			DecimalFormat df = new DecimalFormat();
			df.setMaximumFractionDigits(2);
			df.setMinimumFractionDigits(2);
			Log.d("BitmapMap", "bitmapfix: debug. =================================");
			// The package prefix is dropped from the caller's name, so a class in util logs as
			// util.ClassName.
			Log.d("BitmapMap", "bitmapfix: debug.heap native: allocated " + df.format(nativeHeapAllocatedMb) + "MB of " + df.format(nativeHeapSizeMb) + "MB (" + df.format(nativeHeapFreeSizeMb) + "MB free) in ["+clazz.getName().replaceAll("se.pridatra.android.client.", "")+"]");
			Log.d("BitmapMap", "bitmapfix: debug.memory: allocated: " + 
					df.format(new Double(Runtime.getRuntime().totalMemory()/1048576)) + "MB of " + 
					df.format(new Double(Runtime.getRuntime().maxMemory()/1048576)) + "MB ("+
					df.format(new Double(Runtime.getRuntime().freeMemory()/1048576)) + "MB free)"
					);
			Log.d("BitmapMap", "bitmapfix: nativeHeap:"+Debug.getNativeHeapAllocatedSize()+" nativeHeapFree:"+Debug.getNativeHeapFreeSize()+" nativeHeapSize:"+Debug.getNativeHeapSize());
			if(renderer!=null)
				Log.d("BitmapMap", "bitmapfix: debug. "+renderer.describeStatus());
		}
	}
	
}
