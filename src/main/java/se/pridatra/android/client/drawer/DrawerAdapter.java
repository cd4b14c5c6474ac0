/*
 * Backs a navigation drawer list in which each row shows a DrawerItem's icon, title, expand arrow
 * and, for the reports row, a count of unsent reports. An item with children gets an embedded
 * ListView, fed on every getView by a new CompositeAdapter whose height is computed by hand.
 * Selection is a row index plus a child index set through setSelection. A selected childless row
 * shows a marker, a selected parent row is forced open, and only that row passes the child index
 * to its nested adapter. Row views are recycled through a ViewHolder kept in each view's tag.
 */
package se.pridatra.android.client.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.report.ReportPrefs;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.CompositeAdapter.AdapterItem;

public class DrawerAdapter extends BaseAdapter {

	// Adapter for the navigation menu; items with children get a nested composite adapter.

	private LayoutInflater inflater;
	/**
	 * Synchronized list; addItem and getDrawerItem also lock the adapter, but getCount and
	 * getItemId read the list without that lock.
	 */
	private List<DrawerItem> items;
	private ReportPrefs countProvider;

	private int itemLayout = -1;
	/**
	 * Row index of the selected item, or -1 for none.
	 */
	private int selectedPosition = -1;
	/**
	 * Index within the selected row's children; it is only applied to the row at selectedPosition.
	 */
	private int selectedChild = -1;
	
	private Context context;
	private AdapterView.OnItemClickListener childItemClickListener;

	@Override
	public Object getItem(int rowId) {
		return getDrawerItem(rowId);
	}

	public DrawerAdapter(Context context, int layout, AdapterView.OnItemClickListener listener) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		itemLayout = layout;
		childItemClickListener = listener;
		items = Collections.synchronizedList(new ArrayList<DrawerItem>());	
		countProvider = ReportPrefs.getInstance(context);
	}

	/**
	 * Only stores the indices; nothing here refreshes the list, so the change appears on the next
	 * getView.
	 */
	public void setSelection(int rowId, int childId) {
		selectedPosition = rowId;
		selectedChild = childId;
	}	

	public synchronized void addItem(DrawerItem item) {
		items.add(item);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public synchronized DrawerItem getDrawerItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		DrawerItem item = items.get(i);
		// A null entry falls back to its position as the id.
		return item != null ? item.getId() : i;
	}


	@Override
	public View getView(int rowId, View v, ViewGroup parent) {
		DrawerItem item = getDrawerItem(rowId);
		ViewHolder viewHolder;	
		
		if (v == null) {
			v = inflater.inflate(itemLayout, null);

			viewHolder = new ViewHolder();
			viewHolder.icon = (ImageView) v.findViewById(R.id.image1);
			viewHolder.badgeIcon = (ImageView) v.findViewById(R.id.image2);
			viewHolder.arrowView = (ImageView) v.findViewById(R.id.arrow1);
			viewHolder.titleView = (TextView) v.findViewById(R.id.text1);
			viewHolder.childList = (ListView) v.findViewById(R.id.childLayout);
			viewHolder.counterView = (TextView) v.findViewById(R.id.report_counter);

			v.setTag(viewHolder);

		} else {
			// Recycled row: reuse the views looked up when it was first inflated.
			viewHolder = (ViewHolder) v.getTag();
		}

		boolean handleSelection = false;
		if (rowId == this.selectedPosition) {
			if (!item.hasChildren()) {
				v.findViewById(R.id.selection_marker).setVisibility(View.VISIBLE);
			} else {
				// The expanded flag is stored on the item itself and is not reset here, so a
				// parent stays expanded after the selection moves to another row.
				item.expanded = true;
			}
			handleSelection = true;
		} else {
			v.findViewById(R.id.selection_marker).setVisibility(View.INVISIBLE);
		}		

		if (!item.expanded) {
			viewHolder.childList.setVisibility(View.GONE);
		} else {
			viewHolder.childList.setVisibility(View.VISIBLE);
		}

		// Parent rows get a deeper left padding and a larger title inset than childless rows,
		// leaving room for the arrow.
		if (item.hasChildren()) {
			viewHolder.arrowView.setVisibility(View.VISIBLE);
			if (item.expanded) {
				viewHolder.arrowView.setImageResource(R.drawable.drawer_expand_arrow_down_dic);
			} else {				
				viewHolder.arrowView.setImageResource(R.drawable.drawer_expand_arrow_right_dic);
			}
			//padding
			v.findViewById(R.id.menuContent).setPadding(
					context.getResources().getDimensionPixelSize(R.dimen.drawer_padding_left_2),
					context.getResources().getDimensionPixelSize(R.dimen.list_item_padding_1_vert),
					context.getResources().getDimensionPixelSize(R.dimen.list_item_padding_1_horz), 
					context.getResources().getDimensionPixelSize(R.dimen.list_item_padding_1_vert));
			v.findViewById(R.id.text1).setPadding(
					context.getResources().getDimensionPixelSize(R.dimen.drawer_arrow_padding_2), 0, 0, 0);

			List<AdapterItem> children = item.getChildren();
			CompositeAdapter<AdapterItem> adapter = new CompositeAdapter<AdapterItem>(context, R.layout.composite_menu_child_item);
			adapter.setUseItemIds(true);
			// Rows other than the selected one leave the nested adapter's selection at its
			// default.
			if (handleSelection) {
				adapter.setSelectedPosition(selectedChild);							
			}
			for (AdapterItem childItem : children) {						
				adapter.addItem(childItem);
			}
			viewHolder.childList.setAdapter(adapter);
			// Child taps go to the listener passed to the constructor, not to the drawer list's
			// own click handling.
			viewHolder.childList.setOnItemClickListener(childItemClickListener);		

			//Measure item height
			int headerSpecs = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			// The nested list's height is set by hand: one freshly inflated child row is measured
			// at an exact 420 px width, multiplied by the child count, and the divider dimension
			// is added once. For example, a 48 px row with 3 children and a 1 px divider gives 48
			// * 3 + 1 = 145 px.
			int maxWidth = 420; // fixed width used for measuring
			int parentSpecs = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.EXACTLY);
			int adapterSize = viewHolder.childList.getAdapter().getCount();

			viewHolder.childList.measure(parentSpecs, headerSpecs);

			// Measure a freshly inflated child view
			View measureView = inflater.inflate(R.layout.composite_menu_child_item, null);
			measureView.measure(parentSpecs, headerSpecs);
			// Extra height added to the measured rows
			int heightOfOne = context.getResources().getDimensionPixelSize(R.dimen.drawer_menu_list_divider);

			//we want the height of our list when expanded.
			int height = measureView.getMeasuredHeight()*adapterSize + heightOfOne;
			// This assumes every child row is as tall as the unbound template row.
			viewHolder.childList.getLayoutParams().height = height;
		} else {
			v.findViewById(R.id.menuContent).setPadding(
					context.getResources().getDimensionPixelSize(R.dimen.drawer_padding_left),
					context.getResources().getDimensionPixelSize(R.dimen.list_item_padding_1_vert),
					context.getResources().getDimensionPixelSize(R.dimen.list_item_padding_1_horz), 
					context.getResources().getDimensionPixelSize(R.dimen.list_item_padding_1_vert));
			v.findViewById(R.id.text1).setPadding(
					context.getResources().getDimensionPixelSize(R.dimen.drawer_arrow_padding), 0, 0, 0);

			// INVISIBLE keeps the arrow's space so the title lines up with parent rows; GONE
			// removes the space.
			if (item.hasInvisibleArrow()) {
				viewHolder.arrowView.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.arrowView.setVisibility(View.GONE);
			}
		}

		// The icon, title, badge and counter views are null-checked because a given layout may not
		// contain them.
		if (viewHolder.icon != null) {
			item.loadIcon(viewHolder.icon);
		}

		String title = item.getTitle();

		if (viewHolder.titleView != null)
			viewHolder.titleView.setText(title == null ? "" : title);

		// Set background resource.
		v.findViewById(R.id.menuItem).setBackgroundResource(R.drawable.composite_list_menu_item_background);

		if (viewHolder.badgeIcon != null)
			viewHolder.badgeIcon.setVisibility(View.GONE);

		// Only the reports row can show the counter, and only when the unsent count is above zero.
		if (item.getId() == R.id.menu_reports) {
			int unsentReportCount = countProvider.getUnsent();
			if (viewHolder.counterView != null && unsentReportCount > 0) {
				viewHolder.counterView.setVisibility(View.VISIBLE);
				viewHolder.counterView.setText(Integer.toString(unsentReportCount));
			} else if (viewHolder.counterView != null)
				viewHolder.counterView.setVisibility(View.GONE);
		} else if (viewHolder.counterView != null) {
			viewHolder.counterView.setVisibility(View.GONE);
		}	

		return v;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof DrawerAdapter)) {
			return false;
		}
		DrawerAdapter other = (DrawerAdapter) o;
		// Items are compared pairwise in order. DrawerItem.equals always returns false, so two
		// non-empty adapters never compare equal, while two empty ones do.
		if (this.getCount() != other.getCount()) {
			return false;
		}
		for (int i = 0, count = this.getCount(); i < count; i++) {
			if (!this.getDrawerItem(i).equals(other.getDrawerItem(i))) {
				return false;
			}
		}
		return true;
	}
	public static class ViewHolder {
		public ImageView icon;
		public ImageView badgeIcon;
		public ImageView arrowView;
		public TextView titleView;
		public TextView counterView;
		public ListView childList;
	}

	/**
	 * Subclasses supply the title, icon, id and arrow behavior; the base class holds an optional
	 * value and a lazily created child list.
	 */
	public static abstract class DrawerItem<T> {
		protected T value = null;

		/**
		 * Stays null until the first addChild; hasChildren treats null and empty the same way.
		 */
		private List<AdapterItem> children = null;

		/**
		 * Public and mutable: getView sets it for a selected parent and reads it to show or hide
		 * the nested list.
		 */
		public boolean expanded = false;

		public boolean hasChildren() {
			return this.children != null && children.size() > 0;
		}

		public List<AdapterItem> getChildren() {
			return this.children;
		}

		public void addChild(AdapterItem child) {
			if (this.children == null) {
				this.children = new ArrayList<AdapterItem>();
			}
			children.add(child);
		}

		public T getValue() {
			return this.value;
		}

		public abstract String getTitle();

		public abstract void loadIcon(ImageView iconView);

		public abstract boolean hasInvisibleArrow();

		public abstract long getId();


		@Override
		public boolean equals(Object o) {
			// Returns false even for the same instance, so an item never equals anything; the
			// constant hashCode matches that.
			return false;
		}

		@Override
		public int hashCode() {
			return 0;
		}

	}
}
