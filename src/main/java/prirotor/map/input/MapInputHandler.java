package prirotor.map.input;

import android.view.KeyEvent;
import android.view.MotionEvent;

import prirotor.map.draw.Renderer;

/**
 * MapInputHandler processes all onscreen and hardware key events for the map screen.
 */
public interface MapInputHandler {

    /**
     * Sets the renderer to use when drawing onscreen graphics.
     *
     * @param renderer Renderer to use
     */
    public void setRenderer(Renderer renderer);

    /**
     * Enables or disables processing of input on the screen.
     *
     * @param allow True to enable processing, false otherwise
     */
    public void setEnabled(boolean allow);

    /**
     * Checks if input processing is enabled or disabled on the screen.
     *
     * @return True if enabled, false otherwise.
     */
    public boolean isEnabled();

    /**
     * Processes multiple key events.
     *
     * @param keyCode Key code that was pressed
     * @return True if the key was acknowledged, false otherwise.
     */
    boolean onKeyMultiple(int keyCode, int count, KeyEvent event);

    /**
     * Processes key presses.
     *
     * @param keyCode Key code that was pressed
     * @return True if the key was acknowledged, false otherwise.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event);

    /**
     * Processes pointer/touch-input.
     *
     * @param event The touch event
     * @return True if the event was acknowledged and processed, false otherwise
     */
    public boolean onTouchEvent(MotionEvent event);

    /**
     * Returns if this input handler should be used exclusively and if the input has been handled or not.
     *
     * @return True if this input handler exclusively should handle input, false otherwise.
     */
    public boolean isActive();

    /**
     * Returns true when the release was handled.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event);

    /**
     * Returns true when the trackball event was handled.
     */
    public boolean onTrackball(MotionEvent event);

    /**
     * Returns true when the long press was handled.
     */
    public boolean onKeyLongPress(int keyCode, KeyEvent event);

    /**
     * Returns true when the shortcut was handled.
     */
    public boolean onKeyShortcut(int keyCode, KeyEvent event);
}
