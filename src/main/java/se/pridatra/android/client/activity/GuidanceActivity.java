/*
 * Runs the turn-by-turn guidance screen. One GLSurfaceViewTouch switches between two engines: the
 * singleton GuidanceGLEngine in the navigation state and a NavigationGLEngine map in the overview
 * state. A Handler takes numbered messages posted by the guidance engine, the surface view and
 * GuidanceDelegate, and refreshes the instruction panel, speed readout, lane strip, junction image
 * and GL display mode. Notification callbacks share the notificationShown and speedCameraNotice
 * flags with that Handler to decide what may be shown. Menus, dialogs, the detour and the map
 * center are saved in onSaveInstanceState and rebuilt in onCreate, partly through integer keys
 * from ObjectRegistry. Navigation ends through endNavigation, detaching the delegate's handler
 * before the activity finishes.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.core.AppCore;
import se.pridatra.core.ColorPalette;
import se.pridatra.core.NavigationService;
import se.pridatra.core.Settings;
import se.pridatra.core.SpeechNotifier;
import se.pridatra.support.Services;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Page;
import se.pridatra.model.RecordedTrack;
import se.pridatra.model.TreeItem;
import se.pridatra.model.Waypoint;
import se.pridatra.speech.DriveRoute;
import se.pridatra.speech.TurnInstruction;
import se.pridatra.route.RouteInfo;
import se.pridatra.route.RouteText;
import se.pridatra.route.TrafficMessage;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.util.SpeedWarner;
import se.pridatra.util.Util;
import se.pridatra.util.Warning;
import se.pridatra.android.client.Application;
import se.pridatra.android.client.GuidanceDelegate;
import se.pridatra.android.client.Tracker;
import se.pridatra.android.client.config.DebugManager;
import se.pridatra.android.client.config.DebugPreferences;
import se.pridatra.android.client.opengl.GLSurfaceViewTouch;
import se.pridatra.android.client.opengl.GuidanceGLEngine;
import se.pridatra.android.client.opengl.NavigationGLEngine;
import se.pridatra.android.client.report.ReportCategory;
import se.pridatra.android.client.report.ReportComponent;
import se.pridatra.android.client.m.OrientationListener;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.BitmapDebugger;
import se.pridatra.android.client.util.CachedBitmap;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.EmptyHolder;
import se.pridatra.android.client.util.LocationText;
import se.pridatra.android.client.util.NotificationListener;
import se.pridatra.android.client.util.NotificationManager;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.android.client.util.ResultReceiver;
import se.pridatra.android.client.widget.MapPopupView;

/**
 * Implements MessageListener through onEvent, which receives results of the share request.
 * Implements NotificationListener through the notification callbacks near the end of the class,
 * which report when in-drive notifications are shown, clicked, dismissed or finished.
 */
public class GuidanceActivity extends BaseActivity implements
        MessageListener, NotificationListener {
    private static TextView debugView;
    /**
     * Static, so it is shared by every instance. onCreate assigns it before anything reads it.
     * onNewIntent can call onCreate(null) again and then reads favorites and detailLevel from it.
     */
    protected static Settings appSettings;
    /**
     * Static and public. showProgressDialog sets it. onStop and handler message 4 dismiss it but
     * keep the reference. dismissProgressDialog also sets it to null, so later null checks skip
     * it.
     */
    public static ProgressDialog progressDialog;
    public static float scaleFactor;
    protected static HashMap<String, String> sharedParams = new HashMap<String, String>();
    protected static String lastMessage = "";

    private final static int STATE_OVERVIEW = 2;
    private final static int STATE_NAV = 1;
    /**
     * Static, so it outlives a recreated instance. onCreate still forces it back to STATE_NAV
     * before restoring the saved state. applyViewState does nothing when asked for the state
     * already held, so this reset makes a restored STATE_OVERVIEW run its full switch.
     */
    private static int viewState = STATE_NAV;

    /**
     * The sensor manager and both sensors are obtained in onCreate. The listener is registered for
     * both sensors in onResume and removed in onPause.
     */
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magneticSensor;

    private OrientationListener sensorListener;

    /**
     * A single surface view is shared by both engines. applyViewState swaps glEngine and mapView
     * in and out with setEngine instead of creating new views.
     */
    private GLSurfaceViewTouch glView;
    private ImageView laneImage;
    private ImageView junctionImage;
    /**
     * Width and height of one lane slot, taken from the intrinsic size of lane_bg_center.
     * buildLaneBitmap places every lane background, and every selected arrow, this many pixels
     * apart.
     */
    private int laneWidth;
    private int laneHeight;
    private Matrix matrix;
    private FrameLayout interstitialAdLayout;
    
    private TextView distanceText;
    private TextView arrivalText;
    private TextView timeText;
    private TextView speedText;

    private Dialog menuDialog;
    private AlertDialog moreMenuDialog;
    private AlertDialog addStopDialog;
    private AlertDialog viaPointMissedDialog;
    private AlertDialog reachedDialog;
    private String reachedMessage;
    private AlertDialog pedestrianInfoDialog;
    NavigationService navigator;
    private GuidanceGLEngine glEngine;
    private NavigationGLEngine mapView;
    private boolean autoRefresh = true;
    public boolean notificationShown = false;
    public boolean speedCameraNotice = false;
    private AlertDialog followMeDialog = null;
    /**
     * A row-major 3x3 matrix that is the identity except for a -1 scale on x, which mirrors points
     * about the vertical axis. onCreate loads it into the matrix field.
     */
    private float[] matrixValues = {-1.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 1.0f};
    /**
     * The lane array last drawn into laneImage. Null means no lane strip is current, so the next
     * non-null array is always drawn. Every path that hides the strip clears it so the strip is
     * rebuilt when it comes back.
     */
    private byte[] lastLaneData = null;
    private boolean pedestrianInfoShown = false;
    private ReportComponent reportComponent = null;
    /**
     * False only while the overview is open in translucent style, which is the add-stop
     * select-from-map choice. In that state showGuidanceMenu just dismisses the menu.
     */
    private boolean menuEnabled = true;
    private Button zoomInButton = null;
    private Button zoomOutButton = null;
    /**
     * The detour being previewed in the overview. onNewIntent sets it. onSaveInstanceState stores
     * it under an ObjectRegistry key, and onCreate restores it. Every applyViewState call clears
     * it.
     */
    private RouteInfo currentDetour = null;
    /**
     * Cache of the icons currently shown. Index 0 holds the current instruction and index 1 the
     * next one. updateInstructionViews rebuilds an icon only when the new instruction is not
     * equals() to the cached one, and stores null when the icon is hidden, so the next non-null
     * instruction always redraws.
     */
    private TurnInstruction[] lastInstructions = new TurnInstruction[2];

    /**
     * Created while the activity is constructed on the main thread, so each message is handled on
     * the UI thread. onCreate passes it to glEngine, glView and GuidanceDelegate, which post to
     * it.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each case is keyed by msg.what. Codes not listed here fall to default and are
            // ignored.
            switch (msg.what) {
                case 0:
                    // showGuidanceMenu works as a toggle, so this message also closes a menu that
                    // is already open.
                    showGuidanceMenu();
                    break;
                // Periodic refresh: the instruction panel, then the speed and time texts, then the
                // lane strip and the GL display mode that goes with it.
                case 1:
                    try {
                        // Returns before any view is touched when navigation state is 0 or there
                        // is no route yet. updateGuidance dereferences the route.
                        if (navigator.getState() == 0) {
                            return;
                        }

                        if (navigator.getRoute() == null) {
                            return;
                        }

                        // The active and pending cameras are passed in as the current and next
                        // instruction.
                        TurnInstruction currentCamera = SpeechNotifier.getActiveCamera();
                        TurnInstruction nextCamera = SpeechNotifier.getPendingCamera();

                        updateGuidance(currentCamera, nextCamera);
                        if (autoRefresh) {
                            updateSpeedDisplay();
                        }

                        // The lane strip must stay off while the expanded notification is open, in
                        // the overview, and for pedestrian routes.
                        if (findViewById(R.id.expandedNotificationPanel).getVisibility() == View.VISIBLE
                                || viewState == STATE_OVERVIEW
                                || navigator.isPedestrian()) {
                           // Pedestrian routes change nothing here. Otherwise the strip is removed
                           // when it is showing or no notification is up, lastLaneData is reset so
                           // it redraws later, and the engine returns to MODE_DEFAULT.
                           if ((laneImage.getVisibility() == View.VISIBLE || !notificationShown) && !navigator.isPedestrian()) {
                               laneImage.setVisibility(View.GONE);
                               lastLaneData = null;
                               glEngine.setDisplayMode(GuidanceGLEngine.MODE_DEFAULT);
                           }
                        } else {
                            byte[] laneData = navigator.getLaneData();
                            // A new strip is built only when lane data exists, the junction image
                            // is not covering the area, and the bytes differ from the last drawn
                            // array. This avoids decoding bitmaps on every tick.
                            if (laneData != null && junctionImage.getVisibility() != View.VISIBLE
                                    && isLaneDataChanged(laneData)) {
                                Bitmap laneBitmap = buildLaneBitmap(laneData);
                                laneImage.setVisibility(View.VISIBLE);
                                laneImage.setImageBitmap(laneBitmap);
                                lastLaneData = laneData;

                                // Priority with lanes on screen: a speed camera notice picks
                                // MODE_CAMERA, then any notification picks MODE_NOTIFICATION, else
                                // the engine is put back to MODE_DEFAULT if it is not already
                                // there.
                                if (speedCameraNotice) {
                                    glEngine.setDisplayMode(GuidanceGLEngine.MODE_CAMERA);
                                } else if (notificationShown) {
                                    glEngine.setDisplayMode(GuidanceGLEngine.MODE_NOTIFICATION);
                                } else if (!glEngine.isDisplayMode(GuidanceGLEngine.MODE_DEFAULT)) {
                                    glEngine.setDisplayMode(GuidanceGLEngine.MODE_DEFAULT);
                                }
                            } else if (laneData == null && laneImage.getVisibility() == View.VISIBLE) {
                                lastLaneData = null;
                                laneImage.setVisibility(View.INVISIBLE);
                                glEngine.setDisplayMode(GuidanceGLEngine.MODE_DEFAULT);
                            } else if (junctionImage.getVisibility() == View.VISIBLE ) {
                               lastLaneData = null;
                               laneImage.setVisibility(View.INVISIBLE);
                           } else if (!notificationShown
                                   && !glEngine.isDisplayMode(GuidanceGLEngine.MODE_DEFAULT)) {
                               glEngine.setDisplayMode(GuidanceGLEngine.MODE_DEFAULT);
                           }
                        }
                    } catch (Exception e) {
                        Log.e("GuidanceActivity", "Failed to update guidance", e);
                    }
                    break;
                // Teardown message: drops the progress dialog, calls releaseResources from
                // BaseActivity, stops guidance drawing and cancels map rendering. Each engine is
                // null-checked.
                case 4:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    releaseResources();

                    if (glEngine != null) {
                        glEngine.setVisible(false);
                    }

                    if (mapView != null) {
                        mapView.cancelRendering();
                    }
                    break;
                case 5:
                    // Only a Page payload opens the destination info screen. A null or other
                    // object is ignored.
                    if (msg.obj == null || (!(msg.obj instanceof Page))) {
                        return;
                    }
                    Intent destinationInfoIntent = ActivityIntents.createIntent(GuidanceActivity.this, DestinationInfoActivity.class);
                    DestinationInfoActivity.putPage(destinationInfoIntent, (Page) msg.obj);

                    ActivityIntents.startActivity(GuidanceActivity.this, destinationInfoIntent);
                    break;
                case 9:
                    // A junction image is shown only in the navigation state and not for
                    // pedestrians. The instruction panel, lane strip and speed/sign layout are
                    // hidden so the image can take their place.
                    if (viewState == STATE_NAV && !navigator.isPedestrian()) {
                        CachedBitmap cachedJunctionView = (CachedBitmap) msg.obj;
                        junctionImage.setImageBitmap(cachedJunctionView.getBitmap());
                        junctionImage.setVisibility(View.VISIBLE);
                        setGuidancePanelVisible(false);

                        if (laneImage.getVisibility() == View.VISIBLE) {
                            laneImage.setVisibility(View.GONE);
                        }
                        findViewById(R.id.speedAndSignLayout).setVisibility(View.GONE);
                    }
                    break;
                case 10:
                    // The traffic payload is passed to the core's platform callbacks, the same
                    // path used by the debug traffic entry in handleMenuAction.
                    TrafficMessage traffic = (TrafficMessage) msg.obj;
                    AppCore.getInstance().platformCallbacks.onStateEvent(traffic);
                    break;
                case 11:
                    // Undoes message 9. Clearing the drawable drops the reference to the junction
                    // bitmap. The panel comes back only when autoRefresh is set, and
                    // setGuidancePanelVisible can still keep it hidden.
                    junctionImage.setVisibility(View.GONE);
                    junctionImage.setImageDrawable(null);
                    if (autoRefresh) {
                        setGuidancePanelVisible(true);
                    }
                    findViewById(R.id.speedAndSignLayout).setVisibility(View.VISIBLE);
                    break;
                case 12: {
                    // The navigator reroutes first, then the arrival dialog for the payload Page
                    // is shown.
                    navigator.reroute();
                    Page destination = (Page) msg.obj;
                    showArrivalDialog(destination);
                    break;
                }
                case 13:
                    onDestinationReached();
                    break;
                case 15: {
                    // The payload Page names the stop used in the reroute dialog text.
                    Page destination = (Page) msg.obj;
                    showRerouteDialog(destination);
                    break;
                }
                default:
                    break;
            }
        }

        // Compares byte by byte. A null previous array or a different length counts as changed.
        // For example, [0,1] against a previous [0,1] gives false, and [1,1] against [0,1] gives
        // true at index 0.
        private boolean isLaneDataChanged(byte[] laneData) {
            boolean laneChanged = false;

            if (lastLaneData == null) {
                return true;
            }

            if (laneData.length != lastLaneData.length) {
                return true;
            }

            int laneCount = laneData.length;
            for (int i = 0; i < laneCount; i++) {
                if (laneData[i] != lastLaneData[i]) {
                    laneChanged = true;
                    break;
                }
            }

            return laneChanged;
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        // Order matters below: views exist only after setContentView, menuDialog must exist before
        // saved dialogs are restored, and mapView must exist before the saved view state and
        // detour are applied.
        super.onCreate(icicle);

        // If checkReady from BaseActivity fails, onCreate returns with the fields unset. onResume
        // checks it again before using them.
        if (!checkReady()) {
            return;
        }

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // The same OrientationListener instance is registered in onResume and unregistered in
        // onPause, so it must not be replaced between those calls.
        sensorListener = new OrientationListener();

        navigator = AppCore.getInstance().navigation;

        appSettings = Settings.getInstance();
        
        prepareWindow();

        setContentView(R.layout.activity_guidance);

        Settings.getInstance().isReady();

        // The screen stays on for as long as this window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        laneImage = (ImageView) findViewById(R.id.guidance_lanes);
        // Setting the size of lanes with background.
        laneWidth = getResources().getDrawable(R.drawable.lane_bg_center).getIntrinsicWidth();
        laneHeight = getResources().getDrawable(R.drawable.lane_bg_center).getIntrinsicHeight();
        junctionImage = (ImageView) findViewById(R.id.junction_view);
        reportComponent = new ReportComponent(this);
        // The last known position seeds the guidance engine. toString is called on it directly, so
        // the map controller must already have a position here.
        Waypoint gpsPos = AppCore.getInstance().mapController.getLastPosition();
        String debugText = "gpsPos: " + gpsPos.toString();
        Services.logger.info(debugText);

        // The engine is a singleton that outlives this activity. Context, timer, position and
        // handler are set again on every create so messages reach the newest instance.
        glEngine = GuidanceGLEngine.getInstance();
        glEngine.setContext(this);
        glEngine.resetUpdateTime();
        glEngine.updatePosition(gpsPos);
        glEngine.setHandler(messageHandler);
        
        interstitialAdLayout = (FrameLayout)findViewById(R.id.interstitialAdLayout);

        glView = (GLSurfaceViewTouch) findViewById(R.id.guidance_view);
        glView.setHandler(messageHandler);
        glView.setEngine(glEngine);

        // The delegate posts to this handler until navigation ends. The end-of-navigation paths
        // then set its handler to null.
        GuidanceDelegate.getInstance().setHandler(messageHandler);

        // Landscape passes the width divided by 2.3 and the full height, for example 1280x720
        // gives 556 and 720. Portrait passes the width plus 40 and the height minus 100, for
        // example 720x1280 gives 760 and 1180.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            GuidanceDelegate.getInstance().setProgress((int) (getWindowManager().getDefaultDisplay().getWidth() / 2.3),
            getWindowManager().getDefaultDisplay().getHeight());
        } else {
            GuidanceDelegate.getInstance().setProgress(getWindowManager().getDefaultDisplay().getWidth() + 40,
                    getWindowManager().getDefaultDisplay().getHeight() - 100);
        }

        debugView = (TextView) findViewById(R.id.debug);

        matrix = new Matrix();
        matrix.setValues(matrixValues);

        distanceText = (TextView)findViewById(R.id.guidance_distance_text);
        arrivalText = (TextView)findViewById(R.id.guidance_arrival_text);
        timeText = (TextView)findViewById(R.id.guidance_time_text);
        speedText = (TextView)findViewById(R.id.speedText);

        // For pedestrian routes the speed readout is hidden by removing the layout two levels
        // above the speed text.
        if (speedText != null && navigator != null) {
            if (navigator.isPedestrian()) {
                ((LinearLayout)speedText.getParent().getParent()).setVisibility(View.GONE);
            }
        }

        // The speed unit follows the imperial setting. updateSpeedDisplay sets it again on each
        // refresh.
        String measurementUnit = appSettings.isImperialUnits()
                ? getResources().getString(R.string.UNIT_MPH)
                : getResources().getString(R.string.UNIT_KMH);

        ((TextView) findViewById(R.id.speedUnit)).setText(measurementUnit);

        createGuidanceMenu();

        if (icicle != null) {
            if (icicle.getBoolean("menuIsUp", false)) {
               // The traffic badge shows the sum of getCount(1) and getMessageCount(2), the same
               // total showGuidanceMenu computes. It is refreshed here because the menu is
               // reopened directly without that method.
               if (navigator != null && appSettings.hasTrafficInfo) {
                   int trafficAmount = navigator.getCount(1);
                   trafficAmount += navigator.getMessageCount(2);

                   TextView trafficAmountLabel = (TextView) menuDialog.findViewById(R.id.guidance_traffic_amount);
                   trafficAmountLabel.setText("" + trafficAmount);
               }

                menuDialog.show();
            }

            if (icicle.getBoolean("moreMenuIsUp", false)) {
                createMoreMenu();
                moreMenuDialog.show();
            }

            // The guidance menu is shown first and the add-stop list above it, the same stacking
            // as when the list is opened from the menu.
            if (icicle.getBoolean("addStopMenuIsUp", false)) {
                menuDialog.show();
                createAddStopMenu();
                addStopDialog.show();
            }

            // The text is the saved reachedMessage, so the same message returns after recreation.
            if (icicle.getBoolean("reachedDestinationIsUp", false)) {
                showDestinationReachedDialog(icicle.getString("reachedDestinationMessage"));
            }

            if (icicle.getBoolean("viaPointMissedIsUp", false)) {
                // The saved integer key is turned back into the dialog object that
                // onSaveInstanceState registered.
                viaPointMissedDialog = (AlertDialog)ObjectRegistry.unregister(icicle.getInt("viaPointMissedKey"));
            }

            pedestrianInfoShown = icicle.getBoolean("hasShownPedestrianInfo");
        }

        findViewById(R.id.bottom_bar).findViewById(R.id.radio1).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });

        // Opens the travel plan screen as a bottom-bar tab, without the transition animation.
        findViewById(R.id.bottom_bar).findViewById(R.id.radio2).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent tripIntent = ActivityIntents.createIntent(GuidanceActivity.this, TravelPlanActivity.class);
                        tripIntent.putExtra("BottomBar", true);
                        tripIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        ActivityIntents.startActivity(GuidanceActivity.this, tripIntent);
                    }
                });

        zoomInButton = (Button)findViewById(R.id.zoom_in_button);
        // The zoom is animated, so updateZoomButtons checks the target zoom rather than the
        // current one.
        zoomInButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                    mapView.zoomInAnimated();
                    updateZoomButtons();
            }
        });

        zoomOutButton = (Button)findViewById(R.id.zoom_out_button);
        zoomOutButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                    mapView.zoomOutAnimated();
                    updateZoomButtons();
            }
        });

        Button myposButton = (Button)findViewById(R.id.myposition_button);
        myposButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                    mapView.centerOnMyPosition(GuidanceActivity.this, true);
            }
        });

        // Opens the map layer settings directly with startActivity, not through ActivityIntents.
        Button layerButton = (Button)findViewById(R.id.map_layer_button);
        layerButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Tracker.logEvent(GuidanceActivity.this, "Clicked layers icon in map");
                        Intent menuIntent = new Intent(GuidanceActivity.this, SettingsMapActivity.class);
                        startActivity(menuIntent);
                    }
                });

        // Must run before applyViewState and the detour restore below, which both use mapView.
        initMapView();

        viewState = STATE_NAV;
        if (icicle != null) {
            // The saved flag records whether the bottom bar was visible. Its negation is the
            // translucent style, so an overview saved without the bar comes back in
            // select-from-map mode.
            applyViewState(icicle.getInt("currentViewState"), !icicle.getBoolean("showBottomBar"));

            findViewById(R.id.avoidTrafficPanel).setVisibility(icicle.getInt("avoidVisibility"));
            findViewById(R.id.acceptRouteButton).setVisibility(icicle.getInt("avoidVisibility"));
            
            try {
                // The visibility was saved as a View constant, and 0 is View.VISIBLE. A visible
                // detour panel means a detour was being previewed. If its object cannot be
                // recovered, the exception path logs and finishes the activity.
                if (icicle.getInt("avoidVisibility") == 0) {
                    currentDetour = (RouteInfo) ObjectRegistry.unregister(icicle.getInt("detour", -1));
                    if (currentDetour == null) {
                        throw new Exception();
                    }
                    
                    mapView.showDetour(currentDetour);
                    showDetourInfo(currentDetour);
                }
            } catch (Exception e) {
                Services.logger.info("Could not show a detour!", e);
                finish();
            }
        }

        // A saved map center and zoom override the retained position that initMapView applied.
        if (icicle != null && icicle.containsKey("centerPosition")) {
            GeoPoint centerPos = (GeoPoint)ObjectRegistry.unregister(icicle.getInt("centerPosition"));
            float pixPerLoN = icicle.getFloat("pixPerLon");

            mapView.setLastPosition(centerPos);
            mapView.setZoomLevel(pixPerLoN);
            mapView.refreshView();
        }

        // Update the displays immediately, so the speed display is correct.
        updateSpeedDisplay();

        // The pedestrian note, the route subtitle, is shown once. The flag is set only when OK is
        // pressed and is saved across recreation. A blank subtitle shows nothing.
        if (navigator != null && navigator.isPedestrian() && !pedestrianInfoShown) {
            String pedestrianInfo = navigator.getRoute().subtitle;
            if (pedestrianInfo != null && !pedestrianInfo.trim().equals("")) {
                pedestrianInfoDialog = createDialog(null,
                        pedestrianInfo,
                        R.string.BUTTON_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                pedestrianInfoShown = true;
                            }
                });
                pedestrianInfoDialog.show();
            }
        }
    }

    /**
     * The map engine is built once and kept. The listener is set again on each call. A GeoPoint
     * retained through onRetainCustomNonConfigurationInstance recenters the map after a
     * configuration change.
     */
    private void initMapView() {
        if (mapView == null) {
            mapView = new NavigationGLEngine(this);

            View popupView = findViewById(R.id.map_note_label);
            mapView.setPopupView((MapPopupView)popupView);
        }

        mapView.setListener(this);

        GeoPoint centerPosition = (GeoPoint)getLastCustomNonConfigurationInstance();
        if (centerPosition != null) {
            mapView.setLastPosition(centerPosition);
            mapView.refreshView();
        }
    }

    /**
     * GONE removes the buttons from layout, so the map uses that space.
     */
    protected void setMapButtonsVisible(boolean showButtons) {
        RelativeLayout buttonLayout = (RelativeLayout) findViewById(R.id.mapButtonsLayout);

        if (showButtons) {
            buttonLayout.setVisibility(View.VISIBLE);
        } else {
            buttonLayout.setVisibility(View.GONE);
        }
    }

    /**
     * At or above maxScale only zoom-in is disabled, and at or below minScale only zoom-out.
     * Strictly between the limits both are enabled. Returns true only in that middle case.
     */
    private boolean updateZoomButtons() {
        if (mapView.getZoomTarget() >= mapView.maxScale) {
            zoomInButton.setEnabled(false);
            return false;
        } else if (mapView.getZoomTarget() <= mapView.minScale) {
            zoomOutButton.setEnabled(false);
            return false;
        } else {
            zoomOutButton.setEnabled(true);
            zoomInButton.setEnabled(true);
            return true;
        }
    }

    /**
     * Fills the detour comparison panel. The new column adds detour.maxZoom to the remaining time
     * and detour.minZoom to the remaining distance. The old column shows the navigator's values as
     * they are. For example, remaining time 600 with maxZoom 120 formats 720 for the new ETA and
     * duration.
     */
    private void showDetourInfo(RouteInfo detour) {
        View panel = findViewById(R.id.avoidTrafficPanel);

        TextView newEtaText = (TextView)panel.findViewById(R.id.new_eta);
        newEtaText.setText(Util.formatTimeAfter(navigator.getRemainingTime() + detour.maxZoom));

        TextView newTimeText = (TextView)panel.findViewById(R.id.new_time);
        newTimeText.setText(Util.formatClock(detour.maxZoom + AppCore.getInstance().navigation.getRemainingTime(), true, 1));

        TextView newLengthText = (TextView)panel.findViewById(R.id.new_length);
        newLengthText.setText(Util.formatDistance(navigator.getRemainingDistance() + detour.minZoom, false));

        TextView oldEtaText = (TextView)panel.findViewById(R.id.old_eta);
        oldEtaText.setText(Util.formatTimeAfter(navigator.getRemainingTime()));

        TextView oldTimeText = (TextView)panel.findViewById(R.id.old_time);
        oldTimeText.setText(Util.formatClock(navigator.getRemainingTime(), true, 1));

        TextView oldLengthText = (TextView)panel.findViewById(R.id.old_length);
        oldLengthText.setText(Util.formatDistance(navigator.getRemainingDistance(), false));
    }

    /**
     * Both buttons go through dismissFollowMeDialog. OK turns follow-me on or off from the
     * checkbox and then shares the route in either case.
     */
    private void showShareDialog() {
        AlertDialog.Builder shareDialog = createDialogBuilder(getString(R.string.BUTTON_SHARE), null);
        View view = LayoutInflater.from(this).inflate(R.layout.follow_me_dialog, null);
        shareDialog.setView(view);
        shareDialog.setPositiveButton(R.string.BUTTON_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                AlertDialog thisDialog = (AlertDialog) dialog;
                View view = thisDialog.findViewById(R.id.isFollowMe);
                CheckBox followMe = (CheckBox) view;
                if (followMe.isChecked()) {
                    navigator.followMe.enable();
                    shareRoute();
                } else {
                    navigator.followMe.disable();
                    shareRoute();
                }
                dismissFollowMeDialog();
            }
        });
        shareDialog.setNegativeButton(R.string.BUTTON_CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dismissFollowMeDialog();
            }
        });

        followMeDialog = shareDialog.create();
        followMeDialog.show();
    }

    /**
     * followMeDialog is assigned in showShareDialog before either button can be pressed.
     */
    private void dismissFollowMeDialog() {
        followMeDialog.dismiss();
    }

    /**
     * Results come back through a ResultReceiver typed for Page. NO_HISTORY keeps the category
     * screen out of the back stack once it is left.
     */
    private void openFindCategory(TreeItem listItem) {
        Intent findCategoryIntent = ActivityIntents.createIntent(this, FindCategoryActivity.class);
        FindCategoryActivity.putCategory(findCategoryIntent, listItem, null);
        ActivityIntents.addReceiver(findCategoryIntent, new ResultReceiver(this, Page.class, EmptyHolder.class));
        findCategoryIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        ActivityIntents.startActivity(this, findCategoryIntent);
    }

    /**
     * Opens place search around the given page. The add-stop list passes the route's last page
     * here.
     */
    private void openFindPlaces(Page page) {
        Intent findIntent = ActivityIntents.createIntent(this, FindPlacesActivity.class);
        FindPlacesActivity.putPage(findIntent, page);
        ActivityIntents.startActivity(this, findIntent);
    }

    private void openFavourites() {
        Intent favouritesIntent = ActivityIntents.createIntent(this, FavouritesActivity.class);
        ActivityIntents.startActivity(this, favouritesIntent);
    }

    /**
     * Back is handled in order: the notification threshold is reset, an expanded notification is
     * collapsed, an open report drawer is closed, and only then the view state is used. Back is
     * always consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ((NotificationManager) AppCore.getInstance().platformCallbacks).resetThreshold();
            if (((NotificationManager) AppCore.getInstance().platformCallbacks).hideExpandedNotification()) {
                return true;
            }

            if (reportComponent != null && reportComponent.isDrawerOpen()) {
                reportComponent.handleBack(false);
                return true;
            }

            switch (viewState) {
                case STATE_NAV:
                    // In the navigation state Back asks before stopping navigation and never
                    // leaves the screen directly.
                    confirmStopNavigation();
                    break;
                case STATE_OVERVIEW:
                    setViewState(STATE_NAV);
                    return true;
            }

            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
             // Menu opens or closes the guidance menu, then falls through to the default key
             // handling.
             showGuidanceMenu();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The null check covers an onCreate that returned early at checkReady.
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (glView != null) {
            // Paired with glView.onResume in onResume, this pauses GL rendering while the activity
            // is not visible.
            glView.onPause();
        }

        if (progressDialog != null)
            progressDialog.dismiss();

        Services.logger.info("Stop GuidaceActivity");
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (reportComponent != null) {
            // The report component is initialised with every category id each time the activity
            // starts, and released in onDestroy.
            reportComponent.init(ReportCategory.allIdsMask());
        }

        Tracker.logMessage("Drive to");

        Settings.getInstance().isReady();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both guards repeat onCreate's early exits, so the fields below are set before they are
        // used.
        if (restarting) {
            return;
        }

        if (!checkReady()) {
            return;
        }

        // Notification updates run only for driving routes. onDestroy stops them and clears the
        // listener.
        if (navigator != null && !navigator.isPedestrian()) {
            ((NotificationManager) AppCore.getInstance().platformCallbacks).setListener(this);
            ((NotificationManager) AppCore.getInstance().platformCallbacks).startUpdates();
        }

        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(sensorListener, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);

        if (findViewById(R.id.guidance_panel) != null) {
            LinearLayout innerPanel = (LinearLayout) findViewById(R.id.guidance_panel);
            ViewGroup.LayoutParams params = innerPanel.getLayoutParams();
            // The bottom panel height follows the user's font scale. For example, a 60 px
            // dimension at fontScale 1.3 gives 78 px, so larger text still fits.
            int height = (int) (getResources().getDimension(R.dimen.guidance_bottom_bar) * getResources().getConfiguration().fontScale);
            params.height = height;

            innerPanel.setLayoutParams(params);
        }

        if (findViewById(R.id.speedTextLabel) != null) {
            LinearLayout innerLabel = (LinearLayout) findViewById(R.id.speedTextLabel);
            ViewGroup.LayoutParams params = innerLabel.getLayoutParams();
            int height = (int) (getResources().getDimension(R.dimen.guidance_speed_text) * getResources().getConfiguration().fontScale);
            params.height = height;

            innerLabel.setLayoutParams(params);
        }
         
        glView.onResume();

        Services.logger.info("Resuming GuidaceActivity");

        // The zoom limits may have changed while paused, so the buttons are refreshed in the
        // overview.
        if (viewState == STATE_OVERVIEW) {
            updateZoomButtons();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (glEngine != null) {
            // Both engines can outlive this activity. Their timer resets are queued on each engine
            // through enqueue instead of being called directly.
            glEngine.enqueue(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    glEngine.resetTimer();
                    return null;
                }
            });
        }

        if (mapView != null) {
            mapView.enqueue(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    mapView.resetTimer();
                    return null;
                }
            });
        }

        if (reportComponent != null) {
            reportComponent.release();
        }

        ((NotificationManager) AppCore.getInstance().platformCallbacks).stopUpdates();
        ((NotificationManager) AppCore.getInstance().platformCallbacks).setListener((NotificationListener) null);

        Services.logger.info("Destroying guidance activity");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // For each dialog, whether it was showing is recorded and the dialog is dismissed.
        // onCreate reads the same keys to rebuild it.
        super.onSaveInstanceState(outState);

        if (menuDialog != null) {
            outState.putBoolean("menuIsUp", menuDialog.isShowing());
            menuDialog.dismiss();
        }

        if (moreMenuDialog != null) {
            outState.putBoolean("moreMenuIsUp", moreMenuDialog.isShowing());
            moreMenuDialog.dismiss();
        }

        if (addStopDialog != null) {
            outState.putBoolean("addStopMenuIsUp", addStopDialog.isShowing());
            addStopDialog.dismiss();
        }

        if (reachedDialog != null) {
            outState.putBoolean("reachedDestinationIsUp", reachedDialog.isShowing());
            outState.putString("reachedDestinationMessage", reachedMessage);
            reachedDialog.dismiss();
        }

        // Dialog, detour and map center objects do not fit in a Bundle. They are stored in
        // ObjectRegistry, and only the returned integer key is saved.
        if (viaPointMissedDialog != null && viaPointMissedDialog.isShowing()) {
            outState.putBoolean("viaPointMissedIsUp", true);
            outState.putInt("viaPointMissedKey", ObjectRegistry.register(viaPointMissedDialog));
            viaPointMissedDialog.dismiss();
        }

        outState.putInt("currentViewState", viewState);
        // Saved as the raw View visibility constant and applied back unchanged to both the panel
        // and the accept button.
        outState.putInt("avoidVisibility", findViewById(R.id.avoidTrafficPanel).getVisibility());
        outState.putBoolean("showBottomBar", findViewById(R.id.bottom_bar).getVisibility() == View.VISIBLE);
        outState.putBoolean("hasShownPedestrianInfo", pedestrianInfoShown);

        if (pedestrianInfoDialog != null) {
            pedestrianInfoDialog.dismiss();
        }

        if (currentDetour != null) {
            outState.putInt("detour", ObjectRegistry.register(currentDetour));
        }

        // The center is saved only when it is valid. The zoom is saved alongside it as pixels per
        // longitude.
        GeoPoint centerpos = mapView.getCenterLatLon();
        float pixPerLon = mapView.getPixelsPerLon();

        if (centerpos != null && centerpos.isValid()) {
            outState.putInt("centerPosition", ObjectRegistry.register(centerpos));
            outState.putFloat("pixPerLon", pixPerLon);
        }
    }

    /**
     * Create menu.
     */
    private void createGuidanceMenu() {
        // The layout is picked in this order: a square screen, then a small screen in portrait,
        // else the default. In rotations 90 and 270 the content wraps its size.
        menuDialog = new Dialog(this);
        menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        View createdView ;
        if (isSquareScreen()) {
            createdView = View.inflate(this, R.layout.composite_guidance_menu_square, null);
        } else {
            if (isSmallScreen && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
               createdView = View.inflate(this, R.layout.composite_guidance_menu_small_screen, null);
            } else {
               createdView = View.inflate(this, R.layout.composite_guidance_menu, null);
            }
        }
        if (display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270) {
            createdView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        }
        menuDialog.setContentView(createdView);
        menuDialog.setCanceledOnTouchOutside(true);
        menuDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Runs on every show, so the day/night and sound entries always match the current
        // settings.
        menuDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Dialog dialogView = (Dialog) dialog;

                // appSettings.voiceGuidance drives the colour entry here. When it is set, the
                // entry offers day mode, otherwise night mode.
                if (appSettings.voiceGuidance) {
                    ImageView nightColorsImage = (ImageView) dialogView.findViewById(R.id.guidance_night_colors_image);
                    nightColorsImage.setBackgroundResource(R.drawable.day_colors_sic);
                    TextView nightColorsText = (TextView) dialogView.findViewById(R.id.guidance_night_colors_text);
                    nightColorsText.setText(R.string.GENERALSETTINGS_DAY_MODE);
                } else {
                    ImageView nightColorsImage = (ImageView) dialogView.findViewById(R.id.guidance_night_colors_image);
                    nightColorsImage.setBackgroundResource(R.drawable.night_colors_sic);
                    TextView nightColorsText = (TextView) dialogView.findViewById(R.id.guidance_night_colors_text);
                    nightColorsText.setText(R.string.GENERALSETTINGS_NIGHT_MODE);
                }

                // Both branches use the same label. Only the icon shows whether sound is off.
                if (isMuted()) {
                    ImageView muteImage = (ImageView) dialogView.findViewById(R.id.guidance_mute_image);
                    muteImage.setBackgroundResource(R.drawable.sound_no_sound_guidance_ic);
                    TextView muteText = (TextView) dialogView.findViewById(R.id.guidance_mute_text);
                    muteText.setText(R.string.BUTTON_SOUND);
                } else {
                    ImageView muteImage = (ImageView) dialogView.findViewById(R.id.guidance_mute_image);
                    muteImage.setBackgroundResource(R.drawable.sound_loud_sound_guidance_ic);
                    TextView muteText = (TextView) dialogView.findViewById(R.id.guidance_mute_text);
                    muteText.setText(R.string.BUTTON_SOUND);
                }
            }
        });

        // Switches to the overview only from the navigation state, after the menu is closed.
        createdView.findViewById(R.id.guidance_overview_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDialog.dismiss();

                Tracker.logEvent(GuidanceActivity.this, "Route overview");
                if (viewState == STATE_NAV) {
                    setViewState(STATE_OVERVIEW);
                }
            }
        });

        // The options list is built again on each click, so the simulate label and debug entries
        // follow the current state.
        createdView.findViewById(R.id.guidance_more_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createMoreMenu();
                moreMenuDialog.show();
            }
        });

        createdView.findViewById(R.id.guidance_add_destination_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.logEvent(GuidanceActivity.this, "Add stop");

                createAddStopMenu();
                addStopDialog.show();
            }
        });

        createdView.findViewById(R.id.guidance_traffic_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (menuDialog != null) {
                    menuDialog.dismiss();
                }

                Tracker.logEvent(GuidanceActivity.this, "List traffic");
                Intent trafficIntent = ActivityIntents.createIntent(GuidanceActivity.this, ShowTrafficActivity.class);
                ActivityIntents.startActivity(GuidanceActivity.this, trafficIntent);
            }
        });

        createdView.findViewById(R.id.guidance_mute_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.logEvent(GuidanceActivity.this, "Sound toggled");
                toggleMute(GuidanceActivity.this);
                menuDialog.dismiss();
            }
        });

        createdView.findViewById(R.id.guidance_night_colors_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.logEvent(GuidanceActivity.this, "Night colors toggled");

                // Flips the stored flag and swaps the global palette to match. updateSpeedSign
                // reads ColorPalette.enabled to pick the night speed sign. scheduleSave persists
                // the change, and the guidance engine is made visible to redraw.
                appSettings.voiceGuidance = !appSettings.voiceGuidance;
                if (appSettings.voiceGuidance) {
                    ColorPalette.colors = ColorPalette.alternateColors;
                    ColorPalette.enabled = true;
                } else {
                    ColorPalette.colors = ColorPalette.defaultColors;
                    ColorPalette.enabled = false;
                }

                appSettings.scheduleSave();

                if (glEngine != null) {
                    glEngine.setVisible(true);
                }

                menuDialog.dismiss();
            }
        });

        createdView.findViewById(R.id.guidance_cancel_navigation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmStopNavigation();
            }
        });
    }

    /**
     * Item labels come from a string array. The simulate entry reads as stop while lookahead is
     * running. The debug entries are appended when their preferences are on. The click handler
     * works by position, so its cases match the items only in the order they are added here:
     * resource items, then the two debug items, then the seven notification items.
     */
    private void createMoreMenu() {
        AlertDialog.Builder dialogBuilder = createDialogBuilder(null, null);

        CompositeAdapter adapter = new CompositeAdapter(this, R.layout.composite_list_item_14);

        String[] menuItems = this.getResources().getStringArray(R.array.guidance_more_menu_items);
        for (String item : menuItems) {
            if (item.equalsIgnoreCase(getString(R.string.BUTTON_SIMULATE))
                    && AppCore.getInstance().mapController.isLookaheadActive()) {
                item = getString(R.string.BUTTON_SIMULATE_STOP);
            }
            adapter.addItem(new LabelItem(item));
        }

        if (DebugPreferences.getInstance(getApplicationContext()).isDebugEnabled()) {
            adapter.addItem(new LabelItem("Dump logs to SD"));
            adapter.addItem(new LabelItem("Force traffic update"));
        }

        if (DebugPreferences.getInstance(getApplicationContext()).isNotificationDebugEnabled()) {
            adapter.addItem(new LabelItem("Display Camera Warning Notification"));

            adapter.addItem(new LabelItem("Display Speed Limit Notification"));

            adapter.addItem(new LabelItem("Display Camera Distance Notification"));

            adapter.addItem(new LabelItem("Display Faster Route Notification"));

            adapter.addItem(new LabelItem("Display Traffic Info Notification"));

            adapter.addItem(new LabelItem("Display Flow Info Notification"));

            adapter.addItem(new LabelItem("Display Traffic disruptions Notification"));
        }

        View view = View.inflate(this, R.layout.composite_guidance_menu2, null);

        ListView menu = (ListView) view.findViewById(R.id.guidance_menu_list);
        menu.setAdapter(adapter);

        dialogBuilder.setView(view);
        moreMenuDialog = dialogBuilder.create();
        moreMenuDialog.setTitle(R.string.BUTTON_OPTIONS);
        ((ListView) view.findViewById(R.id.guidance_menu_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        Tracker.logEvent(GuidanceActivity.this, "Settings opened from guidance");

                        Intent settingsIntent = ActivityIntents.createIntent(GuidanceActivity.this, SettingsActivity.class);
                        ActivityIntents.startActivity(GuidanceActivity.this, settingsIntent);

                        moreMenuDialog.dismiss();
                        menuDialog.dismiss();
                        break;
                    case 1:
                        // Toggles lookahead. Starting it also requests a camera reset on the
                        // guidance engine, and pausing it leaves the camera as it is.
                        if (!AppCore.getInstance().mapController.isLookaheadActive()) {
                            AppCore.getInstance().mapController.startLookahead();
                            //reset the camera, so it adjusts its position, according to the route
                            glEngine.needsCameraReset = true;
                        } else {
                            AppCore.getInstance().mapController.pauseLookahead();
                        }
                        moreMenuDialog.dismiss();
                        menuDialog.dismiss();
                        break;
                    case 2:
                        // Sharing keeps both menus open beneath the share dialog.
                        showShareDialog();
                        break;
                    case 3: {
                        DebugManager.dumpLogs(getPackageName());
                        break;
                    }
                    case 4: {
                        // The list position labelled Force traffic update turns on automatic
                        // rerouting in the navigator.
                        navigator.setAutoReroute(true);
                        break;
                    }
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:

                        // Positions 5 to 11 are passed on unchanged, so handleMenuAction's case
                        // numbers equal list positions.
                        handleMenuAction(position);
                        moreMenuDialog.dismiss();
                        menuDialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Builds sample warnings, route info and traffic messages and feeds them to the core's
     * platform callbacks, so each notification view can be shown without a real event. The cases
     * match the notification debug entries in createMoreMenu.
     */
    private void handleMenuAction(int index) {
        switch (index) {
            case 5:
                Warning warning = new Warning(1, 70, 100, (byte) 50);
                AppCore.getInstance().platformCallbacks.onCameraWarning(warning);
                break;
            case 6:
                warning = new Warning(0, 100, -1, (byte) 47);
                AppCore.getInstance().platformCallbacks.onCameraDistance(warning);
                break;
            case 7:
                warning = new Warning(0, 70, 150, (byte) 50);
                AppCore.getInstance().platformCallbacks.onDataChanged(warning);
                break;
            case 8:
                try {
                    RouteInfo routeInfo = new RouteInfo();
                    AppCore.getInstance().platformCallbacks.onBinaryEvent(routeInfo);
                } catch (Exception ex) {
                    Log.e("GuidanceActivity", "Failed to insert detour info");
                }
                break;
            case 9:
                // Event type and severity come from the debug preferences. The description is
                // assigned twice, so the second text is the one shown.
                TrafficMessage traffic = new TrafficMessage();
                traffic.eventType = (byte)DebugPreferences.getInstance(getApplicationContext()).getNotificationType();
                traffic.description = "Reduced accessibility";
                traffic.maxDistance = 1100.0f;
                traffic.minDistance = 400.0f;
                traffic.locationName = "B1112 towards ICKLINGHAM: ICKLINGHAM A11 - ERISWELL A1065 Direction: One way";
                traffic.description = "Animals on the road. One lane closed. Speed limit 70 km/h";
                traffic.level = (byte)DebugPreferences.getInstance(getApplicationContext()).getNotificationSeverity();
                AppCore.getInstance().platformCallbacks.onStateEvent(traffic);
                break;
            case 10:
                traffic = new TrafficMessage();
                traffic.minDistance = 400.0f;
                traffic.maxDistance = 1100.0f;
                // Math.random() is below 1.0, so the id is 0 to 99.
                traffic.messageId = (int) (Math.random() * 100.0);
                float avMetersDuringPeriod = (traffic.maxDistance - traffic.minDistance) / 167;
                Services.mathUtil.roundToInt(212 / 60.0f);
                traffic.description = Util.getString(872) + " " + DebugPreferences.getInstance(getApplicationContext()).getNotificationFlowText();
                // Severity above 2 gives level 3, anything else gives 2. For example, severity 4
                // gives 3 and severity 1 gives 2.
                traffic.level = (byte)(DebugPreferences.getInstance(getApplicationContext()).getNotificationSeverity() > 2 ? 3 : 2);
                try {
                    // The reference text is (1100 - 400) / 167, about 4.19, times 3.6, about 15.1,
                    // rounded to "15". A failure to build it is logged, and the message is still
                    // sent without a reference.
                    traffic.reference = new RouteText("" + Services.mathUtil.roundToInt(avMetersDuringPeriod * 3.6f), null);
                } catch (Exception e) {
                    Services.logger.info("Missing road sign info" , e);
                }
                AppCore.getInstance().platformCallbacks.onStateChanged(traffic);
                break;
            case 11:
                AppCore.getInstance().platformCallbacks.onStop();
                break;
            default:
                break;
        }
    }

    /**
     * Create add stop menu.
     */
    private void createAddStopMenu() {
        // The list shows the seven entries of getAddStopOptions, and the click handler switches on
        // the same index order.
        final CharSequence[] items = getAddStopOptions();

        AlertDialog.Builder dialogBuilder = createDialogBuilder(null, null);

        CompositeAdapter adapter = new CompositeAdapter(this, R.layout.composite_list_item_14);
        for (CharSequence item : items) {
            adapter.addItem(new LabelItem(item.toString()));
        }
        View layoutView = View.inflate(this, R.layout.composite_guidance_menu2, null);

        ListView menu = (ListView) layoutView.findViewById(R.id.guidance_menu_list);
        menu.setAdapter(adapter);

        dialogBuilder.setView(layoutView);
        addStopDialog = dialogBuilder.create();
        addStopDialog.setTitle(R.string.BUTTON_ADD_STOP);
        ((ListView) layoutView.findViewById(R.id.guidance_menu_list)).
                setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                        // Both dialogs close before any choice runs, so a started screen or the
                        // overview is not covered by them.
                        addStopDialog.dismiss();
                        menuDialog.dismiss();

                        switch (which) {
                            // nearest fuel
                            case 0: {
                                TreeItem listItem = null;
                                // Pedestrian and driving routes search different category ids with
                                // different labels.
                                if (navigator.isPedestrian()) {
                                    listItem = new TreeItem(3500, getString(R.string.BUTTON_NEAREST_ATM), 0,
                                            null);
                                } else {
                                    listItem = new TreeItem(3000, getString(R.string.BUTTON_NEAREST_GAS_STOP),
                                            0, null);
                                }

                                openFindCategory(listItem);
                                break;
                            }
                            // nearest restaurant
                            case 1: {
                                TreeItem listItem = null;
                                if (navigator.isPedestrian()) {
                                    listItem = new TreeItem(4500, getString(R.string.BUTTON_NEAREST_FOOD_STOP),
                                            0, null);
                                } else {
                                    listItem = new TreeItem(4000, getString(R.string.BUTTON_NEAREST_FOOD_STOP),
                                            0, null);
                                }


                                openFindCategory(listItem);
                                break;
                            }
                            // along route
                            case 2: {
                                // The along-route search passes the alongRoute extra instead of a
                                // page.
                                Intent findPlacesIntent = new Intent(GuidanceActivity.this, FindPlacesActivity.class);
                                findPlacesIntent.putExtra("alongRoute", true);
                                startActivity(findPlacesIntent);
                                break;
                            }
                            // near destination
                            case 3: {
                                // Searches near the route's last page.
                                openFindPlaces(navigator.getRoute().getLastRoute());
                                break;
                            }
                            // favourites
                            case 4:
                                openFavourites();
                                break;

                            // select from map
                            case 5:
                                // Opens the overview in translucent style: no bottom bar, and the
                                // guidance menu is disabled until the state changes.
                                applyViewState(STATE_OVERVIEW, true);
                                break;


                            // more options
                            case 6:
                                Intent findIntent = new Intent(GuidanceActivity.this, FindActivity.class);
                                startActivity(findIntent);
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * Update the speed label and show correct distance.
     */
    private void updateSpeedDisplay() {
        try {
            int timeRemaining = navigator.getRemainingTime();

            float speed = AppCore.getInstance().mapController.getLastPosition().speed;

            String distance = Util.formatDistanceShort(navigator.getRemainingDistance());

            String time = appSettings.showArrivalTime
                    ? Util.formatTimeAfter(timeRemaining) : Util.formatClock(timeRemaining, true, 1);

            String speedValue = ClientUtils.formatSpeedRounded(this, speed, false, false, false);

            if (findViewById(R.id.guidance_panel).getVisibility() == View.VISIBLE) {
                arrivalText.setText(Util.formatClock(timeRemaining, true, 1));

                distanceText.setText(distance);
                timeText.setText(time);
            }

            if (speedText != null) {
                speedText.setText(speedValue);
            }

            String measurementUnit = appSettings.isImperialUnits()
                    ? getResources().getString(R.string.UNIT_MPH)
                    : getResources().getString(R.string.UNIT_KMH);

            ((TextView) findViewById(R.id.speedUnit)).setText(measurementUnit);
        } catch (Exception e) {
            Log.w("GuidanceActivity", "Failed to update speed", e);
        }
    }

    /**
     * Update the guidance window.
     */
    private void updateGuidance(TurnInstruction currentInstruction, TurnInstruction nextInstruction) {
        String streetName;

        DriveRoute navigationDetails = navigator.getRoute();

        int navigationState = navigator.getState();

        // The distance is truncated to an int before it is formatted or compared.
        int distance = (int)navigator.getDistanceToNext();
        // The formatted distance goes into streetName, which is null when the route reports
        // isStateSeven.
        if (navigationDetails.isStateSeven()) {
            streetName = null;
        } else {
            streetName = Util.formatDistanceShort((float)distance);
        }

        TurnInstruction instruction = navigator.getNextInstruction();
        switch (navigationState) {
            case 0:
                ((LinearLayout)findViewById(R.id.guidance_guide)).setVisibility(View.GONE);
                return;
            case 1:
                return;
            case 2:
            case 4:
                ((LinearLayout)findViewById(R.id.guidance_guide)).setVisibility(View.VISIBLE);
                // Below 10 the panel shows the direction name, followed by ": " and the next
                // street when that is not blank.
                if (distance < 10) {
                    String direction = Util.directionName(navigator.getTurnCode());

                    String streetNameAndInfo = navigator.getNextStreet();
                    if ((streetNameAndInfo != null) && (streetNameAndInfo.trim().length() > 0)) {
                        direction += ": " + streetNameAndInfo;
                    }

                    setStreetName(direction);
                } else {
                    // Restores the distance text dropped for isStateSeven, so states 2 and 4
                    // always show a distance.
                    if (streetName == null) {
                        streetName = Util.formatDistanceShort((float)distance);
                    }
                    // Passes no camera and the navigator's sign index. That index is not the -1000
                    // marker, so the current icon's visibility is left alone while the next icon
                    // is hidden.
                    updateInstructionViews("", null, navigator.getSignIndex(), null, streetName, null);
                }
                break;
            case 3: {
                ((LinearLayout)findViewById(R.id.guidance_guide)).setVisibility(View.VISIBLE);

                TurnInstruction camera = SpeechNotifier.getActiveCamera();
                TurnInstruction camera_next = SpeechNotifier.getPendingCamera();

                // The instruction text goes into the street-name slot and the distance into the
                // distance slot. -1000 is the marker that lets a missing camera hide the current
                // icon.
                updateInstructionViews(instruction.text, navigator.getSignInfo(), -1000, camera, streetName, camera_next);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Makes the street line visible before writing so a line hidden earlier shows the new text.
     */
    private void setStreetName(String streetName) {
        TextView streetNameView = (TextView)findViewById(R.id.guidance_streetName);

        if (streetNameView.getVisibility() != View.VISIBLE) {
            streetNameView.setVisibility(View.VISIBLE);
        }

        streetNameView.setText(streetName);
    }

    /**
     * The parameter named distance fills the street-name view, and cameraDistance fills the
     * distance text. Non-empty signInfo switches to the signpost layout with its background and
     * separator colours. Otherwise the plain layout is used. The current and next icons are then
     * redrawn only when they change, and the speed sign is refreshed.
     */
    private void updateInstructionViews(String distance, String[] signInfo, int signIndex, TurnInstruction camera, String cameraDistance, TurnInstruction camera_next) {
        ImageView instructionView = (ImageView)findViewById(R.id.guidance_instructionToDraw);
        ImageView nextInstructionView = (ImageView)findViewById(R.id.guidance_nextInstructionToDraw);
        LinearLayout withoutSignInfo = (LinearLayout)findViewById(R.id.guidance_withoutSignInfo);
        LinearLayout withSignInfo = (LinearLayout)findViewById(R.id.guidance_withSignInfo);
        LinearLayout withSignInfoDistance = (LinearLayout)findViewById(R.id.guidance_sign_and_distance);
        LinearLayout instructionSeparator = (LinearLayout)findViewById(R.id.guidance_instructionSeparator);
        LinearLayout nextInstructionSeparator = (LinearLayout)findViewById(R.id.guidance_nextInstructionSeparator);
        LinearLayout guidance_guide = (LinearLayout)findViewById(R.id.guidance_guide);

        if (signInfo != null && signInfo.length > 0) {
            guidance_guide.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_guidance_panel_signinfo));

            LinearLayout signString = (LinearLayout)findViewById(R.id.guidance_sign);

            withoutSignInfo.setVisibility(View.GONE);
            withSignInfo.setVisibility(View.VISIBLE);
            withSignInfoDistance.setVisibility(View.VISIBLE);

            // Separator colours are applied only when the separator has exactly two children, a
            // left and a right part.
            if (instructionSeparator.getChildCount() == 2) {
                instructionSeparator.getChildAt(0).setBackgroundColor(getResources().getColor(R.color.COL_GUIDANCE_PANEL_SIGNINFO_SEPARATOR_L));
                instructionSeparator.getChildAt(1).setBackgroundColor(getResources().getColor(R.color.COL_GUIDANCE_PANEL_SIGNINFO_SEPARATOR_R));
            }

            if (nextInstructionSeparator.getChildCount() == 2) {
                nextInstructionSeparator.getChildAt(0).setBackgroundColor(getResources().getColor(R.color.COL_GUIDANCE_PANEL_SIGNINFO_SEPARATOR_L));
                nextInstructionSeparator.getChildAt(1).setBackgroundColor(getResources().getColor(R.color.COL_GUIDANCE_PANEL_SIGNINFO_SEPARATOR_R));
            }

            TextView distanceString = (TextView)findViewById(R.id.guidance_distanceSignString);

            // A null distance hides the distance text of the signpost row.
            if (cameraDistance == null) {
                distanceString.setVisibility(View.GONE);
            } else {
                distanceString.setText(cameraDistance);
            }

            TextView signInfo1String = (TextView)findViewById(R.id.guidance_signInfo1String);
            TextView signInfo2String = (TextView)findViewById(R.id.guidance_signInfo2String);

            // Index 1 is read whenever the array is non-empty, so signInfo must then hold at least
            // two entries. A non-empty second entry fills the sign box, otherwise the box is
            // hidden.
            if (signInfo[1] != null && signInfo[1].length() > 0) {

                signString.setVisibility(View.VISIBLE);
                TextView signStringView=(TextView)findViewById(R.id.guidance_signString);
                signStringView.setText(signInfo[1]);

            } else {
                signString.setVisibility(View.GONE);
            }

            String signText = signInfo[0];

            //Determine the breaking point and calculates the width of the text.
            float measureWidth = withSignInfo.getMeasuredWidth();
            TextPaint textPaint = signInfo1String.getPaint();
            float textWidth = textPaint.measureText(signText);
            // Splits the sign text at " / " from the right until the first line fits. For "A1 / B2
            // / C3" the first cut gives d1 "A1 / B2" and d2 "C3". If that is still too wide, d1
            // becomes "A1" and d2, taken from the full text, becomes "B2 / C3". Before layout the
            // measured width is 0, so the loop cuts at every slash.
            int splitter = signText.lastIndexOf('/');

            String d1 = signText;
            String d2 = null;

            while (textWidth > measureWidth && splitter != -1) {
                // The offsets assume one space on each side of each slash.
                d1 = signText.substring(0, splitter - 1);
                d2 = signText.substring(splitter + 2);

                splitter = d1.lastIndexOf('/');
                textWidth = textPaint.measureText(d1);
            }

            // The second line is cleared first, then filled only when d2 is non-empty and its
            // trimmed text does not already appear in d1.
            signInfo2String.setText("");
            if (d2 != null && d2.length() > 0 && !d1.contains(d2.trim())) {
                signInfo2String.setText(d2);
            }

            signInfo1String.setText(d1);

        } else {
            guidance_guide.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape_guidance_panel));
            withoutSignInfo.setVisibility(View.VISIBLE);
            withSignInfo.setVisibility(View.GONE);
            withSignInfoDistance.setVisibility(View.GONE);

            if (instructionSeparator.getChildCount() == 2) {
                instructionSeparator.getChildAt(0).setBackgroundColor(getResources().getColor(R.color.COL_ANDROID_NATIVE_PANEL_SEPARATOR_L));
                instructionSeparator.getChildAt(1).setBackgroundColor(getResources().getColor(R.color.COL_ANDROID_NATIVE_PANEL_SEPARATOR_R));
            }

            if (nextInstructionSeparator.getChildCount() == 2) {
                nextInstructionSeparator.getChildAt(0).setBackgroundColor(getResources().getColor(R.color.COL_ANDROID_NATIVE_PANEL_SEPARATOR_L));
                nextInstructionSeparator.getChildAt(1).setBackgroundColor(getResources().getColor(R.color.COL_ANDROID_NATIVE_PANEL_SEPARATOR_R));
            }

            TextView distanceView = (TextView)findViewById(R.id.guidance_distanceString);
            TextView streetNameView = (TextView)findViewById(R.id.guidance_streetName);

            if (cameraDistance == null) {
                distanceView.setVisibility(View.GONE);
            } else {
                distanceView.setVisibility(View.VISIBLE);
                distanceView.setText(cameraDistance);
            }

            // A null text hides the street line, and a non-null one shows it.
            if (distance == null) {
                streetNameView.setVisibility(View.GONE);
            } else {
                if (streetNameView.getVisibility() != View.VISIBLE) {
                    streetNameView.setVisibility(View.VISIBLE);
                }
                streetNameView.setText(distance);
            }

        }

        // With no camera the cache slot is cleared. Only the -1000 marker from state 3 also hides
        // the icon.
        if (camera == null) {
            if (signIndex == -1000) {
                instructionView.setVisibility(View.INVISIBLE);
            }

            lastInstructions[0] = null;
        } else if (lastInstructions[0] == null || !lastInstructions[0].equals(camera)){
            instructionView.setVisibility(View.VISIBLE);
            lastInstructions[0] = camera;

            boolean flip = false;

            int side = -1;
            // 36: roundabout exit, flipped when the exit is in the first half
            if (camera.baseType() == 36) {
                if (camera.variantA < (camera.variantB / 2)) {
                    flip = true;
                }
            } else {

                if (camera.getDirection() == 1) {
                    flip = true;
                }
            }

            // side -1 means the mirrored icon is drawn.
            if (flip)
                side = -1;
            else
                side = 1;

            // The colour flag passed to getTurnIconId is appSettings.voiceGuidance, the flag the
            // night-colours button toggles.
            int drawable = ClientUtils.getTurnIconId(camera, false, appSettings.voiceGuidance);

            // 32: roundabout entry, drawn with the exit number on top of the icon
            if (camera.baseType() == 32)

            {
                // Draws the exit number on the icon. The icon is decoded, mirrored if needed, set
                // as the background of an off-screen TextView laid out at the icon's size, and
                // rendered into a new ARGB bitmap that replaces the icon.
                Bitmap instructionBitmap = BitmapFactory.decodeResource(
                        getResources(), drawable);

                int instructionWidth = instructionBitmap.getWidth();
                int instructionHeight = instructionBitmap.getHeight();

                float textSizeXLarge = getResources().getDimension(R.dimen.textSizeXLarge);
                float displayDensity = getResources().getDisplayMetrics().density;

                // setTextSize takes scaled pixels, so the pixel dimension is divided by density
                // first. For example, 48 px at density 2 gives 24, which renders at about 48 px
                // again at font scale 1.
                int textSize = (int) (textSizeXLarge / displayDensity);

                Matrix matrix = new Matrix();
                if (side < 0){
                    // Scale -1 maps x to -x, and translating by the width moves the range back to
                    // 0..width, so the icon is mirrored in place.
                    matrix.setScale(-1f, 1f);
                    matrix.postTranslate(instructionWidth, 0f);
                }
                Bitmap flippedBitmap = Bitmap.createBitmap(instructionBitmap, 0, 0,
                        instructionWidth, instructionHeight, matrix, false);

                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), flippedBitmap);

                TextView textline = new TextView(this);

                textline.setTextSize(textSize);
                textline.setText("" + camera.variantA);
                textline.setPadding(0, 0, 0, 0);
                textline.setMaxLines(1);
                int fillColor = getResources().getColor(R.color.COL_ANDROID_NATIVE_PANEL_FG_MAIN);
                textline.setTextColor(fillColor);
                textline.getPaint().setFakeBoldText(true);

                textline.setBackgroundDrawable(bitmapDrawable);
                textline.setDrawingCacheEnabled(true);
                textline.setGravity(Gravity.CENTER);

                textline.measure(instructionWidth, instructionHeight);
                textline.layout(0, 0, instructionWidth, instructionHeight);

                textline.buildDrawingCache();

                Bitmap textBitmap = Bitmap.createBitmap(instructionWidth, instructionHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(textBitmap);
                textline.draw(canvas);

                textline.setDrawingCacheEnabled(false);
                instructionView.setImageBitmap(textBitmap);

            } else {

                // Other icon types are mirrored by drawing through the same matrix into a fresh
                // bitmap. Unmirrored icons are set straight from the resource.
                if (side < 0) {
                    Bitmap instructionBitmap = BitmapFactory.decodeResource(
                            getResources(), drawable);

                    Bitmap flippedBitmap = Bitmap.createBitmap(instructionBitmap.getWidth(), instructionBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas tmpCanvas = new Canvas(flippedBitmap);
                    Matrix matrix = new Matrix();
                    matrix.setScale(-1f, 1f);
                    matrix.postTranslate(instructionBitmap.getWidth(), 0f);
                    tmpCanvas.drawBitmap(instructionBitmap, matrix, new Paint());
                    instructionView.setImageBitmap(flippedBitmap);
                } else
                    instructionView.setImageResource(drawable);

            }

        }

        // With no next instruction, both the next icon and its separator are hidden and the cache
        // slot is cleared.
        if (camera_next == null) {
            nextInstructionView.setVisibility(View.GONE);
            findViewById(R.id.guidance_nextInstructionSeparator).setVisibility(View.GONE);

            lastInstructions[1] = null;
        } else if (lastInstructions[1] == null || !lastInstructions[1].equals(camera_next)) {
            lastInstructions[1] = camera_next;
            nextInstructionView.setVisibility(View.VISIBLE);
            findViewById(R.id.guidance_nextInstructionSeparator).setVisibility(View.VISIBLE);

            int drawable = ClientUtils.getTurnIconId(camera_next, true, appSettings.voiceGuidance);

            // Same side rule as the current icon. For type 36, variantA at or above half of
            // variantB keeps the icon unmirrored. For other types, direction 1 mirrors it.
            int side = -1;
            if (camera_next.baseType() == 36) {
                if (camera_next.variantA >= (camera_next.variantB / 2)) {
                    side = 1;
                } else {
                    side = -1;
                }
            } else {
                if (camera_next.getDirection() == 1) {
                    side = -1;
                } else {
                    side = 1;
                }
            }

            if (side < 0) {
                Bitmap instructionBitmap = BitmapFactory.decodeResource(getResources(), drawable);

                Bitmap flippedBitmap = Bitmap.createBitmap(instructionBitmap.getWidth(), instructionBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas tmpCanvas = new Canvas(flippedBitmap);
                Matrix matrix = new Matrix();
                matrix.setScale(-1f, 1f);
                matrix.postTranslate(instructionBitmap.getWidth(), 0f);
                tmpCanvas.drawBitmap(instructionBitmap, matrix, new Paint());
                nextInstructionView.setImageBitmap(flippedBitmap);
            } else {
                nextInstructionView.setImageResource(drawable);
            }
        }
        updateSpeedSign();
    }

    /**
     * Hides the junction image on tap. setGuidancePanelVisible can still keep the panel hidden in
     * the overview or while a notification is up.
     */
    public void onJunctionViewClicked(View v) {
        ImageView junctionView = (ImageView)findViewById(R.id.junction_view);
        junctionView.setVisibility(View.GONE);

        setGuidancePanelVisible(true);
    }

    // Add Stop Options

    public CharSequence[] getAddStopOptions() {
        boolean pedestrian = AppCore.getInstance().navigation.isPedestrian();

        CharSequence[] items = new CharSequence[7];

        if (pedestrian) {
            items[0] = getString(R.string.BUTTON_NEAREST_ATM);
            items[1] = getString(R.string.BUTTON_NEAREST_FOOD_STOP);
        } else {
            items[0] = getString(R.string.BUTTON_NEAREST_GAS_STOP);
            items[1] = getString(R.string.BUTTON_NEAREST_FOOD_STOP);
        }

        items[2] = getString(R.string.BUTTON_ALONG_ROUTE);
        items[3] = getString(R.string.BUTTON_NEAR_DESTINATION);
        items[4] = getString(R.string.BUTTON_FAVOURITES);
        items[5] = getString(R.string.GUIDANCE_SELECT_FROM_MAP);
        items[6] = getString(R.string.BUTTON_MORE_OPTIONS);

        return items;
    }

    /**
     * Limits of zero or below, and pedestrian routes, leave the sign INVISIBLE with empty text.
     * Otherwise the background is chosen from two flags: the warning variant when
     * SpeedWarner.isSuppressed(), and the night variant when ColorPalette.enabled. That gives four
     * possible drawables.
     */
    public void updateSpeedSign() {
        TextView speedSign = (TextView) findViewById(R.id.speedSign);

        int speedLimit = navigator.getSpeedLimit();

        if (speedLimit <= 0 || navigator.isPedestrian()) {
            speedSign.setVisibility(View.INVISIBLE);
            speedSign.setText("");
        } else {
            int speedLimitBG;
            speedSign.setVisibility(View.VISIBLE);
            speedSign.setText(ClientUtils.formatSpeedRounded(this, speedLimit, false, false, true));

            if (SpeedWarner.isSuppressed()) {
                speedLimitBG = ColorPalette.enabled ? R.drawable.speed_sign_warning_night : R.drawable.speed_sign_warning;
            } else {
                speedLimitBG = ColorPalette.enabled ? R.drawable.speed_sign_night : R.drawable.speed_sign;
            }

            speedSign.setBackgroundResource(speedLimitBG);
        }
    }

    /**
     * Builds a bitmap with one background per lane, marking the selected lanes,
     * scaled to the screen size.
     * @param laneInfo An array containing the lane info.
     * @return A bitmap, or null if laneInfo is null.
     */
    private Bitmap buildLaneBitmap(byte[] laneInfo) {
        Bitmap scaledLaneBitmap = null;
        Bitmap laneBitmap = null;
        int scaledLaneWidth = 0;
        int scaledLaneHeight = 0;

        if (laneInfo != null) {
            int bitmapLaneWidth = 0;
            // For example, four lanes with laneWidth 60 give a strip 240 px wide at laneHeight.
            int bitmapLaneHeight = laneHeight;
            bitmapLaneWidth = (laneInfo.length * laneWidth);

            Paint paint = new Paint();

            // we draw the spine on the result bitmap
            laneBitmap = Bitmap.createBitmap(bitmapLaneWidth, bitmapLaneHeight, Bitmap.Config.ARGB_4444);
            BitmapDebugger.registerBitmap(laneBitmap, "lanes");
            Canvas canvas = new Canvas(laneBitmap);
            canvas.scale(1.0f,1.0f);
            Camera camera = new Camera();
            Matrix matrix = new Matrix();
            camera.save();
            camera.getMatrix(matrix);
            int centerX = (int)(bitmapLaneWidth*1.0f);
            int centerY = (int)(bitmapLaneHeight*1.0f);
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
            canvas.concat(matrix);
            camera.restore();

            canvas.scale(1.0f,1.0f);
            canvas.translate(bitmapLaneWidth*(0.0f),0);

            int laneCount = laneInfo.length - 1;

            int r = 0;
            for (int laneIndex = laneCount; laneIndex > -1; laneIndex--) {
                byte laneDir = laneInfo[laneIndex];

                int laneIconId = R.drawable.lane_bg_center;

                // Draw appropriate background

                if (laneIndex == laneCount) {
                    laneIconId = R.drawable.lane_bg_left;
                } else if (laneIndex == 0) {
                    laneIconId = R.drawable.lane_bg_right;
                }

                Bitmap lanebgBitmap = BitmapFactory.decodeResource(getResources(), laneIconId);
                canvas.drawBitmap(lanebgBitmap, r, 0, paint);
                // Each decoded background is recycled right after drawing, so only one is held at
                // a time.
                lanebgBitmap.recycle();

                // Draw selected arrow
                if ((laneDir & 0x01) == 1) {
                    Bitmap lanearrowBitmap = BitmapFactory.decodeResource(getResources(),
                            R.drawable.lane_selected);

                    canvas.drawBitmap(lanearrowBitmap, r, 0, paint);
                    lanearrowBitmap.recycle();
                }

               r += laneWidth;
            }

            // Scales by the screen's longer side relative to 1280 dp. For example, a long side of
            // 1920 at density 3 gives 1920 / 3840 = 0.5, so a 240 px strip becomes 120 px.
            int screenSize = getResources().getDisplayMetrics().widthPixels;
            if (screenSize < getResources().getDisplayMetrics().heightPixels) {
                screenSize = getResources().getDisplayMetrics().heightPixels;
            }
            float scale = getResources().getDisplayMetrics().density;
            float scaleNormal = (float)screenSize / (1280f * scale);

            scaledLaneWidth = (int)(bitmapLaneWidth * scaleNormal);
            scaledLaneHeight = (int)(bitmapLaneHeight * scaleNormal);

        }

        if (laneBitmap != null) {
            // Filtering is off for the scaled copy. The unscaled strip is unregistered and
            // recycled once the copy exists.
            scaledLaneBitmap = Bitmap.createScaledBitmap(laneBitmap,
                    scaledLaneWidth,
                    scaledLaneHeight,
                    false);

            BitmapDebugger.registerBitmap(scaledLaneBitmap, "laneInfo");
            BitmapDebugger.unregisterBitmap(laneBitmap);

            laneBitmap.recycle();
        }

        return scaledLaneBitmap;
    }

    @Override
    public void onNotificationClicked(View view) {
        if (view == null) {
            return;
        }

        laneImage.setVisibility(View.GONE);
        ((NotificationManager) AppCore.getInstance().platformCallbacks).toggleExpanded(view);
    }

    @Override
    public void onNotificationDismissed(View dismissedView) {
        if (dismissedView == null) {
            return;
        }

        Tracker.logEvent(this, "Notification closed");
        // The shared dismiss view is swapped for the remove control inside whichever panel is
        // open, the expanded one or, when that is GONE, the front one.
        if (dismissedView.getId() == R.id.composite_notification_dismiss_view) {
            View notificationView = findViewById(R.id.expandedNotificationPanel);
            if (notificationView.getVisibility() == View.GONE) {
                notificationView = findViewById(R.id.frontNotificationPanel);
            }
            dismissedView = notificationView.findViewById(R.id.removeNotificationClick);
        }

        ((NotificationManager) AppCore.getInstance().platformCallbacks).onDismissButtonClicked(dismissedView);

        // Once no notification remains and lanes are showing, the engine returns to the default
        // display mode.
        if (laneImage.getVisibility() == View.VISIBLE && !notificationShown && !navigator.isPedestrian()) {
            glEngine.setDisplayMode(GuidanceGLEngine.MODE_DEFAULT);
        }
    }

    public void showGuidanceMenu() {
        // Works as a toggle. When the menu is already showing, disabled, or the screen is not in
        // the navigation state, the call only dismisses it.
        if (menuDialog.isShowing() || !menuEnabled || viewState != STATE_NAV) {
            menuDialog.dismiss();
            return;
        }

        try {
            // The traffic entry can be tapped only for driving routes with alerts enabled.
            // Otherwise it is made inert and its badge is drawn disabled.
            if (!navigator.isPedestrian() && Settings.getInstance().isShowAlerts()) {
                menuDialog.findViewById(R.id.guidance_traffic_button).setClickable(true);
                menuDialog.findViewById(R.id.guidance_traffic_button).setFocusable(true);
                menuDialog.findViewById(R.id.guidance_traffic_amount).setBackgroundResource(R.drawable.shape_guidance_menu_traffic);
            } else {
                menuDialog.findViewById(R.id.guidance_traffic_button).setClickable(false);
                menuDialog.findViewById(R.id.guidance_traffic_button).setFocusable(false);
                menuDialog.findViewById(R.id.guidance_traffic_amount).setBackgroundResource(R.drawable.shape_guidance_menu_traffic_disabled);
            }

            boolean isHybridRoute = Settings.getInstance().hasTrafficInfo;
            if (isHybridRoute) {
                int totalTraffic = navigator.getCount(1) + navigator.getMessageCount(2);
                TextView trafficAmount = (TextView)menuDialog.findViewById(R.id.guidance_traffic_amount);
                trafficAmount.setText("" + totalTraffic);
            }

        } catch (Exception e) {
            Log.d("GuidanceActivity", "Failed to get settings in guidance", e);
        }

        Tracker.logEvent(this, "Guidance menu clicked");

        menuDialog.show();
    }

    private void toggleMute(Context context) {
        // XOR with true flips the stored flag, which isMuted reads back for the menu icon.
        appSettings.debugMode ^= true;
    }

    private boolean isMuted() {
        return appSettings.debugMode;
    }

    /**
     * Sends the destination, current position, arrival text, rounded remaining distance, trip id
     * and follow-me flag in one request. The progress dialog cancels it, and onEvent receives the
     * result.
     */
    private void shareRoute() {
        Tracker.logEvent(this, "Shared route");

        Page lastRoute = navigator.getRoute().getLastRoute();
        Waypoint currentPosition = AppCore.getInstance().mapController.getLastPosition();
        // retrieve trip id
        int currentTripId = navigator.getTripId();

        String arrivalTime = Util.formatTimeAfter(navigator.getRemainingTime());
        int distance = Services.mathUtil.roundToInt(navigator.getRemainingDistance());

        final Request request = Request.transferDestSend(this, lastRoute, currentPosition, arrivalTime, "", "", distance, currentTripId, navigator.followMe.enabled, "");

        showProgressDialog(null, Util.getString(326), request);
    }

    @Override
    public void onEvent(Request request, int eventType, Object eventData) {
        // Null data is logged and ignored.
        if (eventData == null) {
            Services.logger.info("Warning! No data has been received");
            return;
        }

        // Only event type 24 is handled. Its data is an array whose entry at index 5 is a string
        // added to the destination name in the shared text, and the user picks the app through a
        // chooser.
        if (eventType == 24) {

            dismissProgressDialog();

            Object[] values = (Object[])eventData;
            String link = (String)values[5];

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");

            String title = LocationText.getLocationName(navigator.getRoute().getLastRoute());
            String body = LocationText.getLocationNameWithSuffix(navigator.getRoute().getLastRoute(), (String)values[5]);

            sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
            startActivity(Intent.createChooser(sendIntent, Util.getString(950)));
        }
    }

    /**
     * The dialog is stored in the static field so the dismiss paths can reach it. Cancelling it
     * cancels the request when one was given.
     */
    public void showProgressDialog(String title, String message, final Request request) {
        // Cancelling the dialog cancels the pending request.
        progressDialog = createProgressDialog(this, title, message, false, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface i) {
                if (request != null) {
                    request.cancel();
                }
            }
        });
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * OK only closes the dialog. Details opens the destination info without ending navigation.
     */
    private void showArrivalDialog(final Page page) {
        AlertDialog arrivalDialog = createDialog(null, Util.formatResource(502, page.getName()), R.string.BUTTON_OK, null, R.string.BUTTON_DETAILS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openDestinationInfo(page, false);
                    }
                });

        arrivalDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface i) {
            }
        });
        arrivalDialog.show();

    }

    private void showRerouteDialog(final Page page) {
        // Only one missed-stop dialog is shown at a time.
        if (viaPointMissedDialog != null && viaPointMissedDialog.isShowing()) {
            return;
        }

        String message = Util.formatResource(501, page.getName());
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Ignore keeps the stop skipped and just reroutes.
                navigator.reroute();
            }
        };
        // The local variable shadows the field until the dialog is built, then is stored so that
        // saving state and the guard above can see it.
        AlertDialog viaPointMissedDialog = createDialog(null, message, R.string.BUTTON_REROUTE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The detour request's flag is true only with alerts on and a route state other
                // than 7. Its progress dialog comes from showProgress, not showProgressDialog.
                boolean useTollRoad = Settings.getInstance().isShowAlerts() && navigator.getRoute().state != 7;
                Request request = navigator.requestDetour(null, useTollRoad, false);
                showProgress(null, getString(R.string.PROGRESSPOPUP_CALCULATING_DETOUR), request);
            }
        }, R.string.BUTTON_IGNORE, cancelListener);
        viaPointMissedDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface i) {
            }
        });
        this.viaPointMissedDialog = viaPointMissedDialog;
        this.viaPointMissedDialog.show();

    }

    /**
     * With forceBack, navigation is stopped and the delegate's handler is detached before
     * CLEAR_TOP returns to an existing destination info screen.
     */
    private void openDestinationInfo(Page page, boolean forceBack) {
        Intent intent = ActivityIntents.createIntent(this, DestinationInfoActivity.class);

        if (forceBack) {
            navigator.setActive(false);
            GuidanceDelegate.getInstance().setHandler((Handler) null);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        DestinationInfoActivity.putPage(intent, page);
        ActivityIntents.startActivity(this, intent);
    }

    /**
     * Ends navigation, detaches the delegate, and opens the map with the GoToLauncher extra and
     * CLEAR_TOP.
     */
    private void exitToMap() {
        navigator.setActive(false);
        GuidanceDelegate.getInstance().setHandler((Handler) null);

        Intent mapIntent = ActivityIntents.createIntent(this, ShowMapActivity.class);
        mapIntent.putExtra("GoToLauncher", true);
        mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mapIntent);
    }

    /**
     * The arrival event goes to the data miner only when a destination is set. Follow-me is reset
     * with a notice. endNavigation shows the reached dialog itself when a recorded session exists,
     * otherwise it is shown here, so the dialog appears once either way.
     */
    protected void onDestinationReached() {
        Tracker.logEvent(this, "Destination reached");

        if (navigator.destination != null) {
            AppCore.getInstance().dataMiner.sendEvent((short) 5, null, navigator.destination, AppCore.getInstance().mapController.getLastPosition());
        }

        if (navigator.followMe.enabled) {
            navigator.followMe.reset();

            createDialogBuilder(null, getString(R.string.GUIDANCE_FOLLOW_ME_IS_TURNED_OFF_YOUR_POSITION_WILL_NO_LONGER_BE_SHARED)).show();
        }

        if (!endNavigation(true)) {
            showDestinationReachedDialog(getString(R.string.DRIVEINSTRUCTION_YOUR_DESTINATION_IS_REACHED));
        }
    }

    /**
     * updateSession runs first, with the reached flag. Returns true only when a recorded session
     * existed: it is stopped and sent as a trip report, and for a reached destination the reached
     * dialog is shown.
     */
    private boolean endNavigation(boolean reachedDestination) {
        AppCore.getInstance().mapController.updateSession(reachedDestination);

        if (AppCore.getInstance().mapController.getSession() != null) {
            RecordedTrack recorded = AppCore.getInstance().mapController.getSession();
            AppCore.getInstance().mapController.stopSession();

            Request.tripReportSend(recorded, this);

            String message = getString(reachedDestination
                    ? R.string.DRIVEINSTRUCTION_YOUR_DESTINATION_IS_REACHED
                    : R.string.TRIPREPORT_TRIP_ENDED);

            if (reachedDestination) {
                showDestinationReachedDialog(message);
            }

            return true;
        }

        return false;
    }

    private void showDestinationReachedDialog(String message) {
        // The message is kept so onSaveInstanceState can save it and onCreate can rebuild the same
        // dialog.
        reachedMessage = message;
        AlertDialog.Builder builder = createDialogBuilder(null, message);
        final GuidanceActivity self = this;
        builder.setPositiveButton(R.string.BUTTON_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Settings.getInstance().isReady();
                navigator.setActive(false);
                GuidanceDelegate.getInstance().setHandler((Handler) null);
                self.finish();
            }
        });
        // The exit button is added only when Application.isQnx is false. setCancelable(false)
        // forces a choice between the buttons.
        if (!Application.isQnx) {
            builder.setNeutralButton(R.string.BUTTON_EXIT_APPNAME, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitToMap();
                }
            });
        }
        builder.setCancelable(false);
        reachedDialog = builder.show();
    }

    /**
     * Public entry that always uses the normal overview style with the bottom bar.
     */
    public void setViewState(int state) {
        applyViewState(state, false);
    }

    private void applyViewState(int state, boolean useTranslucentStyle) {
        // Any detour preview is dropped on every call, even when the state does not change.
        currentDetour = null;

        if (state == STATE_OVERVIEW)
            ((RadioButton)findViewById(R.id.radio1)).setChecked(true);

        // Re-entering the current state returns here, after the radio button check above.
        if (state == viewState) {
            return;
        }

        if (menuDialog != null && menuDialog.isShowing()) {
            menuDialog.hide();
        }

        menuEnabled = true;

        if (mapView != null && mapView.getPopupView() != null) {
            mapView.getPopupView().setVisibility(View.INVISIBLE);
        }

        if (state == STATE_NAV) {
            // viewState is set before setGuidancePanelVisible(true), which refuses to show the
            // panel in the overview.
            viewState = STATE_NAV;
            mapView.startNavigation(false);
            mapView.recenter();

            glView.setEngine(glEngine);

            findViewById(R.id.avoidTrafficPanel).setVisibility(View.GONE);
            findViewById(R.id.acceptRouteButton).setVisibility(View.GONE);

            findViewById(R.id.bottom_bar).setVisibility(View.GONE);
            findViewById(R.id.bottom_bar_top_line).setVisibility(View.GONE);
            findViewById(R.id.bottom_bar_shadow).setVisibility(View.GONE);

            findViewById(R.id.guidance_top_bar).setVisibility(View.VISIBLE);

            setGuidancePanelVisible(true);

            setMapButtonsVisible(false);
        } else if (state == STATE_OVERVIEW) {
            // In the overview the map engine takes the surface and becomes the notification
            // target. Translucent style skips the bottom bar and disables the guidance menu.
            glEngine.onResume();
            mapView.startNavigation(false);

            glView.setEngine(mapView);
            mapView.setListener(GuidanceActivity.this);

            if (!useTranslucentStyle) {
                findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
                findViewById(R.id.bottom_bar_top_line).setVisibility(View.VISIBLE);
                findViewById(R.id.bottom_bar_shadow).setVisibility(View.VISIBLE);
                ((RadioButton)findViewById(R.id.radio1)).setChecked(true);
            } else {
                menuEnabled = false;
            }

            findViewById(R.id.guidance_top_bar).setVisibility(View.GONE);

            setGuidancePanelVisible(false);

            setMapButtonsVisible(true);
            RelativeLayout mapLayout = (RelativeLayout) findViewById(R.id.mapButtonsLayout);
            if (mapLayout != null)
            {
                RelativeLayout.LayoutParams  layoutParams = (RelativeLayout.LayoutParams) mapLayout.getLayoutParams();
                // The bottom margin of the map buttons is set to zero, with the other margins
                // kept.
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, 0);                
            }
            
            updateZoomButtons();
            
            // Set last. The calls above do not need the new state, since the panel is hidden
            // explicitly.
            viewState = STATE_OVERVIEW;
        }
    }

    /**
     * The panel is shown only when asked, in the navigation state, and with no notification up.
     * Every other case hides it with GONE.
     */
    private void setGuidancePanelVisible(boolean visible) {
        if (!visible || viewState == STATE_OVERVIEW || notificationShown) {
            findViewById(R.id.guidance_panel).setVisibility(View.GONE);
        } else {
            findViewById(R.id.guidance_panel).setVisibility(View.VISIBLE);
        }
    }

   
    private void confirmStopNavigation() {
        // One listener serves both buttons and acts only on the positive one.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                // BUTTON1 is the positive button: createDialog makes the second pair, Yes, the
                // positive one, so only Yes stops navigation.
                case DialogInterface.BUTTON1:
                    Settings.getInstance().isReady();

                    menuDialog.hide();

                    navigator.setActive(false);
                    Tracker.logEvent(GuidanceActivity.this, "User cancelled guidance");

                    GuidanceDelegate.getInstance().setHandler((Handler) null);

                    // Ends any recorded session with the not-reached flag and sends its trip
                    // report before the activity closes.
                    endNavigation(false);
                    finish();
                    break;
                default:
                   break;
                }
            }
        };

        createDialog(null,
                        getString(R.string.INFO_DO_YOU_WISH_TO_STOP_NAVIGATION),
                        R.string.BUTTON_NO,
                        listener,
                        R.string.BUTTON_YES,
                        listener).show();
    }

    /**
     * Clears the notification flag and restores the lane strip's bottom margin for the current
     * orientation. The panel is shown again only in the navigation state and only if it is hidden.
     */
    @Override
    public void finishNotifications() {
        notificationShown = false;
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) laneImage.getLayoutParams();
        int topMargin = !isPortrait
                ? (int)getResources().getDimension(R.dimen.guidance_laneview_normal_landscape)
                : (int)getResources().getDimension(R.dimen.guidance_laneview_normal);

        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, topMargin);

        if (findViewById(R.id.guidance_panel).getVisibility() != View.VISIBLE && viewState != STATE_OVERVIEW) {
            setGuidancePanelVisible(true);
        }
    }

    @Override
    public void onNotificationAction(int missionId) {
        View panelView = findViewById(R.id.guidance_panel);

        // The flag is set before the panel is hidden, and the margin then moves the lane strip
        // clear of the notification.
        notificationShown = true;
        speedCameraNotice = false;
        if (panelView.getVisibility() != View.GONE) {
            setGuidancePanelVisible(false);
        }

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) laneImage.getLayoutParams();
        int topMargin = (int)getResources().getDimension(R.dimen.guidance_laneview_notification);

        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, topMargin);

        // 7: speed camera notification
        if (laneImage.getVisibility() == View.VISIBLE && missionId == 7) {
            speedCameraNotice = true;
            glEngine.setDisplayMode(GuidanceGLEngine.MODE_CAMERA);
        } else if (laneImage.getVisibility() == View.VISIBLE) {
            glEngine.setDisplayMode(GuidanceGLEngine.MODE_NOTIFICATION);
        } else if (missionId == 7) {
            speedCameraNotice = true;
            glEngine.setDisplayMode(GuidanceGLEngine.MODE_CAMERA_ALT);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // An intent without extras, arriving before navigator is set, reruns onCreate(null),
        // catching and logging any Throwable. Saved favorites are then routed as a detour,
        // otherwise navigation is ended and the activity finished.
        if (intent.getExtras() == null) {
            if (navigator == null) {
                try {
                    onCreate(null);
                } catch (Throwable t) {
                    Log.w("GuidanceActivity", "Bad state, but this should be \"fine\"");
                }

                if (appSettings.favorites != null) {
                    boolean useTollRoad = Settings.getInstance().isShowAlerts() && Settings.getInstance().detailLevel != 7;
                    Request request = AppCore.getInstance().navigation.requestRoute(null, appSettings.favorites, appSettings.detailLevel, false, null, useTollRoad, false, false, 0, false);
                    GuidanceDelegate.getInstance().startDetour(this, request);
                } else {
                    navigator.setActive(false);
                    GuidanceDelegate.getInstance().setHandler((Handler) null);

                    endNavigation(false);
                    finish();
                }
            }
        }

        // The menu is hidden before the intent can change the view state.
        if (menuDialog != null && menuDialog.isShowing()) {
            menuDialog.hide();
        }

        // The guidance extra wins over the overview extra when both are present.
        if (intent.getBooleanExtra("guidance", false)) {
            setViewState(STATE_NAV);
        } else if (intent.getBooleanExtra("overview", false)) {
            setViewState(STATE_OVERVIEW);
        }

        if (intent.getBooleanExtra("detour", false)) {
            // A missing or unknown detourInfo key returns here, with the view state set above
            // kept.
            currentDetour = (RouteInfo) ObjectRegistry.unregister(intent.getIntExtra("detourInfo", -1));

            if (currentDetour == null) {
                return;
            }

            if (mapView == null) {
                mapView = new NavigationGLEngine(this);
            }

            // The detour preview hides the bottom bar and shows the comparison panel with its
            // accept button.
            findViewById(R.id.bottom_bar).setVisibility(View.GONE);
            findViewById(R.id.bottom_bar_top_line).setVisibility(View.GONE);
            findViewById(R.id.bottom_bar_shadow).setVisibility(View.GONE);

            mapView.showDetour(currentDetour);
            findViewById(R.id.avoidTrafficPanel).setVisibility(View.VISIBLE);
            findViewById(R.id.acceptRouteButton).setVisibility(View.VISIBLE);
            showDetourInfo(currentDetour);
            final String avoid = currentDetour.subtitle;
            findViewById(R.id.acceptRouteButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The route keeps what it avoids, so the new route and its later reroutes go round it.
                    navigator.getRoute().tag = avoid;
                    navigator.reroute();
                    setViewState(STATE_NAV);
                }
            });
        }
    }

    /**
     * The retained object is read back by initMapView after a configuration change. The map center
     * is kept only if both coordinates are numbers from 0 to 180, otherwise the last GPS position
     * is used. For example, latitude -33.9 fails the range test.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        GeoPoint pos = mapView.getCenterLatLon();
        if (pos != null && !Float.isNaN(pos.latitude) && pos.latitude >= 0 && pos.latitude <= 180 && !Float.isNaN(pos.longitude) && pos.longitude >= 0 && pos.longitude <= 180) {
            return pos;
        }

        return AppCore.getInstance().mapController.getLastPosition();
    }

    @Override
    public Context getContext() {
        return this;
    }
    
    /**
     * A list entry whose title is a fixed label. Both option menus build their adapters from
     * these.
     */
    private class LabelItem extends CompositeAdapter.AdapterItem {
        private String label;

        public LabelItem(String label) {
            this.label = label;
        }

        @Override
        public String getTitle() {
            return label;
        }
    }
}
