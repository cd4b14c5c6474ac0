/*
 * Draws and drives a flat map on top of GLEngine. Content changes from callers go to enqueue as
 * callables that rebuild one SpatialGroup per RenderLayer, while view changes only move the centre
 * or zoom target and set viewDirty. Each update animates pixPerLon towards zoomTarget, follows the
 * GPS when autoFollow is set, applies camera and icon scales, and asks the tile loader for the
 * tiles of a resting view. Tile answers return through onEvent and are placed by addTile. Touches
 * pan, pinch-zoom or hit-test icons, and popup changes are posted to the main thread.
 */
package se.pridatra.android.client.opengl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.opengl.DestinationClickListener.MapAction;
import se.pridatra.android.client.opengl.math.Matrix4;
import se.pridatra.android.client.opengl.scene.BillboardQuad;
import se.pridatra.android.client.opengl.scene.FadingLabel;
import se.pridatra.android.client.opengl.scene.MapObject;
import se.pridatra.android.client.opengl.scene.NewTrafficLine;
import se.pridatra.android.client.opengl.scene.RenderLayer;
import se.pridatra.android.client.opengl.scene.RouteGeometry;
import se.pridatra.android.client.opengl.scene.Spatial;
import se.pridatra.android.client.opengl.scene.SpatialGroup;
import se.pridatra.android.client.util.BitmapItem;
import se.pridatra.android.client.widget.MapPopupView;
import se.pridatra.core.AppCore;
import se.pridatra.model.DestinationStore;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.MapCache;
import se.pridatra.model.MapTile;
import se.pridatra.model.MapType;
import se.pridatra.model.Page;
import se.pridatra.model.Route2;
import se.pridatra.model.ScaledTile;
import se.pridatra.model.TripReport;
import se.pridatra.model.Waypoint;
import se.pridatra.request.Favourites;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.route.RouteInfo;
import se.pridatra.route.TrafficMessage;
import se.pridatra.route.TrafficSituation;
import se.pridatra.speech.DriveRoute;
import se.pridatra.util.Position;
import se.pridatra.util.WarningPlayer;

/**
 * The 2-D map: raster map tiles, the route, detours and alternatives, traffic and the map objects
 * (destinations, favourites, traffic events, my position) seen from above with an orthographic
 * camera.
 *
 * World units: x is the longitude and -z the Mercator y (MapTile.latToTileY at one pixel per
 * degree), both relative to a fixed origin, so north is -z and up on screen. The view is scaled
 * by pixPerLon, the screen pixels per degree of longitude; the tile server zoom is 100 times that
 * value. Geometry built at some pixels per degree p is placed at its reference point and scaled
 * by 1/p. Map objects are icons of a fixed size on screen.
 */
public class NavigationGLEngine extends GLEngine implements MessageListener {

	private static final String TAG = "NavigationGLEngine";

	/**
	 * Told once the map has its size and can show what was restored (a popup at the centre).
	 */
	public interface RefreshListener {
		void refresh();
	}

	/** Largest and smallest pixels per degree of longitude the zoom buttons reach. */
	public float maxScale = 400000f;
	public float minScale = 4f;

	/** Modes of setMode. */
	public static final int MODE_BROWSE = 0;
	public static final int MODE_NAVIGATION = 1;

	private static final float DEFAULT_PIX_PER_LON = 5000f;
	/**
	 * Each zoom button doubles or halves the target. From 5000, six steps in reach 320000, and the
	 * seventh is clamped to maxScale 400000.
	 */
	private static final float ZOOM_STEP = 2f;
	/**
	 * Icon size in dp; placeIcon, applyView and hitTest all derive sizes from it.
	 */
	private static final float ICON_DP = 40f;
	/**
	 * Movement in dp a touch may make before it counts as a drag; hitTest also adds it to an
	 * icon's reach.
	 */
	private static final float TAP_SLOP_DP = 12f;
	/**
	 * Indexed by a traffic message's level, clamped to 0 to 4.
	 */
	private static final int TRAFFIC_LEVEL_COLOURS[] = { 0xFF43A047, 0xFFFDD835, 0xFFFB8C00, 0xFFE53935, 0xFF8E0000 };

	/**
	 * The constructor adds one group for every RenderLayer value, so layers.get never returns
	 * null.
	 */
	private final HashMap<RenderLayer, SpatialGroup> layers = new HashMap<RenderLayer, SpatialGroup>();
	private final SpatialGroup mapNode = new SpatialGroup("mapNode");
	/**
	 * Popup changes touch Android views, so they are posted to the main looper whatever thread
	 * calls in.
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * Fixed at construction; world coordinates are differences from it, which keeps their float
	 * values small near the start point.
	 */
	private GeoPoint origin;
	/**
	 * Each change of the centre assigns a new point.
	 */
	private GeoPoint center;
	private float pixPerLon = DEFAULT_PIX_PER_LON;
	/**
	 * update moves pixPerLon towards this value; the zoom buttons change only this one.
	 */
	private float zoomTarget = DEFAULT_PIX_PER_LON;
	private boolean autoFollow = true;
	private boolean popupEnabled = true;
	private boolean navigating = false;
	/**
	 * Set by cancelRendering; it stops requestTiles until refreshView or onResume clears it.
	 */
	private boolean renderingCancelled = false;
	/**
	 * Makes update call RefreshListener once per resume, at the first frame with a known size.
	 */
	private boolean refreshed = false;
	/**
	 * Set by every change of centre, zoom, size or visibility; the next update applies the view
	 * and clears it.
	 */
	private boolean viewDirty = true;
	private int mode = MODE_BROWSE;
	private float density = 1f;
	/**
	 * -1 until setSize; tile requests, view updates and the refresh all wait for positive sizes.
	 */
	private int viewWidth = -1;
	private int viewHeight = -1;

	private MapPopupView popupView;
	private MessageListener listener;
	private Page selectedLocation;
	private TrafficMessage selectedTrafficItem;
	private String noteText;

	/** The route the map shows, or null. */
	public DriveRoute currentRoute;
	private MapObject myPosition;
	private RouteInfo detour;
	private WarningPlayer tileLoader;
	/**
	 * Every placed tile by key, in either tile layer, so a tile answered twice is drawn once.
	 * Dropped old tiles are removed again.
	 */
	private final HashMap<String, FadingLabel> tiles = new HashMap<String, FadingLabel>();
	/**
	 * Zoom of the last tile request; addTile compares a tile's own zoom with it to choose its
	 * layer.
	 */
	private float tilesPixPerLon = -1f;
	/**
	 * Together with tilesPixPerLon it suppresses a request for the same view; null forces the next
	 * one.
	 */
	private GeoPoint lastTileCenter;

	// touch state
	private float downX, downY, lastX, lastY;
	/**
	 * -1 when no second finger came down during the gesture; ACTION_UP uses it to tell a tap from
	 * a pinch.
	 */
	private float pinchDistance = -1f;
	private boolean dragging = false;

	public NavigationGLEngine(Context context) {
		super(context);
		density = context.getResources().getDisplayMetrics().density;
		camera.setOrthographic(true);
		for (RenderLayer layer : RenderLayer.values()) {
			SpatialGroup group = new SpatialGroup(layer);
			layers.put(layer, group);
			mapNode.addSorted(group);
		}
		rootNode.add(mapNode);
		Waypoint position = AppCore.getInstance().mapController.getLastPosition();
		// Starts at the last known GPS position, or at 0,0 when there is none yet.
		center = position != null ? new GeoPoint(position.latitude, position.longitude) : new GeoPoint(0f, 0f);
		// origin copies the first centre and is not moved afterwards.
		origin = new GeoPoint(center);
		myPosition = new MapObject(center, 8, null, "My position");
		layers.get(RenderLayer.MY_POSITION).add(myPosition);
		placeIcon(myPosition, center);
	}

	// ------------------------------------------------------------------ projection

	private float worldX(float lon) {
		// Example: with origin longitude 18.0, longitude 18.07 gives x 0.07.
		return lon - origin.longitude;
	}

	private float worldZ(float lat) {
		// Mercator y relative to the origin, negated so that north is -z.
		return -(Projection.latToY(lat, 1f) - Projection.latToY(origin.latitude, 1f));
	}

	/**
	 * Geometry built in pixels at builtPixPerLon is scaled by 1/builtPixPerLon into degrees. A 500
	 * px run built at 5000 becomes 0.1 world units.
	 */
	private void placeAt(Spatial spatial, GeoPoint point, float builtPixPerLon) {
		spatial.setTranslation(worldX(point.longitude), 0f, worldZ(point.latitude));
		spatial.setScale(1f / builtPixPerLon);
	}

	/**
	 * An icon lies flat on the map and keeps its size on screen.
	 */
	private void placeIcon(MapObject object, GeoPoint point) {
		object.setTranslation(worldX(point.longitude), 0.2f, worldZ(point.latitude));
		object.setRotation(new Matrix4().setEuler(-1.570796f, 0, 0));
		// Example: density 2, uiScale 1 and pixPerLon 5000 give 80 / 5000 = 0.016. applyView
		// repeats this for every zoom.
		object.setScale(ICON_DP * density / (GLEngine.uiScale * pixPerLon));
	}

	/**
	 * Geographic point under a screen pixel in the current view.
	 */
	private GeoPoint fromScreen(float x, float y) {
		// Inverse of the view's projection; screen y grows southwards, hence the minus. Example:
		// width 1080, pixPerLon 5000 and x = 1080 give the centre longitude plus 540 / 5000 =
		// 0.108.
		float lon = center.longitude + (x - viewWidth / 2f) / pixPerLon;
		float mercator = Projection.latToY(center.latitude, 1f) - (y - viewHeight / 2f) / pixPerLon;
		return new GeoPoint(Projection.yToLat(mercator, 1f), lon);
	}

	// ------------------------------------------------------------------ frame

	@Override
	public void setSize(int w, int h) {
		// GLEngine keeps (h, w) swapped in its fields; here viewWidth is the surface viewWidth.
		super.setSize(h, w);
		viewWidth = w;
		viewHeight = h;
		viewDirty = true;
	}

	@Override
	public void update(float tpf) {
		// Animates only while the gap is above 0.1 % of the current zoom.
		if (Math.abs(zoomTarget - pixPerLon) > pixPerLon * 0.001f) {
			// 8 steps a second towards the target, on a log scale
			float factor = (float) Math.pow(zoomTarget / pixPerLon, Math.min(1f, tpf * 8f));
			pixPerLon *= factor;
			viewDirty = true;
			if (Math.abs(zoomTarget - pixPerLon) <= pixPerLon * 0.001f) {
				// Snapping makes pixPerLon equal zoomTarget exactly, which the tile check below
				// needs. The second request for the same view is then skipped by requestTiles.
				pixPerLon = zoomTarget;
				requestTiles();
			}
		}
		if (autoFollow) {
			Waypoint position = AppCore.getInstance().mapController.getLastPosition();
			// The centre is replaced only when the position has moved, so a still GPS fix does not
			// mark the view dirty each frame.
			if (position != null && (position.latitude != center.latitude || position.longitude != center.longitude)) {
				center = new GeoPoint(position.latitude, position.longitude);
				viewDirty = true;
			}
		}
		Waypoint position = AppCore.getInstance().mapController.getLastPosition();
		// The my-position icon follows the GPS even when the map does not.
		if (position != null) {
			placeIcon(myPosition, position);
		}
		if (viewDirty && viewWidth > 0 && viewHeight > 0) {
			applyView();
			// the tiles of the new view, once a pan or a zoom has come to rest
			if (!dragging && pixPerLon == zoomTarget) {
				requestTiles();
			}
		}
		super.update(tpf);
		// Runs once per resume, after the first frame with a width, and only when the context
		// implements RefreshListener.
		if (!refreshed && viewWidth > 0) {
			refreshed = true;
			if (context instanceof RefreshListener) {
				((RefreshListener) context).refresh();
			}
		}
	}

	private void applyView() {
		viewDirty = false;
		// The orthographic view spans the screen in world units: 1080 px at 5000 px per degree is
		// 0.216 degrees wide.
		Camera2.orthoWidth = viewWidth / pixPerLon;
		Camera2.orthoHeight = viewHeight / pixPerLon;
		camera.computeProjectionMatrix(viewWidth, viewHeight);
		// Moving the root by minus the centre puts the centre at the middle of the view.
		rootNode.setTranslation(-worldX(center.longitude), 0f, -worldZ(center.latitude));
		// Icons are rescaled on every view change because their scale depends on pixPerLon.
		float iconScale = ICON_DP * density / (GLEngine.uiScale * pixPerLon);
		for (RenderLayer layer : new RenderLayer[] { RenderLayer.DESTINATIONS, RenderLayer.ROUTE_DESTINATIONS,
				RenderLayer.FAVOURITES, RenderLayer.TRAFFIC_INCIDENTS, RenderLayer.SPEED_CAMERAS, RenderLayer.MY_POSITION }) {
			SpatialGroup group = layers.get(layer);
			// Iterates under group.lock, the same kind of lock addTile and hitTest hold on their
			// groups.
			synchronized (group.lock) {
				for (Spatial child : group.getChildren()) {
					child.setScale(iconScale);
				}
			}
		}
	}

	// ------------------------------------------------------------------ zoom and position

	public float getZoomTarget() {
		return zoomTarget;
	}

	public float getPixelsPerLon() {
		return pixPerLon;
	}

	public void zoomInAnimated() {
		// Only the target changes; update animates towards it.
		zoomTarget = Math.min(maxScale, zoomTarget * ZOOM_STEP);
	}

	public void zoomOutAnimated() {
		zoomTarget = Math.max(minScale, zoomTarget / ZOOM_STEP);
	}

	public void setZoomLevel(float pixPerLon) {
		// Non-positive values are ignored and others are clamped to minScale through maxScale. The
		// change is immediate and ends any zoom animation, since the target is set too.
		if (pixPerLon > 0) {
			this.pixPerLon = Math.max(minScale, Math.min(maxScale, pixPerLon));
			this.zoomTarget = this.pixPerLon;
			viewDirty = true;
		}
	}

	public GeoPoint getCenterLatLon() {
		// Returns a new point, so callers cannot move the map through it.
		return new GeoPoint(center);
	}

	/**
	 * Centres the map on a position without following the GPS any more; refreshView shows it.
	 */
	public void setLastPosition(GeoPoint position) {
		if (position != null) {
			autoFollow = false;
			center = new GeoPoint(position.latitude, position.longitude);
			viewDirty = true;
		}
	}

	/**
	 * Applies the view at the next frame and loads the tiles it needs.
	 */
	public void refreshView() {
		viewDirty = true;
		// Undoes cancelRendering, so tiles load again.
		renderingCancelled = false;
		requestTiles();
	}

	/**
	 * Centres on my position and follows it; without a known position the user is told.
	 */
	public void centerOnMyPosition(Activity activity, boolean animated) {
		Waypoint position = AppCore.getInstance().mapController.getLastPosition();
		if (position == null) {
			if (activity != null) {
				Toast.makeText(activity, R.string.MAP_POSITION_UNKNOWN, Toast.LENGTH_SHORT).show();
			}
			return;
		}
		center = new GeoPoint(position.latitude, position.longitude);
		autoFollow = true;
		if (!animated) {
			// Without animation, a running zoom ends at its target at once.
			pixPerLon = zoomTarget;
		}
		refreshView();
	}

	/**
	 * Back to the current position while navigating.
	 */
	public void recenter() {
		centerOnMyPosition(null, false);
	}

	public void setAutoFollow(boolean autoFollow) {
		this.autoFollow = autoFollow;
	}

	public void setMode(int mode, boolean follow) {
		this.mode = mode;
		this.autoFollow = follow;
		viewDirty = true;
	}

	// ------------------------------------------------------------------ content

	/**
	 * Shows the active route; with follow on, the map also follows my position.
	 */
	public void startNavigation(boolean follow) {
		// The flags change at once, while the route and its traffic are built later through
		// enqueue. onResume calls this again while navigating.
		navigating = true;
		mode = MODE_NAVIGATION;
		autoFollow = follow;
		enqueue(new Callable<Object>() {
			@Override
			public Object call() {
				buildRoute();
				buildTrafficAlongRoute();
				return null;
			}
		});
	}

	private DriveRoute activeRoute() {
		return AppCore.getInstance().navigation != null ? AppCore.getInstance().navigation.getRoute() : null;
	}

	/**
	 * Null for no route or for fewer than two points, which addLine then ignores.
	 */
	private GeoPoint[] routePoints(DriveRoute route) {
		if (route == null || route.getPointCount() < 2) {
			return null;
		}
		GeoPoint[] points = new GeoPoint[route.getPointCount()];
		for (int i = 0; i < points.length; i++) {
			points[i] = route.getPoint(i);
		}
		return points;
	}

	private void buildRoute() {
		SpatialGroup group = layers.get(RenderLayer.ROUTE);
		group.clearChildren();
		currentRoute = activeRoute();
		addLine(group, routePoints(currentRoute), context.getResources().getColor(R.color.COL_BRAND), 6f);
		SpatialGroup stops = layers.get(RenderLayer.ROUTE_DESTINATIONS);
		stops.clearChildren();
		DriveRoute route = activeRoute();
		if (route != null) {
			for (int i = 0; i < route.getRouteCount(); i++) {
				// The last stop gets icon type 0 and earlier stops type 1.
				addPage(stops, route.getRoute(i), i == route.getRouteCount() - 1 ? 0 : 1);
			}
		}
	}

	private void addLine(SpatialGroup group, GeoPoint[] points, int color, float lineWidthDp) {
		if (points == null || points.length < 2) {
			return;
		}
		// Built and placed at the same zoom, the line stays in place when the zoom changes later,
		// but its width on screen scales with the zoom. For example, 6 dp at density 2 built at
		// 5000 shows 24 px at 10000.
		float ppd = pixPerLon;
		try {
			RouteGeometry line = new RouteGeometry(points, 0, points.length - 1, ppd, lineWidthDp * density, color, 0, 1f,
					NewTrafficLine.MODE_SOLID);
			placeAt(line, points[0], ppd);
			group.add(line);
		} catch (RuntimeException e) {
			Log.w(TAG, "Could not build a line of " + points.length + " points", e);
		}
	}

	private void addPage(SpatialGroup group, Page page, int type) {
		if (page == null || page.location == null) {
			return;
		}
		MapObject object = new MapObject(page.location, type, page);
		placeIcon(object, page.location);
		group.add(object);
	}

	private void addTrafficMessage(SpatialGroup icons, TrafficMessage message) {
		// A message without points gets no icon; the icon sits at its first point.
		if (message.points == null || message.points.length == 0) {
			return;
		}
		GeoPoint first = message.points[0];
		MapObject object = new MapObject(first, 4, message);
		placeIcon(object, first);
		icons.add(object);
		if (message.points.length > 1) {
			// Points are interleaved as latitude, longitude pairs.
			float[] pts = new float[message.points.length * 2];
			for (int i = 0; i < message.points.length; i++) {
				pts[i * 2] = message.points[i].latitude;
				pts[i * 2 + 1] = message.points[i].longitude;
			}
			NewTrafficLine line = new NewTrafficLine("Traffic " + message.messageId, message, 1f + message.level);
			line.origin = first;
			// Example: level 7 is drawn as 4 and level -1 as 0; the last argument is level % 4, so
			// level 4 gives 0.
			int level = Math.max(0, Math.min(TRAFFIC_LEVEL_COLOURS.length - 1, message.level));
			float ppd = pixPerLon;
			line.build(pts, ppd, 0.15f, TRAFFIC_LEVEL_COLOURS[level], (int) (6 * density), level % 4);
			placeAt(line, first, ppd);
			layers.get(RenderLayer.TRAFFIC_FLOWS).add(line);
		}
	}

	private void buildTraffic(TrafficSituation traffic) {
		SpatialGroup icons = layers.get(RenderLayer.TRAFFIC_INCIDENTS);
		icons.clearChildren();
		layers.get(RenderLayer.TRAFFIC_FLOWS).clearChildren();
		// Both traffic layers are cleared first, so null removes all traffic.
		if (traffic == null) {
			return;
		}
		for (int i = 0; i < traffic.getMessageCount(); i++) {
			addTrafficMessage(icons, traffic.getMessage(i));
		}
	}

	private void buildTrafficAlongRoute() {
		DriveRoute route = activeRoute();
		// Only the route's active profile is drawn; without one the traffic layers are just
		// cleared.
		buildTraffic(route != null && route.hasActiveProfile() ? route.getActiveProfile() : null);
	}

	public void showDetour(RouteInfo detour) {
		// The field is set at once, while the line is replaced later through enqueue; null only
		// clears it.
		this.detour = detour;
		final RouteInfo shown = detour;
		enqueue(new Callable<Object>() {
			@Override
			public Object call() {
				SpatialGroup group = layers.get(RenderLayer.ROUTE_FLOWS);
				group.clearChildren();
				if (shown != null) {
					addLine(group, shown.points, 0xFF43A047, 6f);
				}
				return null;
			}
		});
		if (detour == null) {
			return;
		}
		if (detour.points != null) {
			// Fitting turns off following and zooms to the detour.
			fit(detour.points);
		}
	}

	public void showRouteOverview() {
		// Navigation starts without following, then fit frames the whole route.
		startNavigation(false);
		GeoPoint[] points = routePoints(activeRoute());
		if (points != null) {
			fit(points);
		}
	}

	/**
	 * Shows the route alternatives of the active navigation, each in its own colour.
	 */
	public void showAlternatives() {
		showRouteOverview();
	}

	private void fit(GeoPoint[] points) {
		// Bounding box of the non-null points. With none, minLat stays above maxLat and nothing
		// changes.
		float minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
		for (GeoPoint p : points) {
			if (p == null) {
				continue;
			}
			minLat = Math.min(minLat, p.latitude);
			maxLat = Math.max(maxLat, p.latitude);
			minLon = Math.min(minLon, p.longitude);
			maxLon = Math.max(maxLon, p.longitude);
		}
		if (minLat > maxLat) {
			return;
		}
		autoFollow = false;
		center = new GeoPoint((minLat + maxLat) / 2f, (minLon + maxLon) / 2f);
		// The spans have a floor so that a single point does not divide by zero.
		float spanX = Math.max(maxLon - minLon, 0.0001f);
		float spanY = Math.max(Projection.latToY(maxLat, 1f) - Projection.latToY(minLat, 1f), 0.0001f);
		// Before setSize, the display's pixel size is used.
		int w = viewWidth > 0 ? viewWidth : context.getResources().getDisplayMetrics().widthPixels;
		int h = viewHeight > 0 ? viewHeight : context.getResources().getDisplayMetrics().heightPixels;
		// The 0.8 leaves a margin. A box 0.5 degrees wide and 0.3 high in Mercator y on a 1080 by
		// 1920 view gives min(2160, 6400) · 0.8 = 1728 px per degree.
		setZoomLevel(0.8f * Math.min(w / spanX, h / spanY));
		refreshView();
	}

	/**
	 * Draws the destinations of a list, for example the search results.
	 */
	public void showDestinations(Route2 destinations) {
		final Route2 list = destinations;
		enqueue(new Callable<Object>() {
			@Override
			public Object call() {
				SpatialGroup group = layers.get(RenderLayer.DESTINATIONS);
				// The list replaces all shown destinations; null just clears them.
				group.clearChildren();
				if (list != null) {
					for (int i = 0; i < list.size(); i++) {
						addPage(group, list.getMarker(i), 3);
					}
				}
				return null;
			}
		});
	}

	/**
	 * Draws a recorded trip.
	 */
	public void setRoute(TripReport trip) {
		final TripReport report = trip;
		enqueue(new Callable<Object>() {
			@Override
			public Object call() {
				SpatialGroup group = layers.get(RenderLayer.ROUTE);
				// The trip replaces whatever the route layer held, with each segment drawn as its
				// own line.
				group.clearChildren();
				if (report != null && report.segments != null) {
					for (TripReport.Segment segment : report.segments) {
						addLine(group, segment.points, context.getResources().getColor(R.color.COL_BRAND), 5f);
					}
				}
				return null;
			}
		});
	}

	/**
	 * Draws the events of a traffic situation.
	 */
	public void setHighlight(TrafficSituation traffic) {
		final TrafficSituation situation = traffic;
		enqueue(new Callable<Object>() {
			@Override
			public Object call() {
				buildTraffic(situation);
				return null;
			}
		});
	}

	public void showTrafficAt(TrafficSituation traffic, GeoPoint position) {
		// The traffic is rebuilt later, while the view moves now.
		setHighlight(traffic);
		setLastPosition(position);
		refreshView();
	}

	public void showTrafficItem(TrafficMessage message) {
		if (message == null || message.points == null || message.points.length == 0) {
			return;
		}
		final TrafficMessage item = message;
		enqueue(new Callable<Object>() {
			@Override
			public Object call() {
				// Adds to the incidents layer without clearing it.
				addTrafficMessage(layers.get(RenderLayer.TRAFFIC_INCIDENTS), item);
				return null;
			}
		});
		setLastPosition(message.points[0]);
		refreshView();
		// The popup is posted at once and does not wait for the icon.
		showTrafficPopup(message);
	}

	public void showLocation(Page page) {
		if (page == null || page.location == null) {
			return;
		}
		final Page location = page;
		enqueue(new Callable<Object>() {
			@Override
			public Object call() {
				SpatialGroup group = layers.get(RenderLayer.DESTINATIONS);
				// The single page replaces all shown destinations.
				group.clearChildren();
				addPage(group, location, 3);
				return null;
			}
		});
		setLastPosition(page.location);
		refreshView();
	}

	public void showLocationPopup(Page page) {
		showLocation(page);
		showPagePopup(page);
	}

	/**
	 * Shows the popup of the selected object again, after the map was rebuilt.
	 */
	public void showPopupAtCenter() {
		// At most one of the two is set, since each popup clears the other.
		if (selectedLocation != null) {
			showPagePopup(selectedLocation);
		} else if (selectedTrafficItem != null) {
			showTrafficPopup(selectedTrafficItem);
		}
	}

	/**
	 * Reloads the saved places onto the map.
	 */
	public void startFavouritesUpdate() {
		enqueue(new Callable<Object>() {
			@Override
			public Object call() {
				SpatialGroup group = layers.get(RenderLayer.FAVOURITES);
				// The layer is rebuilt from the favourites store on each call.
				group.clearChildren();
				DestinationStore store = Favourites.getStore();
				if (store != null) {
					for (int i = 0; i < store.size(); i++) {
						Page page = store.getDestination(i);
						if (page != null && page.location != null) {
							MapObject object = new MapObject(page.location, 7, page);
							placeIcon(object, page.location);
							group.add(object);
						}
					}
				}
				return null;
			}
		});
	}

	public void setNoteText(String text) {
		// The note is kept even without a popup view. With one, it replaces the popup's content
		// and removes its actions.
		this.noteText = text;
		if (popupView != null && text != null) {
			final String note = text;
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					popupView.setContent(note, null);
					popupView.clearActions();
					popupView.setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * Stops the tile loading of the current view.
	 */
	public void cancelRendering() {
		renderingCancelled = true;
		// Forgetting the last tile view makes the next request go out even for the same view.
		lastTileCenter = null;
		if (tileLoader != null) {
			tileLoader.stop();
		}
	}

	/**
	 * Frees the scene and the textures; runs on the GL thread.
	 */
	public void release() {
		cancelRendering();
		rootNode.detachChildren(timer);
		rootNode.clearChildren();
		// The key map is emptied with the scene, so the same tiles are placed again after a later
		// request.
		tiles.clear();
		timer.unloadAll();
	}

	// ------------------------------------------------------------------ tiles

	private void requestTiles() {
		// No requests while cancelled or before a size is known.
		if (renderingCancelled || viewWidth <= 0 || viewHeight <= 0) {
			return;
		}
		// The same centre and zoom as the last request are not asked for again.
		if (lastTileCenter != null && tilesPixPerLon == pixPerLon && lastTileCenter.latitude == center.latitude
				&& lastTileCenter.longitude == center.longitude) {
			return;
		}
		lastTileCenter = new GeoPoint(center);
		tilesPixPerLon = pixPerLon;
		if (tileLoader == null) {
			// Created on first use with this engine as listener, so its answers reach onEvent.
			tileLoader = new WarningPlayer(MapCache.getInstance(), this);
		}
		tileLoader.play(visibleTiles(), viewWidth, viewHeight, null, pixPerLon, center);
	}

	/**
	 * The grid places of the tiles the view covers, once the tile size of the map type is known
	 * (from a tile answer); null before, which asks the server for the whole view.
	 */
	private Vector visibleTiles() {
		// The tile size comes from the map layer whose type equals the current mapZoom; if several
		// match, the last one wins.
		MapType[] types = AppCore.getInstance().locationSettings.mapLayers;
		int size = 0;
		for (int i = 0; types != null && i < types.length; i++) {
			if (types[i].type == AppCore.getInstance().locationSettings.mapZoom) {
				size = types[i].tileSize;
			}
		}
		if (size <= 0) {
			return null;
		}
		// cx and cy are the centre in pixels at the current zoom, and the loops cover every tile
		// the view touches. Example: width 1080, tile size 256 and cx 90000 span 89460 to 90540,
		// which is columns 349 to 353.
		float cx = center.longitude * pixPerLon;
		float cy = MapTile.latToTileY(center.latitude, pixPerLon);
		Vector parts = new Vector();
		for (int x = (int) Math.floor((cx - viewWidth / 2f) / size); x <= (int) Math.floor((cx + viewWidth / 2f) / size); x++) {
			for (int y = (int) Math.floor((cy - viewHeight / 2f) / size); y <= (int) Math.floor((cy + viewHeight / 2f) / size); y++) {
				parts.addElement(new Position(x, y));
			}
		}
		return parts;
	}

	@Override
	public void onEvent(Request request, int id, Object data) {
		if (data instanceof Object[]) {
			// a tile answer's map configuration: its map types give the tile size
			AppCore.getInstance().locationSettings.mapLayers = (MapType[]) ((Object[]) data)[9];
		} else if (data instanceof ScaledTile) {
			MapTile tile = ((ScaledTile) data).getTile();
			// Only tiles that are BitmapItems can be drawn.
			if (tile instanceof BitmapItem) {
				addTile((BitmapItem) tile);
			}
		}
	}

	@Override
	public void onByteEvent(Request request, int id, byte info, Object data) {
		// Byte events go only to a listener set through setListener.
		if (listener != null) {
			listener.onByteEvent(request, id, info, data);
		}
	}

	private void addTile(final BitmapItem item) {
		enqueue(new Callable<Object>() {
			@Override
			public Object call() {
				// Tiles without a loaded bitmap are skipped, as are keys already placed.
				if (item.getCachedBitmap() == null || item.getCachedBitmap().getBitmap() == null) {
					return null;
				}
				String key = item.getKey();
				if (tiles.containsKey(key)) {
					return null;
				}
				Bitmap bitmap = item.getCachedBitmap().getBitmap();
				float w = bitmap.getWidth();
				float h = bitmap.getHeight();
				FadingLabel label = new FadingLabel(key, item, new BillboardQuad(w, h, (byte) 0));
				label.getGraphic().setTexture(item.getCachedBitmap());
				// Example: tileX 351, width 256 and p 5000 put the left edge at longitude 89856 /
				// 5000 = 17.9712 before the origin is subtracted.
				float p = item.pixPerLon;
				// bottom left corner of the tile: x = tileX·w, Mercator y = tileY·h, at p pixels per degree
				label.setTranslation(worldX(item.tileX * w / p), 0f,
						-(item.tileY * h / p - Projection.latToY(origin.latitude, 1f)));
				// Scaling by 1/p turns the quad's pixels into degrees at that tile's zoom.
				label.setScale(1f / p);
				// Tiles of other zooms go to the old layer and are dropped when the new ones cover the view.
				SpatialGroup newTiles = layers.get(RenderLayer.NEW_TILES);
				SpatialGroup oldTiles = layers.get(RenderLayer.OLD_TILES);
				if (p != tilesPixPerLon) {
					oldTiles.add(label);
				} else {
					// A tile of the requested zoom first moves tiles of other scales from the new
					// layer to the old one.
					synchronized (newTiles.lock) {
						for (Spatial old : new ArrayList<Spatial>(newTiles.getChildren())) {
							if (((FadingLabel) old).getScale() != p) {
								newTiles.remove(old);
								oldTiles.add(old);
							}
						}
					}
					newTiles.add(label);
				}
				tiles.put(key, label);
				// Above 64 old tiles, the oldest one is detached and forgotten, one for each tile
				// added.
				if (oldTiles.size() > 64) {
					Spatial dropped = oldTiles.removeAt(0);
					tiles.remove(dropped.getName());
					dropped.detach(timer);
				}
				return null;
			}
		});
	}

	// ------------------------------------------------------------------ popup and touch

	public void setPopupView(MapPopupView popupView) {
		this.popupView = popupView;
	}

	public MapPopupView getPopupView() {
		return popupView;
	}

	public void setPopupEnabled(boolean enabled) {
		// Disabling also hides the popup and clears the selection.
		this.popupEnabled = enabled;
		if (!enabled) {
			hidePopup();
		}
	}

	public void setListener(MessageListener listener) {
		this.listener = listener;
	}

	public Page getSelectedLocation() {
		return selectedLocation;
	}

	public TrafficMessage getSelectedTrafficItem() {
		return selectedTrafficItem;
	}

	private void hidePopup() {
		// The selection is cleared at once; only the view change is posted.
		selectedLocation = null;
		selectedTrafficItem = null;
		if (popupView != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					popupView.setVisibility(View.GONE);
				}
			});
		}
	}

	private void showPagePopup(final Page page) {
		// The selection is recorded even when no popup can be shown, so showPopupAtCenter can show
		// it later.
		selectedLocation = page;
		selectedTrafficItem = null;
		// The popup needs an Activity context for its strings and click listeners.
		if (popupView == null || !popupEnabled || !(context instanceof Activity)) {
			return;
		}
		final Activity activity = (Activity) context;
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				String title = page.displayName != null ? page.displayName : page.title;
				popupView.setContent(title, page.subtitle);
				popupView.clearActions();
				popupView.addAction(activity.getString(R.string.BUTTON_DRIVE),
						new DestinationClickListener(activity, page, MapAction.CALCULATE_ROUTE));
				// Adding a stop is offered only while navigating.
				if (navigating) {
					popupView.addAction(activity.getString(R.string.BUTTON_ADD_STOP),
							new DestinationClickListener(activity, page, MapAction.ADD_STOP));
				}
				DestinationStore store = Favourites.getStore();
				// A favourites match turns Save into Delete.
				boolean saved = store != null && store.findMatch(page) != null;
				popupView.addAction(activity.getString(saved ? R.string.BUTTON_DELETE : R.string.BUTTON_SAVE),
						new DestinationClickListener(activity, page, saved ? MapAction.DELETE_FAVOURITE : MapAction.SAVE_FAVOURITE));
				popupView.addAction(activity.getString(R.string.BUTTON_DETAILS),
						new DestinationClickListener(activity, page, MapAction.SHOW_DEST_INFO));
				popupView.setVisibility(View.VISIBLE);
			}
		});
	}

	private void showTrafficPopup(final TrafficMessage message) {
		selectedTrafficItem = message;
		selectedLocation = null;
		if (popupView == null || !popupEnabled || !(context instanceof Activity)) {
			return;
		}
		final Activity activity = (Activity) context;
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				popupView.setContent(message.locationName, message.description);
				popupView.clearActions();
				popupView.addAction(activity.getString(R.string.BUTTON_DETAILS), new DestinationClickListener(activity, message));
				popupView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Drag pans the map, two fingers zoom, a tap opens the popup of the nearest object within
	 * reach or closes the popup.
	 */
	@Override
	public boolean onTouch(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A new gesture resets the drag and pinch state.
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			dragging = false;
			pinchDistance = -1f;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// The second finger's distance becomes the pinch baseline.
			pinchDistance = spacing(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() > 1 && pinchDistance > 0) {
				float distance = spacing(event);
				if (distance > 0) {
					// Zoom follows the finger distance at once: fingers moving from 200 to 300 px
					// apart multiply pixPerLon by 1.5. The baseline moves with each event.
					setZoomLevel(pixPerLon * distance / pinchDistance);
					pinchDistance = distance;
				}
			} else {
				float dx = event.getX() - lastX;
				float dy = event.getY() - lastY;
				// A drag starts once the finger leaves the slop around the down point, 24 px at
				// density 2, and then lasts for the rest of the gesture.
				if (dragging || Math.abs(event.getX() - downX) > TAP_SLOP_DP * density
						|| Math.abs(event.getY() - downY) > TAP_SLOP_DP * density) {
					dragging = true;
					autoFollow = false;
					// The point opposite the finger's movement becomes the centre, so the map
					// follows the finger. For example, dx 100 at 5000 moves the centre 0.02
					// degrees west.
					center = fromScreen(viewWidth / 2f - dx, viewHeight / 2f - dy);
					viewDirty = true;
				}
				// Updated on every move, so deltas are measured from the last event.
				lastX = event.getX();
				lastY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			// Only a touch without drag or pinch is a tap. Otherwise the tiles of the final view
			// are requested, since update skips them while dragging.
			if (!dragging && pinchDistance < 0) {
				tap(event.getX(), event.getY());
			} else {
				requestTiles();
			}
			break;
		default:
			break;
		}
		return true;
	}

	private float spacing(MotionEvent event) {
		// Distance in pixels between the first two pointers.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * The object whose icon is nearest to a screen point, within half an icon; null if none.
	 */
	MapObject hitTest(float x, float y) {
		MapObject best = null;
		// Example: at density 2 the reach is 40 + 24 = 64 px, compared squared against 4096.
		float reach = ICON_DP * density / 2f + TAP_SLOP_DP * density;
		float bestDistance = reach * reach;
		// My position is not in the list, so it cannot be tapped.
		for (RenderLayer layer : new RenderLayer[] { RenderLayer.DESTINATIONS, RenderLayer.ROUTE_DESTINATIONS,
				RenderLayer.FAVOURITES, RenderLayer.TRAFFIC_INCIDENTS, RenderLayer.SPEED_CAMERAS }) {
			SpatialGroup group = layers.get(layer);
			synchronized (group.lock) {
				for (Spatial child : group.getChildren()) {
					if (!(child instanceof MapObject)) {
						continue;
					}
					MapObject object = (MapObject) child;
					// Screen position of the icon from its world offset to the centre.
					float sx = (object.getTranslation().x - worldX(center.longitude)) * pixPerLon + viewWidth / 2f;
					float sy = (object.getTranslation().z - worldZ(center.latitude)) * pixPerLon + viewHeight / 2f;
					float d = (sx - x) * (sx - x) + (sy - y) * (sy - y);
					// Only a strictly nearer icon wins, so on a tie the earlier layer in the list
					// keeps the hit.
					if (d < bestDistance) {
						bestDistance = d;
						best = object;
					}
				}
			}
		}
		return best;
	}

	private void tap(float x, float y) {
		MapObject hit = hitTest(x, y);
		// No hit closes the popup; a hit whose data is neither a Page nor a TrafficMessage does
		// nothing.
		if (hit == null) {
			hidePopup();
		} else if (hit.getData() instanceof Page) {
			showPagePopup((Page) hit.getData());
		} else if (hit.getData() instanceof TrafficMessage) {
			showTrafficPopup((TrafficMessage) hit.getData());
		}
	}

	@Override
	public void setVisible(boolean visible) {
		// Visibility only forces the view to be applied again.
		viewDirty = true;
	}

	@Override
	public void onResume() {
		// Resuming clears a cancel, re-arms the refresh, reloads the favourites and, while
		// navigating, rebuilds the route with the follow state it had.
		renderingCancelled = false;
		refreshed = false;
		viewDirty = true;
		startFavouritesUpdate();
		if (navigating) {
			startNavigation(autoFollow);
		}
	}
}
