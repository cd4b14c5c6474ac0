package se.pridatra.android.client.util;

import android.os.Bundle;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

import se.pridatra.nav.loader.RouteProvider;
import se.pridatra.request.DataReader;
import se.pridatra.request.DataWriter;
import se.pridatra.support.Services;

/**
 * Contains utility methods related to the Bundle class, mainly for handling streamable objects.
 * @see RouteProvider
 */
public class BundleUtils {

	/**
	 * @see Bundle#putByteArray(String, byte[])
	 * @param key
	 * @param streamable
	 * @throws IOException 
	 */
	public static void putStreamable(Bundle resources, String key, RouteProvider streamable) throws IOException {
		DataWriter writer = new DataWriter();
		// A null object is stored as an empty byte array, not skipped, so the key still exists.
		if(streamable!=null) streamable.visit(writer);
		resources.putByteArray(key, writer.toByteArray());
	}
	
	/**
	 * @see Bundle#getByteArray(String)
	 * @param resources
	 * @param key
	 * @param cls Must implement RouteProvider
	 * @return
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getStreamable(Bundle resources, String key, Class<T> cls) throws IOException {
		byte[] array = resources.getByteArray(key);
		// Null is returned only for a missing key; an empty array is still passed to read.
		if (array==null)
			return null;
		DataReader reader = new DataReader(array,false);
		try {
			// The class needs a public no-argument constructor; otherwise the logged instantiation
			// failure returns null.
			return (T)(((RouteProvider)cls.newInstance()).read(reader));
		} catch (InstantiationException e) {
			Services.logger.debug("Failed to clone from stream for "+cls.getName(), e);
		} catch (IllegalAccessException e) {
			Services.logger.debug("Failed to clone from stream for "+cls.getName(), e);
		}
		return null;
	}

	/**
	 * Injects an array of streamable objects into the given Bundle. 
	 * To retrieve the data, use @see getStreamableArray.
	 * @param resources
	 * @param key
	 * @param streamables
	 * @throws IOException
	 */
	public static void putStreamableArray(Bundle resources, String key, RouteProvider[] streamables) throws IOException {
		// Elements are stored under key plus index, for example "r0" and "r1"; a null or empty
		// array stores nothing.
		if(streamables!=null && streamables.length>0)
			for(int i = 0; i < streamables.length; i++)
				BundleUtils.putStreamable(resources, key+i, streamables[i]);
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T[] getStreamableArray(Bundle resources, String key, Class<T> cls) throws IOException {
		T streamable;
		Vector vector = new Vector();
		// Reads "key0", "key1" and so on until the first missing key, so a gap truncates the
		// result.
		for(int i = 0; (streamable = BundleUtils.getStreamable(resources, key+i, cls))!=null; i++ )
			vector.add(streamable);
		// Returns null instead of an empty array when nothing was stored.
		T[] array = null;
		if(vector.size()>0) {
			array = (T[])Array.newInstance(cls, vector.size());
			for (int i = 0, l = vector.size(); i < l; i++)
				array[i] = (T) vector.get(i);
		}
		return array;
	}

}
