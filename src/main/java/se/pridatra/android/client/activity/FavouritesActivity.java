/*
 * Shows the user's saved destinations from the Favourites store and the advertisement list, either
 * at root level or inside one folder named by the intent extras. At root, the list shows folder
 * rows for recent and advertisement items and for each group, followed by ungrouped destinations.
 * Opening a folder starts another instance of this activity with folder extras and the current
 * sort. On back, that child hands its sort choice to the parent through a ResultReceiver.
 * reloadList rebuilds the adapter from the stores after every change, and setManageMode copies the
 * manage flag into each row's selected state, which decides whether the row shows its delete
 * button. A ViewSwitcher toggles between this list and a map driven by MapController.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.IOException;
import java.util.Vector;

import junit.framework.Assert;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.Tracker;
import se.pridatra.android.client.loader.ResourceStrings;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.BitmapDebugger;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.CompositeAdapter.AdapterItem;
import se.pridatra.android.client.util.CompositeAdapter.ViewHolder;
import se.pridatra.android.client.util.MapController;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.android.client.util.ResultReceiver;
import se.pridatra.android.client.util.device.DeviceInfo;
import se.pridatra.android.client.widget.BottomBar;
import se.pridatra.android.client.widget.BottomBarButton;
import se.pridatra.request.Favourites;
import se.pridatra.support.Services;
import se.pridatra.model.AdvertisementList;
import se.pridatra.model.DestinationStore;
import se.pridatra.model.GeoPoint;
import se.pridatra.model.Page;
import se.pridatra.model.Route2;
import se.pridatra.util.Util;

public class FavouritesActivity
extends BaseActivity {

	/**
	 * Key for the sort criteria in three places: the saved-state bundle, the result receiver's
	 * extras, and (through extraKey) the intent extras given to child folder instances.
	 */
	private static final String SORT_CRITERIA_KEY = "sortCriteria";

    /**
     * Favourite list managed by this activity.
     */
    private Route2 currentContent;

    /**
     * The UI component that displays the list of favourites.
     */
    private ListView listView;

    /**
     * The UI component that allows the user to select sort criteria for the favourite list. 
     */
    private Spinner sortSpinner;

    /**
     * Which sort criteria that is used by sorting {@link #listView favourite list view}.
     * 
     * <p class="valid-values">Valid values are:</p>
     * <ul>
     *   <li>{@link FavouritesSortCriteria#SORT_BY_NAME}
     *   <li>{@link FavouritesSortCriteria#SORT_BY_DISTANCE}
     * </ul>
     */
    private int sortCriteria;

    /**
     * Whether activity is currently in manage mode or not.
     * 
     * <p>Manage mode shows delete buttons and allows editing of favourites.</p>
     */
    private boolean  inManageMode;

    /**
     * Holds FolderItem and DestinationItem rows together. reloadList clears and refills it, and
     * setManageMode walks it to set each row's selected state.
     */
    private CompositeAdapter<AdapterItem> destinationAdapter;
    /**
     * Its previous child is the list and its next child is the map. MapController is created on it
     * in onCreate.
     */
    private ViewSwitcher  viewSwitcher;
    private MapController mapController;
    /**
     * Set true by onClickMap and false by onClickList. It decides which menu items appear and what
     * onPause and onResume do.
     */
    private boolean inMapMode = false;
    /**
     * Kept in a field so the dialog's own OK listener can cancel it.
     */
    private AlertDialog missingNameDialog;
    /**
     * Kept in a field so the focus listener, the OK listener and dismissRenameDialog can all reach
     * the current rename dialog.
     */
    private AlertDialog renameDialog;

    /**
     * If checkReady fails, this returns before the views and adapter are set. That is why
     * reloadList checks listView and its adapter for null.
     */
    @Override
	protected void onCreate(Bundle savedState) {

        super.onCreate(savedState);
        if (!checkReady())
            return;

        setContentView(R.layout.activity_favourite_select);

        listView    = (ListView) findViewById(android.R.id.list);
        sortSpinner = (Spinner)  findViewById(R.id.activity_favourite_select_spinner);
        viewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher1);

        // The adapter must be attached before reloadList runs, because reloadList returns early
        // when listView has no adapter.
        destinationAdapter = new CompositeAdapter<AdapterItem>(this, R.layout.composite_list_item_two_row_with_delete);
		listView.setAdapter(destinationAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openItem((AdapterItem) parent.getItemAtPosition(position));
			}
		});

		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

    		@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        		FavouritesActivity.this.onCreateContextMenu(menu, view, menuInfo);
        	}
        });

        // Saved state takes precedence, so a recreated activity keeps the user's last choice. On
        // first start, the value comes from the parent folder's putSortCriteria, or defaults to
        // sort by name.
        if (savedState != null) {
            sortCriteria = savedState.getInt(SORT_CRITERIA_KEY);
        }
        else {
            sortCriteria = getSortCriteriaFromIntent();
        }
        
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.select_favourite_sort_criteria_items));
        spinnerAdapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);
        sortSpinner.setAdapter(spinnerAdapter);
        // Spinner positions equal the sort constants (0 for name, 1 for distance), which
        // onSortSelected relies on. Any stored value other than SORT_BY_DISTANCE selects position
        // 0.
        sortSpinner.setSelection((sortCriteria == FavouritesSortCriteria.SORT_BY_DISTANCE ? FavouritesSortCriteria.SORT_BY_DISTANCE : FavouritesSortCriteria.SORT_BY_NAME));
        sortSpinner.setPrompt(getString(R.string.BUTTON_SORT_BY));
        // The selection listener is attached later from the UI queue, not here. This keeps the
        // setSelection call above from going through onSortSelected and causing an extra
        // reloadList during setup.
        sortSpinner.post(new Runnable() {

            @Override
			public void run() {

                sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
					public void onItemSelected(AdapterView<?> arg0, View view, int position, long arg3) {
                        onSortSelected(arg0, view, position, arg3);
                    }

                    @Override
					public void onNothingSelected(AdapterView<?> arg0) {
                    }

                });

            }

        });

        // Must run after sortCriteria is known, because reloadList passes it to setZoom.
        reloadList();

        // Manage mode is restored after reloadList has filled the adapter, because setManageMode
        // only marks items that already exist.
        if (savedState != null) {
            setManageMode(savedState.getBoolean("InManageMode"));
            spinnerAdapter.notifyDataSetChanged();
            listView.invalidate();
        }

        // The map controller is created only once per instance; onResume, onPause and the map/list
        // switches all use this one object.
        if (mapController == null) {
            mapController = MapController.create(this, viewSwitcher, false);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
    
        super.onSaveInstanceState(state);
        
        state.putInt(SORT_CRITERIA_KEY, sortCriteria);
        // Restored in onCreate after the list has been rebuilt.
        state.putBoolean("InManageMode", inManageMode);

        // The rename dialog belongs to this instance's window. Dismissing it here keeps it from
        // outliving that window, since a recreated activity starts with an empty renameDialog
        // field.
        dismissRenameDialog();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.favourites, menu);

        // The full menu is inflated once; onPrepareOptionsMenu decides which items show each time
        // the menu opens.
        return super.onCreateOptionsMenu(menu);

    }

    /**
     * In list mode, the menu offers sort and edit. Sort is hidden when currentContent has state 5,
     * which reloadList gives to recent-folder content and which never gets setZoom. In map mode,
     * only map settings shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        final MenuItem sortItem         = menu.findItem(R.id.menu_item_sortby);
        final MenuItem editItem         = menu.findItem(R.id.menu_item_edit);
        final MenuItem mapSettingsItem  = menu.findItem(R.id.menu_map_settings);

        if (!inMapMode) {

            if (currentContent != null && currentContent.state == 5) {
                sortItem.setVisible(false);
            }
            else {
                sortItem.setVisible(true);
            }

            editItem.setVisible(true);
            mapSettingsItem.setVisible(false);

        }
        else {
            sortItem.setVisible(false);
            editItem.setVisible(false);
            mapSettingsItem.setVisible(true);
        }

        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.menu_item_sortby:
                // Opens the spinner's dropdown; the choice then arrives through onSortSelected.
                sortSpinner.performClick();
                break;

            case R.id.menu_item_edit:

                // setManageMode updates the items and notifies the adapter. The loop below also
                // flips the rows on screen at once, in the same way bindViewHolder does. Each
                // visible row must come from the layout that has buttonLayout1 and text3, or
                // findViewById returns null here.
                setManageMode(!inManageMode);

                for (int i = 0; i < listView.getChildCount(); i++) {

                    View buttonLayout = listView.getChildAt(i).findViewById(R.id.buttonLayout1);
                    TextView text3 = (TextView) listView.getChildAt(i).findViewById(R.id.text3);

                    if (!inManageMode) {
                        buttonLayout.setVisibility(View.GONE);
                        text3.setVisibility(View.VISIBLE);
                    }
                    else {
                        buttonLayout.setVisibility(View.VISIBLE);
                        text3.setVisibility(View.GONE);
                    }

                }

                break;

            case R.id.menu_map_settings:

                Intent it = new Intent(this, SettingsMapActivity.class);
                startActivity(it);

                break;

        }

        // The super result is returned even for the items handled above.
        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onPause() {

        // In map mode, the map controller is reloaded before the activity pauses.
        if (inMapMode)
            mapController.reload();

        final MapController mapController = this.mapController;
        super.onPause();

    }

    @Override
    protected void onResume() {
        // Returns early while the activity is restarting or not ready, before touching the adapter
        // or map.
        super.onResume();

        if (restarting)
            return;

        if (!checkReady())
            return;

        if (destinationAdapter != null) {
            // Reapplies the current manage flag to the adapter rows.
            setManageMode(inManageMode);
        }

        if (inMapMode) {

        	mapController.stopFollowing();
            // This is the map centre returned by onRetainCustomNonConfigurationInstance before a
            // configuration change. It is null on a plain start or if reading the centre failed,
            // and then no position is restored.
            final GeoPoint lastState = (GeoPoint) getLastCustomNonConfigurationInstance();
            if (lastState != null) {
                mapController.getEngine().setLastPosition(lastState);
                mapController.getEngine().refreshView();
            }

            listShown = false;
            attachMapEngine(mapController.getEngine(), null);
        }
        else {
            listShown = true;
        }

        // If the bottom bar's map button is still checked, the map view is entered. onClickMap
        // returns at once if already in map mode.
        if (((BottomBarButton)findViewById(R.id.radio2)).isChecked()) {
            onClickMap(null);
        }

    }

	/**
	 * Builds a context menu for a long-pressed row. Item id 0 means rename for a folder or edit
	 * info for a destination, and id 1 means delete; onContextItemSelected matches on these ids.
	 * Recent and received folders get only the header title and no actions.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

	    AdapterView.AdapterContextMenuInfo acmi;
	    try {
	        acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
	    }
	    catch (ClassCastException e) {
	        Services.logger.error("Bad menuInfo", e);
	        return;
	    }

	    final AdapterItem target = (AdapterItem)listView.getItemAtPosition(acmi.position);

	    menu.setHeaderTitle(target.getTitle());

	    if (target instanceof FavouritesActivity.FolderItem
		            && (((FolderItem)target).folderType == FavouritesActivity.FolderItem.RECENT_FOLDER || ((FolderItem)target).folderType == FavouritesActivity.FolderItem.RECEIVED_FOLDER)) {

		    return;
		}

	    if (target instanceof FolderItem) {
	        menu.add(0, 0, 0, getString(R.string.BUTTON_RENAME));
	    }
	    else {
	        menu.add(0, 0, 0, getString(R.string.BUTTON_EDIT_INFO));
	    }

	    menu.add(0, 1, 2, getString(R.string.BUTTON_DELETE));

	}
	
	/**
	 * Reached from the delete buttons on rows, through FolderItem.requestDelete and
	 * DestinationItem.onDeleteClicked. The dialog message uses one resource for folders and
	 * another for destinations, formatted with the folder name or the destination title. The store
	 * is changed only if the user presses Delete.
	 */
	public void confirmDelete(final AdapterItem target) {

		AlertDialog.Builder builder;
		if (target instanceof FolderItem) {
			builder = createDialogBuilder(getString(R.string.DELETEDESTINATION_DELETE_FOLDER),
					Util.formatResource(808, ((FolderItem) target).folderName));
		} else if (target instanceof DestinationItem) {
			builder = createDialogBuilder(getString(R.string.DELETEDESTINATION_DELETE_DESTINATION),
					Util.formatResource(806, ((DestinationItem) target).getTitle()));
		} else {
			Assert.assertTrue(false);
			builder = null;
		}

		builder.setPositiveButton(R.string.BUTTON_DELETE, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// removeItem is posted to the UI thread because it reloads the list and changes
				// views.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						removeItem(target);
					}
				});
			}
		});
		builder.setNegativeButton(R.string.BUTTON_CANCEL, null);
		builder.create().show();
	}
	
	/**
	 * Asks for a new folder name in a plain text field. On OK, a name of 1 to 80 characters
	 * renames the folder in the store under its old folderName. Any other name shows the
	 * missing-name dialog and leaves the store unchanged. Either way, the dialog is dismissed and
	 * the list is reloaded; an IOException from the store is only printed.
	 */
	public void showRenameDialog(final FolderItem folder) {

		final FavouritesActivity thisDialog = FavouritesActivity.this;
		final AlertDialog.Builder builder = createDialogBuilder(getString(R.string.BUTTON_RENAME), null);

		// The dialog is stored before the listeners are added, so the focus listener below can
		// reach its window.
		renameDialog = builder.create();

		final EditText nameField = new EditText(thisDialog);
		nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Forces the soft keyboard open as soon as the name field takes focus.
				if (hasFocus)
					renameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});

		renameDialog.setView(nameField);
		renameDialog.setButton(getString(R.string.BUTTON_OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final DestinationStore destStore = Favourites.getStore();
				try {
					if (isValidName(nameField.getText().toString()))
						destStore.renameDestination(folder.folderName, nameField.getText().toString());
					else
						showMissingNameDialog();
				} catch (IOException e) {
					e.printStackTrace();
				}
				dismissRenameDialog();
				reloadList();
			}
		});

		renameDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dismissRenameDialog();
			}
		});
		renameDialog.show();
	}

	/**
	 * Does nothing if no rename dialog has been created yet.
	 */
	public void dismissRenameDialog() {
		if (renameDialog != null)
			renameDialog.dismiss();
	}

	@Override
	protected void onStart() {
		super.onStart();
	    // Logged on every start, including returns from child activities.
	    Tracker.logEvent(this, "Favourites opened");
	}

	/**
	 * Counts characters only. For example, "" (length 0) fails, " " (length 1) passes, and an
	 * 81-character name fails.
	 */
	private boolean isValidName(String newName) {
		final int i = newName.length();
		return i >= 1 && i <= 80;
	}

	private void showMissingNameDialog() {
		missingNameDialog = createDialog(null, getString(R.string.INFO_DESTINATION_SAVE_MISSING_FOLDER_NAME), R.string.BUTTON_OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						missingNameDialog.cancel();
					}
				});
		missingNameDialog.show();
	}

	/**
	 * Carries out the two context menu actions set up in onCreateContextMenu. For id 0, the same
	 * guard keeps recent and received folders from being edited. Other folders get the rename
	 * dialog, and destinations open EditInfoActivity with request code 0, whose result reaches
	 * onActivityResult. For id 1, the same delete confirmation as confirmDelete is shown, but
	 * removeItem is called directly from the button listener. Unknown ids return false.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

	    AdapterView.AdapterContextMenuInfo acmi;
	    try {
	        acmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	    }
	    catch (ClassCastException e) {
	        Services.logger.error("Bad menuInfo", e);
	        return false;
	    }

	    final AdapterItem selected = (AdapterItem)listView.getItemAtPosition(acmi.position);

	    switch (item.getItemId()) {

		    case 0:
		        if (selected instanceof FolderItem
		                && (((FolderItem)selected).folderType == FavouritesActivity.FolderItem.RECENT_FOLDER || ((FolderItem)selected).folderType == FavouritesActivity.FolderItem.RECEIVED_FOLDER)) {

			        return true;
			    }

		        if (selected instanceof FolderItem) {
		        	showRenameDialog((FolderItem) selected);
		        }
		        else if (selected instanceof DestinationItem) {

		            final Intent intent = new Intent(this, EditInfoActivity.class);
		            // The destination is passed as a handle from ObjectRegistry, not as the object
		            // itself.
		            intent.putExtra("Destination", ObjectRegistry.register(((DestinationItem)selected).getDestination()));
		            startActivityForResult(intent, 0);

		        }
		        return true;
		
		    case 1:

		        final AlertDialog.Builder builder;

		        if (selected instanceof FolderItem) {
		            builder = createDialogBuilder(getString(R.string.DELETEDESTINATION_DELETE_FOLDER), Util.formatResource(808, ((FolderItem)selected).folderName));
		        }
		        else if (selected instanceof DestinationItem) {
		            builder = createDialogBuilder(getString(R.string.DELETEDESTINATION_DELETE_DESTINATION), Util.formatResource(806, ((DestinationItem)selected).getTitle()));
		        }
		        else {
		            Assert.assertTrue(false);
		            builder = null;
		        }

		        builder.setPositiveButton(R.string.BUTTON_DELETE, new DialogInterface.OnClickListener() {

		            @Override
		            public void onClick(DialogInterface dialog, int which) {

		                removeItem(selected);

		            }

		        });
		        builder.setNegativeButton(R.string.BUTTON_CANCEL, null);
		        builder.create().show();

		        return true;

	    }

	    return false;

	}

	/**
	 * Back first leaves manage mode and consumes the key. Otherwise, the Favourites instance is
	 * refreshed. If this instance was opened as a folder, openItem gave it a ResultReceiver for
	 * Integer. The current sort is then written into that receiver and the activity finishes with
	 * results, so the parent can adopt the same sort. Without a receiver, default back handling
	 * applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
	    if (keyCode == KeyEvent.KEYCODE_BACK) {

	        if (inManageMode) {
	            setManageMode(false);
	            return true;
	        }
	
	        Favourites.getInstance().refresh();
	        
	        ResultReceiver receiver = ActivityIntents.getReceiver(this, Integer.class);
	        if ((receiver != null) && onResultReceived(receiver, Integer.valueOf(sortCriteria))) {
	            ActivityIntents.finishWithResults(this);
	            return true;
	        }
	        
	    }

	    return super.onKeyDown(keyCode, event);
	    

	}

    /**
     * Accepts only an Integer and stores it in the receiver's extras under SORT_CRITERIA_KEY.
     * Returning false for any other object lets onKeyDown fall back to normal back handling.
     */
    protected static boolean onResultReceived(final ResultReceiver receiver, final Object item) {

	    if (item instanceof Integer) {
	        receiver.getExtras().putInt(SORT_CRITERIA_KEY, ((Integer)item).intValue());
	        return true;
	    }

        return false;
	}

	/**
	 * Parent side of the sort handoff. If the returned extras hold a sort value that differs from
	 * the current one, the field and the spinner are updated. Once the spinner listener is
	 * attached, that spinner change reaches onSortSelected, which reloads the list. Extras without
	 * the key return false.
	 */
	@Override
    protected boolean onResultReceived(ResultReceiver receiver, int resultCode, int requestCode, Intent data) {

	    Bundle extras = receiver.getExtras();
	    if (extras.containsKey(SORT_CRITERIA_KEY)) {
	    	
	        final int newSortCriteria = extras.getInt(SORT_CRITERIA_KEY);
	
	        if (newSortCriteria != sortCriteria) {
	            sortCriteria = newSortCriteria;
	            sortSpinner.setSelection(sortCriteria);
	        }
	        
	        return true;
	        
	    }
	    
	    return false;
	    
	}

    /**
     * For a folder: a recent folder clears the recent list, an ad folder removes every ad, and any
     * other folder is removed from the store by name. For a destination, the folder this instance
     * shows decides the source: the recent list, the ad list, or the main store. After a
     * successful removal, the list is rebuilt and manage mode ends if nothing is left anywhere. An
     * IOException is logged, skips the reload and returns false.
     */
    private boolean removeItem(AdapterItem selected) {

        try {

            final DestinationStore destStore = Favourites.getStore();

            if (selected instanceof FolderItem) {

            	FolderItem toBeRemoved = (FolderItem) selected;
                if (toBeRemoved.folderType == FavouritesActivity.FolderItem.RECENT_FOLDER)
                    destStore.clearRecent();
                else if (toBeRemoved.folderType == FavouritesActivity.FolderItem.AD_FOLDER) {
                    final AdvertisementList adList = AdvertisementList.getInstance();
                    // Walks from the last index down, so each removal shifts no ad that is still
                    // to be visited.
                    for (int i = adList.ads.size() - 1; i >= 0; i--)
                        adList.removeAd((Page) adList.ads.get(i));
                }
                else
                    destStore.removeByName(toBeRemoved.folderName);

            }
            else if (selected instanceof DestinationItem) {

                final Page dest = ((DestinationItem)selected).getDestination();
                FolderItem folder = getFolderFromIntent();

                if (folder != null && folder.folderType == FavouritesActivity.FolderItem.RECENT_FOLDER) {
                    destStore.removeRecent(dest);
                }
                else if (folder != null && folder.folderType == FavouritesActivity.FolderItem.AD_FOLDER) {
                    AdvertisementList.getInstance().removeAd(dest);
                }
                else {
                    destStore.remove(dest);
                }

            }

            reloadList();

            if (isListEmpty(Favourites.getStore())) {
                setManageMode(false);
            }

            return true;

        }
        catch (IOException e) {
            Services.logger.error("Failed to remove destination", e);
        }

        return false;

    }

    /**
     * Written by openItem for the child instance and read back by getFolderFromIntent. The boolean
     * flag is what marks an instance as showing a folder.
     */
    private void putFolderExtras(Intent intent, FolderItem folder) {

        intent.putExtra("hasSetFolderItem", true);
        intent.putExtra("folderType", folder.folderType);
        intent.putExtra("folderName", folder.folderName);
        intent.putExtra("numberOfItems", folder.itemCount);

    }

    /**
     * Rebuilds the FolderItem this instance shows, or returns null at root level. Named folders
     * use the name constructor, and then the type and count extras overwrite what that constructor
     * set. Recent and ad folders have no name and use the type constructor. For example, a recent
     * folder with 3 items becomes FolderItem(3, 3).
     */
    private FolderItem getFolderFromIntent() {

        if (getIntent().getBooleanExtra("hasSetFolderItem", false)) {

            FolderItem folder;

            final String folderName = getIntent().getStringExtra("folderName");
            if (folderName != null) {
                folder = new FolderItem(folderName);
                folder.folderType = getIntent().getIntExtra("folderType", 0);
                folder.itemCount  = getIntent().getIntExtra("numberOfItems", 0);
            }
            else {
                folder = new FolderItem(getIntent().getIntExtra("folderType", 0), getIntent().getIntExtra("numberOfItems", 0));
            }

            return folder;

        }

        return null;

    }

    private void putSortCriteria(Intent intent, int sortCriteria) {
        intent.putExtra(extraKey(SORT_CRITERIA_KEY), sortCriteria);
    }

    /**
     * Defaults to SORT_BY_NAME when the parent passed no value.
     */
    private int getSortCriteriaFromIntent() {
        return getIntent().getIntExtra(extraKey(SORT_CRITERIA_KEY), FavouritesSortCriteria.SORT_BY_NAME);
    }

    /**
     * A tapped destination is first offered to pickDestination, which returns it as a result when
     * a pick is under way. Otherwise, it opens for editing in manage mode or for viewing in normal
     * mode. A tapped folder in manage mode opens the rename dialog, but only for user folders.
     * Recent, received and ad folders always open. Opening a folder starts a new instance of this
     * activity with folder extras, the current sort, and a ResultReceiver that later carries the
     * sort back.
     */
    private void openItem(AdapterItem selected) {

        if (selected instanceof DestinationItem) {

            final DestinationItem destItem = (DestinationItem)selected;

            // Return selected destination if we are picking one
            if (pickDestination(destItem.getDestination())) {
                ActivityIntents.finishWithResults(this);
            }
            else if (inManageMode) {

                final Intent intent = new Intent(this, EditInfoActivity.class);
                intent.putExtra("Destination", ObjectRegistry.register(destItem.getDestination()));
                startActivityForResult(intent, 0);

            }
            else {
                final Intent intent = ActivityIntents.createIntent(this, DestinationInfoActivity.class);
                DestinationInfoActivity.putPage(intent, destItem.getDestination());
                ActivityIntents.startActivity(this, intent);
            }

        }
        else if (selected instanceof FolderItem) {

            if (inManageMode) {

            	FolderItem folder = (FolderItem) selected;

                if (folder.folderType != FavouritesActivity.FolderItem.RECENT_FOLDER && folder.folderType != FavouritesActivity.FolderItem.RECEIVED_FOLDER
                        && folder.folderType != FavouritesActivity.FolderItem.AD_FOLDER) {
                    showRenameDialog(folder);
                    return;
                }

            }

            final Intent intent = ActivityIntents.createIntent(this, FavouritesActivity.class);
            putFolderExtras(intent, (FolderItem) selected);
            putSortCriteria(intent, sortCriteria);
            ActivityIntents.addReceiver(intent, new ResultReceiver(this, Integer.class));
            ActivityIntents.startActivity(this, intent);

        }

    }

    /**
     * True only when the store's destinations, the recent list and the ad list are all zero. For
     * example, 0 destinations and 0 recents with 1 ad gives false, and the root then shows only
     * the ad folder.
     */
    private boolean isListEmpty(DestinationStore destStore) {
        final int totalDestinations = destStore.size();
        final int recentDestinations = destStore.recentSize();
        final int ads = AdvertisementList.getInstance().ads.size();

        if (recentDestinations == 0 && ads == 0 && totalDestinations == 0) {
            return true;
        }
        else {
            return false;
        }
    }

    private void onSortSelected(AdapterView<?> arg0, View view, int position, long arg3) {
    
    	// Maps spinner position to criteria. Position 1 gives distance, and every other position
    	// gives name.
    	if (position != FavouritesSortCriteria.SORT_BY_DISTANCE)
    		sortCriteria = FavouritesSortCriteria.SORT_BY_NAME;
    	else 
    		sortCriteria = FavouritesSortCriteria.SORT_BY_DISTANCE;
    	
    	reloadList();
    	
    }

    /**
     * Rebuilds every row from the stores each time it is called. Inside a folder, it fills
     * currentContent from the folder's source. At root, it adds folder rows, then sets
     * currentContent to the ungrouped destinations. In both cases, each entry in currentContent
     * becomes a DestinationItem after the folder rows.
     */
    private void reloadList() {

        if (listView == null || listView.getAdapter() == null)
            return;

        final CompositeAdapter<AdapterItem> adapter =
            destinationAdapter;
        // Stale rows are cleared first, so nothing from a previous state survives, even on the
        // empty path below.
        adapter.clearItems();

        // Process the destinations found in the favourites list
        final DestinationStore destStore = Favourites.getStore();
        final int NumberOfDestinations = destStore.size();
        final int recents = destStore.recentSize();
        final int ads = AdvertisementList.getInstance().ads.size();

        // Restore current folder
        FolderItem folder = getFolderFromIntent();

        // If the list is empty - show the empty text instead of the list
        if (isListEmpty(destStore)) {

            // On this path, the adapter stays empty and currentContent keeps whatever value it had
            // before.
            final BottomBar bbar = (BottomBar)findViewById(R.id.bottom_bar);
            bbar.setVisibility(View.GONE);

            final TextView emptyText = (TextView) findViewById(R.id.empty_fav_text);
            emptyText.setGravity(Gravity.CENTER);
            emptyText.setVisibility(View.VISIBLE);

            bbar.invalidate();

            setTitle(R.string.FAVOURITES_TITLE);

        }
        else {

            if (folder != null) {

            	setTitle(folder.getTitle());

            	// Recent content gets state 5, which skips setZoom below and hides the sort menu
            	// item.
            	if (folder.folderType == FavouritesActivity.FolderItem.RECENT_FOLDER) {
                   currentContent = new Route2(5, destStore.recent);
                }
                else if (folder.folderType == FavouritesActivity.FolderItem.AD_FOLDER) {
                   currentContent = new Route2(11, AdvertisementList.getInstance().ads);
                }
                else {

                    // Collects the store's destinations whose group equals this folder's name. For
                    // example, a folder named "Work" gathers every destination whose group is
                    // "Work".
                    final Vector<Page> inThisFolder = new Vector<Page>();

                    for (int i = 0; i < NumberOfDestinations; i++) {

                        final Page dest = destStore.getDestination(i);

                        if (Util.nullSafeEquals(dest.group, folder == null ? null : folder.folderName)) {
                            inThisFolder.add(dest);
                        }

                    }

                    // The received folder gets state 6 and any other named folder gets state 4.
                    currentContent = new Route2(folder.folderType == FavouritesActivity.FolderItem.RECEIVED_FOLDER ? 6 : 4, inThisFolder);
                }

            }
            else {
                // At root level, add the recent and advertisement folders,
                // one folder per group and the destinations without a group.

                final Vector<AdapterItem> items = new Vector<AdapterItem>();
                final Vector<Page> favourites = new Vector<Page>();


                setTitle(R.string.FAVOURITES_TITLE);

                // Recent and ad folders are added only when non-empty, and always before the group
                // folders.
                if (recents > 0 && !foldersDisabled()) {
                    items.add(new FolderItem(FavouritesActivity.FolderItem.RECENT_FOLDER, recents));
                }

                if (ads > 0 && !foldersDisabled()) {
                    items.add(new FolderItem(FavouritesActivity.FolderItem.AD_FOLDER, ads));
                }

                for (int i = 0; i < NumberOfDestinations; i++) {

                	final Page dest = destStore.getDestination(i);
                	if (dest.group != null) {
                	    // FolderItem equality compares only folderName, so contains and indexOf
                	    // find the row already made for this group. A new group starts at count 1
                	    // from the constructor. For example, groups A, B, A give A with count 2
                	    // and B with count 1.
                	    final FolderItem folderItem = new FolderItem(dest.group);

                	    if (items.contains(folderItem))
                	        ((FolderItem)items.get(items.indexOf(folderItem))).itemCount++;
                	    else
                	        items.add(folderItem);

                	}
                	else {
                	    favourites.add(dest);
                	}

                }

                // Folder rows go in first, so they sit above the ungrouped destinations added
                // below.
                adapter.addVector(items);

                currentContent = new Route2(4, favourites);

            }

    		// The sort is applied to all content except recent-folder content.
    		if(currentContent.state != 5) {
				currentContent.setZoom(sortCriteria);
			}

			int number = currentContent.size();

			for (int i = 0; i < number; i++) {

				Page marker = currentContent.getMarker(i);
				adapter.addItem(new DestinationItem(marker));

			}

			// New items start unselected, so the current manage flag is copied onto them before
			// the adapter is notified.
			setManageMode(inManageMode);
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Returns from map to list. It does nothing if the list is already shown. Otherwise, it shows
	 * the previous switcher view, reloads the map controller, restores the header and bottom
	 * shadow, and clears inMapMode.
	 */
	public void onClickList(View v) {
		
		if(!inMapMode) return;

		viewSwitcher.showPrevious();
		
		if (mapController != null)
			mapController.reload();
		
		setHeaderVisible(true);
		findViewById(R.id.bottombarshadow).setVisibility(View.VISIBLE);
		inMapMode = false;
		listShown = true;
		setListActive(true);

	}

	/**
	 * Switches to the map. It does nothing if the map is already shown. For the recent folder, the
	 * map gets the rows in currentContent as locations. Everywhere else it gets only a note text
	 * of the folder name, which is null at root. Then the header and bottom shadow are hidden and
	 * inMapMode is set.
	 */
	public void onClickMap(View v) {

		if (inMapMode)
			return;

		Route2 content = this.currentContent;

		// Restore current folder
		final FolderItem folder = getFolderFromIntent();
		String currentFolder = folder == null ? null : folder.folderName;

		if (folder != null && folder.folderType == FavouritesActivity.FolderItem.RECENT_FOLDER) {
			mapController.setLocations(content);
		} else {
			mapController.setNoteText(currentFolder);
		}
		viewSwitcher.showNext();
		setHeaderVisible(false);
		findViewById(R.id.bottombarshadow).setVisibility(View.GONE);
		listShown = false;
		setListActive(false);
		inMapMode = true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (resultCode) {

			case 2:

			    // Result code 2 carries a message in the SaveDialogMessage extra, which is shown
			    // as a short toast.
			    String saveDialogMessage = data.getStringExtra("SaveDialogMessage");
			    Toast t = Toast.makeText(this, saveDialogMessage, Toast.LENGTH_SHORT);
			    t.show();
			    break;

		}

		// The list is reloaded for every result code, so the rows reflect the store after
		// returning from a child activity.
		reloadList();

	}

	private boolean foldersDisabled() {
		// Always false, so recent and ad folders appear whenever they have items.
		return false;
	}

	/**
	 * Copies the manage flag into each row's selected state, which bindViewHolder turns into a
	 * visible delete button. Recent and received folders stay unselected even in manage mode,
	 * while ad folders, user folders and destinations follow the flag.
	 */
	private void setManageMode(boolean manage) {

	    if (manage) {
	        inManageMode = true;
	    } else {
	        inManageMode = false;
	    }

	    for (int i = 0; i < destinationAdapter.getCount(); i++) {
	
	        AdapterItem item = destinationAdapter.getItem(i);
	        if (item instanceof FolderItem)
	        {
	            FolderItem folder = (FolderItem)item;
	            item.setSelected(folder.folderType != FavouritesActivity.FolderItem.RECENT_FOLDER && folder.folderType != FavouritesActivity.FolderItem.RECEIVED_FOLDER && inManageMode);
	        }
	        else {
	            item.setSelected(inManageMode);
	        }
	    }

	    destinationAdapter.notifyDataSetChanged();

	}

    /**
     * An inner class, so its rows read the activity's inManageMode and call confirmDelete. Type 0
     * is a plain named folder, and RECENT_FOLDER, RECEIVED_FOLDER and AD_FOLDER mark the special
     * folders.
     */
    public class FolderItem extends CompositeAdapter.AdapterItem {

    	public static final int RECENT_FOLDER = 3;
    	public static final int RECEIVED_FOLDER = 4;
    	public static final int AD_FOLDER = 5;
    	
        private boolean checked = false;
        public int folderType = 0;
        public String folderName = null;
        public int itemCount = 0;

        public FolderItem(int type, int items) {
            folderType = type;
            itemCount = items;
        }

        public FolderItem(String title) {
            folderName = title;
            itemCount = 1;

            if (title.equals("@@received")) {
            	folderType = RECEIVED_FOLDER;
            }
        }

        /**
         * Special folder types use fixed string resources; plain folders use folderName.
         */
        @Override
        public String getTitle() {

            switch (folderType) {

                case 1:
                    return Util.getString(661);

                case 2:
                    return Util.getString(662);

                case FavouritesActivity.FolderItem.RECENT_FOLDER:
                	return Util.getString(665);

                case FavouritesActivity.FolderItem.RECEIVED_FOLDER:
                    return Util.getString(663);

                case FavouritesActivity.FolderItem.AD_FOLDER:
                    return Util.getString(1035);

                default:
                    return folderName;

            }

        }

        /**
         * Recent and ad folders show their own count, with a separate string for exactly one item.
         * The received folder shows the unread count from Favourites when it is positive, and
         * otherwise falls through to the item count, as plain folders (type 0) do. Any other type
         * gives an empty subtitle. For example, a received folder with 0 unread and itemCount 2
         * formats resource 668 with "2".
         */
        @Override
        public String getSubtitle() {

            switch (folderType) {

	            case FavouritesActivity.FolderItem.RECENT_FOLDER:
	            	final int itemCount = this.itemCount;
	                if (itemCount == 1)
	                    return Util.getString(669);
	                return Util.formatResource(670, Integer.toString(itemCount));
	
	            case FavouritesActivity.FolderItem.RECEIVED_FOLDER:
	
	                final int unread = Favourites.getInstance().getCount();
	                if (unread == 1)
	                    return Util.getString(119);
	                else if (unread > 0)
	                    return Util.formatResource(120, Integer.toString(unread));
	
	                break;
	
	            case FavouritesActivity.FolderItem.AD_FOLDER:
	
	                final int aditems = this.itemCount;
	                if (aditems == 1)
	                    return Util.getString(1033);
	                return Util.formatResource(1034, Integer.toString(aditems));
	
	            case 0:
	                break;
	
	            default:
	                return "";
        	}

            // Plain folders and the received folder without unread items show the item count
            final int items = this.itemCount;
            if (items == 1)
                return Util.getString(667);
            return Util.formatResource(668, Integer.toString(items));
        }

        @Override
        public void loadImage(ImageView outIconView) {
            int resourceId = R.drawable.favourites_sic;
            // The drawable set first is immediately replaced by the bitmap for this folder type.
            outIconView.setImageResource(resourceId);
            outIconView.setImageBitmap(getIconBitmap(folderType));
        }

        /**
         * Mixes folderName into the hash alongside the superclass hash.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = super.hashCode();
            result = prime * result
                                + ((folderName == null) ? 0 : folderName.hashCode());
            return result;
        }

        /**
         * Equal when the classes match and the folderName values are equal, or both null. This is
         * what lets reloadList merge destinations of the same group into one row.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null)
                return false;
            if (this == obj)
                return true;
            if (getClass() != obj.getClass())
                return false;
            FolderItem other = (FolderItem)obj;
            if (folderName == null) {
                if (other.folderName != null)
                    return false;
            }
            else if (!folderName.equals(other.folderName))
                return false;
            return true;
        }
		@Override
		public boolean isSelected() {
			return checked;
		}
		@Override
		public void setSelected(boolean selected) {
			this.checked = selected;
			
		}
		@Override
		public void bindViewHolder(final ViewHolder holder) {
            
            // A selected row shows its delete buttons in place of the third text line.
            if (isSelected()) {
                holder.text3.setVisibility(View.GONE);
                holder.buttonLayout.setVisibility(View.VISIBLE);
            }
            else {
            	holder.text3.setVisibility(View.VISIBLE);
            	holder.buttonLayout.setVisibility(View.GONE);
            }

            holder.buttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
				public void onClick(View arg0) {
                    requestDelete();
                }
            });

            // The recent folder's row is fully opaque and not clickable outside manage mode. In
            // manage mode, it is dimmed to 0.4 and clickable. Alpha is only set on devices whose
            // DeviceInfo reports SDK 11 or later.
            if(!inManageMode && folderType == FolderItem.RECENT_FOLDER) {

                if (DeviceInfo.sdkAtLeast11)
                    holder.root.setAlpha(1.0f);

                holder.root.setClickable(false);
            } 
            
            if(inManageMode && folderType == FolderItem.RECENT_FOLDER){

                if (DeviceInfo.sdkAtLeast11)
                    holder.root.setAlpha(0.4f);

                holder.root.setClickable(true);
            }
		}
		private void requestDelete() {
			confirmDelete(this);
		}
		
		/**
		 * Decodes a new bitmap on every call from the resources behind the string table. The
		 * received folder uses its unread icon while Favourites reports unread items. Each bitmap
		 * is registered with BitmapDebugger under the tag "folder".
		 */
		public Bitmap getIconBitmap(int folderType) {
			Resources resources = ((ResourceStrings)Services.stringTable).getResources();
	        Bitmap bitmap = null;
	        switch (folderType) {
	        case FolderItem.RECENT_FOLDER:
	        	bitmap = BitmapFactory.decodeResource(resources, R.drawable.folder_search_ic);
	        	break;
	        case FolderItem.RECEIVED_FOLDER:
	        	boolean unreadMessages = Favourites.getInstance().getCount() > 0;
	        	bitmap = BitmapFactory.decodeResource(resources, unreadMessages ? R.drawable.folder_received_unread_ic : R.drawable.folder_received_ic);
	        	break;
	        default:
	        	bitmap = BitmapFactory.decodeResource(resources, R.drawable.folder_ic);
	        	break;
	        }
	        BitmapDebugger.registerBitmap(bitmap, "folder");
	        return bitmap;
		}
    }

    /**
     * Wraps one Page. The row's title, subtitle and detail come from the page's string form,
     * display name and distance text.
     */
    public class DestinationItem extends CompositeAdapter.AdapterItem {

        private Page   destination;
        private boolean checked = false;

        public DestinationItem(Page destination) {
            this.destination = destination;
        }

        public Page getDestination() {
            return destination;
        }

        @Override
        public String getTitle() {
            return destination.toString();
        }

        @Override
        public String getSubtitle() {
            return destination.getDisplayName();
        }

        @Override
        public String getDetail() {
            return destination.getDistanceText();
        }

        @Override
        public void loadImage(ImageView outIconView) {
            outIconView.setImageBitmap(ClientUtils.getMessageIcon(destination).getBitmap());
        }
		@Override
		public boolean isSelected() {
			return checked;
		}
		@Override
		public void setSelected(boolean selected) {
			this.checked = selected;
			
		}
		@Override
		public void bindViewHolder(final ViewHolder holder) {
            
            // Same delete-button toggle as FolderItem.bindViewHolder, driven by the selected state
            // that setManageMode sets.
            if (isSelected()) {
                holder.text3.setVisibility(View.GONE);
                holder.buttonLayout.setVisibility(View.VISIBLE);
            }
            else {
            	holder.text3.setVisibility(View.VISIBLE);
            	holder.buttonLayout.setVisibility(View.GONE);
            }

            holder.buttonLayout.setOnClickListener(new View.OnClickListener() {

                @Override
				public void onClick(View arg0) {
                    onDeleteClicked();
                }

            });

		}
        protected void onDeleteClicked() {
        	confirmDelete(this);
        }
    }

    /**
     * Hands the map centre across a configuration change; onResume reads it back in map mode. Any
     * Throwable yields null, for example when mapController was never created because onCreate
     * returned early, and onResume then restores no position.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        GeoPoint result;
        try {
            result = mapController.getEngine().getCenterLatLon();
        }
        catch (Throwable e) {
            Log.d("FavouritesAvtivity", "Bad state", e);
            result = null;
        }

        return result;

    }

}

/**
 * List of available sort criteria for the favourites list.
 */
class FavouritesSortCriteria {

    /**
     * These values double as the sort spinner's positions, so the order of the sort item strings
     * must stay name then distance.
     */
    public static final int SORT_BY_NAME     = 0;
    public static final int SORT_BY_DISTANCE = 1;

}
