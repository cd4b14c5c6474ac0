package prirotor.map;

import com.mivalor.debug.Logger;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import prirotor.config.LoadListener;
import prirotor.map.cache.ImageResampler;
import prirotor.map.draw.ImageBuffer;
import prirotor.map.draw.Renderer;

/**
 * Background thread that renders the map into a render target, copies it into a back buffer and
 * asks the listener to repaint.
 */
public final class MapRenderThread extends Thread implements LoadListener
{
    private final Object vectorLock = new Object();

    private final Vector listeners = new Vector();                        // Vector<LoadListener>
    private final Vector pendingEvents = new Vector();                    // Vector<LoadListener>

    private ImageBuffer renderTarget = null;   // Buffer the layers are rendered into
    /**
     * Compared against the clock to decide whether a wait for layers may be cut short.
     */
    private long lastRenderTime = 0;               // The time the back buffer was last completed, or 0

    private final Object bufferLock = new Object();  // Guards the back buffer and the snapshot
    private ImageBuffer backBuffer = null;     // Completed rendering buffer

    private final Object stateLock = new Object();  // Guards the render state flags
    private boolean running = true;               // False once shutdown has been requested
    private boolean busy = false;                 // If true, don't start a new render run
    private boolean switched = false;              // Result of the last layer drawing onto a canvas

    private boolean updated = false;                     // Result of the last deferred layer drawing
    private boolean paused = false;               // Passed on to the deferred layer drawing

    private final GeoMap mapModel;                               // The map to render
    private final GeoMap snapshot;                                  // State of the map when the back buffer was rendered
    private final LoadListener listener;             // Receives the component repaint requests

    private final LayerRenderer eventDispatcher;                            // Delegates the rendering

    MapRenderThread(GeoMap map, LoadListener listener)
    {
        this.mapModel = map;
        this.snapshot = new GeoMap(mapModel);

        this.listener = listener;

        renderTarget = ImageBuffer.create(map.getWidth(), map.getHeight());
        backBuffer = ImageBuffer.create(map.getWidth(), map.getHeight());

        eventDispatcher = new LayerRenderer(this);
    }
    
    /**
     * Turns a shutdown request into InterruptedException so the run loop leaves at the next check.
     */
    private void checkInterrupted()
    throws InterruptedException
    {
        synchronized (stateLock) {
            if (running == false) {
                throw new InterruptedException();
            }
        }
    }

    public final void run()
    {
        // Enter thread
        while (true)
        {
            try {
                // Check that the rendering thread has not been terminated...
                checkInterrupted();

                // Ensure that all layers are ready
                if (eventDispatcher.allLayersReady(mapModel) == false) {
                    // While layers are still loading, polls every 100 ms, but only holds off
                    // rendering while the last finished render is under one second old; an older
                    // frame is redrawn with whatever is ready.
                    while (eventDispatcher.allLayersReady(mapModel) == false) {
                        synchronized (stateLock)
                        {
                            stateLock.wait(100);
                            busy = ((System.currentTimeMillis() - lastRenderTime) < 1000);
                            if (!busy) {
                                break;                              // Last render is more than a second old
                            }
                        }
                    }
                } else {
                    synchronized (stateLock)
                    {
                        // Waits until signalReady or an onLoaded ending ticket clears busy; idle
                        // listeners are notified on a separate thread so their callbacks run
                        // without stateLock held.
                        while (busy)
                        {
                            final Vector listeners = snapshotVector(pendingEvents);

                            // Notify idle listeners
                            if (listeners.isEmpty() == false) {
                                new Thread() {
                                    public void run() {
                                        for (int i = 0; i < listeners.size(); i++) {
                                            try {
                                                if (isRunning()) {
                                                    ((LoadListener)listeners.elementAt(i)).onLoaded("Idle Event", null, null, null);
                                                }
                                            } catch (Throwable t) {
                                                // Ignore
                                            }
                                        }
                                    }
                                }.start();
                            }
                            
                            stateLock.wait();
                        }
                        
                        // Marks a render run as in progress so the next pass waits for the next
                        // ready signal.
                        busy = true;
                    }
                }

                // Ensure up-to-date buffer sizes
                synchronized (bufferLock) {
                    // Buffers follow the map size; the old image is recycled before it is
                    // replaced.
                    if (backBuffer.getWidth() != mapModel.getWidth() || backBuffer.getHeight() != mapModel.getHeight()) {
                        backBuffer.recycle();
                        backBuffer = ImageBuffer.create(mapModel.getWidth(), mapModel.getHeight());
                    }

                    if (renderTarget.getWidth() != mapModel.getWidth() || renderTarget.getHeight() != mapModel.getHeight()) {
                        renderTarget.recycle();
                        renderTarget = ImageBuffer.create(mapModel.getWidth(), mapModel.getHeight());
                    }
                }

                // Copy map ad-hoc state
                GeoMap renderModel = new GeoMap(mapModel);
                mapModel.copyFrom(renderModel);

                // Clear the render target with the background colour
                int background = renderModel.getBackgroundColor();
                Renderer renderTargetRenderer = renderTarget.newRenderer();
                renderTargetRenderer.setColor(background);
                renderTargetRenderer.fillRect(0, 0, renderTarget.getWidth(), renderTarget.getHeight());

                this.checkInterrupted();

                // Inform listeners before the callbacks are delegated back to their layers
                notifyListeners("MapRenderThread before update event id", renderTargetRenderer, renderModel);

                // The paused flag is read under stateLock and passed to the deferred layer
                // drawing.
                updated = eventDispatcher.drawDeferredLayers(renderModel, renderTargetRenderer, isPaused());

                this.checkInterrupted();
                
                // Inform listeners that the buffer is about to be copied into the back double buffer
                notifyListeners("MapRenderThread before buffer switch event id", renderTargetRenderer, renderModel);
                
                // Copy the rendering to the back buffer
                synchronized (bufferLock) {
                    // Copy and snapshot update share bufferLock with copyBackBufferTo and
                    // renderLiveTo, so painting never sees a half-copied buffer or a snapshot that
                    // does not match it.
                    Renderer backBufferRenderer = backBuffer.newRenderer();
                    backBufferRenderer.drawImage(renderTarget, 0, 0, 20);
                    
                    renderModel.copyFrom(snapshot);
                    lastRenderTime = System.currentTimeMillis();
                }

                // Inform the target component that it must repaint
                requestRepaint();
            } catch (InterruptedException ex) {
                // Raised only by checkInterrupted after shutdown; leaving the loop releases both
                // buffers below.
                break;
            } catch (Throwable ex) {
                // Any other failure is logged and the loop renders again, so one bad layer does
                // not stop the thread.
                Logger.get("prirotor.map.MapRenderThread").error("MapRenderThread run", ex);
                // Continue thread
            }
        } // End thread

        // Clear resources
        if (renderTarget != null) renderTarget.recycle();
        if (backBuffer != null) backBuffer.recycle();
    }

    private void notifyListeners(Object id, Renderer canvas, GeoMap model)
    {
        // Iterates over a copy, so listeners may be added or removed during callbacks.
        Vector listeners = snapshotVector(this.listeners);

        if (listeners.isEmpty()) {
            return;
        }
        
        Enumeration listenersEnumeration = listeners.elements();

        try {
            while (listenersEnumeration.hasMoreElements())
            {
                try {
                    LoadListener layer = (LoadListener)listenersEnumeration.nextElement();

                    // Skip once shut down
                    if (isRunning()) {
                        layer.onLoaded(id, this, canvas, model);
                    }
                } catch (Throwable t) {
                    // Ignore; notify the other layers
                }
            }
        } catch (NoSuchElementException ex) {
            return;
        }
    }

    /**
     * Copies under vectorLock; an empty source gives a new empty Vector, never the source itself.
     */
    private Vector snapshotVector(Vector vector)
    {
        Vector snapshot;
        synchronized (vectorLock)
        {
            snapshot = new Vector();
            if (vector.size() == 0) {
                return snapshot;
            }

            // Make a vector copy
            for (int i = 0; i < vector.size(); i++) {
                snapshot.addElement(vector.elementAt(i));
            }
        }

        return snapshot;
    }

    /**
     * Clears busy and wakes the render loop so the next run can start.
     */
    final void signalReady()
    {
        synchronized (stateLock)
        {
            busy = false;
            stateLock.notifyAll();
        }
    }

    /**
     * Paints the last finished frame and draws the top layers in the snapshot's area, so they
     * match the buffered image.
     */
    public final void copyBackBufferTo(Renderer canvas)
    {
        synchronized (bufferLock)
        {
            canvas.drawImage(backBuffer, 0, 0, 20);
            switched = eventDispatcher.drawLayers(snapshot, canvas);
        }

        notifyListeners("MapRenderThread after buffer switch event id", canvas, snapshot);        
    }

    public final void renderLiveTo(Renderer canvas)
    {
        synchronized (bufferLock)
        {
            // Render the top layers live and the map back buffer resampled

            int[] mapCenter = new int[2];
            mapModel.projectToPixels(snapshot.getCenterX(), 
                                     snapshot.getCenterY(), 
                                     mapCenter);

            // Draw the map snapshot resampled...
            if (snapshot.getGeoHeight() != mapModel.getGeoHeight()) {
                // Resample the snapshot image buffer
                double mapHeight = mapModel.getGeoHeight();
                double snapHeight = snapshot.getGeoHeight();

                // Heights are truncated to int for the resampler; for example 2.5 and 3.1 would
                // become 2 and 3, so scaling to 2500 and 3100 keeps the ratio.
                if (mapHeight < 10 || snapHeight < 10) {
                    // Scale small heights up to keep precision in the integer conversion
                    mapHeight *= 1000; 
                    snapHeight *= 1000; 
                }

                ImageResampler.resample(backBuffer, canvas,
                                        mapCenter[0], 
                                        mapCenter[1], 
                                        (int)mapHeight,
                                        (int)snapHeight,
                                        mapModel.getBackgroundColor());
            } else {
                // No need to resample the snapshot image buffer
                ImageResampler.drawCentered(backBuffer, canvas,
                                            mapCenter[0], mapCenter[1], 
                                            mapModel.getBackgroundColor());
            }

            // Draw the top-layers in the map's own, live, area
            switched = eventDispatcher.drawLayers(mapModel, canvas);
        }

        // Inform listeners that we are done double-buffering
        notifyListeners("MapRenderThread after buffer switch event id", canvas, mapModel);
    }
    
    /**
     * The thread releases its own buffers after its loop ends, so callers must not recycle them.
     */
    public final void shutdown()
    {
        // Only signal interruption; the render thread releases its own resources.
        
        synchronized (stateLock)
        {
            running = false;
            interrupt();
        }
    }
    
    public final void onLoaded(Object id, Object source, Object data, Object ticket)
    {
        // A missing ticket or Boolean.TRUE ends the current wait
        boolean end = ((ticket == null) || ((ticket instanceof Boolean) && ((Boolean)ticket).booleanValue()));

        if (end) {
            synchronized (stateLock)
            {
                busy = false;
                stateLock.notifyAll();
            }
            return;
        }
        
        requestRepaint();
    }
    
    private boolean isPaused()
    {
        boolean paused;
        synchronized (stateLock)
        {
            paused = this.paused;
        }
        
        return paused;
    }

    private void requestRepaint()
    {
        try {
            if (isRunning()) {
                // Listener failures are swallowed so the render thread keeps running.
                listener.onLoaded("Component Repaint Request", listener, null, null);
            }
        } catch (Throwable t) {
            // Ignore
        }
    }
    
    final boolean isRunning()
    {
        boolean running;
        synchronized (stateLock) {
            running = this.running;
        }
        
        return running;
    }

    public final void onFailed(Object id, Object source, Object data, String message)
    {
    }
}
