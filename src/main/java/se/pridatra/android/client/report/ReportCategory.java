/*
 * Fixed set of report categories, each with a numeric id, form layout, title string, icon drawable
 * name and error string. Ids double as bit positions, so sets of categories can be passed around
 * as an int mask.
 */
package se.pridatra.android.client.report;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

public enum ReportCategory
{
	/**
	 * MENU is the chooser itself: id 0 with no layout (-1), no title, icon or error resource.
	 */
	MENU(0, -1, 0, null, 0),
	SPEED_LIMIT(1, R.layout.report_speed_limit, R.string.MENU_CATEGORY1, "icon_report_speed_limit", R.string.ERROR_CHOICE1),
	TURN_RESTRICTION(2, R.layout.report_turn_restriction, R.string.MENU_CATEGORY2, "icon_report_turn_not_allowed", R.string.ERROR_CHOICE2),
	MAP_ISSUE(3, R.layout.report_map_issue, R.string.MENU_CATEGORY3, "icon_report_map_issues", R.string.ERROR_CHOICE3);

	private final int id;
	private final int layoutRes;
	private final int titleRes;
	private final String icon;
	private final int errorRes;

	private ReportCategory(final int id, final int layoutRes, final int titleRes, final String icon, final int errorRes)
	{
		this.id = id;
		this.layoutRes = layoutRes;
		this.titleRes = titleRes;
		this.icon = icon;
		this.errorRes = errorRes;
	}

	public int getId()
	{
		return id;
	}

	public int getLayoutRes()
	{
		return layoutRes;
	}

	public boolean isInMask(final int mask)
	{
		// Tests bit `id` of the mask: TURN_RESTRICTION (id 2) is bit 4, so a mask of 6 (binary
		// 110) contains it and SPEED_LIMIT.
		return (1L << id & mask) != 0;
	}

	public static ReportCategory fromId(final int id)
	{
		for (final ReportCategory category : ReportCategory.values())
		{
			if (category.id == id)
			{
				return category;
			}
		}
		return null;
	}

	public static int allIdsMask()
	{
		// With ids 0 to 3 the result is binary 1111, which is 15.
		int mask = 0;
		for (final ReportCategory category : ReportCategory.values())
		{
			mask |= 1 << category.id;
		}
		return mask;
	}

	public String getIconName()
	{
		return icon;
	}

	public int getTitleRes()
	{
		return titleRes;
	}

	public int getErrorRes()
	{
		return errorRes;
	}
}
