/*
 * List and grid adapter that shows report menu entries, each supplying its own id, icon and title
 * through ReportItem. Items are appended with addItem into a synchronized list. getView inflates
 * the given layout once per recycled row, caches its image and text views in a ViewHolder tag, and
 * then fills them from the item.
 */
package se.pridatra.android.client.report;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

public class ReportAdapter extends BaseAdapter
{

	/**
	 * Caches the row's looked-up views so recycled rows skip findViewById.
	 */
	public static class ViewHolder
	{
		public ImageView icon;
		public TextView title;
	}

	/**
	 * One entry in the menu: subclasses give a stable id, fill the icon view themselves, and may
	 * return a null title.
	 */
	public static abstract class ReportItem
	{
		public abstract int getId();

		public abstract void loadIcon(final ImageView image);

		public abstract String getTitle();
	}

	private List<ReportItem> items;
	private LayoutInflater inflater;
	private int layoutRes;

	public ReportAdapter(final Context context, final int layoutRes)
	{
		inflater = LayoutInflater.from(context);
		this.layoutRes = layoutRes;
		// Wrapped in a synchronized list, and the add and read methods are also synchronized on
		// the adapter.
		items = Collections.synchronizedList(new ArrayList<ReportItem>());
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	public synchronized void addItem(final ReportItem item)
	{
		items.add(item);
	}

	public synchronized ReportItem getItemAt(final int pos)
	{
		return items.get(pos);
	}

	@Override
	public Object getItem(final int pos)
	{
		return getItemAt(pos);
	}

	@Override
	public long getItemId(final int pos)
	{
		final ReportItem item = items.get(pos);
		// A null entry falls back to its position as the id.
		return (item != null) ? item.getId() : pos;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent)
	{
		final ReportItem item = getItemAt(position);

		View view = convertView;
		ViewHolder holder;

		// New rows are inflated and tagged with a holder; recycled rows reuse the holder stored in
		// their tag.
		if (convertView == null)
		{
			view = inflater.inflate(layoutRes, null);

			holder = new ViewHolder();
			holder.icon = (ImageView) view.findViewById(R.id.image1);
			holder.title = (TextView) view.findViewById(R.id.text1);
			view.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) view.getTag();
		}

		// Inside a GridView, even positions get the right-side background and odd positions get
		// the left one.
		if (parent instanceof GridView)
		{
			if (position % 2 == 0)
			{
				view.setBackgroundResource(R.drawable.grid_bg_right);
			}
			else
			{
				view.setBackgroundResource(R.drawable.grid_bg_left);
			}
		}

		// Either view may be absent from the layout, so each one is filled only when it was found.
		if (holder.icon != null)
		{
			item.loadIcon(holder.icon);
		}

		final String title = item.getTitle();

		if (holder.title != null)
		{
			// A null title is shown as empty text.
			holder.title.setText(title != null ? title : "");
		}

		return view;
	}
}
