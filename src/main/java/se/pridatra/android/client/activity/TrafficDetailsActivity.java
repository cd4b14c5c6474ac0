/*
 * Shows the details of one traffic event and lets the user ask for a detour around it. onCreate
 * finds the event in one of several ways: from a route leg that starts at an index, from the
 * active profile by id, or from an object registry key saved across recreation. If the event has
 * no description, onCreate fetches it from the server. populateLayout then builds the rows of the
 * view. Server replies come back through onEvent: serverId 11 fills in the description and
 * rebuilds the layout, and any other reply is handled as a detour result. The pending detour
 * request survives configuration changes through the retained non-configuration instance and a
 * "showProgress" flag in the saved state.
 */
package se.pridatra.android.client.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.Vector;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.core.AppCore;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.route.RouteInfo;
import se.pridatra.route.RouteLeg;
import se.pridatra.route.RouteText;
import se.pridatra.route.TrafficMessage;
import se.pridatra.speech.DriveRoute;
import se.pridatra.util.Util;
import se.pridatra.android.client.opengl.GLEngine;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.ObjectRegistry;

public class TrafficDetailsActivity extends BaseActivity implements MessageListener {
    /**
     * The event being shown. It stays null when no source finds it, and then populateLayout adds
     * no rows. The row builders use it without null checks, so they only run behind
     * populateLayout's non-null guard.
     */
    private TrafficMessage trafficEvent;
    /**
     * The detour progress dialog. It is non-null while a detour request is shown as pending, which
     * onSaveInstanceState records as "showProgress". onEvent dismisses it and sets it back to
     * null.
     */
    private ProgressDialog progressDialog;
    /**
     * The pending avoid request. It is handed across recreation by
     * onRetainCustomNonConfigurationInstance and read back in onCreate, so the cancel handlers of
     * a re-shown dialog can still reach it.
     */
    private Request detourTask = null;

    @Override
    protected void onCreate(Bundle icicle){
        super.onCreate(icicle);

        // If the base class is not ready, return before any layout is set.
        if(!checkReady()) return;

        setContentView(R.layout.activity_traffic_info);

        Bundle extras;
        // On recreation the saved state replaces the intent extras. onSaveInstanceState writes
        // "fromRoute" false and a "key" but no "delayIndex", so the restored activity takes the
        // registry branch.
        if (icicle != null) {
            extras = icicle;
        }
        else {
            extras = getIntent().getExtras();
        }

        // -1 marks each of these extras as absent.
        int eventId = extras.getInt("Id", -1);
        int key = extras.getInt("key", -1);
        int legCount = extras.getInt("delayIndex", -1);

        // Null on a fresh start. After a configuration change it holds the request returned by
        // onRetainCustomNonConfigurationInstance.
        detourTask = (Request) getLastCustomNonConfigurationInstance();

        // Sources are tried in order: leg start index, "fromRoute" lookup by id, registry key,
        // then lookup by id again. The key is only used when "fromRoute" is false.
        if(legCount != -1){
            RouteLeg[] legs = AppCore.getInstance().navigation.getRoute().getActiveProfile().parts;
            // Finds the leg whose startIndex equals "delayIndex" and builds a message for that
            // segment. If no leg matches, trafficEvent stays null.
            for(int i = 0; i < legs.length; i++){
                if(legCount == legs[i].startIndex){
                    trafficEvent = legs[i].buildSegment(AppCore.getInstance().navigation.getRoute(), true);
                    break;
                }
            }
        }
        else if(extras.getBoolean("fromRoute", false)){
            trafficEvent = AppCore.getInstance().navigation.getRoute().getActiveProfile().findMessageById(eventId);
        }
        else if(key != -1){
            // Gets back the event that onSaveInstanceState registered under this key.
            trafficEvent = (TrafficMessage) ObjectRegistry.unregister(key);
        }
        else{
            trafficEvent = AppCore.getInstance().navigation.getRoute().getActiveProfile().findMessageById(eventId);
        }

        if(trafficEvent != null){
            // 9 marks a slow-traffic (flow speed) event
            if(trafficEvent.eventType == 9)
                setTitle(getString(R.string.TRAFFICEVENT_SLOW_TRAFFIC));
            else
                setTitle(trafficEvent.getDisplayText());
        }
        else{
            // With no event there is a generic title and, through populateLayout, an empty body.
            setTitle(getString(R.string.TRAFFIC_TRAFFIC_INFO));
        }

        // A missing description starts a server fetch. Its reply reaches onEvent with serverId 11
        // and goes through updateDescription. The layout below is built at once with the fields
        // already known.
        if (trafficEvent != null && trafficEvent.description == null) {
            Vector events = new Vector();
            events.addElement(trafficEvent);

            Request req = Request.trafficDetails(events, this);
            showProgress(null, getString(R.string.PROGRESSPOPUP_GETTING_DATA), req);
        }

        populateLayout(trafficEvent);

        // A detour dialog that was dismissed in onSaveInstanceState is shown again here, bound to
        // the retained request.
        if (icicle != null && icicle.getBoolean("showProgress")) {
            showDetourProgress(detourTask);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!restarting && checkReady()) return;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written false so the recreated activity skips the route lookup and uses the key stored
        // below.
        outState.putBoolean("fromRoute", false);
        // The dialog is dismissed because it belongs to this window. The flag tells onCreate to
        // show it again.
        if (progressDialog != null) {
            progressDialog.dismiss();
            outState.putBoolean("showProgress", true);
        }
        // Each save registers the event again and stores the new key.
        outState.putInt("key", ObjectRegistry.register(trafficEvent));
    }

    /**
     * Hides the existing children instead of removing them, then appends rows in this order:
     * summary, avoid button, address, description and footer. updateDescription calls this again,
     * so each refresh adds a new set of rows after the hidden ones.
     */
    public void populateLayout(final TrafficMessage message) {
        LinearLayout l = (LinearLayout)findViewById(R.id.traficInfoInnerLayout);
        int childcount = l.getChildCount();
        for(int i=0; i < childcount; i++){
            l.getChildAt(i).setVisibility(View.GONE);
        }

        if(message != null){
            addSummaryView();

            addAvoidButton();
            addAddressView();
            addDescriptionView();

            addFooterView();
        }
    }

    /**
     * Builds the top row: event icon, road sign, severity and distance. Each part is hidden when
     * its data is absent.
     */
    private void addSummaryView(){
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout parentLayout = (LinearLayout)findViewById(R.id.traficInfoInnerLayout);
        LinearLayout summaryLayout = (LinearLayout)inflater.inflate(R.layout.composite_traffic_info_activity_details, parentLayout, false);
        Bitmap trafficIcon;

        if(trafficEvent.eventType == 9){
            // For a slow-traffic event, a level above 2 picks the high drawable. For example,
            // level 3 gives high and level 2 gives medium.
            int flags = (trafficEvent.level > 2 ? R.drawable.traffic_flow_speed_high_tr : R.drawable.traffic_flow_speed_medium_tr);
            // A null reference puts empty text on the speed sign.
            trafficIcon = GLEngine.createSpeedSign(trafficEvent.reference != null ? trafficEvent.reference.getText() : "", trafficEvent.level, flags).getBitmap();
        }
        else {
            trafficIcon = ClientUtils.getEventIcon(trafficEvent).getBitmap();
        }

        ((ImageView) summaryLayout.findViewById(R.id.trafficIcon)).setImageBitmap(trafficIcon);

        // Slow-traffic events never show a road sign. Other events show one only when they have a
        // reference.
        if (trafficEvent.eventType == 9) {
            ImageView iv = (ImageView) summaryLayout.findViewById(R.id.roadSign);
            iv.setVisibility(View.GONE);
        }
        else if(trafficEvent.reference != null){
            ((ImageView)summaryLayout.findViewById(R.id.roadSign)).setImageBitmap(renderRoadSign(trafficEvent.reference));
        }

        // The severity line appears only while the situation is active.
        if(trafficEvent.isSituationActive()) {
            ((TextView)summaryLayout.findViewById(R.id.severityText)).setText(getString(R.string.TRAFFIC_SEVERITY) + ": " + TrafficMessage.getTrendName(trafficEvent.level));
        } else{
            ((TextView)summaryLayout.findViewById(R.id.severityText)).setVisibility(View.GONE);
        }

        TextView distanceView = (TextView) summaryLayout.findViewById(R.id.distanceText);
        // minDistance -1 means no known distance, so the distance view is hidden.
        if(trafficEvent.minDistance != -1){
            distanceView.setText(trafficEvent.getDistanceText());
            distanceView.setVisibility(View.VISIBLE);
        } else {
            distanceView.setVisibility(View.GONE);
        }

        parentLayout.addView(summaryLayout);
    }

    private void addAddressView(){
        // No address means no divider and no row.
        if(trafficEvent.address == null) return;

        LayoutInflater inflater = getLayoutInflater();
        LinearLayout parentLayout = (LinearLayout)findViewById(R.id.traficInfoInnerLayout);

        addDividerView();

        LinearLayout addressLayout = (LinearLayout)inflater.inflate(R.layout.composite_destination_info_address, parentLayout, false);
        parentLayout.addView(addressLayout);

        // Read from the launching intent, not from saved state. INVISIBLE keeps the arrow's space
        // and leaves the row unclickable. Otherwise a tap opens the map.
        if(getIntent().getBooleanExtra("disableMap", false)){
            View v = addressLayout.findViewById(R.id.arrow1);
            v.setVisibility(View.INVISIBLE);
        }
        else {
            addressLayout.setClickable(true);
            addressLayout.setFocusable(true);

            addressLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    openMap();
                }
            });
        }

        TextView textView = ((TextView)addressLayout.findViewById(R.id.addressTextView));
        textView.setText(trafficEvent.address);
    }

    private void addDescriptionView(){
        // With no description nothing is added yet. A fetch started in onCreate can fill it in
        // later.
        if(trafficEvent.description == null) return;

        LinearLayout parentLayout = (LinearLayout)findViewById(R.id.traficInfoInnerLayout);
        addHeaderView(parentLayout, R.string.TRAFFIC_DESCRIPTION);
        addTextView(trafficEvent.description);
    }

    private void addTextView(String text){
        // The caller has already excluded null. Surrounding whitespace is trimmed before display.
        String content = text.trim();

        LayoutInflater inflater = getLayoutInflater();
        LinearLayout parentLayout = (LinearLayout)findViewById(R.id.traficInfoInnerLayout);

        LinearLayout newLayout = (LinearLayout)inflater.inflate(R.layout.composite_destination_info_text, parentLayout, false);
        parentLayout.addView(newLayout);

        TextView textView = ((TextView)newLayout.findViewById(R.id.TestTextView));
        textView.setText(content);

        // Text rows do not respond to taps, so the arrow is hidden.
        View arrowImage = newLayout.findViewById(R.id.arrowImage);
        arrowImage.setVisibility(View.GONE);
    }

    private void addHeaderView(LinearLayout parentLayout, int headerText){
        View headerLayout = getLayoutInflater().inflate(R.layout.composite_header_with_line, parentLayout, false);
        TextView headerTextView = (TextView) headerLayout.findViewById(R.id.headerTextView);
        headerTextView.setText(headerText);

        parentLayout.addView(headerLayout);
    }

    private void addDividerView(){
        LinearLayout parentLayout = (LinearLayout)findViewById(R.id.traficInfoInnerLayout);

        View view = new View(this);
        int dividerColor = getResources().getColor(R.color.COL_FG);
        view.setBackgroundColor(dividerColor);
        // Adds a full-width line one pixel high in the foreground colour.
        parentLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    private void addAvoidButton(){
        // Only urgent events get an avoid button.
        if(!trafficEvent.urgent) return;

        LinearLayout parentLayout = (LinearLayout)findViewById(R.id.traficInfoInnerLayout);
        View button = getLayoutInflater().inflate(R.layout.composite_destination_info_route_button, parentLayout, false);

        TextView buttonText = (TextView)button.findViewById(R.id.buttonText);
        buttonText.setText(R.string.BUTTON_AVOID);

        // Inflating with the LinearLayout as root produces LinearLayout params, which makes this
        // cast hold.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)button.getLayoutParams();
        params.gravity = Gravity.CENTER_HORIZONTAL;
        button.setLayoutParams(params);

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each tap flips highlighted. A request is sent only when a tap turns it on while
                // navigation is active. Turning it off sends nothing.
                trafficEvent.highlighted = !trafficEvent.highlighted;

                if(trafficEvent.highlighted && AppCore.getInstance().navigation.isActive()){
                    DriveRoute route = AppCore.getInstance().navigation.getRoute();

                    // The situation ids are joined with the route tag and sent together with the
                    // last map position and the route's list, offset and state.
                    String crossing = trafficEvent.situation.joinIds(route.tag);
                    detourTask = Request.avoidRequest(crossing, AppCore.getInstance().mapController.getLastPosition(), route.getRouteList(),
                            route.getOffset(), route.getState(), TrafficDetailsActivity.this);

                    showDetourProgress(detourTask);
                }
            }
        });

        parentLayout.addView(button);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Returned so a recreated activity can pick up the running avoid request in onCreate.
        return detourTask;
    }

    /**
     * Both the cancel listener and the Cancel button flip highlighted back and cancel the request.
     * The request may be null when the dialog is restored without one.
     */
    private void showDetourProgress(final Request request){
        progressDialog = createProgressDialog(null, getString(R.string.PROGRESSPOPUP_CALCULATING_DETOUR));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if(trafficEvent != null) trafficEvent.highlighted = !trafficEvent.highlighted;
                if(request != null) request.cancel();
            }
        });

        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.BUTTON_CANCEL),  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(trafficEvent != null) trafficEvent.highlighted = !trafficEvent.highlighted;
                if(request != null) request.cancel();
            }
        });

        progressDialog.show();
    }

    private void openMap(){
        Intent intent = ActivityIntents.createIntent(this, ShowMapActivity.class);

        // The event goes to the map through a registry key. The extra is left out when register
        // returns a negative key.
        int key = ObjectRegistry.register(trafficEvent);
        if(key > -1) intent.putExtra("trafficMessage", key);
        intent.putExtra("doNotEndGuide", true);

        ActivityIntents.startActivity(TrafficDetailsActivity.this, intent);
    }

    /**
     * Builds the source and fetch-time footer. The footer image is always hidden.
     */
    private void addFooterView(){
        LinearLayout parentLayout = (LinearLayout)findViewById(R.id.traficInfoInnerLayout);

        LinearLayout footerLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.composite_destination_info_footer, parentLayout, false);
        View v = footerLayout.findViewById(R.id.footerImage);
        v.setVisibility(View.GONE);

        // For slow-traffic events the source view is hidden. The text set below then stays
        // invisible.
        if(trafficEvent.eventType == 9){
            TextView sourceText = (TextView)footerLayout.findViewById(R.id.footerSource);
            sourceText.setVisibility(View.GONE);
        }

        String reportedBy = trafficEvent.getLocationName();
        // A source line is written only when the location name is not blank.
        if(reportedBy != null && !reportedBy.trim().equals("")){
            ((TextView)footerLayout.findViewById(R.id.footerSource)).setText(getString(R.string.GENERAL_SOURCE) + ": " + trafficEvent.getLocationName());
        }

        // The fetch time is passed to Date as epoch milliseconds. Zero or negative hides the line.
        if(trafficEvent.situation.getFetchTime() > 0){
            ((TextView)footerLayout.findViewById(R.id.footerLocation)).setVisibility(View.VISIBLE);
            ((TextView)footerLayout.findViewById(R.id.footerLocation)).setText(Util.formatResource(135, ClientUtils.formatDate(this, new Date(trafficEvent.situation.getFetchTime()))));
        } else {
            ((TextView)footerLayout.findViewById(R.id.footerLocation)).setVisibility(View.GONE);
        }

        if(trafficEvent.situation.getFetchTime() > 0){
            ((TextView)footerLayout.findViewById(R.id.footerLocation)).setVisibility(View.VISIBLE);
            ((TextView)footerLayout.findViewById(R.id.footerLocation)).setText(Util.formatResource(135, ClientUtils.formatDate(this, new Date(trafficEvent.situation.getFetchTime()))));
        } else {
            ((TextView)footerLayout.findViewById(R.id.footerLocation)).setVisibility(View.GONE);
        }

        parentLayout.addView(footerLayout);
    }

    /**
     * Sizes the bitmap to the text bounds plus density-scaled borders. At density 2 the frame is
     * 10, the font border 6, the side border 20 and the text size 40. Bounds of 50x28 then give a
     * height of 28+2*(10+6)=60 and a width of 50+2*(20+10)=110.
     */
    public Bitmap renderRoadSign(RouteText rsd){
        float density= getResources().getDisplayMetrics().density;

        float frameSize = 5 * density;
        float fontBorder = 3 * density;
        final String text = rsd.getText();
        final float horizontalBorder = 10 * density;

        Paint p = new Paint();
        p.setTextSize(20 * density);
        p.setStrokeWidth(frameSize);
        Rect rect = new Rect();
        p.getTextBounds(text, 0, text.length(), rect);

        final int requiredHeight = Math.round(rect.height() + 2 * (frameSize + fontBorder));
        final int requiredWidth = Math.round(rect.width() + 2 * (horizontalBorder + frameSize));

        final Bitmap bitmap = Bitmap.createBitmap(requiredWidth, requiredHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);

        p.setStyle(Paint.Style.FILL);
        // OR with 0xFF000000 forces full alpha. The fill colour, frame colour and text colour come
        // from getFromIndex, getToIndex and getFlags of the RouteText.
        p.setColor(rsd.getFromIndex() | 0xFF000000);
        c.drawRect(0, 0, requiredWidth, requiredHeight, p);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(rsd.getToIndex() | 0xFF000000);
        // The stroke is centred on the bitmap edge, so only its inner half is drawn.
        c.drawRect(0, 0, requiredWidth, requiredHeight, p);

        p.setColor(0xFF000000);
        p.setStrokeWidth(1);

        // The right and bottom edges are inset by one so the one-pixel outline stays inside the
        // bitmap.
        c.drawRect(0, 0, requiredWidth - 1, requiredHeight - 1, p);

        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        p.setColor(rsd.getFlags() | 0xFF000000);
        p.setTextAlign(Paint.Align.CENTER);

        // The text is centred on x = width/2, with its baseline frame plus border above the
        // bottom. In the example above that gives 60-10-6=44.
        c.drawText(text, requiredWidth/2, requiredHeight - frameSize - fontBorder, p);

        return bitmap;
    }

    private void updateDescription(final int messageId, final String description, final String address, boolean duplicate){
        // The reply only changes the event when the message ids match. Either way the layout is
        // rebuilt.
        if(trafficEvent.messageId == messageId){
            trafficEvent.description = description;
            trafficEvent.address = address;
        }

        // Posted with runOnUiThread so the view changes happen on the UI thread, whatever thread
        // delivers the reply.
        runOnUiThread(new Runnable() {
            public void run() {
                populateLayout(trafficEvent);
            }
        });
    }

    @Override
    public void onByteEvent(Request request, int serverId, byte error, Object context) {
        // Only the combination of serverId 38 with error -13 is dropped. Every other error goes to
        // the base handler.
        if(!(serverId == 38 && error == -13)){
            super.onByteEvent(request, serverId, error, context);
        }
    }

    @Override
    public void onEvent(Request request, int serverId, Object context) {
        // Closes the progress started by showProgress for the description fetch.
        hideProgress();

        // 11 carries a traffic description, anything else a detour response
        if (serverId == 11) {
            final Object[] descriptions = (Object[]) context;
            // The reply context is an array of message id, description, address and a Boolean
            // flag.
            updateDescription(((Integer)descriptions[0]).intValue(), (String)descriptions[1], (String)descriptions[2], ((Boolean)descriptions[3]).booleanValue());
        }
        else {
            // Replies to a cancelled request are ignored. A null request counts as not cancelled.
            if(request == null || !request.isCancelled()){
                // A detour reply holds a title, an error text, a new route and the ids of messages
                // to drop.
                Object[] resp = (Object[])context;
                final String title = (String)resp[0];
                final String error = (String)resp[1];
                final RouteInfo route = (RouteInfo)resp[2];
                final int[] listCache = (int[])resp[3];

                // Dismissed on the UI thread: the reply can arrive before the click that sent the
                // request has shown the dialog.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if(progressDialog != null){
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                });

                // A title means a dialog is shown, with the error as its text.
                if(title != null){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showDialog(title, error);
                        }
                    });
                }

                // Each listed id is removed from the event's situation.
                if (listCache != null) {
                    for (int i = 0; i < listCache.length; i++) {
                        trafficEvent.situation.removeMessageById(listCache[i]);
                    }
                }

                // A new route opens guidance in detour overview mode and passes the route through
                // the registry.
                if(route != null){
                    Intent intent = new Intent(TrafficDetailsActivity.this, GuidanceActivity.class);
                    intent.putExtra("detourInfo", ObjectRegistry.register(route));
                    intent.putExtra("detour", true);
                    intent.putExtra("overview", true);

                    startActivity(intent);
                }
                else if(title == null){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            onBackPressed();
                        }
                    });
                }
            }
        }
    }
}
