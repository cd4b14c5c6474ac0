/*
 * Allocates direct buffers in the platform's byte order so that OpenGL can read vertex and index
 * data from them. The float and short variants take element counts and convert them to bytes.
 */
package se.pridatra.android.client.opengl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class BufferUtil {
	
	public static ByteBuffer allocateByteBuffer(int size) {
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(size);
		byteBuffer.order(ByteOrder.nativeOrder());
		return byteBuffer;
	}
	
	public static FloatBuffer allocateFloatBuffer(int size) {
		// Four bytes per float; for example, 3 floats need 12 bytes.
		return allocateByteBuffer(size * 4).asFloatBuffer();
	}
	
	public static ShortBuffer allocateShortBuffer(int size) {
		// Two bytes per short; for example, 6 indices need 12 bytes.
		return allocateByteBuffer(size * 2).asShortBuffer();
	}
	
}
