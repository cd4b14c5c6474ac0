/*
 * Lists the user's downloaded map partitions and drives a HybridMapDownloadHelper that lists,
 * downloads, updates and deletes them. onCreate builds the list and reuses a helper kept from a
 * previous instance. onResume registers this activity as the helper's listener and asks it for
 * partitions. The helper's callbacks (onPartitions, onStarted, onProgress, onFinished, onError)
 * rebuild the list or drive a progress dialog on the UI thread. Managed mode, toggled from the
 * menu, swaps the row layout, drops the action rows and adds delete buttons. The flags and the
 * progress message survive recreation through the saved-instance bundle.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.download.HybridMapDownloadHelper;
import se.pridatra.android.client.download.HybridMapDownloadHelper.HybridDownloadListener;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.CompositeAdapter.AdapterItem;
import se.pridatra.android.client.util.CompositeAdapter.ViewHolder;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.android.hybrid.HybridSettings;
import se.pridatra.model.DownloadItem;
import se.pridatra.request.Request;
import se.pridatra.support.Services;
import se.pridatra.util.Util;

/**
 * Hybrid settings activity
 */
public class MyMapsActivity extends BaseActivity implements HybridDownloadListener
{
	/**
	 * Set once the user accepts the second download confirmation or chooses to use the maps on
	 * back. While it is true, confirmDownloadMaps skips that extra prompt.
	 */
	private boolean verified3G;
	/**
	 * Set by onPartitions when a rebuild grows a list that was already non-empty. On back, it
	 * triggers the question whether to enable hybrid maps.
	 */
	private boolean hasDownloadedMaps;
	/**
	 * While true, rows use the layout with a delete button and the download and update-all rows
	 * are omitted. The options menu is also suppressed, and back or a tap on the list leaves the
	 * mode.
	 */
	private boolean isInManagedMode;
	
	/**
	 * Handed back through onRetainCustomNonConfigurationInstance so a running download carries
	 * over to the next instance. onDestroy releases it only when it is idle.
	 */
	private HybridMapDownloadHelper mapManager;
	private ListView listView;
	/**
	 * Inflated once in setupAdapter. onPartitions attaches it only while no finished partition is
	 * listed.
	 */
	private View footerView;
	private CompositeAdapter<AdapterItem> adapter; 
	
	/**
	 * Last progress message, used as the starting text when showDownloadProgress builds a new
	 * dialog. It is cleared whenever progress is hidden.
	 */
	private String progressText = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// When checkReady fails, the layout and listeners are not set up. onResume checks it again
		// before touching mapManager.
		if (!checkReady()) 
		{
			return;
		}

		setContentView(R.layout.activity_my_maps);
		listView = (ListView)findViewById(android.R.id.list);
		TextView text2 = (TextView)findViewById(android.support.v4.R.id.text2);
		text2.setText("Copyright \u00a9 Prirotor by Mivalor");

		// Restores the values written under the same keys by onSaveInstanceState.
		if (savedInstanceState != null)
		{
			hasDownloadedMaps = savedInstanceState.getBoolean("hasDownloadedMaps");
			verified3G = savedInstanceState.getBoolean("verified3G");
			isInManagedMode = savedInstanceState.getBoolean("isInManagedMode");
			progressText = savedInstanceState.getString("progressText");
		}

		// Check if we have un finished async task, if then work with that instead
		mapManager = (HybridMapDownloadHelper)getLastCustomNonConfigurationInstance();
		// Null on a fresh start; otherwise this is the helper kept from the previous instance,
		// which may be mid-download.
		if (mapManager == null)
		{
			mapManager = new HybridMapDownloadHelper();
		}
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, final View view, int position, final long id)
			{
				// The Download maps row opens the selection screen only when no newer map version
				// is pending. Otherwise the user is first asked to update.
				if (parent.getItemAtPosition(position) instanceof DownloadMapsItem)
				{
					if (!mapManager.hasNewVersion())
					{
						// The Intent carries only the int handle returned by
						// ObjectRegistry.register, not the helper itself.
						final int hybridHelper = ObjectRegistry.register(mapManager);
						
						Intent intent = ActivityIntents.createIntent(MyMapsActivity.this, MyMapsSelectActivity.class);
						intent.putExtra("hybridHelper", hybridHelper);
						ActivityIntents.startActivity(MyMapsActivity.this, intent);
					}
					else
					{
						showMustUpdateFirst();
					}
				}
				else if (parent.getItemAtPosition(position) instanceof UpdateAllItem)
				{
					confirmDownloadMaps();
				}
			}
		});
		
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) 
			{
				AdapterContextMenuInfo contextMenuInfo;
				try 
				{
					// If the cast fails, it is logged and no menu is built.
					contextMenuInfo = (AdapterContextMenuInfo) menuInfo;
				} 
				catch (ClassCastException e) 
				{
					Services.logger.log("Bad menuInfo", e);
			          return;
			        }
				
				AdapterItem item = (AdapterItem)listView.getItemAtPosition(contextMenuInfo.position);
				// Only map rows get a context menu. Its single delete entry uses id 0, which
				// onContextItemSelected matches.
				if (item instanceof MapItem)
				{
					menu.setHeaderTitle(item.toString());
					final int menuItemIndex = 0;
					menu.add(0, menuItemIndex, 0, getString(R.string.BUTTON_DELETE));
				}
			}
		});
		
		// Back button in managed mode
		listView.setOnTouchListener(new View.OnTouchListener() 
		{
			public boolean onTouch(View view, MotionEvent event) 
			{
				// In managed mode, lifting a finger on the list returns to normal mode and
				// consumes that event.
				if (isInManagedMode)
				{
					switch (event.getAction())
					{
						case MotionEvent.ACTION_UP :
							toggleManagedMode();
							return true;
					}
				}
				return false;
			}
		});

		// Must run before onResume, which clears this adapter when storage is not ready.
		setupAdapter();

		setTitle(getString(R.string.HYBRID_SETTINGS_TITLE));

		// This loading dialog stays up until onPartitions, or the unready-storage branch of
		// onResume, hides it.
		showProgress((String) null, getString(R.string.GENERAL_LOADING), (Request) null);
	}
	
	/**
	 * Hide the progress dialog while paused
	 */
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		// With the text cleared, a dialog reopened on resume starts without a message until the
		// next onProgress.
		progressText = null;
		hideProgress();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// When restarting is set or checkReady fails, no listener is registered and no partitions
		// are requested.
		if (restarting || !checkReady()) 
		{
			return;
		}
		
		// Set on every resume so the helper's callbacks reach the current instance, including one
		// recreated around a retained helper.
		mapManager.setListener(this);
		
		if (mapManager.isStorageReady())
		{
			// During an active download, cached partitions are shown directly and a refresh is
			// requested only when none are cached.
			if (mapManager.isActive())
			{
				if (mapManager.getPartitions() == null)
				{
					mapManager.refreshLocalPartitions();
				}
				else
				{
					onPartitions(mapManager.getPartitions());
				}
			}
			else
			{
				// When idle, the local list is always refreshed; the resulting list is handled by
				// onPartitions.
				mapManager.refreshLocalPartitions();
			
				if (mapManager.getPartitions() == null)
				{
					// The return value of getCurrentTask is not used here.
					mapManager.getCurrentTask();
				}
			}
		}
		else
		{
			// Without storage, the list is emptied and the storage label is shown. The loading
			// dialog is hidden here because no partition request is made on this path.
			adapter.clearItems();
			adapter.notifyDataSetChanged();
			
			TextView storageStatusLabel = (TextView)findViewById(R.id.text1);
			if (storageStatusLabel != null)
			{
				storageStatusLabel.setVisibility(View.VISIBLE);
			}
			
			hideProgress();
		}
		
		// Reopens the download dialog if a download is still running, for example after onPause
		// hid it.
		showDownloadProgress();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// An active helper is left unreleased because onRetainCustomNonConfigurationInstance
		// passes it to the next instance.
		if (mapManager != null && !mapManager.isActive())
		{
			mapManager.release();
			mapManager = null;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The keys must match those read in onCreate.
		outState.putBoolean("hasDownloadedMaps", hasDownloadedMaps);
		outState.putBoolean("verified3G", verified3G);
		outState.putBoolean("isInManagedMode", isInManagedMode);
		outState.putString("progressText", progressText);
	}

	/**
	 * Automatically called to retain any non config data. This may be called just before the current 
	 * instance is destroyed (but for which getLastNonConfigurationInstance was also just called)
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() 
	{
		// The next instance receives this object from getLastCustomNonConfigurationInstance in
		// onCreate.
		return mapManager;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mymaps, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Handle menu visibility options
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// No menu options in managed mode
		if (isInManagedMode)
		{
			// Returning false keeps the menu from being shown at all.
			return false;
		}
		MenuItem updateAllItem = menu.findItem(R.id.menu_item_updateall);
		MenuItem manageItem = menu.findItem(R.id.menu_item_manage);
		
		// Update all appears only while a newer map version is pending.
		if (mapManager != null && mapManager.hasNewVersion())
		{
			updateAllItem.setVisible(true);
		}
		else
		{
			updateAllItem.setVisible(false);
		}
				
		// Manage appears only when at least one MapItem is listed. The empty MapItem serves purely
		// as a class sample for the comparison.
		if (adapter != null && adapter.containsItemOfSameClass(new MapItem()))
		{
			manageItem.setVisible(true);
		}
		else
		{
			manageItem.setVisible(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The user has selected a item in the menu. Handle this
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.menu_item_updateall :
				// If this is not possible, disabled it in prepareMenu instead ?
				confirmDownloadMaps();
				return true;
			case R.id.menu_item_manage :
				toggleManagedMode();
				return true;
			default :
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterContextMenuInfo contextMenuInfo;
		try 
		{
			contextMenuInfo = (AdapterContextMenuInfo) item.getMenuInfo();
		} 
		catch (ClassCastException e) 
		{
			Services.logger.log("Bad menuInfo", e);
	          return false;
	    }
		int menuItemIndex = item.getItemId();

		// Id 0 is the delete entry added by the context-menu listener. Any other id, or a row that
		// is not a map, is left unhandled.
		if (menuItemIndex == 0)
		{
			AdapterItem contextItem = (AdapterItem)listView.getItemAtPosition(contextMenuInfo.position);
			if (contextItem instanceof MapItem)
			{
				MapItem mapItem = (MapItem)contextItem;
				mapManager.deletePartition(mapItem.getMap());
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Trap back button
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// In managed mode, back only leaves that mode and does not close the activity.
			if (isInManagedMode)
			{
				toggleManagedMode();
				return true;				
			}
			
			// After maps were downloaded while hybrid is disabled, back asks whether to use them.
			// Later just finishes; the other button enables and saves the setting, then finishes.
			// The dialog is not cancelable, so one of the two must be chosen.
			if (hasDownloadedMaps && !HybridSettings.isEnabled())
			{
				AlertDialog dialog = createDialog(null, getString(R.string.HYBRID_ACTIVATE_MY_MAPS_QUESTION), 
						R.string.BUTTON_LATER, new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int which) 
					{
						finish();
					}
				}, R.string.HYBRID_USE_MY_MAPS, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						verified3G = true;
						HybridSettings.setEnabled(true);

						HybridSettings.save();
						
						finish();
					}
				});
				dialog.setCancelable(false);
				dialog.show();
				
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	// ---------------------------------------------
	// Hybrid listener methods
	// ---------------------------------------------
	
	/*
	 * Forward task events to the base activity
	 */
	@Override
	public void onTaskEvent(Request task, int eventCode, byte taskCode, Object data)
	{
		// Relays the helper's task events unchanged into BaseActivity's onByteEvent.
		super.onByteEvent(task, eventCode, taskCode, data);
	}


	/**
	 * Show content of downloaded maps
	 * @param parts Local downloaded maps
	 */
	@Override
	public void onPartitions(final DownloadItem[] parts)
	{
		// The dialog is hidden and sizes recalculated right away, while the list rebuild is posted
		// to the UI thread.
		progressText = null;
		hideProgress();
		
		mapManager.recalculateSizes(false);
		
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				showUpdateStatus();

				// The row count before clearing lets growth be detected. For example, a list
				// holding only the Download maps row (1) that now gets one finished map plus
				// Download maps (2) sets hasDownloadedMaps. The first fill from 0 rows never sets
				// it.
				int itemCount = adapter.getCount();
				adapter.clearItems();
				boolean finishedItems = false;
				if (parts != null)
				{
					for (int partIndex = 0; partIndex < parts.length; partIndex++)
					{
						// Only finished partitions become rows; unfinished ones are skipped.
						if (parts[partIndex].isFinished())
						{
							finishedItems = true;
							
							adapter.addItem(new MapItem(parts[partIndex]));
						}
					}
				}

				// The footer shows only when no finished map exists. setAdapter is called again
				// because older platforms honour footers only when they are added before the
				// adapter is set.
				if (!finishedItems && listView.getFooterViewsCount() < 1)
				{
					listView.addFooterView(footerView);
					listView.setAdapter(adapter);
				}
				else if (finishedItems && listView.getFooterViewsCount() > 0)
				{
					listView.removeFooterView(footerView);
				}					
				
				if (!isInManagedMode)
				{
					adapter.addItem(new DownloadMapsItem());
					
					// Update all needs a pending newer version and at least one partition,
					// finished or not.
					if (mapManager != null && mapManager.hasNewVersion() && parts != null && parts.length > 0)
					{
						adapter.addItem(new UpdateAllItem());
					}
							
					// Ask if user wants to activate downloaded maps
					if (itemCount > 0 && !hasDownloadedMaps && adapter.getCount() > itemCount)
					{
						hasDownloadedMaps = true;
					}
				}
				
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onStarted()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Opens the download dialog if the helper reports itself active.
				showDownloadProgress();
			}
		});
	}

	@Override
	public void onFinished()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				progressText = null;
				hideProgress();
				
				// The return value of getCurrentTask is not used. The dialog is then shown again
				// only if another download keeps the helper active.
				mapManager.getCurrentTask();
				showDownloadProgress();
			}
		});
	}

	@Override
	public void onProgress(final DownloadItem part, final long downloaded, final long size)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Only an already showing dialog is updated, with the part name over "downloaded /
				// total" sizes. The text is kept in progressText so a rebuilt dialog can start
				// with it.
				if (progressDialog != null)
				{
					synchronized (progressDialog)
					{
						if (progressDialog != null && progressDialog.isShowing())
						{
							progressText = part.getName() + "\n" + ClientUtils.formatSizeAuto(MyMapsActivity.this, downloaded) + " / " + ClientUtils.formatSizeAuto(MyMapsActivity.this, size);
							progressDialog.setMessage(progressText);
						}
					}
				}
			}
		});
	}

	@Override
	public void onError(final int errorType, final Exception exception, final String file)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Each error code selects a message. Codes 10, 14 and 15 add the file name, 11
				// adds the exception message, and unknown codes are ignored.
				switch (errorType)
				{
					case 10 :
						showError(getString(R.string.HYBRID_FAILED), file);
						break;
					case 11 :
						showError(getString(R.string.HYBRID_DOWNLOAD_FAILED), exception != null ? exception.getMessage() : null);
						break;
					case 12 :
						showError(getString(R.string.HYBRID_SPACE_TOO_SMALL), null);
						break;
					case 13 :
						showError(getString(R.string.HYBRID_MEMORYCARD_NOT_AVAILABLE), null);
						break;
					case 14 :
						showError(getString(R.string.HYBRID_FAILED), file);
						break;
					case 15 :
						showError(getString(R.string.HYBRID_DOWNLOAD_FAILED), file != null ? file : null);
						break;
					default :
						// Ignore
						break;
				}
			}
		});
	}

	/**
	 * Show the download dialog if the download task is active and no dialog is showing
	 */
	private void showDownloadProgress()
	{
		// Does nothing when idle, or when a dialog is already showing, so an existing dialog keeps
		// its message.
		if (mapManager.isActive())
		{
			// Note that on showDownload does not update an existing dialog
			if (progressDialog == null || !progressDialog.isShowing())
			{
				progressDialog = createProgressDialog(getString(R.string.HYBRID_DOWNLOAD_TITLE), progressText);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(true);
				
				// Both the back key (cancel) and the Cancel button lead to the same confirmation,
				// so a download is never stopped by a single touch.
				progressDialog.setOnCancelListener(new OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						confirmCancelDownload();
					}
				});
				
				progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.BUTTON_CANCEL), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						confirmCancelDownload();
					}
				});

				// Keeps the screen on while the download dialog is up; this method does not clear
				// the flag.
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				progressDialog.show();
			}
		}
	}
	
	/**
	 * Show a cancel confirm dialog. This is triggered by both the back button and the cancel
	 * button. If no cancel requested cancel the cancel dialog and resume download dialog
	 */
	protected void confirmCancelDownload()
	{
		AlertDialog dialog = createDialog(null, 
				getString(R.string.HYBRID_CANCEL_DOWNLOAD_QUESTION), 
				R.string.BUTTON_NO, new DialogInterface.OnClickListener() 
		{
			// Handle No click. Resume the download dialog if the download is still active
			public void onClick(DialogInterface dialog, int which) 
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						// No shows the download dialog again only while the helper is still
						// active.
						if (mapManager.isActive())
						{
							progressDialog.show();
						}
					}
				});	
			}
		}, R.string.BUTTON_YES, new DialogInterface.OnClickListener() 
		{
			// Handle Yes click
			public void onClick(DialogInterface dialog, int which) 
			{
				// Yes asks the helper to stop; the dialog is not touched here.
				mapManager.cancelDownload();
			}
		});
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Ask user if download should start
	 */
	private void confirmDownloadMaps()
	{
		if (mapManager.hasNewVersion())
		{
			AlertDialog dialog = createDialog(null, getString(R.string.HYBRID_NEW_MAP_DATA_WILL_NOW_BE_DOWNLOADED_WOULD_YOU_LIKE_TO_PROCEED_QUESTION),
					R.string.BUTTON_YES, new DialogInterface.OnClickListener()
			{
			
				public void onClick(DialogInterface dialog, int which)
				{
					// When the network status equals 2 and verified3G is still false, a second
					// confirmation is shown first. Its No button dismisses it without starting the
					// update.
					if (Services.network.getStatus() == 2 
							&& !verified3G)
					{
						AlertDialog confirmDialog = createDialog(null, getString(R.string.HYBRID_PROCEED_3G_DOWNLOAD_QUESTION),
								R.string.BUTTON_NO, null, R.string.BUTTON_YES, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which) 
							{
								verified3G = true;
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										mapManager.startUpdate();
									}
								});
							}
						});
						
						confirmDialog.setCancelable(false);
						confirmDialog.show();
					}
					else
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								mapManager.startUpdate();
							}
						});
					}
				}
			}, R.string.BUTTON_NO, null);
			
			dialog.setCancelable(false);
			dialog.show();
		}
		else
		{
			// Without a newer version, only an information dialog is shown and nothing starts.
			createIconDialog(getString(R.string.HYBRID_NO_UPDATED_MAPS_AVAILABLE), null, android.R.drawable.ic_dialog_info, R.string.BUTTON_OK, null).show();
		}
	}
	
	/**
	 * Show dialog if user presses update without having updated all maps first
	 */
	protected void showMustUpdateFirst()
	{
		createDialog(null, getString(R.string.HYBRID_NEW_MAP_VERSION_AVAILABLE_EXISTING_MAPS_MUST_BE_UPDATED_BEFORE_DOWNLOADING_NEW_MAPS), 
			R.string.BUTTON_CANCEL, null, 
			R.string.BUTTON_OK, new DialogInterface.OnClickListener()
		{	
			public void onClick(DialogInterface arg0, int arg1)
			{
				// OK continues into the normal download confirmation.
				confirmDownloadMaps();
			}
		}).show();		
	}
	
	/**
	 * Show or hide update section and set correct status
	 */
	private void showUpdateStatus()
	{
		// A missing helper is treated as updates being available. Otherwise a non-empty extra path
		// is shown after the updated text, and the status is cleared when it is empty.
		if (mapManager == null || mapManager.hasNewVersion())
		{
			setStatusText(getString(R.string.HYBRID_UPDATES_AVAILABLE));
		}
		else
		{
			if (HybridSettings.getExtraPath() != null && !HybridSettings.getExtraPath().equals(""))
			{
				setStatusText(getString(R.string.HYBRID_UPDATED) + " " + HybridSettings.getExtraPath());
			}
			else
			{
				setStatusText((CharSequence)null);
			}
		}
	}
	
	
	/**
	 * Setup list adapter and select layout used
	 */
	private void setupAdapter()
	{
		if (footerView == null)
		{
			footerView = getLayoutInflater().inflate(R.layout.composite_list_footer_text, listView, false);
		}
		// A new adapter is built on each call because the row layout is fixed when the adapter is
		// constructed. The rows are refilled by onPartitions.
		if (isInManagedMode)
		{
			adapter = new CompositeAdapter<AdapterItem>(this, R.layout.composite_list_item_two_row_with_delete);
			listView.setAdapter(adapter);
		}
		else
		{
			adapter = new CompositeAdapter<AdapterItem>(this, R.layout.composite_list_item_find_public_transport_activity);
			listView.setAdapter(adapter);
		}		
	}
	
	/**
	 * Change view from managed to normal
	 */
	private void toggleManagedMode()
	{
		isInManagedMode = !isInManagedMode;
		setupAdapter();
		// The refresh leads to onPartitions, which rebuilds the rows for the new mode.
		mapManager.refreshLocalPartitions();
	}
	
	// -------------------------------------------------
	// OTHER
	// -------------------------------------------------

	
	/**
	 * UpdateAll menu item (only shown if there are new map versions)
	 */
	private class UpdateAllItem extends AdapterItem
	{		
		@Override
		public void bindViewHolder(ViewHolder viewHolder)
		{
			viewHolder.text1.setText(getString(R.string.HYBRID_UPDATE_ALL));
			viewHolder.arrowImage.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * DownloadMaps menu item. (only opens map selection if there are no maps needing to be updated)
	 */
	private class DownloadMapsItem extends AdapterItem
	{
		@Override
		public void bindViewHolder(ViewHolder viewHolder)
		{
			viewHolder.text1.setText(getString(R.string.HYBRID_DOWNLOAD_MAPS));
			viewHolder.arrowImage.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Map list item container (selectable if we are not in edit mode)
	 */
	private class MapItem extends AdapterItem
	{
		private String sizeText;
		private DownloadItem map;
		
		/**
		 * Leaves map null, so this instance may only serve class comparison; binding it or calling
		 * toString needs a map.
		 */
		public MapItem()
		{
			// Used for class comparison in the adapter
		}
		
		public MapItem(DownloadItem map)
		{
			this.map = map;
			
			long mapSize = map.getTotalSize();
			// The size text is set only when state is at least 1 and the size is not -1. Otherwise
			// it stays null and the second line shows empty.
			if (map.getState() >= 1 && mapSize != -1)
			{
				sizeText = ClientUtils.formatSizeAuto(MyMapsActivity.this, mapSize);
			}
		}
		
		public DownloadItem getMap()
		{
			return map;
		}

		@Override
		public void bindViewHolder(ViewHolder viewHolder)
		{
			viewHolder.text1.setText(map.getName());
			viewHolder.text2.setText(sizeText);
			
			// Manage mode, show a delete button
			if (isInManagedMode)
			{
				// The delete button asks for confirmation with a message formatted around the map
				// name. Yes deletes the partition through the helper.
				if (viewHolder.image1 != null)
				{
					viewHolder.image1.setVisibility(View.GONE);
				}
				if (viewHolder.buttonLayout != null)
				{
					viewHolder.buttonLayout.setVisibility(View.VISIBLE);
					viewHolder.buttonLayout.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View view)
						{
							createDialog(null,
									Util.formatResource(909, MapItem.this.toString()),
									R.string.BUTTON_NO, null,
									R.string.BUTTON_YES, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									mapManager.deletePartition(map);
								}
							}).show();
						}
					});
				}
			}
			else
			{
				// Default mode. Hide the arrow
				viewHolder.arrowImage.setVisibility(View.GONE);
			}
		}

		@Override
		public boolean isSelectable()
		{
			// Map rows cannot be selected in managed mode.
			return !isInManagedMode;
		}
		
		/**
		 * Used in edit mode
		 */
		@Override
		public String toString()
		{
			// Used as the context-menu header and in the delete confirmation text.
			return map.getName();
		}
	}
}
