/*
 * Lists help questions and opens FaqInfoActivity with the chosen entry's description. The entries
 * come from the saved instance state, or from a getFaqs request shown with a cancelable progress
 * dialog when nothing was saved. onEvent receives the reply, and showFaqs fills the adapter on the
 * UI thread. The loaded array is kept in faqs so onSaveInstanceState can write it out and a
 * recreated activity skips the request.
 */
package se.pridatra.android.client.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.IOException;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.util.ActivityIntents;
import se.pridatra.android.client.util.BundleUtils;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.model.RouteOptions;
import se.pridatra.request.MessageListener;
import se.pridatra.request.Request;
import se.pridatra.support.Services;

public class FaqActivity extends BaseActivity implements MessageListener
{
	private ProgressDialog progressDialog;
    private CompositeAdapter<CompositeAdapter.AdapterItem> adapter;
	/**
	 * Help entries currently listed; null until they are loaded or restored.
	 */
	private RouteOptions[] faqs;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        if (!checkReady())
            return;

		setContentView(R.layout.activity_faq);
		setTitle(getString(R.string.BUTTON_HELP));

        ListView listView = (ListView)findViewById(android.R.id.list);
        // The adapter must exist before showFaqs runs below, since showFaqs appends to it.
        adapter = new CompositeAdapter<CompositeAdapter.AdapterItem>(this,
                                                                     R.layout.composite_list_item_faq);

		if (savedInstanceState != null)
		{
			try
			{
				faqs = BundleUtils.getStreamableArray(savedInstanceState, "faqs",
                                                                           RouteOptions.class);
			}
			catch (IOException e)
			{
				// A failed restore is only logged and leaves faqs null, which leads to a fresh
				// request.
				Services.logger.error("faqs not found", e);
			}
		}

		if (faqs == null)
		{
	        final Request request = Request.getFaqs(this);
			showProgress(null, getString(R.string.GENERAL_LOADING_HELP), request);
		}
		else
		{
			showFaqs(faqs);
		}

        listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
				Intent intent =
						ActivityIntents.createIntent(FaqActivity.this, FaqInfoActivity.class);
				// The tapped entry's description is the whole text passed on, and FaqInfoActivity
				// splits it into question, header and answer.
				FaqInfoActivity.putAnswer(
						intent, ((FaqItem)parent.getItemAtPosition(pos)).getFaq().description);

				ActivityIntents.startActivity(FaqActivity.this, intent);
            }
        });
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
        if (!restarting && checkReady())
            return;
	}

	@Override
	protected void onDestroy()
	{
		// The progress dialog is dismissed so it does not outlive the activity's window.
		this.dismissProgress();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		if (faqs != null)
		{
			try
			{
				// A write failure only means the list is fetched again after recreation.
				BundleUtils.putStreamableArray(outState, "faqs", faqs);
			}
			catch (IOException e)
			{
				// Ignore
			}
		}

		super.onSaveInstanceState(outState);
	}

	private void showProgress(String title, String msg, final Request request)
	{
		// Cancelling the dialog cancels the pending request.
		progressDialog = createProgressDialog(this, title, msg, false, true,
				new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				request.cancel();
			}
		});
	}

	private void dismissProgress()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onByteEvent(Request request, int event, byte error, Object data)
	{
		dismissProgress();
		super.onByteEvent(request, event, error, data);
	}

	@Override
	public void onEvent(Request request, int event, final Object data)
	{
		dismissProgress();

		// Any other event or payload type is only logged, though the progress dialog has already
		// been dismissed.
		if (event == 51 && data instanceof RouteOptions[])
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					showFaqs((RouteOptions[])data);
				}
			});
		}
		else
		{
	        Services.logger.warn("Received unexpected type");
		}
	}

	private void showFaqs(RouteOptions[] faqData)
	{
        faqs = faqData;
        // Adds one row per entry; the adapter is not cleared first.
        for (RouteOptions faq : faqs)
        {
            adapter.addItem(new FaqItem(faq));
        }
        adapter.notifyDataSetChanged();
	}

    private class FaqItem extends CompositeAdapter.AdapterItem
    {
        private RouteOptions faq;

        public FaqItem(RouteOptions faq)
        {
            this.faq = faq;
        }

        public RouteOptions getFaq()
        {
            return faq;
        }

        @Override
        public void loadImage(ImageView view)
        {
            view.setImageResource(R.drawable.question_ic);
        }

        @Override
        public String getTitle()
        {
            // The label is the row text, while the description is kept for the detail screen.
            return faq.label;
        }
    }
}
