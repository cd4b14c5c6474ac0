/*
 * Shows one place's page and keeps it current while requests for that place answer. onCreate reads
 * the place from saved state, or failing that from the intent, and wires each button to read the
 * place field at click time. It then starts a positionUpdate with this activity as listener.
 * onEvent gets records from a request thread and hands each to the UI thread, where showTexts, the
 * distance and rating rows, or showReviews redraw the page. The static handler takes banner images
 * while the page is open, and onDestroy clears it.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.GuidanceDelegate;
import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.BundleUtils;
import se.pridatra.android.client.util.CachedBitmap;
import se.pridatra.android.client.util.ClientUtils;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.core.AppCore;
import se.pridatra.core.Settings;
import se.pridatra.model.Page;
import se.pridatra.model.Rating;
import se.pridatra.model.Review;
import se.pridatra.model.ReviewList;
import se.pridatra.model.ServiceRecord;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.support.Services;
import se.pridatra.util.Tokenizer;

/**
 * The page of one place: name, address, phone, website and description, with drive to, show on
 * map (unless the intent's disableMap is set, i.e. when opened from the map itself), save as
 * favourite and find places nearby. The server's details (destInfo4: address, texts, distance,
 * rating) fill the page in as they come, then its reviews (getReviews2) when it has any.
 */
public class DestinationInfoActivity extends BaseActivity implements MessageListener {

	/**
	 * Takes ad images (message 2) while a place page is open; null otherwise.
	 */
	public static Handler handler;

	/**
	 * The shown place, read in onCreate and replaced when EditInfoActivity returns a saved one;
	 * the click listeners read this field when clicked, not when created, so they always use the
	 * latest value.
	 */
	private Page place;

	/**
	 * Set in onCreate before the handler exists; showBanner still checks it for null.
	 */
	private ImageView bannerView;

	/**
	 * Serializes the page under extraKey("destination") for readPage; on IOException the error is
	 * only logged and the intent gets no page.
	 */
	public static void putPage(Intent intent, Page page) {
		try {
			ActivityIntents.putBinary(intent, extraKey("destination"), page);
		} catch (IOException e) {
			Services.logger.error("Failed to put place in intent", e);
		}
	}

	/**
	 * Saved state wins over the intent, so a place replaced after editing survives recreation
	 * instead of going back to the intent's copy; an IOException from either source gives null,
	 * and onCreate then finishes.
	 */
	private Page readPage(Bundle savedInstanceState) {
		try {
			if (savedInstanceState != null) {
				Page page = BundleUtils.getStreamable(savedInstanceState,
						"destination", Page.class);
				if (page != null) {
					return page;
				}
			}
			return ActivityIntents.getBinary(getIntent(), extraKey("destination"), Page.class);
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When checkReady fails, nothing else is set up, not even the layout.
		if (!checkReady())
			return;

		place = readPage(savedInstanceState);
		// There is nothing to show without a place, so the activity closes.
		if (place == null) {
			finish();
			return;
		}

		setContentView(R.layout.activity_destination_info);
		setTitle(place.getName());

		bannerView = (ImageView) findViewById(R.id.destination_info_banner);

		findViewById(R.id.destination_info_phone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// title holds ';'-separated numbers; only the first is dialled, and it is the same
				// one showTexts shows, e.g. "A;B" dials A.
				String phone = new Tokenizer(place.title, ';').nextToken();
				startActivity(new Intent(Intent.ACTION_DIAL,
						Uri.parse("tel:" + ClientUtils.stripPhoneFormatting(phone))));
			}
		});
		findViewById(R.id.destination_info_website).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = place.description;
				ClientUtils.openUrl(DestinationInfoActivity.this,
						url.startsWith("http") ? url : "http://" + url);
			}
		});

		findViewById(R.id.destination_info_description).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = ActivityIntents.createIntent(DestinationInfoActivity.this, ShowMoreInfoActivity.class);
				intent.putExtra("title", place.getName()).putExtra("infoText", place.label);
				ActivityIntents.startActivity(DestinationInfoActivity.this, intent);
			}
		});

		Button navigateButton = (Button) findViewById(R.id.destination_info_navigate);
		// Navigation needs coordinates, so the button stays disabled without a location.
		navigateButton.setEnabled(place.location != null);
		navigateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DestinationInfoActivity.this.destination = place;
				GuidanceDelegate.getInstance().navigate(DestinationInfoActivity.this, place, false, 0);
			}
		});

		Button mapButton = (Button) findViewById(R.id.destination_info_map);
		// The button is removed rather than disabled when the map opened this page or there is no
		// location to show.
		if (getIntent().getBooleanExtra("disableMap", false) || place.location == null) {
			mapButton.setVisibility(View.GONE);
		} else {
			mapButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = ActivityIntents.createIntent(DestinationInfoActivity.this, ShowMapActivity.class);
					// The registry gives an int key that goes in the extra; the receiver looks the
					// place up with it.
					intent.putExtra("Destination", ObjectRegistry.register(place));
					ActivityIntents.startActivity(DestinationInfoActivity.this, intent);
				}
			});
		}

		findViewById(R.id.destination_info_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = ActivityIntents.createIntent(DestinationInfoActivity.this, EditInfoActivity.class);
				intent.putExtra("Destination", ObjectRegistry.register(place));
				// Request code 0; onActivityResult checks only the result code.
				ActivityIntents.startActivityForRequest(DestinationInfoActivity.this, intent, 0);
			}
		});

		Button nearbyButton = (Button) findViewById(R.id.destination_info_nearby);
		nearbyButton.setEnabled(place.location != null);
		nearbyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = ActivityIntents.createIntent(DestinationInfoActivity.this, FindPlacesActivity.class);
				FindPlacesActivity.putPage(intent, place);
				ActivityIntents.startActivity(DestinationInfoActivity.this, intent);
			}
		});

		showTexts();
		// Results arrive through onEvent; the flag passed as place.content == null is true only
		// while the place has no address content yet.
		Request.positionUpdate(place, getResources().getDisplayMetrics().widthPixels,
				AppCore.getInstance().mapController.getLastPosition(), Settings.getInstance().detailLevel,
				true, true, place.content == null, false, 0, 0, 0, 0, false, this);

		// Created last, once the views exist; only what == 2 is handled, and any other message is
		// dropped.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 2) {
					final Object image = msg.obj;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showBanner(image);
						}
					});
				}
			}
		};
	}

	/** The place's texts as they stand; the phone and website rows show only when there is one. */
	private void showTexts() {
		// Called again for records 1–3, because the name can change after the first call.
		setTitle(place.getName());
		((TextView) findViewById(R.id.destination_info_name)).setText(place.getName());
		setText(R.id.destination_info_address,
				place.content != null ? place.content.getDisplayText() : null);
		setText(R.id.destination_info_phone, place.title != null ? new Tokenizer(place.title, ';').nextToken() : null);
		setText(R.id.destination_info_website, place.description);
		setText(R.id.destination_info_description, place.label);
	}

	/**
	 * destInfo4 (23) gives one record at a time as {place, code, ...} and null at the end; then
	 * the reviews are asked for when the place has a reviews entry. getReviews2 (66) gives the place.
	 */
	@Override
	public void onEvent(Request request, int event, final Object data) {
		// The null record ends destInfo4 and touches no view, so it is handled here on the calling
		// thread; reviews are asked for only when the place has children and a special child among
		// them.
		if (event == 23 && data == null) {
			if (place.children != null && place.findSpecialChild() != null) {
				Request.reviewsRequest(place, this, getResources().getDisplayMetrics().widthPixels, 0);
			}
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only the reviews reply delivers a Page.
				if (data instanceof Page) {
					showReviews();
					return;
				}
				// Every other event must be an Object[] whose second element is an Integer code.
				Object[] record = (Object[]) data;
				switch (((Integer) record[1]).intValue()) {
				case 1:
				case 2:
				case 3:
					showTexts();
					break;
				case 4:
				case 5:
					// record[2] is the distance and record[3] goes after it, or "" when null; a
					// null distance hides the row.
					setText(R.id.destination_info_distance, record[2] == null ? null
							: getString(R.string.destination_info_distance, record[2], record[3] != null ? record[3] : ""));
					break;
				case 11:
					// The score is rounded to whole filled marks out of getStars(), e.g. a score
					// of 3.6 of 5 shows four filled and one hollow.
					Rating rating = (Rating) record[2];
					setText(R.id.destination_info_rating, getString(R.string.destination_info_rating,
							stars(Math.round(rating.getScore()), rating.getStars()), rating.votes));
					break;
				default:
					break;
				}
			}
		});
	}

	/** One review a paragraph: stars, title, author and text. */
	private void showReviews() {
		ServiceRecord entry = place.findSpecialChild();
		Review[] reviews = entry != null && entry.getPayload() instanceof ReviewList
				? ((ReviewList) entry.getPayload()).getReviews() : null;
		StringBuilder text = new StringBuilder();
		// The guard lets a null review array through, and the empty text then hides the row.
		for (int i = 0; reviews != null && i < reviews.length; i++) {
			// A rating of 35 gives 3.5f, which Math.round makes 4 filled marks.
			Review r = reviews[i];
			// The rating counts 10 a star, like its scale.
			text.append(text.length() > 0 ? "\n\n" : "").append(stars(Math.round(r.getRating() / 10f), r.getStars()))
					.append(' ').append(r.getTitle()).append('\n').append(r.getAuthor()).append(": ")
					.append(r.getText());
		}
		setText(R.id.destination_info_reviews, text.toString());
	}

	/**
	 * Writes of characters, with the first filled ones filled and the rest hollow; filled above of
	 * fills them all, and of of zero or less gives "".
	 */
	private static String stars(int filled, int of) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < of; i++) {
			s.append(i < filled ? '\u2605' : '\u2606');
		}
		return s.toString();
	}

	private void setText(int id, String text) {
		TextView view = (TextView) findViewById(id);
		// Null and empty are both hidden, and VISIBLE is set again so that a row hidden earlier
		// comes back when later data fill it.
		if (text == null || text.length() == 0) {
			view.setVisibility(View.GONE);
		} else {
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		}
	}

	private void showBanner(Object image) {
		Bitmap bitmap = null;
		// Takes a Bitmap or the bitmap inside a CachedBitmap and ignores anything else; nothing
		// here hides the banner again once it is shown.
		if (image instanceof Bitmap) {
			bitmap = (Bitmap) image;
		} else if (image instanceof CachedBitmap) {
			bitmap = ((CachedBitmap) image).getBitmap();
		}
		if (bitmap != null && bannerView != null) {
			bannerView.setImageBitmap(bitmap);
			bannerView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// EditInfoActivity answers 2 with the saved place and a message.
		if (resultCode == 2 && data != null) {
			// A missing extra looks up -1; when the lookup finds nothing, the current place is
			// kept.
			Page saved = (Page) ObjectRegistry.unregister(data.getIntExtra("Destination", -1));
			if (saved != null) {
				place = saved;
			}
			String message = data.getStringExtra("SaveDialogMessage");
			if (message != null) {
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// Saved here so that readPage prefers it over the intent when the activity is
			// recreated.
			BundleUtils.putStreamable(outState, "destination", place);
		} catch (IOException e) {
			Services.logger.error("Failed to save destination", e);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Keeps the static field from pointing at this closed page, so it reads null once no page
		// is open.
		handler = null;
	}
}
