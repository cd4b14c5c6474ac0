/*
 * Routes two GLES20 calls that take an int offset either to the platform or to a bundled native
 * library. The choice is made once, in the static initializer. The library is loaded if present.
 * SDK level 9 or higher, or the Qnx flag, selects the platform calls; otherwise the library is
 * required, and class initialization fails without it.
 */
package se.pridatra.android.client.opengl;

import android.opengl.GLES20;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.util.device.DeviceInfo;

public class GLES20Fix {

    static {
        boolean available = false;
        try {
            System.loadLibrary("fix-GLES20");
            available = true;
        } catch (UnsatisfiedLinkError e) {
        }
        hasNativeFix = available;
        
        if (DeviceInfo.sdkAtLeast9 || Application.isQnx) {
        	useNativeFix = false;
        } else if (!available) {
        	// The exception surfaces as ExceptionInInitializerError on first use of the class, and
        	// later uses get NoClassDefFoundError.
        	throw new RuntimeException("Incompatible device detected. CPU info: " + DeviceInfo.getCpuInfo());
        } else {
        	useNativeFix = true;
        }
    }
	
	/**
	 * These fields have no initializers, so the values set in the static block above are not
	 * overwritten when the declarations are reached.
	 */
	private static boolean hasNativeFix;
	private static boolean useNativeFix;

    public static void vertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, int ptr) {
    	if (useNativeFix) {
    		glVertexAttribPointer(indx, size, type, normalized, stride, ptr);
    	} else {
    		GLES20.glVertexAttribPointer(indx, size, type, normalized, stride, ptr);
    	}
    }
    
    public static void drawElements(int mode, int count, int type, int offset) {
    	if (useNativeFix) {
    		glDrawElements(mode, count, type, offset);
    	} else {
    		GLES20.glDrawElements(mode, count, type, offset);
    	}
    }
    
    public static native void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, int ptr);
    public static native void glDrawElements(int mode, int count, int type, int offset);

}
