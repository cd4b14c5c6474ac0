/*
 * Loads a map on an AsyncTask. The background step opens the configuration and constructs a
 * GeoMap. The listener hears INIT, then CONFIGURING, then onLoaded, or else onError, through
 * progress updates and the post-execute callback on the UI thread.
 */
package prirotor.map;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.Hashtable;

import prirotor.config.BinaryConfig;
import prirotor.config.ConfigElement;
import prirotor.config.ConfigException;
import prirotor.config.ConfigException2;
import prirotor.config.ConfigNode;

public final class MapLoader2 {
	
	public interface MapLoadListener {	
		public void onInit();
		public void onError(Exception exception);
		public void onLoaded(GeoMap map);
		public void onConfiguring();
	}

	private static ConfigNode createConfig(String path, Hashtable<String, String> params) throws IOException, ConfigException2 {
		ConfigNode node;
		
		try {
			// A path that BinaryConfig.open rejects with a ConfigException is read as a
			// ConfigElement instead, and params are then not applied.
			BinaryConfig binaryConfig = BinaryConfig.open(path);
			
			if(params != null) {
				node = binaryConfig.withProperties(params);
			} else {
				node = binaryConfig;
			}
			
		} catch(ConfigException e) {
			node = new ConfigElement(path);
		}
		
		return node;
	}
	
	public static void loadMap(final String path, final Hashtable<String, String> params, final MapLoadListener listener) {
		new AsyncTask<String, Object, GeoMap>() {
			private GeoMap loadInBackground() {
				try {
					publishProgress("INIT");
					
					ConfigNode conf = createConfig(path, params);
					
					publishProgress("CONFIGURING");
					return new GeoMap(conf);
					
				} catch(Exception e) {
					// Any exception, including one from the GeoMap constructor, becomes an ERROR
					// update; the null result means onLoaded is not called.
					publishProgress("ERROR", e);
				}
				
				return null;
			}
		
			@Override
			protected final void onProgressUpdate(Object... values) {
				if(values[0].equals("INIT")) { 
					listener.onInit();
				} else if(values[0].equals("CONFIGURING")) {
					listener.onConfiguring();
				} else if(values[0].equals("ERROR")) {
					Exception e = (Exception)values[1];
					listener.onError(e);
				} 
			}
			
			@Override
			protected final GeoMap doInBackground(String... params) {
				return loadInBackground();
			}
		
			@Override
			protected final void onPostExecute(GeoMap result) {
				if(result != null) {
					listener.onLoaded(result);
				}
				
			}
			
		}.execute();
	}
	
}
