/*
 * Runs the frame loop for an OpenGL scene and supplies static helpers for labels, billboards and
 * projection. Each draw call works under lock. It drains the Callable queue that other threads
 * fill through enqueue, updates the root and GUI scene groups, copies the camera's view and
 * projection matrices into static arrays, renders both groups and frees discarded textures. It
 * then sleeps toward a 33 ms frame and keeps the measured time as the next update's delta.
 * projectToScreen and unprojectPoint read the cached matrices, so they see the camera as of the
 * last draw, and longitude scaling uses a static cosine set by setAngle or updatePosition.
 */
package se.pridatra.android.client.opengl;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLU;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.microedition.khronos.opengles.GL10;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.config.AppConfig;
import se.pridatra.android.client.opengl.math.Vector3;
import se.pridatra.android.client.opengl.scene.BillboardQuad;
import se.pridatra.android.client.opengl.scene.MapObject;
import se.pridatra.android.client.opengl.scene.Spatial;
import se.pridatra.android.client.opengl.scene.SpatialGroup;
import se.pridatra.android.client.opengl.renderer.GL2Renderer;
import se.pridatra.android.client.opengl.renderer.RendererHost;
import se.pridatra.android.client.util.BitmapDebugger;
import se.pridatra.android.client.util.CachedBitmap;
import se.pridatra.core.ColorPalette;
import se.pridatra.support.Services;
import se.pridatra.model.Waypoint;

public class GLEngine {
    protected Camera2 camera = new Camera2();
    protected SpatialGroup rootNode = new SpatialGroup("rootNode");
    protected SpatialGroup guiNode = new SpatialGroup("guiNode");
    /**
     * draw holds this monitor across the whole update, render and texture cleanup, so code that
     * synchronizes on it cannot run in the middle of a frame.
     */
    protected Object lock = new Object();
    /**
     * Countdown of frames to the next debug report. While it is below 1 in debug builds, the
     * current frame is profiled and the statistics are logged, after which it restarts at 40.
     */
    private int framesUntilReport = 0;
    private int longestFrame = 0;
    private float frameTime = 0;
    private float longestUpdate = 0;
    private long lastUpdateTime = 0;
    public long frameStartTime = 0;
    /**
     * Previous frame's duration in seconds, handed to update; it is 0 on the first frame because
     * no frame has been timed yet.
     */
    private float deltaSeconds;
    private boolean lowPriority = false;
    protected boolean paused = false;
    private int frameTimeSum;
    public StringBuilder profileLog = new StringBuilder(300);
    public boolean profiling = false;
    public boolean debugMode;

    public static float uiScale = (float) 0.15;

    /**
     * Both stay -1 until setSize runs.
     */
    protected int width = -1;
    protected int height = -1;
    /**
     * Static, so the constructor and setContext overwrite one value shared by every engine. The
     * static bitmap and billboard builders read whichever context was set last and need it
     * non-null.
     */
    public static Context context = null;
    public TextureManager timer = new TextureManager();
    protected ArrayList<Callable> callables = new ArrayList<Callable>();

    /**
     * Integer division gives 33 ms, so a frame that finishes early is padded to 33 ms, about 30
     * frames per second.
     */
    private int targetFrameMillis = 1000 / 30;


    public GLEngine(Context context) {
        this.context = context;
    }

    public void start3() {
        setVisible(false);
    }

    public void resetUpdateTime() {
        lastUpdateTime = System.currentTimeMillis();
    }

    // callables queued from other threads are run at the start of the next update
    private Callable[] callableSnapshot = new Callable[20];
    /**
     * Size of the latest snapshot; maxPendingCount keeps the largest seen since construction.
     */
    int pendingCount = 0;
    int maxPendingCount = 0;

    /**
     * Called by draw inside lock; queued work runs first so the scene updates below already see
     * its effects in the same frame.
     */
    public void update(float tpf) {
        lastUpdateTime = System.currentTimeMillis();

        // take a snapshot of the queue and clear it
        synchronized (callables) {
            pendingCount = callables.size(); 
            // toArray fills the reused 20-slot array when the queue fits and sets the slot after
            // the last element to null, which is why the loop below stops at the first null. With
            // three callables, slots 0 to 2 run and slot 3 is null, so stale entries further on
            // are never reached. More than 20 queued makes toArray allocate a larger array, which
            // then becomes the reused one.
            callableSnapshot = callables.toArray(callableSnapshot);
            callables.clear();
        }

        if (pendingCount > maxPendingCount) {
            maxPendingCount = pendingCount;
        }

        if (callableSnapshot != null) {
            for (Callable callable : callableSnapshot) {
                if (callable == null) {
                    break;
                }
                // A callable that throws is logged and skipped; the rest of the snapshot still
                // runs in order.
                try {
                    callable.call();
                } catch (Exception e) {
                    Log.w("GLEngine", "Failed to execute callable", e);
                }
            }
        }

        rootNode.update(tpf);
        guiNode.update(tpf);
    }

    /**
     * Static and shared: draw refreshes them every frame and the static projection helpers read
     * them, so they hold the matrices of whichever engine drew last.
     */
    private static float[] modelMatrix = new float[16];

    private static float[] projectionMatrix = new float[16];


    /**
     * One frame: choose whether to profile, run the locked update, render and cleanup, then pace
     * the frame and keep debug statistics outside the lock. The sleep happens after the lock is
     * released, so threads waiting on lock can proceed during it.
     */
    public void draw(RendererHost rendererHost, GL10 gl) {
        if (paused) {
            return;
        }
        frameStartTime = System.currentTimeMillis();
        if (AppConfig.debug && framesUntilReport < 1) {
            profiling = true;
        } else {
            profiling = false;
        }


        synchronized (lock) {
            // In normal mode the priority is (10 + 1) * 0.5 = 5.5, truncated to 5, the middle of
            // Java's range; low-priority mode drops the drawing thread to 1.
            if (lowPriority) {
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            } else {
                Thread.currentThread().setPriority((int) ((Thread.MAX_PRIORITY + Thread.MIN_PRIORITY) * 0.5f));
            }

            if (profiling) {
                profileLog.append("b.update ").append(System.currentTimeMillis() - frameStartTime).append(" ");
            }

            update(deltaSeconds);

            if (profiling) {
                profileLog.append("a.update ").append(System.currentTimeMillis() - frameStartTime).append(" ");
            }

            // Texture cleanup runs both before and after rendering, so textures discarded by
            // callables and updates, and those discarded while rendering, are each freed within
            // this frame.
            timer.deleteDiscardedTextures();

            // Taken after update so camera changes from queued callables already apply to this
            // frame; storing into the static arrays is what makes the projection helpers match the
            // frame just drawn.
            modelMatrix = camera.computeViewMatrix(modelMatrix);
            projectionMatrix = camera.getProjectionMatrix(projectionMatrix);

            if (profiling) {
                profileLog.append("b.draw ").append(System.currentTimeMillis() - frameStartTime).append(" ");
            }

            rootNode.render(rendererHost);

            if (profiling) {
                profileLog.append("a.root ").append(System.currentTimeMillis() - frameStartTime).append(" ");
            }

            guiNode.render(rendererHost);

            if (profiling) {
                profileLog.append("a.drawgui ").append(System.currentTimeMillis() - frameStartTime).append(" ");
            }

            // Only reported through the logger; a GL error does not stop the frame.
            int error = GLES20.glGetError();
            if (error != GLES20.GL_NO_ERROR) {
                Services.logger.error("GL draw Load Error: " + GLU.gluErrorString(error));
            }

            timer.deleteDiscardedTextures();


            if (profiling) {
                profileLog.append("a.cleanup").append(System.currentTimeMillis() - frameStartTime).append(" ");
            }

        }


        // Measured from the lastUpdateTime set at the start of update, so it covers update, render
        // and cleanup but not the previous sleep.
        frameTime = (int) (System.currentTimeMillis() - lastUpdateTime);

        // With 12 ms of work the thread sleeps 21 ms and frameTime becomes 33, giving a delta of
        // 0.033 s. A 50 ms frame does not sleep and yields 0.05 s. An interrupted sleep is ignored
        // and still counts as 33 ms.
        if (frameTime < targetFrameMillis) {
            try {
                Thread.sleep((long) (targetFrameMillis - frameTime));
            } catch (InterruptedException e) {
            }

            frameTime = targetFrameMillis;
        }

        // this used as deltaSeconds the next time around, and we're using seconds as our timing base
        deltaSeconds = frameTime / 1000.0f;

        // Debug statistics accumulate over the countdown window and are cleared after each report.
        if (AppConfig.debug) {
            if (frameTime > longestUpdate) {
                longestUpdate = frameTime;
                longestFrame = framesUntilReport;
            }
            frameTimeSum += frameTime;

            if (framesUntilReport < 1) {
                Log.d("GLEngine",
                        "Average GL draw time/fps : " + frameTimeSum / 41 + "ms longest update: " + longestUpdate
                                + "ms longestFrame " + longestFrame);
                Log.d("GLEngine", profileLog.toString());

                profileLog.delete(0, profileLog.length() - 1);

                framesUntilReport = 40;
                frameTimeSum = 0;
                longestUpdate = 0;
            } else {
                // variable means 40 frames until report
                framesUntilReport--;
            }
        }


    }

    /**
     * Static scratch outputs for GLU that every projection call overwrites, so results are copied
     * into a Vector3 before returning.
     */
    private static float[] winCoords = new float[]{0, 0, 0, 0};
    private static float[] winCoordsFar = new float[]{0, 0, 0, 0};

    /**
     * Texture widths the label builder can round up to, from 2 to 1024.
     */
    private static final int[] powersOfTwo = new int[]{2, 4, 8, 16, 32, 64, 128, 256, 512, 1024};

    /**
     * Unpacks 0xRRGGBB into three floats at target[pos..pos+2]; the alpha byte is ignored and
     * target[pos+3] is untouched. For 0xFF8000 the result is 1.0, about 0.502, 0.0.
     */
    public static void setColor(int color, float[] target, int pos) {
        target[pos + 0] = ((color >> 16) & 0xFF) / 255.0f;
        target[pos + 1] = ((color >> 8) & 0xFF) / 255.0f;
        target[pos + 2] = ((color >> 0) & 0xFF) / 255.0f;
    }

    public Camera2 getCamera() {
        return camera;
    }

    /**
     * Zero until setAngle runs, so scaleByCos returns 0 for any longitude before then.
     */
    private static double cosAngle;

    public static double scaleByCos(double lon) {
        return lon * cosAngle;
    }

    /**
     * Shrinks longitude by the cosine of the latitude: at latitude 60 the cosine is 0.5, so
     * longitude 18 becomes x = 9, with y left as the latitude. The cosine is set first because
     * scaleByCos reads it.
     */
    public void updatePosition(Waypoint wp) {
        setAngle(wp.latitude);
        camera.setPosition(new Vector3((float) scaleByCos(wp.longitude), wp.latitude, 0));
    }


    public void setAngle(double angle) {
        cosAngle = Math.cos(Math.toRadians(angle));
    }

    /**
     * Takes height before width.
     */
    public void setSize(int h, int w) {
        width = w;
        height = h;
        viewport[2] = h;
        viewport[3] = w;
    }

    public void setContext(Context context) {
        GLEngine.context = context;
    }

    /**
     * The font size is half the drawable's minimum width divided by screen density, and
     * three-character speeds shrink by a further 1.5. With a 96 px wide background at density 2
     * the size is 24, and "110" gets 16. The view is laid out at the drawable's size and drawn
     * onto a new ARGB bitmap of that size, keyed by id and speed.
     */
    public static CachedBitmap createSpeedSign(String speed, int id, int background) {

        float scale1 = context.getResources().getDisplayMetrics().density;

        Drawable drawable = context.getResources().getDrawable(background);

        int width = drawable.getMinimumWidth();
        int height = drawable.getMinimumHeight();
        int fontSize = (int) ((width / 2) / scale1);

        if (speed.length() == 3) {
            fontSize /= 1.5;
        }
        TextView tv = new TextView(context);
        tv.setTextSize(fontSize);
        tv.setText(speed);
        tv.setPadding(0, 0, 0, (int) (9 * scale1));
        tv.setMaxLines(1);
        tv.setTextColor(context.getResources().getColor(R.color.COL_BITMAP_TEXT));
        tv.getPaint().setFakeBoldText(true); // true for making text bold
        tv.setBackgroundDrawable(drawable);

        tv.setDrawingCacheEnabled(true);
        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        tv.measure(width, height);
        tv.layout(0, 0, width, height);
        tv.buildDrawingCache();

        Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas bmcanvas = new Canvas(bm);

        tv.draw(bmcanvas);

        tv.setDrawingCacheEnabled(false);

        return new CachedBitmap(bm, "speedsign-" + id + "-" + speed, true);
    }

    /**
     * Returns the smallest table value not below val: 100 gives 128, 1 gives 2, and anything above
     * 1024 gives -1.
     */
    protected static int nextPowerOfTwo(float val) {
        for (int  pot : powersOfTwo) {
            if (val <= pot) {
                return pot;
            }
        }

        return -1;
    }

    public static CachedBitmap createText(String text, int textSize, boolean center) {
        return createTextBitmap(text, textSize, center, false);
    }

    /**
     * Builds a label from two TextViews holding the same text. tv2 draws a 4 px stroke outline and
     * tv draws the filled text over it on the same canvas, so the draw order matters. Night
     * colours apply when ColorPalette is enabled and the label is not for the map, and text over
     * 18 characters is cut to 18 plus "...".
     */
    public static CachedBitmap createTextBitmap(String text, int textSize, boolean center, boolean forMap) {

        if (text.length() > 18) {
            text = text.substring(0, 18) + "...";
        }

        float scale1 = context.getResources().getDisplayMetrics().density;

        // setTextSize takes scaled units, so the pixel size is divided by density first.
        int scaledSize = (int) (textSize / scale1);
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setMaxLines(1);
        tv.setTextColor(ColorPalette.enabled && !forMap ? context
                        .getResources().getColor(R.color.COL_BITMAP_TEXT_NIGHT) :
                context.getResources().getColor(R.color.COL_BITMAP_TEXT)
        );

        tv.setTextSize(scaledSize);
        tv.getPaint().setFakeBoldText(true);

        tv.setDrawingCacheEnabled(true);

        if (center) {
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            tv.setGravity(Gravity.LEFT);
        }

        tv.setPadding(0, 1, 1, 1);
        // Measuring with 0, 0 asks for the view's natural size, which the layout below then uses.
        tv.measure(0, 0);
        int height = tv.getMeasuredHeight();
        tv.layout(1, 0, tv.getMeasuredWidth(), height);

        tv.buildDrawingCache();

        TextView tv2 = new TextView(context);
        tv2.setText(text);
        tv2.setTextColor(ColorPalette.enabled && !forMap ? context
                        .getResources().getColor(R.color.COL_BITMAP_TEXT_OUTLINE_NIGHT) :
                context.getResources().getColor(R.color.COL_BITMAP_TEXT_OUTLINE));
        tv2.setTextSize(scaledSize);

        if (center) {
            tv2.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            tv2.setGravity(Gravity.LEFT);
        }

        tv2.setMaxLines(1);
        tv2.getPaint().setStrokeWidth(4); // set outline thickness
        tv2.getPaint().setStyle(Paint.Style.STROKE);
        tv2.getPaint().setFakeBoldText(true); // true for making text bold

        tv2.setPadding(0, 1, 1, 1);
        tv2.measure(0, 0);

        height = tv2.getMeasuredHeight();
        int width = tv2.getMeasuredWidth();

        tv2.layout(1, 0, width, height); // do the layout

        // The config comes from tv's drawing cache, which is why buildDrawingCache must run before
        // this line.
        Bitmap textOutlineBM = Bitmap.createBitmap(width, height, tv.getDrawingCache().getConfig());

        // Widens the still-empty bitmap to a power of two before any text is drawn, so the text is
        // not stretched. A label measured 150 px wide gets a 256 px canvas with the text in its
        // first 150 px; the height stays as measured.
        int pot = nextPowerOfTwo(textOutlineBM.getWidth());
        Bitmap scaledBM = Bitmap.createScaledBitmap(textOutlineBM, pot, height, false);
        textOutlineBM.recycle();
        textOutlineBM = scaledBM;

        // The key depends only on the text, so equal labels share an id regardless of size or
        // colour.
        String id = "text-" + text;

        BitmapDebugger.registerBitmap(textOutlineBM, id);

        Canvas cs = new Canvas(textOutlineBM);
        tv2.draw(cs);

        // draw text onto bitmap
        tv.draw(cs);

        tv.setDrawingCacheEnabled(false);

        return new CachedBitmap(textOutlineBM, id, true);
    }

    /**
     * Divides bitmap pixels by a screen-derived size to get quad dimensions. In portrait with a
     * 1080 px width, sw is 900, so a 256 by 32 bitmap becomes a 0.284 by 0.036 quad. In landscape
     * the divisor is heightPixels / 0.8 times the renderer's aspect ratio.
     */
    public static Mesh createBillboard(CachedBitmap bitmap, byte alignStart) {
        float width = bitmap.getBitmap().getWidth();
        float height = bitmap.getBitmap().getHeight();

        // landscape scales by screen height, portrait by screen width
        float sw;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            sw = ((context.getResources().getDisplayMetrics().heightPixels / 0.8f) * GL2Renderer.aspectRatio);
        } else {
            sw = (context.getResources().getDisplayMetrics().widthPixels / 1.2f);
        }

        Mesh bb = new BillboardQuad(width / sw, height / sw, alignStart);

        bb.setCullFace(true);

        bb.setTexture(bitmap);
        return bb;
    }

    /**
     * Guarded by the queue's monitor, which update also holds while taking its snapshot; the
     * callable later runs on the thread that calls draw.
     */
    public void enqueue(Callable callable) {
        synchronized (callables) {
            callables.add(callable);
        }
    }

    /**
     * Only drops entries not yet snapshotted; callables already taken by a running update still
     * execute.
     */
    public void clearQueue() {
        synchronized (callables) {
            callables.clear();
        }
    }

    public void onResume() {
    }

    /**
     * Stops drawing this engine until resume; queued callables wait for the next drawn frame.
     */
    public void pause() {
        paused = true;
    }

    /**
     * Lets the engine draw again; the time the engine was paused does not count as frame time.
     */
    public void resume() {
        paused = false;
        resetUpdateTime();
    }

    public void setLowPriority(boolean lowPriority) {
        this.lowPriority = lowPriority;
    }

    public void setVisible(boolean visible) {
    }

    /**
     * Unloads every texture in the TextureManager held by the timer field.
     */
    public void resetTimer() {
        timer.unloadAll();
    }

    /**
     * Walks the group tree depth first, holding each group's lock while its children are visited,
     * so parent locks are taken before child locks. MapObjects get their icons refreshed and other
     * leaves are skipped.
     */
    protected void updateNodeTree(SpatialGroup current) {
        synchronized (current.lock) {
            for (Spatial spatial : current.getChildren()) {
                if (spatial instanceof SpatialGroup) {
                    updateNodeTree((SpatialGroup) spatial);
                } else if (spatial instanceof MapObject) {
                    ((MapObject) spatial).refreshIcon();
                }
            }
        }
    }

    /**
     * Reports every touch as consumed without acting on it.
     */
    public boolean onTouch(MotionEvent event) {
        return true;
    }

    /**
     * x, y, width, height for GLU; setSize fills the last two.
     */
    private int[] viewport = {0, 0, 0, 0};
    /**
     * A 1 by 1 viewport makes projectToScreen return window coordinates in the 0 to 1 range rather
     * than pixels.
     */
    private static int[] defaultViewport = {0, 0, 1, 1};

    /**
     * Uses the static matrices from the last draw and inverts depth, so a point on the near plane
     * gets z 1 and one on the far plane gets z 0.
     */
    public static Vector3 projectToScreen(final Vector3 posi, Vector3 result) {
        if (result == null) {
            result = new Vector3();
        }

        GLU.gluProject(posi.x, posi.y, posi.z, modelMatrix, 0, projectionMatrix, 0, defaultViewport, 0, winCoords, 0);
        result.set(winCoords[0], winCoords[1], 1 - winCoords[2]);
        return result;
    }

    public Vector3 projectToScreenView(final Vector3 posi, Vector3 result) {

        if (result == null) {
            result = new Vector3();
        }

        // Rebuilds both matrices from the camera now, writing them into the static arrays as a
        // side effect, and projects onto the pixel viewport from setSize.
        GLU.gluProject(posi.x, posi.y, posi.z, camera.computeViewMatrix(modelMatrix), 0, camera.getProjectionMatrix(projectionMatrix), 0, viewport, 0, winCoords, 0);
        result.set(winCoords[0], winCoords[1], 1 - winCoords[2]);
        return result;
    }

    /**
     * Unprojects the screen point at depth 0 to get a point on the near plane and, when direction
     * is wanted, again at depth 1. The unit direction runs from the near point toward the far one,
     * and either output may be null.
     */
    public void unprojectPoint(float screenX, float screenY, Vector3 result, Vector3 direction) {

        float invertY = width - screenY;

        GLU.gluUnProject(screenX, invertY, 0f, modelMatrix, 0, projectionMatrix, 0, viewport, 0, winCoords, 0);
        if (direction != null) {
            GLU.gluUnProject(screenX, invertY, 1f, modelMatrix, 0, projectionMatrix, 0, viewport, 0, winCoordsFar, 0);
        }
        // the four represents homogeneous reference and needs to be divided into X, Y and Z
        winCoords[0] /= winCoords[3];
        winCoords[1] /= winCoords[3];
        winCoords[2] /= winCoords[3];

        if (result != null) {
            result.set(winCoords[0], winCoords[1], winCoords[2]);
        }

        if (direction != null) {
            winCoordsFar[0] /= winCoordsFar[3];
            winCoordsFar[1] /= winCoordsFar[3];
            winCoordsFar[2] /= winCoordsFar[3];
            direction.set(winCoordsFar[0] - winCoords[0], winCoordsFar[1] - winCoords[1], winCoordsFar[2] - winCoords[2]);
            direction.normalize();
        }

    }
}
