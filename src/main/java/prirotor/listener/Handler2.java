/*
 * Provides do-nothing file event callbacks for subclasses to override; by default no file is
 * supported.
 */
package prirotor.listener;

import java.io.IOException;

/**
 * File handler with empty default implementations.
 * 
 * 
 */
public class Handler2 {
	
    public void onStart() {}


    public boolean isSupported(String filename) {
        return false;
    }


    public byte[] loadBytes(String filename) {
        // By default callers get null here, not an empty array.
        return null;
    }

    
    public void onCreate(String filename) {}


    public void onSeek(String filename, int position) {}


    public void onWrite(String filename, byte writeUnshared, byte[] rdata) throws IOException {
    }


    public void onDelete(String filename) {}


    public void onStop() throws Exception {}

}
