/*
 * Maps report category ids and report fields to display strings and icon resources.
 */
package se.pridatra.android.client.report;

import android.content.Context;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.model.Report;
import se.pridatra.android.client.util.ClientUtils;

public class ReportUtils
{

	public static String getCategoryName(final int categoryId, final Context context)
	{
		String name = "Unknown";
		// Ids here are zero-based: 0, 1 and 2 give the first three category titles, and any other
		// id gives "Unknown".
		switch (categoryId)
		{
		case 0:
			name = context.getString(R.string.MENU_CATEGORY1);
			break;
		case 1:
			name = context.getString(R.string.MENU_CATEGORY2);
			break;
		case 2:
			name = context.getString(R.string.MENU_CATEGORY3);
			break;
		}
		return name;
	}

	public static String getReportText(final Report report, final Context context)
	{
		if (report.getType() == 1)
		{
			// Types 1 and 2 index their label arrays by the sub-label index, which must lie inside
			// the array or the lookup throws.
			return Report.TYPE1_LABELS[report.getSubLabelIndex()];
		}
		else if (report.getType() == 2)
		{
			return Report.SUBTYPE_LABELS[report.getSubLabelIndex()];
		}
		else if (report.getType() == 0)
		{
			// Type 0 formats the stored value as a rounded speed; any other type yields an empty
			// string.
			return ClientUtils.formatSpeedRounded(context, report.getValue(), false, true,  true);
		}
		return "";
	}
	
	public static int getCategoryIcon(final int categoryId){
		// Fallback icon for ids outside 0 to 2.
		int resId = R.drawable.my_trips_car_private;
		switch (categoryId)
		{
		case 0:
			resId = R.drawable.icon_report_speed_limit;
			break;
		case 1:
			resId = R.drawable.icon_report_turn_not_allowed;
			break;
		case 2:
			resId = R.drawable.icon_report_map_issues;
			break;
		}
		return resId;
	}
}
