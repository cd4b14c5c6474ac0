/*
 * Sets up the map screen and wires its buttons to a NavigationGLEngine. create inflates the layout
 * into the parent, optionally shows the bottom bar, attaches a new engine to the GL surface and
 * resumes it, then hands the view, engine and popup to the constructor, which binds the zoom
 * buttons. The remaining methods pass data straight to the engine. The zoom and radio buttons are
 * static fields, shared by all instances and overwritten by each new one.
 */
package se.pridatra.android.client.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.model.Route2;
import se.pridatra.model.TripReport;
import se.pridatra.route.TrafficSituation;
import se.pridatra.android.client.Tracker;
import se.pridatra.android.client.activity.SettingsMapActivity;
import se.pridatra.android.client.activity.TravelPlanActivity;
import se.pridatra.android.client.opengl.GLSurfaceViewTouch;
import se.pridatra.android.client.opengl.NavigationGLEngine;
import se.pridatra.android.client.widget.MapPopupView;

public class MapController implements View.OnTouchListener {

	private static Button zoomInButton;
	private static Button zoomOutButton;
	private static RadioButton bottomRadio;

	public GLSurfaceViewTouch touchView;

	private NavigationGLEngine engine;

	/**
	 * ctx must be an Activity, since the click handlers cast it to one.
	 */
	public static MapController create(final Context ctx, ViewGroup parentView, boolean bottomBar) {
		ViewGroup v = (ViewGroup) View.inflate(ctx, R.layout.activity_show_map, parentView);

		if (bottomBar) {
			v.findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
			bottomRadio = (RadioButton) v.findViewById(R.id.bottom_bar).findViewById(R.id.radio1);
			v.findViewById(R.id.bottom_bar).findViewById(R.id.radio1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			v.findViewById(R.id.bottom_bar).findViewById(R.id.radio2).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Built through createIntent, so the travel plan screen inherits this
					// activity's receiver list.
					Intent i = ActivityIntents.createIntent((Activity) ctx, TravelPlanActivity.class);
					i.putExtra("BottomBar", true);
					ActivityIntents.startActivity((Activity) ctx, i);
				}
			});
		}

		View mapPopup = v.findViewById(R.id.map_note_label);
		final NavigationGLEngine engine = new NavigationGLEngine(ctx);
		GLSurfaceViewTouch mapView = (GLSurfaceViewTouch) v.findViewById(R.id.navigation_view);

		mapView.setEngine(engine);

		mapView.setVisibility(View.VISIBLE);
		mapView.onResume();

		final Button mapLayerButton = (Button) v.findViewById(R.id.map_layer_button);
		mapLayerButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				Tracker.logEvent((Activity) ctx, "Clicked layers icon in map");
				// A plain intent, so the settings screen gets no receiver list.
				Intent i = new Intent(ctx, SettingsMapActivity.class);
				ctx.startActivity(i);
			}
		});

		final Button myPositionButton = (Button) v.findViewById(R.id.myposition_button);
		myPositionButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				engine.centerOnMyPosition((Activity) ctx, true);
			}
		});

		return new MapController(mapView, engine, parentView, mapPopup);
	}

	public MapController(GLSurfaceViewTouch view, NavigationGLEngine engine, ViewGroup parent, View mapPopup) {
		this.engine = engine;
		this.touchView = view;

		this.engine.setPopupView((MapPopupView) mapPopup);


		// Looked up in the parent rather than in the inflated map view; the listeners call the
		// engine that was passed in.
		zoomInButton = (Button) parent.findViewById(R.id.zoom_in_button);
		zoomInButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				engine.zoomInAnimated();
				updateZoomButtons();
			}
		});
		zoomOutButton = (Button) parent.findViewById(R.id.zoom_out_button);
		zoomOutButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				engine.zoomOutAnimated();
				updateZoomButtons();
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// Returning false leaves the event unconsumed, so other touch handling still sees it.
		updateZoomButtons();
		return false;
	}

	public void setNoteText(String str) {
		this.engine.setNoteText(str);
	}

	public void setLocations(Route2 marker) {
		this.engine.showDestinations(marker);
	}

	public void setRoute(TripReport route) {
		this.engine.setRoute(route);
	}

	public void setHighlight(TrafficSituation situation) {
		this.engine.setHighlight(situation);
	}

	public void reload() {
		this.engine.onResume();
	}

	public void stopFollowing() {
		this.engine.setVisible(false);
	}

	private boolean updateZoomButtons() {
		// Checks the zoom target rather than the current scale, so the buttons reflect where an
		// animated zoom will end. At or above max only zoom-in is disabled, at or below min only
		// zoom-out is disabled, and in between both are enabled.
		if (engine.getZoomTarget() >= engine.maxScale) {
			zoomInButton.setEnabled(false);
			return false;
		} else if (engine.getZoomTarget() <= engine.minScale) {
			zoomOutButton.setEnabled(false);
			return false;
		} else {
			zoomOutButton.setEnabled(true);
			zoomInButton.setEnabled(true);
			return true;
		}
	}

	public NavigationGLEngine getEngine() { return this.engine; }
}
