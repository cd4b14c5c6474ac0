/*
 * Builds an EGL attribute list up front. GLSurfaceView then calls chooseConfig, which counts the
 * matching configs, fetches them and keeps the first whose sizes fit exactly; getConfig returns
 * that choice afterwards.
 */
package se.pridatra.android.client.opengl.renderer;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses an OpenGL ES 2.0 window config with the asked colour and depth sizes, with or without
 * an 8-bit alpha channel. The config spec is built in the constructor; the config itself exists
 * once GLSurfaceView has called chooseConfig on the GL thread.
 */
public class EglConfigChooser implements GLSurfaceView.EGLConfigChooser {

	/**
	 * EGL's renderable-type bit for OpenGL ES 2.0, which EGL10 does not define.
	 */
	private static final int EGL_OPENGL_ES2_BIT = 4;

	private final int red;
	private final int green;
	private final int blue;
	private final int alpha;
	private final int depth;
	private final int[] configSpec;
	private EGLConfig config;

	public EglConfigChooser(int red, int green, int blue, int depth, boolean alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		// The alpha flag becomes a bit count, either 8 or 0.
		this.alpha = alpha ? 8 : 0;
		this.depth = depth;
		// EGL treats these sizes as minimums, so colours ask for at least 4 bits; the exact red,
		// green and blue sizes are enforced afterwards in pick.
		configSpec = new int[] {
				EGL10.EGL_RED_SIZE, 4,
				EGL10.EGL_GREEN_SIZE, 4,
				EGL10.EGL_BLUE_SIZE, 4,
				EGL10.EGL_ALPHA_SIZE, this.alpha,
				EGL10.EGL_DEPTH_SIZE, depth,
				EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
				EGL10.EGL_NONE };
	}

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		int[] count = new int[1];
		// The first call passes no array, only to learn how many configs match.
		egl.eglChooseConfig(display, configSpec, null, 0, count);
		if (count[0] <= 0) {
			throw new IllegalArgumentException("No OpenGL ES 2.0 config matches");
		}
		EGLConfig[] configs = new EGLConfig[count[0]];
		// The second call fills an array sized from that count.
		egl.eglChooseConfig(display, configSpec, configs, count[0], count);
		config = pick(egl, display, configs);
		return config;
	}

	/**
	 * The first config with exactly the asked colour sizes and at least the asked depth, else the
	 * first one offered.
	 */
	private EGLConfig pick(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
		for (EGLConfig c : configs) {
			if (c == null) {
				continue;
			}
			// An attribute that cannot be read counts as 0, so such a config passes only where the
			// asked size is 0, for example alpha without the flag.
			int d = attribute(egl, display, c, EGL10.EGL_DEPTH_SIZE);
			if (d < depth) {
				continue;
			}
			if (attribute(egl, display, c, EGL10.EGL_RED_SIZE) == red
					&& attribute(egl, display, c, EGL10.EGL_GREEN_SIZE) == green
					&& attribute(egl, display, c, EGL10.EGL_BLUE_SIZE) == blue
					&& attribute(egl, display, c, EGL10.EGL_ALPHA_SIZE) == alpha) {
				return c;
			}
		}
		// Falls back to the first config, which meets the spec's minimums but may have other
		// colour sizes.
		return configs[0];
	}

	private int attribute(EGL10 egl, EGLDisplay display, EGLConfig c, int attribute) {
		int[] value = new int[1];
		return egl.eglGetConfigAttrib(display, c, attribute, value) ? value[0] : 0;
	}

	/**
	 * @return the chosen config, or null before GLSurfaceView has chosen one
	 */
	public EGLConfig getConfig() {
		return config;
	}
}
