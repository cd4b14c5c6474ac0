/*
 * Map tile whose image is a CachedBitmap. It can be read from a stream, built from the full tile
 * fields and image bytes, or wrapped around a decoded Bitmap with map code 1, tMin and tMax of -1,
 * and no bytes. Releasing it recycles the bitmap before the tile's own release.
 */
package se.pridatra.android.client.util;

import android.graphics.Bitmap;

import java.io.IOException;

import se.pridatra.model.MapTile;
import se.pridatra.request.DataReader;
import se.pridatra.util.Position;

public class BitmapItem extends MapTile {

	public BitmapItem(DataReader reader) throws IOException {
		super(reader);
	}

	public BitmapItem(int mapCode, int tileX, int tileY, int tileZ, int centerX, float pixelsPerLongitude, boolean valid, long tMin, long tMax, byte[] imageBytes) {
		super(mapCode, tileX, tileY,tileZ, centerX, pixelsPerLongitude, valid, tMin, tMax, imageBytes);
	}
	
	public BitmapItem(int tileX, int tileY, int tileZ, int centerX, float pixelsPerLongitude, boolean complete, Bitmap bitmap){
		super(1, tileX, tileY,tileZ, centerX, pixelsPerLongitude, complete, -1, -1, null);
		this.setImage(new CachedBitmap(bitmap));
	}
	
	public CachedBitmap getCachedBitmap() {
		return (CachedBitmap)image;
	}
	
	@Override
	public void release() {
		getCachedBitmap().recycle();
		super.release();
	}

	public String getKey() {
		return tileX+"."+tileY+"."+pixPerLon;
	}

	public static String keyOf(Position myPosition) {
		return myPosition.getX()+"."+myPosition.getY()+"."+myPosition.getDistance();
	}

}
