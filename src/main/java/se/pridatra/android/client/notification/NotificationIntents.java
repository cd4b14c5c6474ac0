/*
 * Turns a push notification's extras bundle into the Intent to launch, choosing the target by the
 * numeric "type" value and, for some types, by the "category" value. Every returned intent carries
 * the com.pridatra.extra.NOTIFICATION_LAUNCH flag set to true, so the receiving screen can tell it
 * was opened from a notification.
 */
package se.pridatra.android.client.notification;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.activity.MainActivity;
import se.pridatra.android.client.activity.ShopActivity;
import se.pridatra.android.client.activity.ShopProductActivity;
import se.pridatra.android.client.activity.ShowMapActivity;

public class NotificationIntents
{
	/**
	 * Builds the intent to launch for a notification, depending on its "type"
	 * and "category" values.
	 */
	public static Intent createIntent(Context context, Bundle notification)
	{
		// Stays null for any type other than 0, 1 or 2, so callers must handle a null result.
		Intent rtn = null;

		short type = 0;

		try
		{
			// A missing, non-numeric or out-of-short-range "type" makes parseShort throw, which is
			// swallowed, so type stays 0 and the map is opened.
			type = Short.parseShort(notification.getString("type"));
		}
		catch (final NumberFormatException e)
		{
		}

		switch (type)
		{
		case 0:
			rtn = new Intent(context, ShowMapActivity.class);
			rtn.putExtra("com.pridatra.extra.NOTIFICATION_LAUNCH", true);
			// CLEAR_TOP removes activities stacked above an existing map instance in the task.
			rtn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;

		case 1:
			// Landing from notification
			final String categoryId = notification.getString("category");

			// Without a category the shop's main screen opens; with one, that category's product
			// list opens.
			if (categoryId == null)
			{
				rtn = new Intent(context, ShopActivity.class);
			}
			else
			{
				rtn = new Intent(context, ShopProductActivity.class);
				ShopProductActivity.putCategoryId(rtn, categoryId);
			}

			rtn.putExtra("com.pridatra.extra.NOTIFICATION_LAUNCH", true);
			break;

		case 2:
			// For type 2 "category" holds a URL: under isQnx it is passed to MainActivity as a
			// string extra, otherwise it is opened with a generic VIEW intent.
			if (Application.isQnx)
			{
				rtn = new Intent(context, MainActivity.class);
				rtn.putExtra("com.pridatra.extra.NOTIFICATION_LAUNCH", true);
				rtn.putExtra("blackberry_url", notification.getString("category"));
			}
			else
			{
				rtn = new Intent(Intent.ACTION_VIEW, Uri.parse(notification.getString("category")));
				rtn.putExtra("com.pridatra.extra.NOTIFICATION_LAUNCH", true);
			}
			break;

		default:
			break;
		}

		return rtn;
	}

}
