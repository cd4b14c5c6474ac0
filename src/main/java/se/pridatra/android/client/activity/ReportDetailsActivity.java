/*
 * Loads one report from the local ReportDataSource, fills the detail views, and lets the user
 * save, send or delete it. reportManager is opened in onCreate and closed in onDestroy, and every
 * button writes through it. Sending first saves the comment, then starts a request whose answer
 * comes back through onEvent on another thread. onEvent moves to the UI thread before it touches
 * views or the store, and the report is removed only when the answer carries an accepted status.
 */
package se.pridatra.android.client.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.report.ReportDataSource;
import se.pridatra.android.client.report.ReportUtils;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.model.Report;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;

/**
 * One stored map report (extra "reportId", the report's id as a long): its category, value, time
 * and place, and its comment, which can be edited. The report can be sent (it needs a comment) or
 * deleted; a sent report is removed from the device, as in the report list.
 */
public class ReportDetailsActivity extends BaseActivity implements MessageListener {

	/**
	 * Open from onCreate until onDestroy; it is null when checkReady failed, which is why
	 * onDestroy checks it.
	 */
	private ReportDataSource reportManager;
	private Report report;
	private EditText commentEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!checkReady()) {
			return;
		}
		setContentView(R.layout.activity_report_details);
		setTitle(R.string.OPTIONS_MENU_NAME);

		reportManager = new ReportDataSource(this);
		reportManager.open();
		// When no report comes back for the id (the extra defaults to -1), the screen closes
		// before any view is filled.
		report = reportManager.getReport((int) getIntent().getLongExtra("reportId", -1));
		if (report == null) {
			finish();
			return;
		}

		((ImageView) findViewById(R.id.report_details_icon)).setImageResource(ReportUtils.getCategoryIcon(report.getType()));
		((TextView) findViewById(R.id.report_details_category)).setText(ReportUtils.getCategoryName(report.getType(), this));
		((TextView) findViewById(R.id.report_details_text)).setText(ReportUtils.getReportText(report, this));
		// The time and position views keep their layout text when the report has no time stamp or
		// position.
		if (report.getTimeStamp() != null) {
			Date date = new Date(report.getTimeStamp().getMillis());
			((TextView) findViewById(R.id.report_details_time)).setText(ClientUtils.formatDate(this, date) + " "
					+ ClientUtils.formatTime(this, date));
		}
		if (report.getPosition() != null) {
			((TextView) findViewById(R.id.report_details_position)).setText(report.getPosition().formatLatitude() + " "
					+ report.getPosition().formatLongitude());
		}
		commentEdit = (EditText) findViewById(R.id.report_details_comment);
		commentEdit.setText(report.getMessage());

		((Button) findViewById(R.id.report_details_save)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saving before finish keeps the edited comment when the user leaves this way.
				saveComment();
				finish();
			}
		});
		((Button) findViewById(R.id.report_details_send)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The comment is saved before the check, so an emptied comment clears the stored
				// message even when sending is refused.
				saveComment();
				if (report.getMessage() == null || report.getMessage().trim().length() == 0) {
					showDialog(null, getString(R.string.NO_COMMENT_INFO));
					return;
				}
				// The activity itself is the listener, so the answer arrives in onEvent, and the
				// progress dialog stays until then.
				Request request = Request.mapIssueReport(new Report[] { report }, ReportDetailsActivity.this);
				showProgress(getString(R.string.GENERAL_LOADING), getString(R.string.OSM_SEND_PROGRESS), request);
			}
		});
		((Button) findViewById(R.id.report_details_delete)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				createDialog(null, getString(R.string.REPORT_DELETE_QUESTION), R.string.BUTTON_CANCEL, null,
						R.string.BUTTON_DELETE, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Deletes without saving the edited comment, since the report
								// leaves the store either way.
								reportManager.deleteReport(report.getId());
								finish();
							}
						}).show();
			}
		});
	}

	private void saveComment() {
		String comment = commentEdit.getText().toString().trim();
		// Whitespace-only text is stored as null, which the send check treats as no comment.
		report.setMessage(comment.length() > 0 ? comment : null);
		reportManager.saveReport(report);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (reportManager != null) {
			reportManager.close();
		}
	}

	public void onEvent(Request request, int event, final Object data) {
		// Only this event code is handled; any other event returns without closing the progress
		// dialog.
		if (event != 90) {
			return;
		}
		runOnUiThread(new Runnable() {
			public void run() {
				hideProgress();
				// The data is an array: an Integer status first, then a message that is shown when
				// the status is not accepted.
				Object[] result = (Object[]) data;
				int status = (Integer) result[0];
				// Statuses 0 and 3 are both accepted, and the report is then deleted from the
				// store instead of being kept as sent.
				if (status == 0 || status == 3) {
					report.setSent(true);
					reportManager.deleteReport(report.getId());
					finish();
				} else {
					showDialog(null, (String) result[1]);
				}
			}
		});
	}
}
