/*
 * Shows one help entry whose full text arrives in the "answer" intent extra, written by putAnswer
 * and read back by getAnswer.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import junit.framework.Assert;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.support.Services;

public class FaqInfoActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        if (!checkReady())
            return;

		setContentView(R.layout.activity_faq_info);
		setTitle(getString(R.string.BUTTON_HELP));

		String answer = getAnswer();
		Assert.assertNotNull(answer);

		if (answer != null)
		{
			Services.logger.log(answer);

			// Text before the first "<b>" is the question, and the rest is split at "</b>\n" into
			// header and body, so "Why?<b>Title</b>\nBody" gives "Why?", "Title" and "Body". The
			// text must contain both markers or the array lookups fail.
			final String[] answerParts = answer.split("<b>");
			final String[] questionParts = answerParts[1].split("</b>\n");

			// The question
			((TextView)findViewById(R.id.faq_question)).setText(answerParts[0].trim());

			// The answer
            LinearLayout layout = (LinearLayout)findViewById(R.id.faq_label);
			((TextView)layout.findViewById(R.id.headerTextView)).setText(
					questionParts[0]);
			((TextView)findViewById(R.id.faq_answer)).setText(questionParts[1]);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
        if (!restarting && checkReady())
            return;
	}

	public static void putAnswer(Intent intent, String answer)
	{
		intent.putExtra("answer", answer);
	}

	private String getAnswer()
	{
		return (getIntent().getStringExtra("answer"));
	}
}
