package se.pridatra.android.client.util;

import java.util.HashMap;

/**
 * Maps int ids to objects so they can be passed by id and taken back.
 */
public final class ObjectRegistry {
	public static String namespace = "se.pridatra.data";
	
	/**
	 * Holds each object until unregister takes it back.
	 */
	private static HashMap<Integer, Object> registry;
	private static int nextId = -1;
	
	static {
		registry = new HashMap<Integer, Object>();
	}
	
	public synchronized static int register(Object o) {

		// Ids start at 0 and increase: -1, then ++ gives 0.
		registry.put(++nextId, new RegistryEntry(o));
		return nextId;
	}
	
	/**
	 * Not synchronized, unlike register. Returns null for unknown ids.
	 */
	public static Object unregister(int i) {
		
		RegistryEntry e = (RegistryEntry) registry.remove(i);
		
		return e != null ? e.value : null;
	}
	
	private static class RegistryEntry {
		
		public final Object value;
		public final long timestamp;
		
		RegistryEntry(Object o) {
			value = o;
			timestamp = System.currentTimeMillis();
		}
	}
}
