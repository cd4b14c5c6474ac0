/*
 * Lists the map reports stored on the device and lets the user delete one, send one, or submit
 * every report that has a comment, while a panel shows the account state. onCreate builds the
 * views and adapter and starts a user-info request behind a progress dialog; onResume either opens
 * the data source asynchronously, which leads to onError, or shows its reports at once. Request
 * replies arrive in onEvent, which posts all view changes through runOnUiThread. The fields
 * osmUserName, panelShown and isPortrait are written by these callbacks and together decide when
 * the submit-all button is visible.
 */
package se.pridatra.android.client.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.Tracker;
import se.pridatra.android.client.animation.HeightAnimation;
import se.pridatra.android.client.report.ErrorListener;
import se.pridatra.android.client.report.ReportDataSource;
import se.pridatra.android.client.report.ReportUtils;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.CompositeAdapter.AdapterItem;
import se.pridatra.android.client.util.CompositeAdapter.ViewHolder;
import se.pridatra.model.Label;
import se.pridatra.model.Report;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.util.Util;

public class ReportActivity extends BaseActivity implements MessageListener, ErrorListener {
	
	/**
	 * Holds one ReportItem per stored report; the send-result and delete paths remove items from
	 * it and then check its count to pick the empty-screen layout.
	 */
	private CompositeAdapter<AdapterItem> adapter;
	
	/**
	 * Read once in onCreate; the submit-all button is only ever shown in portrait.
	 */
	private boolean isPortrait = false;
	/**
	 * Set once the account panel has been filled by the user-info reply; showReports requires it
	 * before showing submit-all.
	 */
	private boolean panelShown = false;
	private String osmUserName = null;
	private String accountName = null;
	private Button logInButton = null;
	private Button submitAllButton = null;
	private LinearLayout logOutButton = null;
	private LinearLayout headerLayout = null;
	private TextView accountText = null;
	private TextView noReportsText = null;
	private TextView signUpText = null;
	private ListView reportList = null;
	
	/**
	 * Created in onCreate and nulled in onDestroy, so callbacks that run after destruction may
	 * find it null.
	 */
	private ReportDataSource reportManager = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Returns before any view or field is set, so onResume and onDestroy must cope with an
	    // activity that never got this far.
	    if (!checkReady()) {
	    	return;
		}
	    
	    setContentView(R.layout.activity_report);
	    
	    setTitle(R.string.OPTIONS_MENU_NAME);
	    
	    isPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
	    reportList = (ListView) findViewById(R.id.report_list);
	    headerLayout = (LinearLayout) findViewById(R.id.header1);
	    noReportsText = (TextView) findViewById(R.id.no_reports_message);
	    accountText = (TextView) findViewById(R.id.account_text);
	    signUpText = (TextView) findViewById(R.id.sign_up_text);
	    
	    adapter = new CompositeAdapter<AdapterItem>(this, R.layout.report_list_item);
	    // Item ids are enabled so the click listener below receives a long id, which it passes to
	    // the details screen as reportId.
	    adapter.setUseItemIds(true);
	    
	    reportList.setAdapter(adapter);
	    
	    // Returning true consumes the long press, so the plain click listener does not also open
	    // the details screen.
	    reportList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				confirmDelete((ReportItem) adapter.getItem(position));
				return true;
			}
	    });
	    
	    reportList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(ReportActivity.this, ReportDetailsActivity.class);
				i.putExtra("reportId", id);
				ActivityIntents.startActivity(ReportActivity.this, i);
			}
		});
	    
	    logInButton = (Button) findViewById(R.id.log_in_button);
	    logInButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// osmUserName is passed as the URL to open, and the activity finishes right after
				// opening it.
				ClientUtils.openUrl(ReportActivity.this, osmUserName);
				Tracker.logEvent(ReportActivity.this, "Logged in to OSM");
				finish();
			}
		});
	    
	    logOutButton = (LinearLayout) findViewById(R.id.log_out_button);
	    logOutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Request request = Request.socNetReset(ReportActivity.this, 4);
				showProgress(getString(R.string.GENERAL_LOADING), getString(R.string.OSM_LOGOUT), request);
			}
		});
	    
	    submitAllButton = (Button) findViewById(R.id.submit_all_button);
	    submitAllButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				confirmSubmitAll();
			}
		});
	    
	    // Opening the data source is left to onResume; here it is only constructed.
	    reportManager = new ReportDataSource(this);
	    Request request = Request.fetchUserInfo(this);
	    showProgress(getString(R.string.GENERAL_LOADING), getString(R.string.GET_USER_INFO), request);
	}
	
	@Override 
    protected void onResume() {
        super.onResume();
        
        // Skipped while the activity is restarting or not ready, because onCreate may have returned
        // before any views or the data source were set up.
        if (restarting || !checkReady()) {
        	return;
        }
        
    	if (!reportManager.isOpen()) {
    		reportManager.openAsync(this);
    	} else {
    		showReports(reportManager.getReports(true));
    	}
	}
	
	@Override 
    protected void onDestroy() {
        super.onDestroy();
        
        // The null check covers an onCreate that returned early; the field is nulled so later
        // callbacks can tell the source is gone.
        if (reportManager != null && reportManager.isOpen()) {
        	reportManager.close();
        	reportManager = null;
        }
	}
	
	@Override
	public void onByteEvent(Request request, int eventType, byte error, Object messageData) {
		super.onByteEvent(request, eventType, error, messageData);
		
		Log.e("ReportActivity", "request failed");
	}
	
	 /**
	  * Measures the view at exactly the screen width with unbounded height, so it has a measured
	  * size before the height animation starts from zero.
	  */
	 public void measureView(View view) {
	   DisplayMetrics displayMetrics = new DisplayMetrics();
	   getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	   int screenWidth = displayMetrics.widthPixels;
	   int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
	   view.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY), spec);
	}

	@Override
	public void onEvent(Request request, int eventType, final Object messageData) {
		// Each event packs its values into an Object array whose slots differ per event type, so
		// the casts below depend on the sender's layout.
		final Object[] data = (Object[]) messageData;
		switch (eventType) {
		// data[0] is a status, data[1] the account name, data[2] osmUserName, and data[3] a Label
		// read only when the status is 0.
		case 91: {
			final int status = (Integer) data[0];
			accountName = (String) data[1];
			osmUserName = (String) data[2];
			
			runOnUiThread(new Runnable() {
				public void run() {
					// Status 0 shows log-out and the label text, status 1 shows log-in and sign-up
					// and hides the account text, and any other status shows log-out with the
					// plain account name.
					if (status == 0) {
						logInButton.setVisibility(View.GONE);
				    	logOutButton.setVisibility(View.VISIBLE);
				    	// Submit-all appears only with more than one report and in portrait; the
				    	// adapter may still be empty if onResume has not loaded reports yet.
				    	if (adapter != null && adapter.getCount() > 1 && isPortrait) {
				    		submitAllButton.setVisibility(View.VISIBLE);
						}
				    	signUpText.setVisibility(View.GONE);
						Label label = (Label) data[3];
						accountText.setText(Util.formatResource(1156, label.getName()));
					} else if (status == 1) {
						logInButton.setVisibility(View.VISIBLE);
				    	logOutButton.setVisibility(View.INVISIBLE);
				    	submitAllButton.setVisibility(View.GONE);
				    	signUpText.setVisibility(View.VISIBLE);
				    	accountText.setText(accountName);
				    	accountText.setVisibility(View.GONE);
				    } else {
				    	logInButton.setVisibility(View.GONE);
				    	logOutButton.setVisibility(View.VISIBLE);
				    	accountText.setText(accountName);
				    }
					View panel = findViewById(R.id.user_info_panel);
					measureView(panel);
					// The panel is animated only the first time it becomes visible; later replies
					// just update its contents.
					if (panel.getVisibility() != View.VISIBLE) {
						Animation a = AnimationUtils.loadAnimation(ReportActivity.this, android.R.anim.fade_in);
						a.setDuration(400);
						a.setInterpolator(new DecelerateInterpolator());
					    HeightAnimation ha = new HeightAnimation(panel, 0); 
					    ha.setDuration(400);
					    // With false, the fade keeps its own decelerating interpolator instead of
					    // sharing one with the height animation; both run for 400 ms.
					    AnimationSet set = new AnimationSet(false);
					    set.addAnimation(ha);
					    set.addAnimation(a);
					    panel.startAnimation(set); 
					    // Set visible right after starting the animation, so the panel is laid out
					    // while it grows from zero height.
					    panel.setVisibility(View.VISIBLE);
					}
				    hideProgress();
				    panelShown = true;
				}
			});
			break;
		}
		case 54: {
			// The account name and osmUserName are taken from the reply, and the panel returns to
			// its logged-out layout with submit-all hidden.
			accountName = (String) data[1];
			osmUserName = (String) data[2];
			
			Tracker.logEvent(this, "Logged out of OSM");
			
			runOnUiThread(new Runnable() {
				public void run() {
					logInButton.setVisibility(View.VISIBLE);
			    	logOutButton.setVisibility(View.INVISIBLE);
			    	accountText.setText(accountName);
					accountText.setVisibility(View.GONE);
					signUpText.setVisibility(View.VISIBLE);
					submitAllButton.setVisibility(View.GONE);
					hideProgress();
				}
			});
			break;
		}
		case 90: {
			// data[1] is a message that is shown as a toast whatever the status; the per-report
			// arrays are read only for status 0 or 3.
			final int status = (Integer) data[0];
			final String message = (String) data[1];
			
			runOnUiThread(new Runnable() {
				public void run() {
					hideProgress();
					if (status == 0 || status == 3) {
						
						int[] index = (int[]) data[3];
						int[] response = (int[]) data[4];
						Report[] ids = (Report[]) data[5];
						// index[i] picks the report in ids that response[i] belongs to. For
						// example, with index {2,0} and response {5,7}, ids[2] gets status 5 and
						// ids[0] gets status 7, and both are deleted from storage and from the
						// list.
						for (int i = 0; i < index.length; i++) {
							Report report = ids[index[i]];
							report.setStatus(response[i]);
							report.setSent(true);
							reportManager.deleteReport(report.getId());
							// A new ReportItem is enough here because ReportItem.equals matches on
							// the report id, so it finds the item already in the adapter.
							adapter.removeItem(new ReportItem(report));
						}
						adapter.notifyDataSetChanged();
					}
					setupScreen(ReportActivity.this.getClass().getSimpleName(), -1);
					// Submit-all is meaningless with one report left, so it is hidden once the
					// count drops to one or zero.
					if (submitAllButton.getVisibility() == View.VISIBLE && adapter.getCount() <= 1) {
						submitAllButton.setVisibility(View.GONE);
					}
					if (adapter.getCount() == 0) {
						noReportsText.setVisibility(View.VISIBLE);
						headerLayout.setVisibility(View.GONE);
						reportList.setVisibility(View.GONE);
						submitAllButton.setVisibility(View.GONE);
					}
					Toast.makeText(ReportActivity.this, message, Toast.LENGTH_SHORT).show();
				}
			});
			break;
		}
		}
	}
	
	/**
	 * The adapter items are rebuilt on the calling thread, and only the view changes are posted to
	 * the UI thread.
	 */
	private void showReports(final List<Report> reports) {
		if (reports != null && reports.size() > 0) {
			adapter.clearItems();
			for (Report report : reports) {
				adapter.addItem(new ReportItem(report));
			}
			runOnUiThread(new Runnable() {
				public void run() {
					noReportsText.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
					headerLayout.setVisibility(View.VISIBLE);
					reportList.setVisibility(View.VISIBLE);
					// Submit-all shows only when osmUserName is null, there is more than one
					// report, the account panel has been filled and the screen is in portrait;
					// otherwise it is hidden.
					if (osmUserName == null && adapter.getCount() > 1 && panelShown && isPortrait) {
						submitAllButton.setVisibility(View.VISIBLE);
					} else {
						submitAllButton.setVisibility(View.GONE);
					}
				}
			});
		} else { //No reports to show, clear items and notify adapter
			adapter.clearItems();
			runOnUiThread(new Runnable() {
				public void run() {
					adapter.notifyDataSetChanged();
					noReportsText.setVisibility(View.VISIBLE);
					headerLayout.setVisibility(View.GONE);
					reportList.setVisibility(View.GONE);
					submitAllButton.setVisibility(View.GONE);
				}
			});
		}
	}
	
/**
 * Removes the item from the adapter even when the data source is gone, so the list changes
 * although storage does not; the final checks match the send-result path.
 */
public void confirmDelete(final ReportItem item) {
		
		createDialog(null, Util.formatResource(809, item.getTitle()), 
				R.string.BUTTON_CANCEL, null, R.string.BUTTON_DELETE, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (reportManager != null) {
							reportManager.deleteReport((int) item.getStableId());
						} else {
							Log.w("ReportActivity", "Failed to delete report " + item.getStableId());
						}
						adapter.removeItem(item);
						adapter.notifyDataSetChanged();
						// Types 0, 1 and 2 each log their own event; any other type logs nothing.
						switch (item.getReport().getType()) {
						case 0:
							Tracker.logEvent(ReportActivity.this, "Deleted speed limit map report");
							break;
						case 1:
							Tracker.logEvent(ReportActivity.this, "Deleted turn not allowed map report");
							break;
						case 2:
							Tracker.logEvent(ReportActivity.this, "Deleted general map report");
							break;
						}
						setupScreen(ReportActivity.this.getClass().getSimpleName(), -1);
						if (submitAllButton.getVisibility() == View.VISIBLE && adapter.getCount() <= 1) {
							submitAllButton.setVisibility(View.GONE);
						}
						if (adapter.getCount() == 0) {
							noReportsText.setVisibility(View.VISIBLE);
							headerLayout.setVisibility(View.GONE);
							reportList.setVisibility(View.GONE);
							submitAllButton.setVisibility(View.GONE);
						}
					}
				}).show();
	}
	
	/**
	 * Sends just this one report as a single-element array; the result comes back to onEvent like
	 * a bulk submit.
	 */
	public void confirmSend(final ReportItem item) {
		
		createDialog(null, getString(R.string.CONFIRM_OSM_SEND), 
				R.string.BUTTON_CANCEL, null, R.string.BUTTON_OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Request request = Request.mapIssueReport(new Report[]{item.getReport()}, ReportActivity.this);
						showProgress(getString(R.string.GENERAL_LOADING), getString(R.string.OSM_SEND_PROGRESS), request);
						switch (item.getReport().getType()) {
						case 0:
							Tracker.logEvent(ReportActivity.this, "Sent speed limit map report from menu");
							break;
						case 1:
							Tracker.logEvent(ReportActivity.this, "Sent turn not allowed map report from menu");
							break;
						case 2:
							Tracker.logEvent(ReportActivity.this, "Sent general map report from menu");
							break;
						}
					}
				}).show();
	}
	
	public void showNoCommentInfo(ReportItem item) {
		Toast.makeText(this, getString(R.string.NO_COMMENT_INFO), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * The first pass only picks the dialog text: if any report lacks a comment, the warning text
	 * is shown. On OK the reports are read again and only those with a comment are sent; with
	 * three reports and one without a comment, two are sent.
	 */
	private void confirmSubmitAll() {
		boolean containsInvalidReports = false;
		for (Report report : reportManager.getReports(true)) {
			if (!report.hasComment()) {
				containsInvalidReports = true;
				break;
			}
		}
		createDialog(null, getString(containsInvalidReports ? R.string.SUBMIT_POPUP3 : R.string.SUBMIT_POPUP1), R.string.BUTTON_CANCEL, null, R.string.BUTTON_OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				List<Report> reports = reportManager.getReports(true);
				List<Report> validReports = new ArrayList<Report>();
				for (Report report : reports) {
					if (report.hasComment()) {
						validReports.add(report);
					}
				}
				Report[] validReportArray = new Report[validReports.size()];
				validReports.toArray(validReportArray);
				Request request = Request.mapIssueReport(validReportArray, ReportActivity.this);
				showProgress(getString(R.string.GENERAL_LOADING), getString(R.string.OSM_SEND_PROGRESS), request);
				Tracker.logEvent(ReportActivity.this, "All map reports sent");
			}
		}).show();	
	}

	@Override
	public void onError(Throwable e) {
		findViewById(R.id.progress_bar).setVisibility(View.GONE);
		if (e != null) {
			Toast.makeText(this, "Failed to get Reports", Toast.LENGTH_LONG).show();
			Log.e("ReportActivity", "Failed to open data source for reports", e);
		} else {
			showReports(reportManager.getReports(true));
		}
	}
	
	/**
	 * Wraps one Report for the adapter; the title, subtitle, icon, id and row button all come from
	 * the report.
	 */
	public class ReportItem extends AdapterItem {
		
		private Report report;
		
		public ReportItem(Report report) {
			this.report = report;
		}
		
		public Report getReport() {
			return report;
		}

		@Override
		public String getTitle() {
			return ReportUtils.getCategoryName(report.getType(), ReportActivity.this) + ": " + ReportUtils.getReportText(report, ReportActivity.this);
		}

		@Override
		public String getSubtitle() {
			Date date = new Date();
			// The subtitle shows the time the report was made, not when the item was created.
			date.setTime(report.getTimeStamp().getMillis());
			return ClientUtils.formatDate(ReportActivity.this, date) + " " + ClientUtils.formatTime(ReportActivity.this, date);
		}
		
		@Override
		public void loadImage(ImageView imageView) {
			imageView.setImageResource(ReportUtils.getCategoryIcon(report.getType()));
		}

		/**
		 * The report id serves as the row id and as the identity used by equals.
		 */
		@Override
		public long getStableId() {
			return report.getId();
		}

		@Override
		public boolean equals(Object o) {
			return (o instanceof ReportItem) && (((ReportItem) o).getStableId() == getStableId());
		}

		@Override
		public void bindViewHolder(ViewHolder holder) {
			// Both branches set the image and the click listener, so a holder bound earlier to
			// another report keeps neither; reports with a comment can be sent, the others only
			// show a hint.
			if (report.hasComment()) {
				holder.buttonImage.setImageResource(R.drawable.icon_send);
				holder.buttonLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						confirmSend(ReportItem.this);
					}
				});
			} else {
				holder.buttonImage.setImageResource(R.drawable.icon_alert);
				holder.buttonLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showNoCommentInfo(ReportItem.this);
					}
				});
			}
		}
	}
}
