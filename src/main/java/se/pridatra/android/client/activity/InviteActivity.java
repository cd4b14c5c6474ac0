/*
 * Shows a list of four share channels under a header, plus the invite text, and shares an invite
 * through the channel the user taps. A tap stores the tapped item in currentItem and calls its
 * performAction. That sends an invite request through Request.inviteRecommend with this activity
 * as the listener. The reply comes back in onEvent, which reads the share text from the reply
 * arguments. It then starts an email, SMS, Facebook or Twitter share intent, chosen by the exact
 * class of currentItem. currentItem is the only state shared between the tap and the reply, so
 * onEvent relies on a tap having come first.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.gps.ApHolder;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.CompositeAdapter.AdapterItem;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;

public class InviteActivity extends BaseActivity implements MessageListener  {

	/**
	 * Set on each list tap and read in onEvent; it stays null until the first tap, and a second
	 * tap before the reply arrives replaces it.
	 */
	private ShareItem currentItem = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When the base activity is not ready, the layout is never set and every later step is
		// skipped.
		if (!checkReady()) {
			return;
		}

		setContentView(R.layout.activity_invite);

		setTitle(getString(R.string.INVITE_A_FRIEND));
		
		// list
		ListView listView = (ListView)findViewById(android.R.id.list);

		// Inflated against the list so the list's layout params apply, but not attached here;
		// addHeaderView attaches it.
		View listViewHeader = getLayoutInflater().inflate(R.layout.invite_list_header, listView, false);

		CompositeAdapter<AdapterItem> menuAdapter = new CompositeAdapter<AdapterItem>(this, R.layout.composite_list_item_level_1_with_icon);
		
		menuAdapter.addItem(new FacebookItem(R.drawable.facebook_sic, R.string.SOCIALNETWORK_FACEBOOK));
		menuAdapter.addItem(new TwitterItem(R.drawable.twitter_sic, R.string.SOCIALNETWORK_TWITTER));
		menuAdapter.addItem(new SmsItem(R.drawable.sms_sic, R.string.SOCIALNETWORK_SMS));
		menuAdapter.addItem(new EmailItem(R.drawable.mail_sic, R.string.GENERAL_EMAIL));

		// The header is added as not selectable, so taps on it never reach the click listener.
		listView.addHeaderView(listViewHeader, null, false);
		listView.setAdapter(menuAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItemAtPosition on the list resolves through the header-wrapping adapter, so
				// position 1 gives the first share item.
				currentItem = (ShareItem)parent.getItemAtPosition(position);
				currentItem.performAction();
			}
		});

		TextView inviteTextView = (TextView)findViewById(R.id.invite_text);

		// The invite text is set only when ApHolder holds a value; otherwise the layout's own text
		// stays.
		if (ApHolder.isSet()) {
			inviteTextView.setText(ApHolder.instance.text);
		}

		inviteTextView.invalidate();
		menuAdapter.notifyDataSetChanged();
	}

	private void shareViaEmail(String url) {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
		// The message/rfc822 type limits the chooser to apps that handle email.
		shareIntent.setType("message/rfc822");
		this.startActivity(shareIntent);
	}
	
	private void shareViaFacebook(String url) {
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/*");
		share.putExtra(android.content.Intent.EXTRA_TEXT, url);
        // Targets one fixed component in the Facebook app, so no chooser is shown; startActivity
        // throws ActivityNotFoundException when no such component exists.
        share.setClassName("com.facebook.katana", "com.facebook.katana.ShareLinkActivity");
        startActivity(share); 
	}
	
	private void shareViaTwitter(String url) {
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setAction(android.content.Intent.ACTION_SEND);
		share.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		share.setClassName("com.twitter.android", "com.twitter.android.PostActivity");
		share.putExtra(Intent.EXTRA_TEXT, url);
		startActivity(share);	
	}

	private void shareViaSms(String url) {
	   Intent sendIntent = new Intent(Intent.ACTION_VIEW);         
	   // Messaging apps read the prefilled text from the sms_body extra; the mms-sms directory
	   // type routes this view intent to them.
	   sendIntent.putExtra("sms_body", url); 
	   sendIntent.setType("vnd.android-dir/mms-sms");
	   startActivity(sendIntent);	  
	}

	private void sendTestEmail() {
		// Because this activity is passed as the listener, the reply is delivered to onEvent.
		Request.inviteRecommend(InviteActivity.this,	"tester@mail.example", "Test message from the tester.", "tester@mail.example");
	} 
	
	@Override
	public void onEvent(Request request, int eventId, Object arg) {
		// args[5] holds the text to share
		Object args[] = (Object[])arg;
		// Exact class comparison, so an item whose class matches none of the four branches shares
		// nothing.
		if (currentItem.getClass() == EmailItem.class){
        	shareViaEmail((String) args[5]);
        } else if (currentItem.getClass() == SmsItem.class) {
        	shareViaSms((String) args[5]);
        } else if (currentItem.getClass() == FacebookItem.class) {
        	shareViaFacebook((String) args[5]);
        } else if (currentItem.getClass() == TwitterItem.class) {
        	shareViaTwitter((String) args[5]);
        }
	}
	
	/**
	 * List row that supplies its icon and title from resource ids; getTitle resolves the label
	 * through the enclosing activity on each call.
	 */
	private abstract class ShareItem extends AdapterItem {

		private int iconRes;
		private int labelRes;
		
		public ShareItem(int iconRes, int labelRes) {
			this.iconRes = iconRes;
			this.labelRes = labelRes;
		}

		public abstract void performAction();
	

		@Override
		public void loadImage(ImageView imageView) {
			imageView.setImageResource(iconRes);
		}

		@Override
		public String getTitle() {
			return getString(labelRes);
		}
	}
	
	private class EmailItem extends ShareItem  {

		public EmailItem (int iconRes, int labelRes) {
			super(iconRes,labelRes);		
		}
		
		@Override
		public void performAction() {
			// Every item type starts the same request; the channel is picked later in onEvent from
			// the item's class.
			sendTestEmail();
		}
	}
	
	private class SmsItem extends ShareItem  {

		public SmsItem (int iconRes, int labelRes) {
			super(iconRes,labelRes);		
		}
		
		@Override
		public void performAction() {
			sendTestEmail();
			
		}
	}
	
	private class FacebookItem extends ShareItem  {

		public FacebookItem (int iconRes, int labelRes) {
			super(iconRes,labelRes);		
		}
		
		@Override
		public void performAction() {
			sendTestEmail();
		}
	}
	
	private class TwitterItem extends ShareItem  {

		public TwitterItem (int iconRes, int labelRes) {
			super(iconRes,labelRes);		
		}
		
		@Override
		public void performAction() {
			sendTestEmail();
			
		}
	}
}
