/*
 * Builds and updates the 3D turn-by-turn scene around the vehicle: vector map tiles, sky, route
 * and destination markers, camera, traffic and other markers, turn pictograms, street labels and
 * the vehicle icon. resetUpdateTime sets up the scene tree. Each update call works only once
 * initialized is set and a position is available. It eases the camera toward the vehicle,
 * refreshes the route objects about every two seconds and chooses which street labels to show.
 * updateCamera starts a MapBuilderThread that builds VectorMap nodes off the calling thread and
 * swaps them into the scene under the shared static mapLock. The static cameraMatrix and
 * worldOffset are written by updateCamera and read by the label overlap test.
 */
package se.pridatra.android.client.opengl;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.activity.GuidanceActivity;
import se.pridatra.android.client.config.AppConfig;
import se.pridatra.android.client.opengl.math.Matrix4;
import se.pridatra.android.client.opengl.math.Vector3;
import se.pridatra.android.client.opengl.renderer.GL2Renderer;
import se.pridatra.android.client.opengl.scene.BillboardQuad;
import se.pridatra.android.client.opengl.scene.Cullable;
import se.pridatra.android.client.opengl.scene.Indicator;
import se.pridatra.android.client.opengl.scene.MapObject;
import se.pridatra.android.client.opengl.scene.Marker;
import se.pridatra.android.client.opengl.scene.PictogramNode;
import se.pridatra.android.client.opengl.scene.RouteCamera;
import se.pridatra.android.client.opengl.scene.Spatial;
import se.pridatra.android.client.opengl.scene.SpatialGroup;
import se.pridatra.android.client.opengl.scene.VectorMap;
import se.pridatra.android.client.util.BitmapDebugger;
import se.pridatra.android.client.util.CachedBitmap;
import se.pridatra.android.hybrid.HybridSettings;
import se.pridatra.android.hybrid.TileLoader;
import se.pridatra.core.AppCore;
import se.pridatra.core.ColorPalette;
import se.pridatra.core.NavigationService;
import se.pridatra.core.Settings;
import se.pridatra.core.SpeechNotifier;
import se.pridatra.model.BoundingBox;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Page;
import se.pridatra.model.Route2;
import se.pridatra.model.Waypoint;
import se.pridatra.nav.route.LabeledPoint;
import se.pridatra.nav.route.RouteData;
import se.pridatra.speech.DriveRoute;
import se.pridatra.speech.RouteInstruction;
import se.pridatra.speech.TurnInstruction;
import se.pridatra.route.TrafficSituation;
import se.pridatra.route.TrafficMessage;
import se.pridatra.route.HeadingPoint;
import se.pridatra.support.Services;
import se.pridatra.util.Util;

/**
 * A GuidanceGLEngine populates itself with objects suitable for turn-by-turn
 * guidance. It is composed of the following elements:
 * <ul>
 * <li>A sky billboard.</li>
 * <li>The vector maps around the vehicle position.</li>
 * <li>Street name labels.</li>
 * <li>Upcoming points along the route and the destination.</li>
 * <li>Camera, traffic and other markers near the vehicle.</li>
 * <li>Turn pictograms.</li>
 * <li>The vehicle marker.</li>
 * </ul>
 */
public class GuidanceGLEngine extends GLEngine
{
	
	/**
	 * Up vector for this engine.
	 */
	public static final Vector3 upVector = new Vector3(0, 1, 0);

	public static final Vector3 lowOffset = new Vector3(0, -0.3f, 0);

	public static final Vector3 lowerOffset = new Vector3(0, -0.7f, 0);

	public static final Vector3 smallOffset = new Vector3(0, -0.2f, 0);

	/**
	 * Last applied vehicle mode: 0 for pedestrian, 1 for vehicle, -1 if none
	 * yet.
	 */
	public static int lastPlayerMode = -1;

	/**
	 * Camera offset for interpolation.
	 */
	public static Vector3 worldOffset = new Vector3();

	/**
	 * Camera matrix for interpolation and rendering.
	 */
	public static Matrix4 cameraMatrix = new Matrix4();
	
	/**
	 * Static lock used for map synchronization with other classes.
	 */
	public static Object mapLock = new Object();

	/**
	 * Rotation matrix set up when the scene is initialized.
	 */
	public static Matrix4 skyRotation = new Matrix4();

	/**
	 * Alternate rotation matrix set up when the scene is initialized.
	 */
	public static Matrix4 skyRotationAlt = new Matrix4();

	/**
	 * Singleton instance.
	 */
	private static GuidanceGLEngine instance = null;

	/**
	 * Marker representing the sky.
	 */
	Marker skyNode;

	/**
	 * Handler used to notify the UI of tap events.
	 */
	private Handler handler;

	/**
	 * Vehicle x offset from the camera target: cos-scaled longitude minus target x, times 1000,
	 * recomputed in updateCamera.
	 */
	private float offsetX;

	/**
	 * Vehicle y offset from the camera target: latitude minus target y, times 1000.
	 */
	private float offsetY;

	/**
	 * Used for camera rotation blending.
	 */
	private float rotationBlend;

	/**
	 * Heading in degrees used for the camera rotation, derived in updateCamera; any change
	 * restarts the rotation blend.
	 */
	private float headingDeg;

	/**
	 * Object used for asynchronous construction of vector maps.
	 */
	private MapBuilderThread mapBuilder;

	/**
	 * Map window extents in degrees, set in getVisibleMaps as mapScale times one of the four
	 * factors below.
	 */
	private float frustumNear;

	private float frustumFar;

	private float frustumLeft;

	private float frustumRight;

	/**
	 * Cosine and sine of headingRad, cached by getVisibleMaps for the window corner math.
	 */
	private float headingCos;

	private float headingSin;

	private float headingRad;

	/**
	 * Base distance from which the map window around the vehicle is computed.
	 */
	private float mapScale = 0.0010879f;

	/**
	 * Somewhat arbitrary factor that, when multiplied by the
	 * <code>mapScale</code> yields the look-ahead front distance.
	 */
	private float lookAheadFactor = 15;

	/**
	 * Somewhat arbitrary factor that, when multiplied by the
	 * <code>mapScale</code> yields the sideways extent of the look-ahead edge.
	 */
	private float sideFactor = 3;

	/**
	 * Somewhat arbitrary factor that, when multiplied by the
	 * <code>mapScale</code> yields the look-back distance.
	 */
	private float backFactor = 0.31f;

	/**
	 * Somewhat arbitrary factor that, when multiplied by the
	 * <code>mapScale</code> yields the sideways extent of the look-back edge.
	 */
	private float cornerFactor = 0.78f;

	/**
	 * Longitude scale around the current vehicle position.
	 */
	private float aspectRatio = 1;

	/**
	 * Vector maps by their map data.
	 */
	private Map<RouteData, VectorMap> mapNodes = new HashMap<RouteData, VectorMap>();

	/**
	 * Last observed hash of the traffic list of the active route.
	 */
	private Map<String, Integer> lastTrafficHash = new HashMap<String, Integer>();

	/**
	 * Scene node containing the background maps (only roads/areas, no street
	 * names).
	 */
	private SpatialGroup mapNode = new SpatialGroup("Map Node");

	/**
	 * Scene node containing the vector objects to display above the map.
	 */
	private SpatialGroup mapObjects = new SpatialGroup("MapObjects");

	/**
	 * Scene node containing upcoming route points.
	 */
	private SpatialGroup streetPoints = new SpatialGroup("Streetpoints");

	/**
	 * Scene node containing the street name labels.
	 */
	private SpatialGroup streetNames = new SpatialGroup("StreetNames");

	/**
	 * Holds the destination marker; emptied on every updateVisibleObjects pass while a route
	 * exists.
	 */
	private SpatialGroup destinations = new SpatialGroup("Destinations");

	/**
	 * Traffic markers within 400 of the vehicle; rebuilt only when the traffic list hash changes.
	 */
	private SpatialGroup trafficInfo = new SpatialGroup("Traffic Info");

	/**
	 * Scene node containing camera markers.
	 */
	private SpatialGroup cameras = new SpatialGroup("Cameras");

	/**
	 * Markers for the route listener's pages within 400, updated incrementally; onTouch tests only
	 * this group.
	 */
	private SpatialGroup others = new SpatialGroup("Others");

	/**
	 * Turn pictograms for the next few turn instructions, rebuilt during driving phases.
	 */
	private SpatialGroup pictograms = new SpatialGroup("Pictograms");

	/**
	 * Seconds left until the next updateVisibleObjects pass; update reduces it by tpf and resets
	 * it to 2, and a value at or below zero also triggers a map build in updateCamera.
	 */
	private float refreshTimer = 0;

	/**
	 * Time of the last full reset; update repeats the reset once 1,200,000 ms (20 minutes) have
	 * passed.
	 */
	private long lastMapRefresh = System.currentTimeMillis();

	/**
	 * While false, update returns at once.
	 */
	private boolean initialized = false;

	/**
	 * If <code>true</code> the maps will be rebuilt from scratch.
	 */
	private AtomicBoolean invalidateMaps = new AtomicBoolean(true);

	/**
	 * Current vehicle location.
	 */
	protected Waypoint currentPosition;

	/**
	 * Target for worldOffset: the negated vehicle offset from the camera target.
	 */
	private Vector3 cameraTarget = new Vector3();

	/**
	 * Rebuilt each updateCamera call from headingDeg; afterwards reused to compose the vehicle
	 * rotation.
	 */
	private Matrix4 headingRotation = new Matrix4();

	/**
	 * If <code>true</code> the camera snaps to the current heading and
	 * position instead of blending towards them.
	 */
	public boolean needsCameraReset = true;

	/** Display modes: the panels over the view decide how high the camera looks from. */
	public static final int MODE_DEFAULT = 0;
	/** Lanes and a notification cover the top of the view. */
	public static final int MODE_NOTIFICATION = 1;
	/** Lanes and a speed camera notice cover the top of the view. */
	public static final int MODE_CAMERA = 2;
	/** A speed camera notice without lanes. */
	public static final int MODE_CAMERA_ALT = 3;
	/**
	 * Extra eye height per display mode, indexed by the MODE_ constants; a mode outside 0 to 3
	 * makes applyDisplayMode index past the array.
	 */
	private static final float[] MODE_EYE_LIFT = { 0f, 0.3f, 0.45f, 0.2f };
	private int displayMode = MODE_DEFAULT;
	/**
	 * Eye position before the display-mode lift; setSize chooses it by orientation.
	 */
	private Vector3 baseEye = new Vector3(0, -3, 1);

	/**
	 * True while a builder thread runs buildMaps; together with isAlive it keeps updateCamera from
	 * starting a second build.
	 */
	private boolean mapsBuilding = false;

	/**
	 * Tilt angle applied to the vehicle model.
	 */
	private float vehicleScale = 0.001f;

	/**
	 * Set to <code>true</code> if the vehicle marker is rotated along with the
	 * heading.
	 */
	private boolean usingVehicleModel = false;

	/**
	 * Vehicle model on the bottom of the scene.
	 */
	private Marker vehicle;

	/**
	 * Reused in the label overlap test so no vectors are allocated per label pair: A and B hold
	 * intermediate transforms, C and D the projected screen positions of the two labels.
	 */
	Vector3 scratchVecA = new Vector3();
	Vector3 scratchVecB = new Vector3();
	Vector3 scratchVecC = new Vector3();
	Vector3 scratchVecD = new Vector3();

	/**
	 * Names of the labels that should be visible.
	 */
	ArrayList<String> visibleLabels = new ArrayList<String>();

	/**
	 * Names of the labels that should be hidden.
	 */
	ArrayList<String> hiddenLabels = new ArrayList<String>();
	/**
	 * Vehicle coordinates copied by getVisibleMaps for the map window computation.
	 */
	private float latitude;
	private float longitude;

	/**
	 * Creates a new guidance GL engine.
	 * 
	 * @param c
	 *            the context
	 */
	public GuidanceGLEngine(Context c)
	{
		// The camera starts at the origin with an eye below and in front of it; baseEye gets the
		// same value so applyDisplayMode has a base before setSize runs.
		super(c);
		this.camera.setPosition(Vector3.ZERO);
		this.camera.setUp(upVector);
		this.camera.setEye(new Vector3(0, -3, 1));
		this.baseEye = new Vector3(0, -3, 1);

		// May be null when no fix is available yet; update reads the position again every frame.
		currentPosition = SpeechNotifier.getCurrentPosition();
		// A 0.2 by 0.2 billboard lifted 0.01 along y; its texture comes later from
		// updateVehicleModel.
		vehicle = new Marker("vehicle", new BillboardQuad(0.2f, 0.2f));
		vehicle.setTranslation(0, 0.01f, 0);
		vehicle.getGraphic().setVisible(true);
	}

	@Override
	public void resetUpdateTime()
	{
		super.resetUpdateTime();
		// skyRotation is a quarter turn (pi/2) about x; the alternate uses a smaller angle about
		// the same axis.
		skyRotation.setEuler(1.570796f, 0, 0);
		skyRotationAlt.setEuler(1.3194686f, 0, 0);

		// The sky node is built here, but the tree changes are deferred through enqueue.
		this.skyNode = createSkyNode();
		enqueue(new Callable<Object>()
		{
			@Override
			public Object call()
			{
				mapNodes.clear();

				rootNode.clearChildren();
				guiNode.clearChildren();

				// Insert positions 0 to 3 give maps, sky, overlay groups and vehicle a fixed order
				// among rootNode's children.
				rootNode.insertChild(0, mapNode);
				rootNode.insertChild(1, skyNode);

				// mapObjects gathers every overlay layer under one node, from pictograms first to
				// street names last.
				mapObjects.add(pictograms);
				mapObjects.add(streetPoints);
				mapObjects.add(destinations);
				mapObjects.add(cameras);
				mapObjects.add(trafficInfo);
				mapObjects.add(others);
				mapObjects.add(streetNames);

				rootNode.insertChild(2, mapObjects);

				updateVehicleModel();

				rootNode.insertChild(3, vehicle);

				return null;
			}
		});

		// Seeds the camera target with cos-scaled longitude as x and latitude as y, the projection
		// used for every scene object.
		if (currentPosition != null)
			camera.setTarget(new Vector3((float) scaleByCos(currentPosition.longitude), currentPosition.latitude,
					0));

		initialized = true;
	}

	/**
	 * Initializes this engine. If <code>invalidate</code> is <code>true</code>
	 * the maps will be rebuilt from scratch.
	 * 
	 * @param invalidate
	 *            if <code>true</code> the maps will be rebuilt from scratch
	 */
	@Override
	public void setVisible(boolean invalidate)
	{
		// Clearing initialized first makes update skip frames while the state below is reset.
		initialized = false;
		needsCameraReset = true;
		// With invalidate false, buildMaps keeps existing non-empty maps and builds only the
		// missing ones.
		invalidateMaps.set(invalidate);
		currentPosition = SpeechNotifier.getCurrentPosition();
		mapNodes.clear();
		// A zero timer makes the next update start a map build through updateCamera and refresh
		// the route objects.
		refreshTimer = 0;

		this.enqueue(new Callable<Object>()
		{
			@Override
			public Object call()
			{
				updateNodeTree(rootNode);
				// Four RGBA entries of four floats each. The setColor calls fill them at offsets
				// 0, 4, 8 and 12: the bottom color goes into the first two and the top color into
				// the last two. Night resources are used when ColorPalette.enabled is set, and
				// both conditions in each pair select the same resource.
				float[] colors = new float[] { 0.3f, 0.3f, 1, 1, 0.3f, 0.3f, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
				setColor(context.getResources().getColor(
						ColorPalette.enabled ? R.color.COL_SKY_RAMP_BOTTOM_NIGHT : R.color.COL_SKY_RAMP_BOTTOM),
						colors, 0);

				setColor(context.getResources().getColor(
						!ColorPalette.enabled ? R.color.COL_SKY_RAMP_BOTTOM : R.color.COL_SKY_RAMP_BOTTOM_NIGHT),
						colors, 4);

				setColor(context.getResources().getColor(
						ColorPalette.enabled ? R.color.COL_SKY_RAMP_TOP_NIGHT : R.color.COL_SKY_RAMP_TOP),
						colors, 8);

				setColor(context.getResources().getColor(
						!ColorPalette.enabled ? R.color.COL_SKY_RAMP_TOP : R.color.COL_SKY_RAMP_TOP_NIGHT),
						colors, 12);
				// The buffer is rewound to position 0 so the mesh reads from the first float.
				FloatBuffer data = BufferUtil.allocateFloatBuffer(colors.length);
				data.put(colors).position(0);

				skyNode.getGraphic().setPositionBuffer(data);

				updateVehicleModel();
				// Adds the vehicle to rootNode again once its texture has been refreshed.
				rootNode.add(vehicle);

				return null;
			}
		});
		// Set right away, before the enqueued task has run.
		this.initialized = true;
		GL2Renderer.markBackgroundDirty();
	}

	public void updateVehicleModel()
	{
		// playerMode is 0 when the route reports isStateSeven and 1 otherwise, including when
		// there is no route; it is stored in lastPlayerMode at the end.
		int playerMode = AppCore.getInstance().navigation.getRoute() == null
				|| !AppCore.getInstance().navigation.getRoute().isStateSeven() ? 1 : 0;

		// Runs when a vehicle marker exists or the mode changed since the last call.
		if (vehicle != null || lastPlayerMode != playerMode)
		{
			/* This bitmap will be converted to a texture */
			CachedBitmap vehicleBitmap;

			if ((AppCore.getInstance().navigation.getRoute() != null)
					&& AppCore.getInstance().navigation.getRoute().isStateSeven())
			{
				// voiceGuidance selects the _n variant of each drawable.
				vehicleBitmap = CachedBitmap.forResource(Settings.getInstance().voiceGuidance
						? R.drawable.pedestrian_n : R.drawable.pedestrian);
				// A quarter turn about x stands the pedestrian icon up; usingVehicleModel false
				// keeps updateCamera from rotating it with the heading.
				vehicle.setRotation(new Matrix4().setEuler(1.570796f, 0, 0));

				vehicleScale = 1 * 1.570796f;
				usingVehicleModel = false;
			}
			else
			{
				vehicleBitmap = CachedBitmap.forResource(Settings.getInstance().voiceGuidance
						? R.drawable.vehicle3d_n : R.drawable.vehicle3d);
				// The vehicle icon gets a small x tilt (pi/100); usingVehicleModel true makes
				// updateCamera recompose its rotation each frame, with vehicleScale as the x
				// angle.
				vehicle.setRotation(new Matrix4().setEuler(0.03141592f, 0, 0));

				vehicleScale = 0.0031415923f;
				usingVehicleModel = true;
			}
			if (vehicleBitmap != null)
			{
				// The marker is detached from the timer before the texture swap. The 128 by 128
				// copy is marked as not owning its bitmap, and the source is recycled only if it
				// owns one.
				vehicle.detach(timer);
				CachedBitmap vehicleTexture = vehicleBitmap.scaledCopy(128, 128, false);
				vehicleTexture.setOwnsBitmap(false);
				vehicle.getGraphic().setTexture(vehicleTexture);
				vehicleBitmap.recycleIfOwned();
			}

			lastPlayerMode = playerMode;
		}
	}

	public static GuidanceGLEngine getInstance()
	{
		// Created on first call from the shared static context.
		if (instance == null)
		{
			instance = new GuidanceGLEngine(GuidanceGLEngine.context);
		}
		return instance;
	}

	/**
	 * Update the renderer, internally calculating the heading, camera position
	 * and the visible labels.
	 */
	@Override
	public void update(float tpf)
	{
		if (!this.initialized)
			return;

		// The position read, the periodic reset and the camera update run under mapLock, so they
		// do not interleave with the builder thread's swap of map children.
		synchronized (mapLock)
		{
			this.currentPosition = SpeechNotifier.getCurrentPosition();
			// Nothing is updated until a position is available.
			if (this.currentPosition == null)
				return;
			// Periodically reset the textures
			long now = System.currentTimeMillis();
			// After 20 minutes, maps are flagged for rebuild, the camera snaps back and the
			// destination, camera, traffic, other and label groups are emptied; streetPoints and
			// pictograms are left for the next refresh.
			if (this.lastMapRefresh + 1200000 < now)
			{
				lastMapRefresh = now;
				invalidateMaps.set(true);

				if (AppConfig.logEnabled)
					Log.i("GuidanceGLEngine.createObjectList", "Reset textures");

				updatePosition(SpeechNotifier.getCurrentPosition());
				needsCameraReset = true;
				resetTimer();
				mapNodes.clear();

				destinations.clearChildren();
				cameras.clearChildren();
				trafficInfo.clearChildren();
				others.clearChildren();
				streetNames.clearChildren();

				updateVehicleModel();
			}

			// aspectRatio is the cosine of the latitude; getVisibleMaps divides longitude offsets
			// by it.
			this.aspectRatio = Services.mathUtil.cosLatitude(this.currentPosition.latitude);

			this.updateCamera(tpf);
		}

		// Route objects refresh once per 2 seconds of summed tpf; at tpf 0.016 about 125 frames
		// pass between refreshes.
		if (refreshTimer <= 0)
		{
			updateVisibleObjects();
			refreshTimer = 2f;
		}
		else
			refreshTimer -= tpf;

		// Text size in dp: textSizeLarge in pixels divided by display density; it scales the label
		// size estimates.
		float density = ((Activity) context).getResources().getDimensionPixelSize(R.dimen.textSizeLarge)
				/ context.getResources().getDisplayMetrics().density;
		hiddenLabels.clear();
		visibleLabels.clear();

		// Remove and add labels as deemed appropriate
		synchronized (mapLock)
		{
			// Each child of streetNames is one map's label group, added by buildMaps from
			// VectorMap.getLabels.
			for (Spatial spatial : streetNames.getChildren())
			{
				int labelCount = ((SpatialGroup) spatial).size();
				for (int i = 0; i < labelCount; i++)
				{
					Indicator point = ((Indicator) (((SpatialGroup) spatial).getChild(i)));
					// hw estimates the label's screen width as character count times text size
					// over view height, times the label scale.
					float hw = ((LabeledPoint) point.getPoint()).label.length() * density / height
							* point.getLocalScale().x;
					// Only labels within 400 of the vehicle are candidates for display.
					boolean renderThis = point.getPoint().distanceTo(currentPosition.latitude,
							currentPosition.longitude) < 400;
					if (renderThis)
					{
						// Clear labels that fall behind other labels.
						for (int j = 0; j < labelCount; j++)
						{
							// A label is hidden when another label of the same group is nearer the
							// vehicle and their screen rectangles overlap, with margins of 0.01
							// horizontally and 0.02 vertically.
							Indicator point2 = ((Indicator) (((SpatialGroup) spatial).getChild(j)));
							if (point2 != point && point.getPoint().distanceTo(currentPosition) > point2
									.getPoint().distanceTo(currentPosition))

							{
								// Each position is offset by worldOffset and rotated by
								// cameraMatrix, the values updateCamera gives mapNode, then
								// projected to the screen.
								projectToScreen(cameraMatrix.rotate(worldOffset.addInto(point.getTranslation(),
										scratchVecA), scratchVecB), scratchVecC);
								projectToScreen(cameraMatrix.rotate(worldOffset.addInto(point2.getTranslation(),
										scratchVecA), scratchVecB), scratchVecD);
								float hw2 = ((LabeledPoint) point2.getPoint()).label.length() * density
										* point.getLocalScale().x / height;

								// Example: label at x 0.30 with hw 0.10 and a nearer label at x
								// 0.35 with hw2 0.10 give 0.30 < 0.46 and 0.41 > 0.35, so they
								// overlap horizontally; if the y ranges overlap too, the farther
								// label is dropped.
								if (scratchVecC.x < (scratchVecD.x + hw2) + 0.01f
										&& (scratchVecC.x + hw) + 0.01f > scratchVecD.x
										&& (scratchVecC.y + (density / width * point.getLocalScale().x)) + 0.02f > scratchVecD.y
										&& scratchVecC.y < scratchVecD.y + point.getLocalScale().x * density / width + 0.02f)
								{
									renderThis = false;
								}
							}
						}
					}

					if (renderThis)
					{
						Mesh mesh = point.getGraphic();
						// The label texture is created only once the label turns visible. A label
						// without a mesh gets a new billboard, scaled 2 in landscape and 0.7
						// otherwise.
						if (mesh == null || mesh.getTexture() == null || mesh.getTexture().getBitmap() == null)
						{
							CachedBitmap bitmap = createText(((LabeledPoint) point.getPoint()).label,
									((Activity) context).getResources()
											.getDimensionPixelSize(R.dimen.textSizeLarge), false);
							if (mesh == null)
							{
								Mesh widget = createBillboard(bitmap, (byte) 0);
								if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
									point.setScale(2);
								else
									point.setScale(0.7f);
								point.setGraphic(widget);
							}
							else
							{
								mesh.setTexture(bitmap);
							}
						}
						// A label that is enabled again starts fully transparent (alpha 0) with
						// face culling on.
						if (!point.isEnabled())
						{
							point.getGraphic().setColor(1, 1, 1, 0);
							point.getGraphic().setCullFace(true);
							point.setEnabled(true);
						}
						// Names of the textures still on screen are collected so a texture shared
						// with a visible label is not unloaded below.
						visibleLabels.add(point.getGraphic().getTexture().getName());
					}
					else if (!renderThis && point.isEnabled())
					{
						// Hiding drops the mesh and records the texture name for unloading, once
						// per name.
						String name = point.getGraphic().getTexture().getName();
						if (!hiddenLabels.contains(name))
						{
							hiddenLabels.add(name);
						}
						point.setGraphic((Mesh) null);
						point.setEnabled(false);
					}
				}
			}
		}

		// Labels that are still visible somewhere are not removed
		for (String filter : visibleLabels)
		{
			// A name found in both lists is kept, because another label still shows that texture.
			hiddenLabels.remove(filter);
		}

		// Remove the hidden labels
		for (String iter : hiddenLabels)
		{
			timer.unloadTextureKey(iter);
		}

		if (AppConfig.profileEnabled)
		{
			BitmapDebugger.logMemory(this.getClass(), timer);
		}

		super.update(tpf);
	}

	/**
	 * Updates the camera.
	 * 
	 * @param tpf
	 *            time per frame
	 */
	public void updateCamera(float tpf)
	{
		if (this.currentPosition.heading != -1)
		{
			// Turns the compass heading into a rotation angle: 450 minus heading, plus
			// scaleFactor, modulo 360. With scaleFactor 0, heading 90 gives 0 and heading 0 gives
			// 90. A heading of -1 means none, and headingDeg keeps its last value.
			float h = (450 - this.currentPosition.heading + GuidanceActivity.scaleFactor) % 360.0f;
			if (h != headingDeg)
			{
				headingDeg = h;
				rotationBlend = 0;
			}
		}
		// Rebuilt each frame from headingDeg converted to radians (times pi/180), with a small
		// fixed x angle.
		headingRotation.setEuler(0.0015707961f, 0, headingDeg * 0.017453292f);

		// Offsets are in thousandths of a degree from the camera target, as for all markers; a
		// vehicle 0.0001 degrees north of the target gives offsetY 0.1.
		offsetX = (float) ((scaleByCos(currentPosition.longitude) - camera.getTarget().x) * 1000f);
		offsetY = (float) ((currentPosition.latitude - camera.getTarget().y) * 1000f);
		cameraTarget.set(-offsetX, -offsetY, 0);
		if (needsCameraReset)
		{
			cameraMatrix.set(headingRotation);
			worldOffset.copyFrom(cameraTarget);

			needsCameraReset = false;
		}
		else
		{
			// Blending: the slerp factor is |sin(rotationBlend)|, and rotationBlend grows by 0.05
			// per frame. It starts at 0, and after about 20 frames following a heading change the
			// rotation stops being adjusted.
			if (rotationBlend < 1)
			{
				rotationBlend = Math.min(rotationBlend, 1);
				cameraMatrix.slerp(headingRotation, (float) Math.abs(Math.sin(rotationBlend)));

				rotationBlend += 0.05f;
			}
			// Eases the offset toward cameraTarget with a factor of 0.30 instead of jumping.
			Vector3.lerp(worldOffset, cameraTarget, 0.30f);
		}

		if (usingVehicleModel)
		{
			// Vehicle rotation: vehicleScale about x and the negated heading about z, combined
			// with cameraMatrix; headingRotation can be reused because the blend above has already
			// consumed it.
			headingRotation.setEuler(vehicleScale, 0, headingDeg * -0.017453292f);
			headingRotation.multiplyInPlace(cameraMatrix);
			vehicle.setRotation(headingRotation);
		}

		// Rebuild the maps when invalidated or due, unless a build is running
		if (((invalidateMaps.get() || refreshTimer <= 0)) && (!mapsBuilding || mapBuilder == null || !mapBuilder.isAlive()))
		{
			// Only a forced rebuild resets the timer and refreshes the vehicle model; a
			// timer-driven rebuild skips both.
			if (invalidateMaps.get())
			{
				resetTimer();
				if (AppCore.getInstance().navigation.getRoute() != null)
				{
					updateVehicleModel();
				}
			}

			/* Pickup maps around our position */
			RouteData[] maps = getVisibleMaps();
			// The builder gets a clone because buildMaps sets entries of its array to null;
			// getAndSet reads and clears the flag in one step.
			if (maps.length > 0)
			{
				/* Hand a copy of the maps array to the builder thread */
				mapBuilder = new MapBuilderThread(maps.clone(), invalidateMaps.getAndSet(false));
				mapBuilder.start();
			}
			else
			{
				/* Mark clean state immediately */
				invalidateMaps.set(false);

				if (AppConfig.logEnabled)
					Log.d("GuidanceGLEngine", "Not building maps due to maps == 0!");
			}
		}
		else if (AppConfig.logEnabled)
		{
			if (mapsBuilding && mapBuilder != null && mapBuilder.isAlive())
			{
				Log.d("GuidanceGLEngine", "Not updating maps due to build task running!");
			}
		}

		// mapNode carries the eased offset and blended rotation; the label test in update uses the
		// same static values.
		mapNode.setTranslation(worldOffset);
		mapNode.setRotation(cameraMatrix);
	}

	public Marker createSkyNode()
	{
		// A 30 by 5 billboard placed at y 16, z 2.5 and stood up by a quarter turn about x; its
		// four color entries are filled as in setVisible.
		Marker quad = new Marker("Sky", new BillboardQuad(30, 5));
		float[] colors = new float[] { 0.3f, 0.3f, 1, 1, 0.3f, 0.3f, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
		setColor(context.getResources().getColor(
				ColorPalette.enabled ? R.color.COL_SKY_RAMP_BOTTOM_NIGHT : R.color.COL_SKY_RAMP_BOTTOM), colors, 0);
		setColor(context.getResources().getColor(
				!ColorPalette.enabled ? R.color.COL_SKY_RAMP_BOTTOM : R.color.COL_SKY_RAMP_BOTTOM_NIGHT), colors, 4);
		setColor(context.getResources().getColor(
				ColorPalette.enabled ? R.color.COL_SKY_RAMP_TOP_NIGHT : R.color.COL_SKY_RAMP_TOP), colors, 8);
		setColor(context.getResources().getColor(
				!ColorPalette.enabled ? R.color.COL_SKY_RAMP_TOP : R.color.COL_SKY_RAMP_TOP_NIGHT), colors, 12);
		FloatBuffer data = BufferUtil.allocateFloatBuffer(colors.length);
		data.put(colors).position(0);
		quad.getGraphic().setPositionBuffer(data);
		quad.setTranslation(0, 16, 2.5f);
		quad.setRotation(new Matrix4().setEuler(1 * 1.570796f, 0, 0));
		return quad;
	}

	/**
	 * Returns an array with vector maps.
	 */
	private RouteData[] getVisibleMaps()
	{
		if (AppConfig.logEnabled)
			Log.d("GuidanceGLEngine", "getMaps() Getting maps around " + currentPosition);

		// Heading in radians, wrapped into 0 to 2pi; a heading of -1 gives about -0.0175, which
		// the wrap moves to about 6.266.
		headingRad = currentPosition.heading * 0.017453292f;
		if (headingRad < 0f) headingRad += 6.283184f;

		headingCos = Services.mathUtil.cos(headingRad);
		headingSin = Services.mathUtil.sin(headingRad);
		latitude = currentPosition.latitude;
		longitude = currentPosition.longitude;

		// With mapScale 0.0010879 the extents are 0.0163 degrees ahead with a half-width of
		// 0.00326, and 0.000337 behind with a half-width of 0.000849.
		frustumNear = mapScale * lookAheadFactor;
		frustumFar = mapScale * sideFactor;
		frustumLeft = mapScale * backFactor;
		frustumRight = mapScale * cornerFactor;

		// Calculate lat/lon min/max
		BoundingBox mapWindow = new BoundingBox();

		// Look-ahead
		mapWindow.extendTo(latitude + frustumNear * headingCos - frustumFar * headingSin,
				longitude + (frustumNear * headingSin + frustumFar * headingCos) / aspectRatio);
		// Each corner is the window rotated by the heading: the forward offset goes along cos for
		// latitude and sin for longitude, and sideways the other way round. Longitude offsets are
		// divided by aspectRatio to widen them in degrees away from the equator. With heading 0
		// this corner sits 0.0163 north and 0.00326/aspectRatio west.
		mapWindow.extendTo(latitude + frustumNear * headingCos + frustumFar * headingSin,
				longitude + (frustumNear * headingSin - frustumFar * headingCos) / aspectRatio);

		// Look-behind
		mapWindow
				.extendTo(latitude - frustumLeft * headingCos - frustumRight * headingSin,
						longitude
								+ (-frustumLeft * headingSin + frustumRight
										* headingCos) / aspectRatio);
		mapWindow.extendTo(latitude - frustumLeft * headingCos + frustumRight * headingSin,
				longitude + (-frustumLeft * headingSin - frustumRight * headingCos) / aspectRatio);
		
		// The navigation maps for the window; replaced below when Util.canLocate is true.
		RouteData[] maps = AppCore.getInstance().navigation.getMaps(currentPosition, mapWindow);
		
		DriveRoute route = AppCore.getInstance().navigation.getRoute();
		boolean emptyRoute = route == null || route.stopCount == 0;

		// When canLocate holds, the tile loader's objects are returned instead of the navigation
		// maps.
		if (Util.canLocate())
		{
			maps = TileLoader.getInstance().fetchObjectsAt(currentPosition, mapWindow);
			if (AppConfig.logEnabled)
				Log.d("GuidanceGLEngine", "getMaps() hybrid Done " + maps.length);

			return maps;
		}
		else if (HybridSettings.isEnabled() && Settings.getInstance().isDemoMode() && emptyRoute)
		{
			// In demo mode with hybrid enabled and no route or no stops, a reroute is requested,
			// but the navigation maps found above are still returned.
			AppCore.getInstance().navigation.reroute();
		}

		if (AppConfig.logEnabled)
			Log.d("GuidanceGLEngine", "getMaps() Done " + maps.length);

		return maps;
	}

	@Override
	public void updatePosition(Waypoint point)
	{
		// setAngle receives the latitude; the new camera target is the base for every offset
		// computed afterwards.
		setAngle(point.latitude);
		camera.setTarget(new Vector3((float) scaleByCos(point.longitude), point.latitude, 0));
	}

	@Override
	public void setSize(int width, int height)
	{
		super.setSize(width, height);
		// Landscape uses a farther, higher eye and a narrower field of view.
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			baseEye = new Vector3(0, -4.2f, (float) 1.4);
			camera.setFieldOfView(0.073f);
		}
		else
		{
			baseEye = new Vector3(0, -3, 1);
			camera.setFieldOfView(0.125f);
		}
		// The mode lift is reapplied on the new base eye, then setVisible(false) resets the engine
		// without dropping existing maps.
		applyDisplayMode();
		setVisible(false);
	}

	/**
	 * Raises the camera while panels cover the top of the view, so the road ahead stays visible.
	 */
	public void setDisplayMode(int mode)
	{
		displayMode = mode;
		applyDisplayMode();
	}

	public boolean isDisplayMode(int mode)
	{
		return displayMode == mode;
	}

	private void applyDisplayMode()
	{
		// Only the eye's z is raised; MODE_CAMERA in portrait moves it from 1 to 1.45.
		camera.setEye(new Vector3(baseEye.x, baseEye.y, baseEye.z + MODE_EYE_LIFT[displayMode]));
	}

	public Waypoint getCurrentPosition()
	{
		return currentPosition;
	}

	/**
	 * Refreshes the route markers around the vehicle. Each position is converted with the same
	 * cos-scaled-degrees-minus-target, times 1000, projection used for the vehicle.
	 */
	public void updateVisibleObjects()
	{
		NavigationService nav = AppCore.getInstance().navigation;
		float distanceTraveled = nav.getTraveledDistance();
		DriveRoute drive = nav.getRoute();
		RouteInstruction next;
		boolean drivingPhase = false;
		// Without a route nothing is touched, and every group keeps its previous children.
		if (drive != null)
		{
			int phase = nav.getState();

			destinations.clearChildren();

			// Upcoming route points and the destination
			if (phase == 4 || phase == 3 || phase == 2)
			{
				// Phases 2, 3 and 4 show route points, the destination and pictograms; phase 5
				// shows only the destination.
				drivingPhase = true;
				int maxIndex = drive.getMainCount();
				int cameraThreshold = nav.getStartIndex();
				// Looks at up to 7 main instructions from the start index, never reaching the last
				// one. With start 10 and 12 instructions, max is 11, so only index 10 is checked.
				int max = Math.min(cameraThreshold + 7, maxIndex - 1);
				streetPoints.clearChildren();
				for (int currentSection = cameraThreshold; currentSection < max; currentSection++)
				{
					next = drive.getMain(currentSection);
					// Stops at the first instruction out of range, so the points added form a
					// contiguous run.
					if (isWithinRange(distanceTraveled, next))
					{
						if (next.location != null)
						{
							RouteCamera rq = new RouteCamera(next, 1, next.location);
							rq.setTranslation(
									(float) ((scaleByCos(next.longitude) - camera.getTarget().x) * 1000f),
									(float) ((next.latitude - camera.getTarget().y) * 1000f), 0.03f);
							streetPoints.add(rq);
							int tx = next.index + drive.getOffset();
						}
					}
					else
						break;
				}

				// Destination
				if (isWithinRange(distanceTraveled, drive.getLastSpecial()))
				{
					// The destination is the last special instruction, shown with type 0 and the
					// last route.
					TurnInstruction current = drive.getLastSpecial();
					RouteCamera rq = new RouteCamera(current, 0, drive.getLastRoute());
					rq.setTranslation((float) ((scaleByCos(current.longitude) - camera.getTarget().x) * 1000f),
							(float) ((current.latitude - camera.getTarget().y) * 1000f), 0.03f);
					destinations.add(rq);
				}
			}
			else if (phase == 5)
			{
				if (isWithinRange(distanceTraveled, drive.getLastSpecial()))
				{
					TurnInstruction current = drive.getLastSpecial();
					RouteCamera rq = new RouteCamera(current, 0, drive.getLastRoute());
					rq.setTranslation((float) ((scaleByCos(current.longitude) - camera.getTarget().x) * 1000f),
							(float) ((current.latitude - camera.getTarget().y) * 1000f), 0.03f);
					destinations.add(rq);
				}
			}

			// Other pending messages
			if (drive.listener != null)
			{
				// First pass: removes markers whose page is no longer in the listener or that lie
				// farther than 400 from the vehicle.
				int othersSize = others.size();
				Route2 route = drive.listener;
				int visibleOthers = route.size();
				for (int i = 0; i < othersSize; i++)
				{
					RouteCamera rq = (RouteCamera) others.getChild(i);
					boolean needsRemoval = true;
					for (int j = 0; j < visibleOthers; j++)
					{
						if (route.getMarker(j).equals(rq.getData()))
						{
							needsRemoval = false;
							break;
						}
					}
					if (needsRemoval || rq.getPoint().distanceTo(currentPosition) > 400)
					{
						others.remove(rq);
						if (i > 0) i--;
						othersSize--;
					}
				}

				// Second pass adds pages within 400 that have no marker yet. A new marker goes in
				// at the index of the nearest existing marker that is closer than the page, or at
				// the end when none is closer. It starts at scale 0.01 with animating set.
				for (int i = 0; i < visibleOthers; i++)
				{
					Page currentMessage = route.getMarker(i);
					float distance = currentMessage.location.distanceTo(currentPosition);
					int indexOfWarnings = others.size();
					if (distance < 400)
					{
						boolean addable = true;
						float shortestDistance = 999;
						for (int j = 0; j < othersSize; j++)
						{
							RouteCamera rq = (RouteCamera) others.getChild(j);
							float dist = rq.getPoint().distanceTo(currentPosition);
							if (dist < shortestDistance && dist < distance)
							{
								shortestDistance = dist;
								indexOfWarnings = j;
							}
							if (rq.getData().equals(currentMessage))
							{
								addable = false;
								break;
							}
						}

						if (addable)
						{
							RouteCamera rq = new RouteCamera(currentMessage.location, 3, currentMessage);
							rq.setTranslation(
									(float) ((scaleByCos(currentMessage.location.longitude) - camera.getTarget().x) * 1000f),
									(float) ((currentMessage.location.latitude - camera.getTarget().y) * 1000f),
									0.03f);
							rq.setScale(0.01f);
							rq.animating = true;
							others.insertChild(indexOfWarnings, rq);
						}
					}
				}
			}

			// Cameras
			if (AppCore.getInstance().clock.camera != null)
			{
				// Same scheme as the listener markers, but a camera marker is removed only when
				// its page has left the list, with no distance check.
				int othersSize = cameras.size();
				Route2 trip = AppCore.getInstance().clock.camera;
				int visibleOthers = trip.size();
				for (int i = 0; i < othersSize; i++)
				{
					RouteCamera rq = (RouteCamera) cameras.getChild(i);
					boolean needsRemoval = true;
					for (int j = 0; j < visibleOthers; j++)
					{
						if (trip.getMarker(j).equals(rq.getData()))
						{
							needsRemoval = false;
						}
					}
					if (needsRemoval)
					{
						cameras.remove(rq);
						if (i > 0) i--;
						othersSize--;
					}
				}

				for (int i = 0; i < trip.size(); i++)
				{
					Page currentMessage = trip.getMarker(i);
					float distance = currentMessage.location.distanceTo(currentPosition);
					int indexOfWarnings = cameras.size();
					if (currentMessage.location.distanceTo(currentPosition) < 400)
					{
						boolean addable = true;
						float shortestDistance = 999;
						for (int j = 0; j < othersSize; j++)
						{
							RouteCamera rq = (RouteCamera) cameras.getChild(j);
							float dist = rq.getPoint().distanceTo(currentPosition);
							if (dist < shortestDistance && dist < distance)
							{
								shortestDistance = dist;
								indexOfWarnings = j;
							}
							if (rq.getData().equals(currentMessage))
							{
								addable = false;
								break;
							}
						}

						if (addable)
						{
							RouteCamera rq = new RouteCamera(currentMessage.location, 3, currentMessage);
							rq.setTranslation(
									(float) ((scaleByCos(currentMessage.location.longitude) - camera.getTarget().x) * 1000f),
									(float) ((currentMessage.location.latitude - camera.getTarget().y) * 1000f),
									0.03f);
							cameras.insertChild(indexOfWarnings, rq);
						}
					}
				}
			}

			// Traffic messages
			TrafficSituation list = drive.getActiveProfile();
			// Traffic markers are rebuilt only when the list's hashCode differs from the one
			// stored under the single fixed key; onResume clears the store to force a rebuild.
			if (list != null && (lastTrafficHash.get("TrafficList") == null
					|| list.hashCode() != lastTrafficHash.get("TrafficList").intValue()))
			{
				lastTrafficHash.put("TrafficList", list.hashCode());
				trafficInfo.clearChildren();
				int messageCount = list.getMessageCount();
				for (int i = 0; i < messageCount; i++)
				{
					TrafficMessage msg = list.getMessage(i);
					HeadingPoint[] points = msg.points;
					if (points != null)
					{
						for (GeoPoint end : points)
						{
							// One marker of type 4 for each point of a message that lies within
							// 400.
							if (end.distanceTo(currentPosition) < 400)
							{
								RouteCamera rq = new RouteCamera(end, 4, msg);
								rq.setTranslation(
										(float) ((scaleByCos(end.longitude) - camera.getTarget().x) * 1000f),
										(float) ((end.latitude - camera.getTarget().y) * 1000f), 0.03f);
								rq.setScale(0.01f);
								rq.animating = true;
								trafficInfo.add(rq);
							}
						}
					}
				}
			}

			if (drivingPhase)
			{
				try
				{
					// Considers up to 4 special instructions from the current section, never the
					// last one, from far to near. With section 5 and 20 instructions, max is 9 and
					// indices 8 down to 5 are checked.
					int listenerIndex = nav.getSectionIndex();
					int max = Math.min(listenerIndex + 4, drive.getSpecialCount() - 1);
					int offset = drive.getOffset();
					// Also keep the previous turn while it is less than 50 behind
					if (listenerIndex > 1)
					{
						// If less than 50 has been traveled past the previous turn, that turn is
						// also kept, so one more index is checked.
						float seg = distanceTraveled - drive.getSpecial(listenerIndex - 1).distance;
						if (seg < 50) listenerIndex--;
					}
					pictograms.clearChildren();
					for (int i = max - 1; i >= listenerIndex; i--)
					{
						TurnInstruction t = drive.getSpecial(i);
						// A pictogram needs the turn within 400, lengthMeters not above the route
						// offset, and subSegments present.
						if (t.distanceTo(currentPosition) < 400 && (t.lengthMeters <= offset && isWithinRange(distanceTraveled, t)))
						{
							if (t.subSegments != null)
							{
								PictogramNode node = new PictogramNode(0, t, camera.getTarget());
								pictograms.add(node);
							}
						}
					}
				}
				catch (Exception e)
				{
					// An exception is only logged, and pictograms can be left empty or partly
					// filled.
					Log.e("GuidanceGLEngine", "Failed to create object list", e);
				}
			}
		}
	}

	/**
	 * Returns <code>true</code> if the point is not <code>null</code> and lies
	 * within 400 of the current vehicle position.
	 * 
	 * @param position
	 *            current vehicle position along the route
	 * @param t
	 *            point that should be tested
	 * @return <code>true</code> if the point is close enough to be shown
	 */
	private boolean isWithinRange(float position, GeoPoint t)
	{
		if (t == null) return false;

		// Inclusive: exactly 400 counts as in range, while the label and marker checks use strict
		// less-than.
		return t.distanceTo(currentPosition) <= 400;
	}

	public Vector3 getWorldOffset()
	{
		// Returns the shared static instance, so changes made by a caller change the camera state.
		return worldOffset;
	}

	public Matrix4 getCameraMatrix()
	{
		return cameraMatrix;
	}

	@Override
	public boolean onTouch(MotionEvent e)
	{
		// Only a press starts a pick; every action still returns true, so the event counts as
		// handled.
		if ((e.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN)
		{
			Vector3 v1 = new Vector3();
			Vector3 v2 = new Vector3();
			// The touch is unprojected into two points forming a pick line. Only children of
			// others are tested, in order, and the first hit wins.
			unprojectPoint(e.getX(), e.getY(), v1, v2);

			Line line = new Line(v1, v2);
			for (Spatial spatial : others.getChildren())
			{
				if (spatial instanceof Cullable && ((Cullable) spatial).isVisible(line))
				{
					Services.logger.debug(spatial.getName());
					if (spatial instanceof MapObject)
					{
						// Message 5 carries the tapped object's data, and a miss sends message 0;
						// a hit that is not a MapObject sends nothing. setHandler must be called
						// before the first touch, since handler is used without a null check.
						Message msg = new Message();
						msg.what = 5;
						msg.obj = ((MapObject) spatial).getData();
						handler.sendMessage(msg);

					}
					return true;
				}
			}

			handler.sendEmptyMessage(0);
		}
		return true;
	}

	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The map and label groups are emptied at once under mapLock. The other groups and the
		// traffic hash are cleared inside the enqueued task, which clears mapNode and streetNames
		// again.
		synchronized (mapLock)
		{
			mapNode.clearChildren();
			streetNames.clearChildren();
		}
		this.enqueue(new Callable<Object>()
		{
			@Override
			public Object call() throws Exception
			{
				lastTrafficHash.clear();

				mapNode.clearChildren();
				pictograms.clearChildren();
				streetNames.clearChildren();
				streetPoints.clearChildren();
				destinations.clearChildren();
				cameras.clearChildren();
				trafficInfo.clearChildren();
				others.clearChildren();
				resetTimer();

				return null;
			}
		});
		mapNodes.clear();
		// Clearing the busy flag lets updateCamera start a new build even while a flagged builder
		// is still recorded.
		mapsBuilding = false;
	}

	/**
	 * Sets the camera up vector and enables debug mode.
	 */
	public void setCameraUpVector(Vector3 vector3)
	{
		this.camera.setUp(vector3);
		debugMode = true;
	}

	/**
	 * Builds VectorMap nodes on its own thread. The slow rebuild runs without the lock, and only
	 * removing stale children and adding new ones happen under mapLock.
	 */
	private class MapBuilderThread extends Thread
	{
		/**
		 * When true, all existing maps and labels are dropped before building.
		 */
		private boolean invalidate;
		/**
		 * Wanted maps; an entry is set to null when an existing child already covers it.
		 */
		RouteData[] maps;
		private long startTime;

		public MapBuilderThread(RouteData[] maps, boolean invalidate)
		{
			this.maps = maps;
			this.invalidate = invalidate;
		}

		private void buildMaps()
		{
			if (AppConfig.logEnabled)
				Log.d("GuidanceGLEngine", "createMaps() invalidate? " + invalidate + " size "
						+ mapNode.size());

			synchronized (mapLock)
			{
				// Drop all existing maps when invalidating
				if (invalidate)
				{
					// Because size is read after this clear, an invalidating build finds no
					// children and builds every wanted map.
					mapNode.clearChildren();
					streetNames.clearChildren();
				}
			}

			int size = mapNode.size();
			// Recorded before entries are nulled, so the check at the end knows whether anything
			// was requested.
			boolean hasMaps = maps.length > 0 ? true : false;
			int[] vectorMapsToDelete = new int[size];
			int count = 0;

			if (AppConfig.logEnabled)
				Log.d("GuidanceGLEngine", "createMaps() hasMaps? " + hasMaps + " mapNodeSize " + size
						+ " maps " + countNonNull(maps));

			// An existing map is kept only if it is still wanted and not empty; otherwise its
			// index is queued for deletion. With children [A, B] and wanted [B, C], A is deleted,
			// B's entry becomes null and only C is built.
			for (int i = 0; i < size; i++)
			{
				VectorMap mapNode2 = (VectorMap) mapNode.getChild(i);
				int index = indexOfMap(maps, mapNode2.getMapData());
				// Map already exists and contains information
				if (index >= 0 && !mapNode2.isEmpty())
				{
					// We don't need to create this
					maps[index] = null;
				}
				else
				{
					vectorMapsToDelete[count++] = i;
				}
			}

			VectorMap[] newGeoms = new VectorMap[maps.length];
			int builtMaps = 0;

			if (AppConfig.logEnabled)
			{
				if (count > 0)
					Log.i("GuidanceGLEngine", "createMaps() DELETING vectorMapsToDelete " + count + " maps "
							+ countNonNull(maps));
				else
					Log.d("GuidanceGLEngine", "createMaps() vectorMapsToDelete " + count + " maps "
							+ countNonNull(maps));
			}

			for (int i = 0; i < maps.length; i++)
			{
				if (maps[i] == null)
				{
					newGeoms[i] = null;
				}
				else
				{
					builtMaps++;
					// rebuild receives the current position and camera target, so the built
					// geometry matches the target at build time.
					VectorMap map = new VectorMap(maps[i]);
					map.rebuild(currentPosition, camera.getTarget());
					newGeoms[i] = map;
				}
			}

			if (AppConfig.logEnabled)
			{
				if (builtMaps > 0)
					Log.i("GuidanceGLEngine", "createMaps() BUILT! builtMaps: " + builtMaps);
				else
					Log.d("GuidanceGLEngine", "createMaps() builtMaps: " + builtMaps);
			}

			// Swap the maps under the lock
			synchronized (mapLock)
			{
				// Deletes from the highest index down so earlier removals do not shift indices
				// still waiting; each map's label group leaves streetNames with it.
				for (int i = count - 1; i >= 0; i--)
				{
					int index = vectorMapsToDelete[i];
					VectorMap map = (VectorMap) mapNode.removeAt(index);
					streetNames.remove((Spatial) map.getLabels());
				}
				if (AppConfig.logEnabled)
					Log.d("GuidanceGLEngine", "createMaps() newGeoms " + countNonNull(newGeoms));
				int bound = newGeoms.length;
				for (int i = 0; i < bound; i++)
				{
					if (newGeoms[i] != null)
					{
						// New maps and their label groups are added together, keeping streetNames
						// in step with mapNode.
						mapNode.add(newGeoms[i]);
						streetNames.add(newGeoms[i].getLabels());
					}
				}
			}

			if (AppConfig.logEnabled)
				Log.d("GuidanceGLEngine", "createMaps() after mapNode.size() " + mapNode.size()
						+ " hasMaps " + hasMaps);

			// If maps were requested but mapNode ended up empty, the flag is set again so
			// updateCamera retries.
			if (mapNode.size() == 0 && hasMaps)
			{
				if (AppConfig.logEnabled)
					Log.i("GuidanceGLEngine", "No maps generated! maps: " + maps.length);

				invalidateMaps.set(true);
			}
			else if (AppConfig.logEnabled)
			{
				Log.d("GuidanceGLEngine", "Generation done");
			}
		}

		/**
		 * Returns the number of non-<code>null</code> elements in the specified
		 * object array.
		 * 
		 * @param array
		 *            array to check for non-<code>null</code> entries
		 */
		private int countNonNull(final Object[] array)
		{
			int count = 0;
			for (Object object : array)
			{
				if (object != null) count++;
			}
			return count;
		}

		/**
		 * Linear search by equals that skips null entries; returns -1 when the map is absent.
		 */
		private int indexOfMap(RouteData[] maps2, RouteData mapData)
		{
			int bounds = maps2.length;
			for (int i = 0; i < bounds; i++)
			{
				if (maps2[i] != null && maps2[i].equals(mapData)) return i;
			}

			return -1;
		}

		@Override
		public void run()
		{
			try
			{
				// The busy flag is set inside the thread, so until run starts updateCamera relies
				// on isAlive to avoid a second build.
				mapsBuilding = true;
				this.startTime = System.currentTimeMillis();

				buildMaps();

				mapsBuilding = false;

				if (AppConfig.logEnabled)
					Log.d("GuidanceGLEngine", "Maps generated in " + (System.currentTimeMillis() - startTime)
							+ "ms");
			}
			catch (Exception e)
			{
				// The exception is logged and the busy flag cleared so later builds can start;
				// changes already applied to the scene stay.
				Log.e("GuidanceGLEngine",
						"Build vector map thread caught this exception: " + e.getMessage() + " and finished properly",
						e);

				mapsBuilding = false;
			}
		}

		@Override
		protected void finalize() throws Throwable
		{
			// Also clears the busy flag when the thread object is finalized.
			mapsBuilding = false;
			super.finalize();
		}

	}
}
