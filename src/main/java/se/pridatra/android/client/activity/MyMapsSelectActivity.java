/*
 * Lists the map partitions held by a download helper as checkable rows, keeps a total of the
 * selected bytes against free storage, and gives the checked items back to the helper when the
 * user confirms. onCreate gets the helper from the retained non-configuration instance, then from
 * ObjectRegistry by the Intent's "hybridHelper" id, and creates one only if both give null. The
 * activity registers as the helper's listener and returns the helper from
 * onRetainCustomNonConfigurationInstance, so the helper outlives a rotation. The helper callbacks
 * post their UI work through runOnUiThread. Each checkbox toggle moves its DownloadItem between
 * running and queued and recomputes the status text and button state.
 */
package se.pridatra.android.client.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;

import java.util.Vector;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.download.HybridMapDownloadHelper;
import se.pridatra.android.client.download.HybridMapDownloadHelper.HybridDownloadListener;
import se.pridatra.android.client.loader.FilePersistence;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.CompositeAdapter.AdapterItem;
import se.pridatra.android.client.util.CompositeAdapter.ViewHolder;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.model.DownloadItem;
import se.pridatra.request.Request;
import se.pridatra.support.Services;
import se.pridatra.util.Util;

/**
 * Screen to select individual maps for download.
 */
public class MyMapsSelectActivity extends BaseActivity implements HybridDownloadListener {

    /**
     * Holds one MapItem per unfinished partition; selectedSize and getSelectedMaps both scan it by
     * index.
     */
    private CompositeAdapter<MapItem> mapAdapter;
    private ListView listView;
    private Button downloadButton;

    /**
     * Helper that fetches the map partitions and downloads the selected ones
     */
    private HybridMapDownloadHelper hybridHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When checkReady fails, the method returns before any layout or helper is set, so every
        // field below stays null.
        if (!checkReady()) {
            return;
        }

        setContentView(R.layout.activity_my_maps_select);
        listView = (ListView) findViewById(android.R.id.list);
        downloadButton = (Button) findViewById(R.id.button1);

        mapAdapter = new CompositeAdapter<>(this, R.layout.composite_list_item_two_row_with_checkbox);
        listView.setAdapter(mapAdapter);

        setTitle(getString(R.string.HYBRID_SELECT_MAP_TITLE));

        // Reuse the helper retained across a configuration change
        hybridHelper = (HybridMapDownloadHelper) getLastCustomNonConfigurationInstance();

        if (hybridHelper == null) {
            // Otherwise take the helper registered under the id passed in the Intent:
            hybridHelper = (HybridMapDownloadHelper) ObjectRegistry.unregister(getIntent().getIntExtra("hybridHelper", 0));
            if (hybridHelper == null) {
                // none was passed, create a new one:
                hybridHelper = new HybridMapDownloadHelper();
            }
        }
        // The listener is set before the three-way check below, so a replayed or later
        // onPartitions reaches this instance; onClickDownloadMaps clears it again.
        hybridHelper.setListener(this);

        // No list yet: a progress dialog is tied to the helper's current task and the rows are
        // left to onPartitions. A list flag with null partitions triggers refreshLocalPartitions.
        // Otherwise the stored list is replayed at once.
        if (!hybridHelper.hasPartitions()) {
            // No list has yet been retrieved, show progress while the current task runs.
            showProgress(null, getString(R.string.HYBRID_GET_MAP_LIST), hybridHelper.getCurrentTask());
        } else if (hybridHelper.getPartitions() == null) {
            hybridHelper.refreshLocalPartitions();
        } else {
            // the list has already been retrieved, act as we got it right now:
            onPartitions(hybridHelper.getPartitions());
        }

        // When onPartitions was replayed above, runOnUiThread on the UI thread ran its Runnable at
        // once, so the rows already exist here; otherwise the adapter is empty, the total is 0 and
        // the button starts disabled.
        updateSizeLabels();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!restarting) {
            if (checkReady()) {
                return;
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The next instance's onCreate gets this object from
        // getLastCustomNonConfigurationInstance, so partitions and current task carry over a
        // configuration change.
        return hybridHelper;
    }

    /* ------------------------------------------------------------------------------------------ */
    /* user IO                                                                                    */
    /* ------------------------------------------------------------------------------------------ */

    public void onClickDownloadMaps(View button) {
        // The listener is cleared before the selection is handed over, so the helper has no
        // reference back into the finishing activity.
        if (canDownloadSelected()) {
            // detach from the helper before handing over the selection:
            hybridHelper.setListener((HybridDownloadListener) null);
            hybridHelper.setRequestedPartitions(getSelectedMaps());
            finish();
        } else {
            Dialog d = createDialog(null, Util.getString(902), R.string.BUTTON_OK);
            d.show();
        }
    }

    private boolean canDownloadSelected() {

        long sum = selectedSize();
        long freeSpace = freeSpace();
        // Strict less-than refuses a selection that exactly fills the card: 100 MB free with 60 MB
        // and 40 MB checked gives 100 < 100, which is false, so the dialog is shown.
        return sum < freeSpace;
    }

    /**
     * Adds getCurrentBytes of every checked row; an empty adapter or no checked row gives 0.
     */
    private long selectedSize() {
        int count = mapAdapter.getCount();
        long sum = 0;
        for (int i = 0; i < count; i++) {
            if (mapAdapter.getItem(i).isChecked()) {
                sum += mapAdapter.getItem(i).item.getCurrentBytes();
            }
        }
        return sum;
    }

    private long freeSpace() {
        FilePersistence filePersistence = (FilePersistence) Services.fileStore;
        return filePersistence.getFreeSpace();
    }

    private void updateSizeLabels() {
    	long freeSpace = freeSpace();
        long sumSize = selectedSize();
        
        // The button is enabled only for a positive total, so an empty selection cannot be
        // submitted.
        boolean enableButton = sumSize > 0 ? true : false;
		this.downloadButton.setEnabled(enableButton);
		this.downloadButton.setClickable(enableButton);

        // Both values are cut to whole KB before subtracting: 5,000,000 bytes free is 4882 KB, a
        // 6,000,000 byte selection is 5859 KB, and the difference -977 is clamped to 0 below.
        int freeSpaceKB = (int)(freeSpace / 1024);
        int sumSizeKB = (int)(sumSize / 1024);
        int remainingSpace = (freeSpaceKB - sumSizeKB);
        if (remainingSpace < 0) {
        	remainingSpace = 0;
        }
        
        String usedSizeText = ClientUtils.formatSize(this, sumSizeKB);
        String remainingSpaceText = ClientUtils.formatSize(this, remainingSpace);
  
        setStatusText(getString(R.string.HYBRID_TOTAL) + ": "+usedSizeText + " "+getString(R.string.HYBRID_FREE) +": "+remainingSpaceText);
        
    }

    /**
     * Returns the DownloadItems of checked rows in adapter order, or an empty Vector when nothing
     * is checked.
     */
    private Vector<DownloadItem> getSelectedMaps() {
        Vector<DownloadItem> result = new Vector<DownloadItem>();
        int count = mapAdapter.getCount();
        for (int i = 0; i < count; i++) {
            if (mapAdapter.getItem(i).isChecked()) {
                result.add(mapAdapter.getItem(i).item);
            }
        }
        return result;
    }

    /* ------------------------------------------------------------------------------------------ */
    /* hybrid download listener callbacks                                                         */
    /* ------------------------------------------------------------------------------------------ */

    @Override
    public void onTaskEvent(final Request request, final int eventType, final byte responseCode, final Object responseData) {
        super.onByteEvent(request, eventType, responseCode, responseData);
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onPartitions(final DownloadItem[] partitions) {
        // Sizes are recalculated before the rows are built, because each MapItem reads
        // getCurrentBytes in its constructor to make its size label.
        hybridHelper.recalculateSizes(true);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                // Clearing first keeps a repeated or replayed list from adding duplicate rows;
                // null partitions leave the list empty.
                mapAdapter.clearItems();
                if (partitions != null) {
	                for (int i = 0; i < partitions.length; i++) {
	                    // Skip maps that are already finished
	                    if (!partitions[i].isFinished()) {
	                        MapItem mapItem = new MapItem(partitions[i]);
	                        mapAdapter.addItem(mapItem);
	                        // A running item starts checked, so its bytes count in the selected
	                        // total.
	                        if (mapItem.item.isRunning()) {
	                            // if the download is already running, check the corresponding checkbox:
	                            mapItem.checked = true;
	                        }
	                    }
	                }
                }
                mapAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onProgress(DownloadItem item, long bytesDownloaded, long totalBytesNeeded) {
        // progress is not shown on this screen
    }

    @Override
    public void onFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        });
    }

    @Override
    public void onError(final int err, final Exception e, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // error codes reported by the download helper
                switch (err) {
                // Codes 10 and 15 show the helper's msg, 11 shows the exception message, and 12
                // and 13 show fixed text; any other code shows nothing.
                case 10:
                    showError(getString(R.string.HYBRID_FAILED), msg);
                    break;
                case 11:
                    showError(getString(R.string.HYBRID_DOWNLOAD_FAILED), e != null ? e.getMessage() : null);
                    break;
                case 12:
                    showError(getString(R.string.HYBRID_SPACE_TOO_SMALL), null);
                    break;
                case 13:
                    showError(getString(R.string.HYBRID_MEMORYCARD_NOT_AVAILABLE), null);
                    break;
                case 15:
                    showError(getString(R.string.HYBRID_DOWNLOAD_FAILED), msg);
                    break;
                }
            }
        });
    }

    /**
     * One list row wrapping a DownloadItem; it keeps its own checked flag because list row views
     * are recycled, and bindViewHolder applies that flag each time the row is bound.
     */
    private class MapItem extends AdapterItem {

        private DownloadItem item;
        private boolean checked;
        private String sizeText;
        private OnCheckedChangeListener checkListener;

        public MapItem(DownloadItem item) {
            this.item = item;
            long size = item.getCurrentBytes();
            // The size label is set only for state 1 or higher and a known size; otherwise
            // sizeText stays null and the second text line is blank.
            if (item.getState() >= 1 && size != -1) {
                sizeText = ClientUtils.formatSizeAuto(MyMapsSelectActivity.this, size);
            }

            checkListener = new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle stores the flag, switches the item between running and queued,
                    // and refreshes the total and button.
                    checked = isChecked;
                    if (isChecked) {
                        item.setRunning();
                    } else {
                        item.setQueued();
                    }
                    updateSizeLabels();
                }
            };
        }

        @Override
        public void bindViewHolder(ViewHolder viewHolder) {
            viewHolder.text1.setText(item.getName());
            viewHolder.text2.setText(sizeText);
            // The listener is attached before setChecked, so a recycled checkbox whose state
            // changes fires this row's listener, not the previous row's. Reversing the order would
            // change the earlier row's item instead.
            viewHolder.checkBox.setOnCheckedChangeListener(checkListener);
            viewHolder.checkBox.setChecked(checked);
        }

        public boolean isChecked() {
            return checked;
        }

    }
}
