/*
 * Wraps an Android Bitmap with a name for logging and a flag saying whether this wrapper may
 * recycle it. recycleIfOwned frees only an owned bitmap, while recycle frees whatever is held.
 * Both null the field, after which getWidth and getHeight throw. scaledCopy and forResource
 * produce owned bitmaps, whereas the one-argument constructor wraps an unowned bitmap under a
 * generated name.
 */
package se.pridatra.android.client.util;

import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicLong;

import se.pridatra.util.SpeedSample;

public class CachedBitmap extends SpeedSample {

	/**
	 * Shared by all instances. getAndIncrement yields tmp-0, tmp-1 and so on, even across threads.
	 */
	public static AtomicLong tempIdCounter = new AtomicLong(0);
	
	protected Bitmap bitmap;
	protected String name;
	protected boolean ownsBitmap;
	
	public CachedBitmap(Bitmap image, String name, boolean ownsBitmap) {
		this.bitmap = image;
		this.name = name;
		this.ownsBitmap = ownsBitmap;
	}
	
	public CachedBitmap(Bitmap image) {
		this.bitmap = image;
		this.name = "tmp-" + tempIdCounter.getAndIncrement();
		this.ownsBitmap = false;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public String getName() {
		return name;
	}
	
	public void recycleIfOwned() {
		if(this.ownsBitmap && this.bitmap!=null) {
			BitmapDebugger.unregisterBitmap(bitmap);
			bitmap.recycle();
			bitmap = null;
			this.ownsBitmap = false;
		}else if(ownsBitmap){
			this.ownsBitmap = false;
		}
	}
	
	public void recycle() {
		if(bitmap!=null){
			BitmapDebugger.unregisterBitmap(bitmap);
			bitmap.recycle();
			bitmap = null;
			this.ownsBitmap = false;
		}
	}

	public static CachedBitmap forResource(int resourceId){
		return new ResourceBitmap(resourceId);
	}

	public void setOwnsBitmap(boolean ownsBitmap) {
		this.ownsBitmap = ownsBitmap;
	}
	
	public CachedBitmap scaledCopy(int newSizeX, int newSizeY, boolean smooth) {
		// Calling getBitmap makes a ResourceBitmap decode first. The source is left untouched, and
		// the copy, named like tmp-3-64x32, is owned.
		Bitmap destination = Bitmap.createScaledBitmap(getBitmap(), newSizeX, newSizeY, smooth);
		String copyName = getName() + "-" + newSizeX + "x" + newSizeY;
		BitmapDebugger.registerBitmap(destination, copyName);
		return new CachedBitmap(destination, copyName, true);
	}
	
	@Override
	public String toString() {
		// Gives, for example, "tmp-3 recycled!" or "R.ff null!".
		return getName() + (getBitmap()==null?" null!":"") + ((getBitmap()!=null && getBitmap().isRecycled())?" recycled!":""); 
	}

	@Override
	public int getHeight() {
		// Both throw if the bitmap has been recycled to null.
		return getBitmap().getHeight();
	}

	@Override
	public int getWidth() {
		return getBitmap().getWidth();
	}
	
}
