/*
 * Passes Android view callbacks to the MapInputHandler objects in the inherited listeners vector,
 * starting from the last element; the first handler that returns true consumes the event and stops
 * the search. Key up, key down and dispatchTouch go to onKeyLongPress, onKeyShortcut and
 * onTrackball. onKey picks onKeyDown, onKeyUp or onKeyMultiple by the event action. Focus changes
 * set every handler's enabled flag, and a long click is consumed when any handler is active.
 */
package prirotor.map;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import prirotor.map.input.MapInputHandler;

/**************************************************************************
 * Distributes key, click, focus and touch events to listeners
 *************************************************************************/

public final class TouchDispatcher extends MapView2 implements View.OnClickListener,
	View.OnFocusChangeListener, View.OnKeyListener, View.OnLongClickListener, View.OnTouchListener {
	
	public final boolean dispatchKeyUp(int keyCode, KeyEvent e) {
		int n = listeners.size();
		
		// Handlers later in the vector see the event first, so they can keep it from earlier ones.
		for(int i = n-1; i >= 0; --i) {
			if(((MapInputHandler)listeners.elementAt(i)).onKeyLongPress(keyCode, e)) {
				return true;
			}
		}
		
		return false;
	}
	
	public final boolean dispatchKeyDown(int keyCode, KeyEvent e) {
		int n = listeners.size();
		
		for(int i = n-1; i >= 0; --i) {
			if(((MapInputHandler)listeners.elementAt(i)).onKeyShortcut(keyCode, e)) {
				return true;
			}
		}
		
		return false;
	}
	
	public final boolean dispatchTouch(MotionEvent e) {
		int n = listeners.size();
		
		for(int i = n-1; i >= 0; --i) {
			if(((MapInputHandler)listeners.elementAt(i)).onTrackball(e)) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public final void onClick(View v) {
		int n = listeners.size();
		
		// Stops at the last handler that reports itself enabled, and calls no other handler
		// method.
		for(int i = n-1; i >= 0; --i) {
			if(((MapInputHandler)listeners.elementAt(i)).isEnabled()) {
				return;
			}
		}
	}

	@Override
	public final boolean onLongClick(View v) {
		int n = listeners.size();
		
		for(int i = n-1; i >= 0; --i) {
			if(((MapInputHandler)listeners.elementAt(i)).isActive()) {
				return true;
			}
		}

		return false;
	}
	
	@Override
	public final void onFocusChange(View v, boolean hasFocus) {
		int n = listeners.size();
		
		// Every handler is updated; there is no early exit.
		for(int i = n-1; i >= 0; --i) {
			((MapInputHandler)listeners.elementAt(i)).setEnabled(hasFocus);
		}
	}
	
	@Override
	public final boolean onTouch(View v, MotionEvent e) {
		int n = listeners.size();

		for(int i = n-1; i >= 0; --i) {
			if(((MapInputHandler)listeners.elementAt(i)).onTouchEvent(e)) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public final boolean onKey(View v, int keyCode, KeyEvent e) {
		int n = listeners.size();
		
		for(int i = n-1; i >= 0; --i) {
			MapInputHandler mih = (MapInputHandler)listeners.elementAt(i);

			// Events with any other action reach no handler, so the method returns false.
			if(e.getAction() == KeyEvent.ACTION_DOWN) {
				if(mih.onKeyDown(keyCode, e)) {
					return true;
				}
				
			} else if(e.getAction() == KeyEvent.ACTION_UP) {
				if(mih.onKeyUp(keyCode, e)) {
					return true;
				}
				
			} else if(e.getAction() == KeyEvent.ACTION_MULTIPLE) {
				if(mih.onKeyMultiple(keyCode, e.getRepeatCount(), e)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * The override makes the package-private stop method public and final, and keeps the inherited
	 * shutdown and join.
	 */
	@Override
	public final void stopRenderThread() {
		super.stopRenderThread();
	}
}
