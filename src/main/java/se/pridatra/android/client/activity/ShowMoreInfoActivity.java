/*
 * Shows a title, an optional info text and either a star rating or a plain subtitle. On first
 * launch it reads everything from the intent extras. Later it reads the same keys from the saved
 * bundle, which onSaveInstanceState writes. The hasReviewSubtitle flag decides which subtitle
 * fields are read and saved.
 */
package se.pridatra.android.client.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.model.Rating;

public class ShowMoreInfoActivity extends BaseActivity{
	private String title;
	private String infoText;

	private boolean hasReviewSubtitle;
	private byte numOfStars;
	private byte rating;
	private short numOfReviews;
	private String subtitleText = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!checkReady()) {
			return;
		}

		setContentView(R.layout.activity_review);

		// On first launch the intent extras stand in for the bundle, so both sources use the same
		// keys.
		if (savedInstanceState == null) {
			savedInstanceState = getIntent().getExtras();
		}

		infoText = savedInstanceState.getString("infoText");
		if (infoText != null ) {
			addInfoText(getIntent().getStringExtra("infoText"));
		}

		title = savedInstanceState.getString("title");
		setTitle(title);

		hasReviewSubtitle = savedInstanceState.getBoolean("hasReviewSubtitle", false);
		// Missing rating values default to 0.
		if (hasReviewSubtitle) {
			numOfStars = savedInstanceState.getByte("numOfStars", (byte)0);
			rating = savedInstanceState.getByte("rating", (byte)0);
			numOfReviews = savedInstanceState.getShort("numOfReviews", (short)0);
			setRatingSubtitle(new Rating(rating, numOfStars, numOfReviews));
		} else {
			subtitleText = savedInstanceState.getString("subtitleText");
			setSubtitle(subtitleText);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (restarting) {
			return;
		}

		if (!checkReady()) {
			return;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("title", title);
		outState.putString("infoText", infoText);
		outState.putBoolean("hasReviewSubtitle", hasReviewSubtitle);
		// Only the fields of the chosen subtitle kind are written, matching what onCreate reads
		// back.
		if (hasReviewSubtitle) {
			outState.putByte("numOfStars", numOfStars);
			outState.putByte("rating", rating);
			outState.putShort("numOfReviews", numOfReviews);
		} else {
			outState.putString("subtitleText", subtitleText);
		}
	}

	/**
	 * Trims the text and appends one info row to the inner layout. The row's arrow is hidden
	 * because it is not clickable here.
	 */
	private void addInfoText(final String text) {
		String trimmedText = text.trim();

		LayoutInflater inflater = getLayoutInflater();
		final LinearLayout lDynamicLayouts = (LinearLayout)findViewById(R.id.reviewInnerLayout);

		LinearLayout lInfoText = (LinearLayout)inflater
				.inflate(R.layout.composite_destination_info_text, lDynamicLayouts, false);
		lDynamicLayouts.addView(lInfoText);

		((TextView)lInfoText.findViewById(R.id.TestTextView)).setText(trimmedText);
		((ImageView)lInfoText.findViewById(R.id.arrowImage)).setVisibility(View.GONE);
	}
}
