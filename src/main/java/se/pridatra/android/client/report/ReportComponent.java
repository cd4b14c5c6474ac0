/*
 * Runs a slide-out drawer where the user picks a report category from a list or grid, fills in
 * that category's editor, and then either sends the report or keeps it in a local store. After
 * construction, init must run before any other call, because it finds the views, fills the menu
 * adapter, adds the editors and builds the animations the handlers rely on. Opening the drawer
 * records the map's last position and a timestamp, and both the send and the later buttons read
 * them back when they build a Report. Choosing a category fades the list out, fades its editor in,
 * moves the drawer to openOffset and starts a countdown whose end triggers the later path. The
 * shared field currentType decides which editor's widgets are read, what back does and what the
 * blink animation stops.
 */
package se.pridatra.android.client.report;

import android.content.res.Configuration;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import kankan.wheel.widget.WheelView;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.core.AppCore;
import se.pridatra.core.Settings;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Report;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.android.client.Tracker;
import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.loader.CalendarTime;
import se.pridatra.android.client.widget.PridatraSlidingDrawer;
import se.pridatra.android.client.widget.CountdownText;

/**
 * A component that handles reporting of incidents or map errors via a sliding
 * drawer.
 *
 * The activity's layout must contain the report drawer views referenced by the
 * R.id.report_* ids.
 */
public class ReportComponent {

    /**
     * Owning activity; every view, resource and string lookup in this class goes through it.
     */
    private BaseActivity activity = null;
    /**
     * Shows either the menu title or the chosen category's title, and cross-fades between the two
     * text children that initHeader adds.
     */
    private TextSwitcher menuHeader = null;
    private PridatraSlidingDrawer drawer = null;
    /**
     * Set in init to a portrait list or, in landscape, to a grid, so code that needs list- or
     * grid-specific calls casts it to the concrete type.
     */
    private AbsListView menuList = null;
    private RelativeLayout menuLayout = null;
    /**
     * Rebuilt on every init call, so the menu items match the latest layer mask.
     */
    private ReportAdapter menuAdapter;
    
    /**
     * MENU while the list is shown; otherwise the category whose editor is visible. The button
     * listeners, handleBack and the blink animation branch on it, and it is reset when the drawer
     * closes.
     */
    private ReportCategory currentType = ReportCategory.MENU;

    /**
     * Drawer top offsets in pixels: closedOffset is used while the menu shows and openOffset while
     * an editor shows. Both are computed in init from the screen width.
     */
    private int closedOffset;
    private int openOffset;

    /**
     * Local report database, opened asynchronously in init, opened synchronously by
     * StoreReportTask if it is still closed, and closed in release.
     */
    private ReportDataSource store = null;

    /**
     * Editor view most recently shown by showEditor. It stays null until the first selection, and
     * showMenu is reached only after showEditor has set it.
     */
    private View activeEditor;
    private Animation listFadeOut;
    private Animation listFadeIn;
    private Animation editorFadeIn;
    private Animation editorFadeOut;
    /**
     * A short fade used to flash the countdown whenever the user types or scrolls a wheel. At its
     * end the countdown is hidden and stopped, so any interaction cancels the automatic save.
     */
    private Animation blinkAnimation;

    // Cached value
    private int animDuration;
    /**
     * True both for landscape orientation and for square screens, and selects the grid layout and
     * the narrower drawer offsets.
     */
    private boolean landscape = false;
    /**
     * Set for screens at most 700 px tall, and picks smaller wheel text and fewer minimum text
     * lines.
     */
    private boolean compactScreen = false;

    /**
     * Instantiate a new report component connected to the supplied activity.
     * The activity's layout must contain the report drawer (R.id.report_drawer).
     *
     * @param aActivity - the activity that should have a report component.
     */
    public ReportComponent(BaseActivity aActivity) {
        activity = aActivity;

        // The store is created before the view check, so it exists even on the path that throws.
        store = new ReportDataSource(activity);

        // Fails at construction when the layout lacks the drawer, instead of failing later in
        // init.
        if (activity.findViewById(R.id.report_drawer) == null) {
            throw new IllegalArgumentException(
                    "Supplied activity must have a report component specified in layout");
        }
    }

    /**
     * Initialize the component, open the database asynchronously if needed and
     * check current screen layout.
     *
     * Also sets up the report menu with all supported items.
     */
    public void init(int aLayers) {
        // Only starts opening the store, without waiting for it. A report saved before the open
        // completes is handled by the synchronous open in StoreReportTask.
        if (!store.isOpen()) {
            store.openAsync(null);
        }

        boolean isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Square screens take the landscape path for every later layout decision.
        landscape = isLandscape || activity.isSquareScreen();

        drawer = (PridatraSlidingDrawer) activity.findViewById(R.id.report_drawer);
        // Resets to the menu state without animation: drawer offset, list visible, editor hidden,
        // type MENU, header text and empty fields. Because of this, every reopening starts at the
        // menu.
        drawer.setOnDrawerCloseListener(new PridatraSlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                // reset menu position and pane.
                drawer.setTopOffset(closedOffset);
                menuList.setVisibility(View.VISIBLE);

                if (activeEditor != null) {
                    activeEditor.setVisibility(View.INVISIBLE);
                }

                currentType = ReportCategory.MENU;
                menuHeader.setText(activity.getString(R.string.REPORT_MENU_HEADER));

                clearTextFields();
            }
        });
        drawer.setOnDrawerOpenListener(new PridatraSlidingDrawer.OnDrawerOpenListener() {
            // Position and time are captured when the drawer opens, not when the report is
            // submitted, so the report refers to where the user was on opening.
            @Override
            public void onDrawerOpened() {
                // Save the current position of the map and a timestamp for the report
                ReportPrefs.getInstance(activity).saveLocation(AppCore.getInstance().mapController.getLastPosition());
                ReportPrefs.getInstance(activity).saveTimestamp(System.currentTimeMillis());
                Toast.makeText(activity, activity.getResources()
                        .getString(R.string.LOCATION_SAVED_TOAST),
                        Toast.LENGTH_SHORT).show();

                Tracker.logEvent(activity, "Select map error type");
            }
        });

        menuLayout = (RelativeLayout) activity.findViewById(R.id.report_menu_layout);
        menuHeader = (TextSwitcher) activity.findViewById(R.id.report_menu_header_text);
        // init can run more than once, so the old header children are removed before initHeader
        // adds two new ones.
        menuHeader.removeAllViews();

        // Lookup order in landscape: the landscape list, then the square list, and otherwise the
        // portrait list is swapped for an inflated grid appended to the same parent.
        if (landscape) {
            menuList = (AbsListView) activity.findViewById(R.id.report_list_landscape);
            if (menuList == null) {
                menuList = (AbsListView) activity.findViewById(R.id.report_list_square);
            }
            if (menuList == null) {
                // Replace the portrait list with an inflated grid
                View menuListPortrait = activity.findViewById(R.id.report_list_portrait);
                ViewGroup parent = (ViewGroup) menuListPortrait.getParent();
                parent.removeView(menuListPortrait);
                menuList = (AbsListView) activity.getLayoutInflater().inflate(R.layout.report_grid, parent, false);
                parent.addView(menuList);
            }
            int microMarginLandscape = activity.getResources().getDimensionPixelSize(R.dimen.guidance_speed_sign);
            // Half of that dimension pixel size is passed to the drawer as the handle's top
            // offset.
            int offsetToShiftTopRowInward = microMarginLandscape / 2;
            drawer.setHandleTopOffset(offsetToShiftTopRowInward);
        } else {
            menuList = (AbsListView) activity.findViewById(R.id.report_list_portrait);
        }

        // A tap on the header acts like back with aCallingFromHeader set to true. From an editor
        // it returns to the menu, and at the menu it calls animateOpen.
        activity.findViewById(R.id.report_menu_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack(true);
            }
        });

        // The platform's short animation time. It must be read before createAnimations, which uses
        // it for the list and editor fades.
        animDuration = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Calculate initial offset for handle
        int handleWidth = activity.getResources().getDimensionPixelSize(R.dimen.report_drawer_handle_width);
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // Integer arithmetic. At 800 px landscape with a 40 px handle: closed = 800/3 - 40 = 226
        // and open = 800/9 - 40 = 48. At 480 px portrait: closed = 240 - 40 = 200 and open = 160 -
        // 40 = 120. Landscape screens wider than 800 px use the portrait fractions.
        if (landscape && screenWidth <= 800) {
            closedOffset = screenWidth / 3 - handleWidth;
            openOffset = screenWidth / 9 - handleWidth;
        } else {
            closedOffset = screenWidth / 2 - handleWidth;
            openOffset = screenWidth / 3 - handleWidth;
        }

        drawer.setTopOffset(closedOffset);

        compactScreen = screenHeight <= 700;

        MenuItemClickListener menuListener = new MenuItemClickListener();

        menuAdapter = new ReportAdapter(activity, R.layout.list_item_report_menu);

        // Items are added in enum order; addMenuItem drops MENU and any category outside the mask.
        ReportCategory[] types = ReportCategory.values();
        for (ReportCategory type : types) {
            addMenuItem(aLayers, type);
        }

        menuList.setOnItemClickListener(menuListener);

        // Relies on the landscape view being a grid, which the lookup above produces; it is given
        // two columns.
        if (landscape) {
            ((GridView) menuList).setNumColumns(2);
        }

        // Dynamic menu creation done, set adapter according to list type
        if (menuList instanceof ListView) {
            ((ListView) menuList).setAdapter(menuAdapter);
        } else {
            ((GridView) menuList).setAdapter(menuAdapter);
        }

        // createAnimations runs last because its listeners reference menuList and it uses
        // animDuration, both of which are set above.
        initHeader();
        createAnimations();
    }

    /**
     * Currently only set up to display a single TextView with static text.
     */
    private void initHeader() {
        // A TextSwitcher needs two children to cross-fade. The second child receives the next
        // text, while setCurrentText sets the first without animating.
        TextView child = (TextView) activity.getLayoutInflater().inflate(
                R.layout.report_menu_header_text, null);
        menuHeader.addView(child);

        // Add "next" view for peaceful transitions
        child = (TextView) activity.getLayoutInflater().inflate(
                R.layout.report_menu_header_text, null);
        menuHeader.addView(child);
        
        // Set up animations for switching header text
        menuHeader.setInAnimation(activity, android.R.anim.fade_in);
        menuHeader.setOutAnimation(activity, android.R.anim.fade_out);

        menuHeader.setCurrentText(activity.getString(R.string.REPORT_MENU_HEADER));
    }

    /**
     * Inflates the editor view associated with the menu type, sets up listeners
     * and adds the menu item for it.
     *
     * @param aLayers
     * @param aType
     */
    private void addMenuItem(int aLayers, ReportCategory aType) {
        // The menu item is added on every init, but the editor view is inflated only once. Its
        // presence is detected by id, because the editor's id is set to its layout id below.
        if (aType != ReportCategory.MENU && aType.isInMask(aLayers)) {
            menuAdapter.addItem(new ReportMenuItem(aType.getId(), aType.getTitleRes(), aType.getIconName()));
            // init runs on every start of the screen; the editors are added the first time only.
            if (menuLayout.findViewById(getLayoutId(aType)) != null) {
                return;
            }

            // Inflated against the drawer for its layout parameters, but attached to menuLayout
            // further down.
            View editor = activity.getLayoutInflater().inflate(
                    getLayoutId(aType), drawer, false);
            editor.findViewById(R.id.send_button).setOnClickListener(sendClickListener);
            editor.findViewById(R.id.later_button).setOnClickListener(laterClickListener);
            editor.setId(getLayoutId(aType));
            editor.setVisibility(View.INVISIBLE);
            CountdownText countdownText = (CountdownText) editor.findViewById(R.id.countdown_text);
            // When the countdown runs out, the later listener is called with a null view, which
            // stores the report locally and closes the drawer.
            countdownText.setListener(new CountdownText.CountdownListener() {
                @Override
                public void onCountdownFinished() {
                    laterClickListener.onClick(null);
                }
            });
            countdownText.configure(10,
                    -394759,
                    -8355712,
                    activity.getResources().getColor(R.color.COL_BRAND),
                    -394759);
            // The editor is attached before the setup methods run, because they also find it
            // through activity.findViewById.
            menuLayout.addView(editor);

            // Configure each editor with appropriate wheels and listeners
            switch (aType) {
                case SPEED_LIMIT:
                    setupSpeedEditor(editor);
                    break;
                case TURN_RESTRICTION:
                    setupTurnEditor(editor);
                    break;
                case MAP_ISSUE:
                    setupMapIssueEditor(editor);
                    break;
            }
        }
    }
    
    /**
     * On square screens, looks for a layout named after the category's layout with "_square"
     * appended. getIdentifier returns 0 when no such layout exists, and the default layout is used
     * instead. The returned id also serves as the editor's view id.
     */
    private int getLayoutId(ReportCategory aType) {
        if (activity.isSquareScreen()) {
            // Look for alternative layouts for squarish screens
            String idName = activity.getResources().getResourceEntryName(aType.getLayoutRes());
            int id = activity.getResources().getIdentifier(idName + "_square", "layout",
                    activity.getPackageName());
            if (id != 0) {
                return id;
            }
        }
        return aType.getLayoutRes();
    }

    private void setupTurnEditor(View aEditor) {
        // Two minimum lines on compact screens and three otherwise.
        if (compactScreen) {
            ((EditText) aEditor.findViewById(R.id.turn_text_message)).setMinLines(2);
        } else {
            ((EditText) aEditor.findViewById(R.id.turn_text_message)).setMinLines(3);
        }

        ((EditText) aEditor.findViewById(R.id.turn_text_message)).
            addTextChangedListener(new TextWatcher() {

                // Flash counter on text change
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The countdown is flashed only when it is visible and the text is non-empty.
                    // clearTextFields sets empty text, so clearing the fields does not cancel a
                    // countdown.
                    CountdownText countdownView = (CountdownText) activity.findViewById(getLayoutId(ReportCategory.TURN_RESTRICTION)).
                        findViewById(R.id.countdown_text);
                    boolean hasText = s.length() != 0;
                    if (countdownView.getVisibility() == View.VISIBLE && hasText) {
                        countdownView.startAnimation(blinkAnimation);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
        });

        WheelView turnRestriction = (WheelView) aEditor.findViewById(R.id.turn_restriction_header);

        // The wheel's position is later stored as the report's sub label index, so its item order
        // must match Report.TYPE1_LABELS.
        kankan.wheel.widget.adapters.ArrayWheelAdapter<String> turnRestrictionAdapter =
            new kankan.wheel.widget.adapters.ArrayWheelAdapter<>(activity, Report.TYPE1_LABELS);
        turnRestrictionAdapter.setTextColor(activity.getResources().getColor(R.color.COL_NOTIFICATION_FG));
        turnRestrictionAdapter.setTextSize(compactScreen ? 18 : 20);
        // Starting to scroll flashes the countdown, and the end of that flash stops it.
        turnRestriction.addScrollingListener(new kankan.wheel.widget.OnWheelScrollListener() {

            //Flash counter on wheel scroll
            public void onScrollingStarted(WheelView wheel) {
                CountdownText countdownView = (CountdownText) activity.findViewById(getLayoutId(ReportCategory.TURN_RESTRICTION)).
                       findViewById(R.id.countdown_text);
                if (countdownView.getVisibility() == View.VISIBLE) {
                    countdownView.startAnimation(blinkAnimation);
                }
            }

            public void onScrollingFinished(WheelView wheel) {
            }

        });
        turnRestriction.setDrawItemsFirst(false);
        turnRestriction.setViewAdapter(turnRestrictionAdapter);
        turnRestriction.setWheelBackground(R.drawable.wheel_bg);
        turnRestriction.setWheelForeground(R.drawable.wheel_val);
        // Shows three rows and starts at the first label each time the editor is built.
        turnRestriction.setVisibleItems(3);
        turnRestriction.setShadowColor(-394759,
                -285607431, 16382457);

        // current item is 0
        turnRestriction.setCurrentItem(0);
    }

    private void setupMapIssueEditor(View aEditor) {
        // Same line-count rule as the turn editor.
        if (compactScreen) {
            ((EditText) aEditor.findViewById(R.id.issue_text_message)).setMinLines(2);
        } else {
            ((EditText) aEditor.findViewById(R.id.issue_text_message)).setMinLines(3);
        }
        // Set send listener
        activity.findViewById(getLayoutId(ReportCategory.MAP_ISSUE)).findViewById(R.id.send_button)
                .setOnClickListener(sendClickListener);

        // Disable send button until text field input > 0 characters
        activity.findViewById(getLayoutId(ReportCategory.MAP_ISSUE)).findViewById(R.id.send_button)
                .setEnabled(false);

        ((EditText) aEditor.findViewById(R.id.issue_text_message)).
            addTextChangedListener(new TextWatcher() {

                // Give immediate feedback to user of successfully clearing error by canceling error on text modification.
                // Flash counter on text change.
                // Enable/disable send button based on input text.
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Besides flashing the countdown, each edit clears the hint error set by
                    // editorFadeIn and enables send only while the text is non-empty. The later
                    // button is not affected.
                    CountdownText countdownView = (CountdownText) activity.findViewById(getLayoutId(ReportCategory.MAP_ISSUE)).
                        findViewById(R.id.countdown_text);
                    boolean hasText = s.length() != 0;
                    if (countdownView.getVisibility() == View.VISIBLE && hasText) {
                        countdownView.startAnimation(blinkAnimation);
                    }

                    ((TextView) activity.findViewById(R.id.issue_text_message)).setError(null);
                    if (hasText) {

                        activity.findViewById(getLayoutId(ReportCategory.MAP_ISSUE)).findViewById(R.id.send_button)
                                .setEnabled(true);
                    } else {
                        activity.findViewById(getLayoutId(ReportCategory.MAP_ISSUE)).findViewById(R.id.send_button)
                        .setEnabled(false);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

            });

        // The selected index becomes the map issue report's sub label index, read from
        // Report.SUBTYPE_LABELS order.
        WheelView issueHeader = (WheelView) aEditor.findViewById(R.id.issue_header);

        kankan.wheel.widget.adapters.ArrayWheelAdapter<String> turnRestrictionAdapter =
            new kankan.wheel.widget.adapters.ArrayWheelAdapter<>(activity, Report.SUBTYPE_LABELS);
        turnRestrictionAdapter.setTextSize(compactScreen ? 18 : 20);
        // Scrolling this wheel flashes the countdown, like the other editors.
        issueHeader.addScrollingListener(new kankan.wheel.widget.OnWheelScrollListener() {

            //Flash counter on wheel scroll
            public void onScrollingStarted(WheelView wheel) {
                CountdownText countdownView = (CountdownText) activity.findViewById(getLayoutId(ReportCategory.MAP_ISSUE)).
                        findViewById(R.id.countdown_text);
                if (countdownView.getVisibility() == View.VISIBLE) {
                    countdownView.startAnimation(blinkAnimation);
                }
            }

            public void onScrollingFinished(WheelView wheel) {
            }

        });
        issueHeader.setDrawItemsFirst(false);
        issueHeader.setViewAdapter(turnRestrictionAdapter);
        issueHeader.setWheelBackground(R.drawable.wheel_bg);
        issueHeader.setWheelForeground(R.drawable.wheel_val);
        // Shows three rows and starts at the first label.
        issueHeader.setVisibleItems(3);
        issueHeader.setShadowColor(-394759,
                -285607431, 16382457);

        // current item is 0
        issueHeader.setCurrentItem(0);
    }

    private void setupSpeedEditor(View aEditor) {

        // The send and later listeners read the selected index back as index × 5.
        WheelView turnRestriction = (WheelView) aEditor.findViewById(R.id.speed_limit);

        int textResId =
                compactScreen ? R.layout.report_speed_text_item_small : R.layout.report_speed_text_item;
        NumericWheelAdapter adapter =
                new NumericWheelAdapter(activity, 130, 5, textResId);

        turnRestriction.addScrollingListener(new kankan.wheel.widget.OnWheelScrollListener() {

            //Flash counter on wheel scroll
            public void onScrollingStarted(WheelView wheel) {
                CountdownText countdownView = (CountdownText) activity.findViewById(getLayoutId(ReportCategory.SPEED_LIMIT)).findViewById(R.id.countdown_text);
                if (countdownView.getVisibility() == View.VISIBLE) {
                    countdownView.startAnimation(blinkAnimation);
                }
            }

            public void onScrollingFinished(WheelView wheel) {
            }

        });

        // Five rows are visible, with the speed limit frame centered as the wheel's foreground.
        turnRestriction.setViewAdapter(adapter);
        turnRestriction.setVisibleItems(5);

        turnRestriction.setWheelBackground(R.drawable.wheel_bg);
        turnRestriction.setForegroundCentered(true);
        turnRestriction.setWheelForeground(R.drawable.icon_frame_speed_limit);
        turnRestriction.setShadowColor(-394759,
                -285607431, 16382457);

        // Item 3 is the initial choice, so an untouched wheel reports 3 × 5 = 15. For the speed
        // category, onTypeSelected overrides this via initSpeedWheel before showing the editor.
        turnRestriction.setCurrentItem(3);
    }

    private void createAnimations() {
        // Animation that fades to transparent
        blinkAnimation = new AlphaAnimation(1.0f, 0.0f);
        // The listener reads currentType when the flash ends, so it stops the countdown of the
        // editor that is active at that moment and does nothing at the menu.
        blinkAnimation.setInterpolator(new AccelerateInterpolator());
        blinkAnimation.setDuration(300);
        blinkAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (currentType != ReportCategory.MENU) {
                    CountdownText countdownView =
                            (CountdownText) activity.findViewById(getLayoutId(currentType)).findViewById(R.id.countdown_text);
                    countdownView.setVisibility(View.GONE);
                    countdownView.stopCountdown();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        // View animations do not change visibility, so the list is made visible when the fade-in
        // starts. Otherwise it would stay invisible after an earlier listFadeOut.
        listFadeIn = new AlphaAnimation(0.0f, 1.0f);
        listFadeIn.setInterpolator(new LinearInterpolator());
        listFadeIn.setDuration(animDuration);
        listFadeIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                menuList.setVisibility(View.VISIBLE);
            }
        });

        // Hides the list once it has faded out, so it does not reappear when the alpha animation
        // ends.
        listFadeOut = new AlphaAnimation(1.0f, 0.0f);
        listFadeOut.setInterpolator(new AccelerateInterpolator());
        listFadeOut.setDuration(animDuration);
        listFadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                menuList.setVisibility(View.INVISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        // Shows the current activeEditor when the fade starts. For a map issue, once the editor is
        // fully visible, a hint error is set on the empty comment field.
        editorFadeIn = new AlphaAnimation(0.0f, 1.0f);
        editorFadeIn.setInterpolator(new DecelerateInterpolator());
        editorFadeIn.setDuration(animDuration);
        editorFadeIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                if (currentType == ReportCategory.MAP_ISSUE) {
                    ((TextView) activity.findViewById(R.id.issue_text_message)).setError(
                        activity.getString(R.string.NO_COMMENT_INFO));
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                activeEditor.setVisibility(View.VISIBLE);
            }
        });

        // Hides the editor once its fade ends, so it does not return to full opacity.
        editorFadeOut = new AlphaAnimation(1.0f, 0.0f);
        editorFadeOut.setInterpolator(new LinearInterpolator());
        editorFadeOut.setDuration(animDuration);
        editorFadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                activeEditor.setVisibility(View.INVISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
    }

    /**
     * Check the current status of the drawer.
     *
     * @return true if the drawer is open, false otherwise.
     */
    public boolean isDrawerOpen() {
        return drawer.isOpened();
    }

    /**
     * Set the desired status of the drawer, the current status is not checked.
     *
     * @param aOpen
     */
    public void setDrawerOpen(boolean aOpen) {
        // Starts an animation whether or not the drawer is already in that state.
        if (aOpen) {
            drawer.animateOpen();
        } else {
            drawer.animateClose();
        }
    }

    /**
     * Handle back for the component. If an editor is shown, the menu is shown
     * again; otherwise the drawer status is set from the argument.
     *
     * @param aCallingFromHeader
     */
    public void handleBack(boolean aCallingFromHeader) {
        // With an editor showing, the argument is ignored and the menu returns. At the menu, true
        // opens the drawer and false closes it, so a plain back press passed as false closes the
        // drawer.
        if (currentType != ReportCategory.MENU) {
            onTypeSelected(ReportCategory.MENU);
        } else {
            setDrawerOpen(aCallingFromHeader);
        }
    }

    /**
     * Handle user clicking one of the top level menu items.
     *
     */
    private class MenuItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // fromId maps the row id back to a category; an unknown id is logged and the tap is
            // ignored.
            ReportCategory type = ReportCategory.fromId((int) id);
            if (type != null) {
                onTypeSelected(type);
            } else {
                Log.e("ReportComponent", "Invalid id value " + id);
            }
        }
    }

    /**
     * Handle selection of top level menu item, show the corresponding input
     * view and start animation.
     *
     * @param aType
     */
    private void onTypeSelected(ReportCategory aType) {
        // Only the speed category presets its wheel, from the current map speed, before showing
        // the editor.
        switch (aType) {
            case SPEED_LIMIT:
                Tracker.logEvent(activity, "Select speed limit map error type");
                initSpeedWheel();
                showEditor(aType);
                break;
            case TURN_RESTRICTION:
                Tracker.logEvent(activity, "Select turn not allowed map error type");
                showEditor(aType);
                break;
            case MAP_ISSUE:
                Tracker.logEvent(activity, "Select general map error type");
                showEditor(aType);
                break;
            case MENU:
                showMenu();
                break;
        }
    }

    /**
     * Show the menu, fade out the currently visible editor and start animations.
     */
    private void showMenu() {
        // The order is header text, editor fade-out, list fade-in, drawer slide to closedOffset
        // and cleared fields. currentType becomes MENU last.
        menuHeader.setText(activeEditor.getResources().getString(R.string.REPORT_MENU_HEADER));
        activeEditor.startAnimation(editorFadeOut);
        menuList.startAnimation(listFadeIn);
        drawer.animateToOffset(closedOffset);
        clearTextFields();
        currentType = ReportCategory.MENU;
    }

    /**
     * Show the desired editor and start animations.
     *
     * @param aType
     */
    private void showEditor(ReportCategory aType) {
        // activeEditor must be set before editorFadeIn starts, because that animation's start
        // listener makes it visible.
        menuHeader.setText(activity.getString(aType.getTitleRes()));
        activeEditor = activity.findViewById(getLayoutId(aType));
        CountdownText countdownView = (CountdownText) activeEditor.findViewById(R.id.countdown_text);
        countdownView.setVisibility(View.VISIBLE);

        // wheelRight is the right edge of the map issue wheel, which is used only in landscape.
        int wheelRight = activity.findViewById(R.id.issue_header).getRight();
        int layoutRight = activity.findViewById(getLayoutId(aType)).getRight();
        int layoutBottom = activity.findViewById(getLayoutId(aType)).getBottom();
        int buttonTop = activity.findViewById(getLayoutId(aType)).findViewById(R.id.later_button).getTop();

        // Places the countdown relative to the later button. For a layout right edge of 600,
        // button right 560, layout bottom 300, button top 240 and countdown height 20: right
        // margin 40 and bottom margin 300 - 240 - 20 = 40.
        int counterRightMargin = layoutRight - activity.findViewById(getLayoutId(aType)).findViewById(R.id.later_button).getRight();
        int counterBottomMargin = layoutBottom - buttonTop;

        // In landscape the right margin is further reduced by the issue wheel's right edge.
        if (landscape) { // Also subtract the right edge of the issue wheel in landscape
            counterRightMargin = counterRightMargin - wheelRight;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) countdownView.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.rightMargin = counterRightMargin;
            layoutParams.bottomMargin = counterBottomMargin - countdownView.getHeight();
        } else {
            Log.e("ReportComponent", "Unable to position counter, because its RelativeLayout.LayoutParams was null.");
        }

        // Starts the countdown that ends in the later listener unless a flash stops it first.
        countdownView.startCountdown();

        activeEditor.startAnimation(editorFadeIn);
        menuList.startAnimation(listFadeOut);
        drawer.animateToOffset(openOffset);
        // currentType is set last, after the animations and the drawer slide have started.
        currentType = aType;
    }

    /**
     * Shows the missing comment hint on the issue text field.
     */
    private View.OnClickListener noCommentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((TextView) activity.findViewById(R.id.issue_text_message)).setError(
                    activity.getString(R.string.NO_COMMENT_INFO));
        }
    };

    /**
     * Listener for the "later" button.
     */
    private View.OnClickListener laterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the position and time saved when the drawer opened, not the current ones.
            GeoPoint reportPoint = ReportPrefs.getInstance(activity).getLocation();
            long reportTimestamp = ReportPrefs.getInstance(activity).getTimestamp();
            CalendarTime calendar = new CalendarTime(reportTimestamp);

            Report report;
            // The second Report argument identifies the category: 0 speed, 1 turn, 2 general,
            // matching the cases in SendReportListener. The speed value is the wheel index × 5,
            // for example item 11 gives 55.
            switch (currentType) {
                case SPEED_LIMIT:
                    report = new Report(-1, 0);
                    report.setValue(
                             ((WheelView) activity.findViewById(R.id.speed_limit)).getCurrentItem() * 5
                    );
                    Tracker.logEvent(activity, "Saved speed limit map report");
                    break;
                case TURN_RESTRICTION:
                    report =
                            new Report(-1, 1);
                    report.setMessage(
                            ((EditText) activity.findViewById(R.id.turn_text_message)).getText().toString()
                    );
                    report.setSubLabelIndex(((WheelView) activity.findViewById(R.id.turn_restriction_header)).getCurrentItem());
                    Tracker.logEvent(activity, "Saved turn not allowed map report");
                    break;
                case MAP_ISSUE:
                    report =
                            new Report(-1, 2);
                    report.setMessage(
                            ((EditText) activity.findViewById(R.id.issue_text_message)).getText().toString()
                    );
                    report.setSubLabelIndex(((WheelView) activity.findViewById(R.id.issue_header)).getCurrentItem());
                    Tracker.logEvent(activity, "Saved general map report");
                    break;
                // Reached at the menu. It shows a failure toast and returns without closing the
                // drawer.
                default: {
                    Toast.makeText(activity, activity.getString(R.string.SAVE_REPORT_FAIL),
                            Toast.LENGTH_SHORT).show();
                    Log.e("ReportComponent", "Tried to save a report in an invalid state "
                            + currentType);
                    return;
                }
            }
            report.setPosition(reportPoint);
            report.setTimeStamp(calendar);

            // Saved in non-quiet mode, so the user sees a success or failure toast. The report is
            // not sent here.
            new StoreReportTask(false).execute(report);

            // The fields are read before the close starts; the close listener then clears them and
            // resets to the menu.
            setDrawerOpen(false);
        }
    };

    /**
     * Listener for the "send" button.
     */
    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Builds the report exactly as the later listener does, but logs no event here;
            // SendReportListener logs on reply.
            GeoPoint reportPoint = ReportPrefs.getInstance(activity).getLocation();
            long reportTimestamp = ReportPrefs.getInstance(activity).getTimestamp();
            CalendarTime calendar = new CalendarTime(reportTimestamp);

            Report report;
            switch (currentType) {
                case SPEED_LIMIT:
                    report = new Report(-1, 0);
                    report.setValue(
                            ((WheelView) activity.findViewById(R.id.speed_limit)).getCurrentItem() * 5
                    );
                    break;
                case TURN_RESTRICTION:
                    report =
                            new Report(-1, 1);
                    report.setMessage(
                            ((EditText) activity.findViewById(R.id.turn_text_message)).getText().toString()
                    );
                    report.setSubLabelIndex(((WheelView) activity.findViewById(R.id.turn_restriction_header)).getCurrentItem());
                    break;
                case MAP_ISSUE:
                    report =
                            new Report(-1, 2);
                    report.setMessage(
                            ((EditText) activity.findViewById(R.id.issue_text_message)).getText().toString()
                    );
                    report.setSubLabelIndex(((WheelView) activity.findViewById(R.id.issue_header)).getCurrentItem());

                    break;
                default: {
                    Toast.makeText(activity, activity.getString(R.string.SEND_REPORT_FAIL),
                            Toast.LENGTH_SHORT).show();
                    Log.e("ReportComponent", "Tried to save a report in an invalid state "
                            + currentType);
                    return;
                }
            }
            report.setPosition(reportPoint);
            report.setTimeStamp(calendar);

            // The request carries a single report. Its listener stores the report locally
            // afterwards unless the reply marks it sent.
            Request.mapIssueReport(new Report[] { report }, new SendReportListener(report));

            // The drawer closes right away, without waiting for the reply.
            setDrawerOpen(false);
        }
    };

    /**
     * Set position by current speed at screen center. 5 km/h steps, 0 - 130
     * km/h.
     */
    private void initSpeedWheel() {
        // Chooses the wheel item from the map's last known speed.
        WheelView mSpeed = (WheelView) activity.findViewById(R.id.speed_limit);

        boolean imperial = Settings.getInstance().isImperialUnits();
        float speed = AppCore.getInstance().mapController.getLastPosition().speed;
        // With imperial units the speed is scaled by 62/100 before the division by 5, and the cast
        // truncates. 57 gives item 11 (55); imperial 100 gives 62, then item 12 (60).
        mSpeed.setCurrentItem((int) ((imperial ? speed * 62.0f / 100.0f : speed) / 5.0f));
    }

    private void clearTextFields() {
        // If a category's editor was never added, its text field lookup returns null and the cast
        // call throws. The exception is logged, and when the first field fails the second one is
        // not cleared.
        try {
            ((EditText) activity.findViewById(R.id.turn_text_message)).setText("");
            ((EditText) activity.findViewById(R.id.issue_text_message)).setText("");
        } catch (Exception e) {
            Log.w("ReportComponent", "Failed to clear text fields", e);
        }
    }

    /**
     * Closes the report database if it is open.
     */
    public void release() {
        // Safe to call when the store never opened; an open store is closed and a closed one left
        // alone.
        if (store != null && store.isOpen()) {
            store.close();
        }
    }

    /**
     * Background task to store a report.
     */
    private class StoreReportTask extends AsyncTask<Report, Void, Boolean> {
        /**
         * When true, no toast is shown; used for the automatic stores after a send attempt.
         */
        private boolean quiet = false;

        public StoreReportTask(boolean aQuiet) {
            quiet = aQuiet;
        }

        @Override
        protected Boolean doInBackground(Report... aReport) {
            // Runs off the UI thread, so the database open and save do not block it.
            return storeReport(aReport);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the UI thread, where the toast can be shown.
            showSaveResult(result);
        }

        protected Boolean storeReport(Report... aReport) {
            // Opens synchronously if the async open from init has not completed. A failed open
            // returns false, which leads to the failure toast.
            if (!store.isOpen()) {
                try {
                    store.open();
                } catch (Exception e) {
                    Log.e("StoreReportTask", "Failed to open database", e);
                    return false;
                }
            }
            Report report = aReport[0];
            // Sent reports are skipped but still count as success, so the result is true without a
            // write.
            if (!report.isSent()) {
                // Only reports that were not sent are cached locally
                store.saveReport(report);
            }
            return true;
        }

        /**
         * May be called from UI thread
         */
        protected void showSaveResult(Boolean aResult) {
            // Shows success or failure only when not quiet; quiet tasks show nothing.
            if (aResult && !quiet) {
                Toast.makeText(activity, activity.getString(R.string.REPORT_SAVED_TOAST),
                        Toast.LENGTH_SHORT).show();
            } else if (!aResult && !quiet) {
                Toast.makeText(activity, activity.getString(R.string.SAVE_REPORT_FAIL),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class SendReportListener implements MessageListener {

        private Report report;

        public SendReportListener(Report report) {
            this.report = report;
        }

        @Override
        public void onByteEvent(Request aRequest, int aFunction, byte aValue, Object aData) {
            // This callback counts as a failed send: the report is cached quietly and the failure
            // toast is posted to the UI thread, since Toast requires it.
            Log.e("ReportComponent", "Failed to send report, storing it locally");
            new StoreReportTask(true).execute(report);
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(
                            activity,
                            activity.getString(R.string.SEND_REPORT_FAIL),
                            Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void onEvent(final Request aRequest, int aFunction, Object aData) {
            // Only function 90 is interpreted. Its data array holds the status at 0, the message
            // text at 1 and the label indices at 4. A zero status records the first label index
            // and marks the report sent.
            if (aFunction == 90) {
                final Object[] data = (Object[]) aData;
                final int status = (Integer) data[0];
                final String info = (String) data[1];
                if (status == 0) {
                    final int[] labels =
                            (int[]) data[4];
                    report.setLabelIndex(labels[0]);
                    report.setSent(true);
                }

                switch (report.getType()) {
                    case 0:
                        Tracker.logEvent(activity, "Sent speed limit map report from guidance");
                        break;
                    case 1:
                        Tracker.logEvent(activity, "Sent turn not allowed map report from guidance");
                        break;
                    case 2:
                        Tracker.logEvent(activity, "Sent general map report from guidance");
                        break;
                }

                // The server's message is shown whatever the status.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(activity, info,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // Runs for every event, including other function codes. A report marked sent above is
            // skipped by storeReport, so only an unconfirmed send is cached locally.
            new StoreReportTask(true).execute(report);
        }
    }

    public class ReportMenuItem extends ReportAdapter.ReportItem {

        /**
         * Zero means no drawable of that name was found.
         */
        private int iconResId = 0;
        private StateListDrawable iconStates = null;
        private int menuId;
        private String title;

        public ReportMenuItem(int menuId, int textResId, String iconStr) {
            this.menuId = menuId;
            this.title = activity.getString(textResId);
            // Icons are resolved by name. If an "_selected" variant exists, it is used for the
            // pressed and focused states, and the empty state set, added last, is the fallback for
            // every other state.
            if (iconStr != null) {
                // Load default icon
                iconResId = activity.getResources().getIdentifier(
                        iconStr, "drawable", activity.getApplicationContext().getPackageName());
                int selectedId = activity.getResources().getIdentifier(
                        iconStr + "_selected", "drawable", activity.getApplicationContext().getPackageName());
                if (selectedId != 0) {
                    // Create selected state icon
                    iconStates = new StateListDrawable();
                    iconStates.addState(new int[] { android.R.attr.state_pressed },
                            activity.getResources().getDrawable(selectedId));
                    iconStates.addState(
                            new int[] { android.R.attr.state_focused },
                            activity.getResources().getDrawable(selectedId));
                    iconStates.addState(new int[] { }, activity.getResources().getDrawable(iconResId));
                }
            }
        }

        @Override
        public int getId() {
            return menuId;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public void loadIcon(ImageView icon) {
            // Prefers the state list, then the plain icon, and hides the image view when neither
            // exists.
            if (iconStates != null) {
                // Use the state list icon when available
                icon.setImageDrawable(iconStates);
            } else if (iconResId != 0) {
                icon.setImageResource(iconResId);
            } else {
                icon.setVisibility(View.GONE);
            }
        }
    }
}
