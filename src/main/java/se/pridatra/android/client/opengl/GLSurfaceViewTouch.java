/*
 * An OpenGL ES 2.0 surface that sends touch events to the current GLEngine, keeps the zoom buttons
 * enabled or disabled to match the zoom limits, and passes pause and resume to the engine. The
 * constructor sets up the context version, config chooser and renderer. setEngine must be called
 * before the first touch, and it also gives the engine to the renderer host.
 */
package se.pridatra.android.client.opengl;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import org.microemu.android.se.pridatra.lp.A1Navi.R;
import se.pridatra.android.client.opengl.renderer.EglConfigChooser;
import se.pridatra.android.client.opengl.renderer.GL2Renderer;
import se.pridatra.android.client.opengl.renderer.RendererHost;

public class GLSurfaceViewTouch extends GLSurfaceView {
	
	private GLEngine engine;
	private Handler handler;
	private RendererHost renderer;
	
	private float startX = 0.0f;
	private float startY = 0.0f;
		
	public GLSurfaceViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray typedArray = this.getContext().obtainStyledAttributes(attrs, R.styleable.GLSurfaceViewTouch);
		// Reads the first attribute of the styleable, defaulting to true, and passes it to the
		// config chooser as the alpha request.
		boolean getAlpha = typedArray.getBoolean(0, true);
		typedArray.recycle();
		
		if (!isInEditMode()) {
			int glESVersion = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE))
					.getDeviceConfigurationInfo().reqGlEsVersion;
		}
		
		// GLSurfaceView requires the client version and config chooser to be set before
		// setRenderer.
		setEGLContextClientVersion(2);

		EglConfigChooser configChooser = new EglConfigChooser(5, 6, 5, 16, getAlpha);
		setEGLConfigChooser(configChooser);
		renderer = new GL2Renderer(configChooser.getConfig());
		setRenderer((GL2Renderer)renderer);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The engine must already be set, or this throws NullPointerException; the event is always
		// consumed.
		engine.onTouch(event);
		updateZoomButtons();
		
		return true;
	}
	
	/**
	 * At or above max only zoom in is disabled; at or below min only zoom out is disabled. Both
	 * are enabled again only between the limits, so hitting one limit leaves the other button as
	 * it was.
	 */
	private boolean updateZoomButtons() {
		if (engine instanceof NavigationGLEngine) {
			NavigationGLEngine navEngine = (NavigationGLEngine)engine;
			
			if (navEngine.getZoomTarget() >= navEngine.maxScale) {
				((Activity)engine.context).findViewById(R.id.zoom_in_button).setEnabled(false);
				return false;
			} else if (navEngine.getZoomTarget() <= navEngine.minScale) {
				((Activity)engine.context).findViewById(R.id.zoom_out_button).setEnabled(false);
				return false;
			} else {
				((Activity)engine.context).findViewById(R.id.zoom_out_button).setEnabled(true);
				((Activity)engine.context).findViewById(R.id.zoom_in_button).setEnabled(true);
				return true;
			}
		}
		return false;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public void setEngine(GLEngine engine) {
		// Setting the same engine again does nothing. The old engine is paused before the new one
		// resumes, and the renderer switches after the resume.
		if (engine != this.engine) {
			if (this.engine != null) {
				this.engine.pause();
			}
			this.engine = engine;
			this.engine.resume();
			renderer.setRenderer(engine);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// A null check is needed because pause can come before any engine is set.
		if (engine != null) {
			engine.pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (engine != null) {
			engine.resume();
		}
	}
}
