/*
 * List adapter that renders every row as one kind of item, chosen from the runtime type of the
 * first item. updateItemType maps that first item to a mode (AdapterItem, Page, TreeItem,
 * Attachment, File or none), and getView, getItemId and isEnabled switch on that mode, casting
 * each item to the matching type. Rows reuse inflated views through a ViewHolder stored as the
 * view's tag, and a holder field is null wherever the layout lacks that id. AdapterItem subclasses
 * supply their own text, image, ids and selectability.
 */
package se.pridatra.android.client.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.microemu.android.se.pridatra.lp.A1Navi.R;

import se.pridatra.android.client.config.AppConfig;
import se.pridatra.model.Attachment;
import se.pridatra.model.Page;
import se.pridatra.model.Route2;
import se.pridatra.model.TreeItem;

public class CompositeAdapter<T> extends BaseAdapter {

	private Context context;

	private LayoutInflater inflater;

	private int layoutResId;

	/**
	 * Rendering mode, one of the MODE_ constants; the value 3 has no constant and is handled as a
	 * Map keyed by view id.
	 */
	private short mode;
	/**
	 * Positions start at 0, so -1 here and in selectedPosition matches no row.
	 */
	private int disabledPosition = -1;
	private int selectedPosition = -1;
    /**
     * Consulted only in AdapterItem mode; when true, getItemId prefers each item's stable id.
     */
    private boolean useItemIds = false;

	private List<T> items;

	/**
	 * Base for items that describe their own row; every getter defaults to nothing, so a subclass
	 * overrides only what it shows.
	 */
	public static abstract class AdapterItem {
		private boolean selected = false;

		public boolean isSelected() {
			return this.selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public String getTitle() {
			return null;
		}

		public String getSubtitle() {
			return null;
		}

		public String getDetail() {
			return null;
		}

		public void loadImage(ImageView imageView) {

		}

		public void bindViewHolder(ViewHolder viewHolder) {

		}

		public long getStableId() {
			return -1;
		}

		public boolean isSelectable() {
			return true;
		}

		/**
		 * Identity equality, so removeItem and containsItem match only the same instance; the
		 * constant hash code stays consistent with it.
		 */
		@Override
		public boolean equals(Object obj) {
			return this == obj;
		}

		@Override
		public int hashCode() {
			return 0;
		}
	}

	/**
	 * Child views of one row, looked up once when the row is inflated.
	 */
	public static class ViewHolder {
		public View root;
		public View selectionMarker;
		public ImageView image1;
		public ImageView image2;
		public ViewGroup imageLayout;

		public TextView text1;
		public TextView text2;
		public TextView text3;

		public CheckBox checkBox;
		public Button button1;
		public ViewGroup buttonLayout;

		public ImageView buttonImage;
		public ImageView arrowImage;
	}

	public CompositeAdapter(Context ctx, int layoutResId) {
		this.context = ctx;
		this.inflater = LayoutInflater.from(this.context);
		this.layoutResId = layoutResId;
		this.items = new ArrayList<T>();
	}

	/**
	 * The given list is kept rather than copied, so changes made through the adapter also change
	 * the caller's list; a null list becomes a new empty one.
	 */
	public CompositeAdapter(Context ctx, int layoutResId, List<T> items) {
		this(ctx, layoutResId);
		if (items == null) {
			items = new ArrayList<T>();
		}
		this.items = items;
		updateItemType(items);
	}

	public void setSelectedPosition(int pos) {
		this.selectedPosition = pos;
	}

	/**
	 * Adds each non-null marker of the route, then recomputes the mode from the first item
	 * whatever the current mode is.
	 */
	public void addLocationList(Route2 route) {
		if (route != null) {
			int count = route.size();
			for (int i = 0; i < count; i++) {
				Page page = route.getMarker(i);

				if (page != null)
					items.add((T) page);
			}

			updateItemType(items);
		}
	}

	public void addArray(T[] item) {
		if (item != null) {
			for (int i = 0; i < item.length; i++) {
				items.add((T) item[i]);
			}
			// The mode is recomputed only while it is still none, so items added after the first
			// keep the mode the first item chose.
			if (mode == 0) {
				updateItemType(items);
			}
		}
	}

	public void addList(ArrayList<T> pages) {
		if (pages != null) {
			for (T page : pages) {
				addItem(page);
			}
		}
	}

	public void addItem(T page) {
		items.add(page);
		// Same rule as addArray: once a known type has set the mode, later items do not change it.
		if (mode == 0) {
			updateItemType(items);
		}
	}

	public void removeItem(T item) {
		this.items.remove(item);
	}

	public boolean containsItem(T item) {
		return this.items.contains(item);
	}

	public void addVector(Vector<T> page) {
		if (page != null) {
			for (int i = 0, len = page.size(); i < len; i++) {
				items.add((T) page.get(i));
			}
			if (mode == 0) {
				updateItemType(items);
			}
		}
	}

	/**
	 * The mode is left as it was, so a cleared adapter still renders with the earlier item type.
	 */
	public void clearItems() {
		this.items.clear();
	}

	/**
	 * Compares exact runtime classes, so a subclass does not count as the same class.
	 */
	public boolean containsItemOfSameClass(T item) {
		for (T page : items) {
			if (page.getClass() == item.getClass())
				return true;
		}
		return false;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int position) {
		if (this.mode == 3) {
			Map item = (Map) getItem(position);
			// Map items carry their id under the key -1
			Long id = (Long) item.get(-1);

			if (id != null) {
				return id.longValue();
			}
		} else if (this.mode == 5 && this.useItemIds) {
			AdapterItem item = (AdapterItem) getItem(position);
			// For example, an item whose getStableId returns 42 gets id 42, while one left at the
			// default -1 falls back to its position.
			long stableId = item.getStableId();
			if (stableId != -1) {
				return stableId;
			}
		}

		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// The bounds check leaves positions at or past the end to the superclass rule.
		if (mode == 5 && position < getCount()) {
			AdapterItem adapterItem = (AdapterItem) getItem(position);
			return adapterItem.isSelectable();
		} else {
			return super.isEnabled(position);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		T item = getItem(position);

		// Inflated without a parent; the holder is built once and kept as the tag, so a recycled
		// view skips the lookups.
		if (convertView == null) {
			convertView = inflater.inflate(this.layoutResId, null);

			holder = new ViewHolder();
			holder.root = convertView;
			holder.selectionMarker = convertView.findViewById(R.id.selection_marker);
			holder.image1 = (ImageView) convertView.findViewById(R.id.image1);
			holder.image2 = (ImageView) convertView.findViewById(R.id.image2);
			holder.arrowImage = (ImageView) convertView.findViewById(R.id.arrow1);
			holder.text1 = (TextView) convertView.findViewById(R.id.text1);
			holder.text2 = (TextView) convertView.findViewById(R.id.text2);
			holder.text3 = (TextView) convertView.findViewById(R.id.text3);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox1);
			holder.button1 = (Button) convertView.findViewById(R.id.button1);
			holder.buttonLayout = (ViewGroup) convertView.findViewById(R.id.buttonLayout1);
			holder.buttonImage = (ImageView) convertView.findViewById(R.id.buttonImage1);
			holder.imageLayout = (ViewGroup) convertView.findViewById(R.id.imageLayout);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Both state flags are set on every bind because a recycled view keeps whatever the
		// previous row left on it.
		if (position == disabledPosition) {
			convertView.setEnabled(false);
		} else {
			convertView.setEnabled(true);
		}

		if (position == selectedPosition && holder.selectionMarker != null) {
			holder.selectionMarker.setVisibility(View.VISIBLE);
		} else if (holder.selectionMarker != null) {
			holder.selectionMarker.setVisibility(View.INVISIBLE);
		}

		switch (mode) {
			// Page
			case 1: {
				Page page = (Page) item;

				// The null checks let one adapter serve layouts that lack some of these views.
				if (holder.image1 != null) {
					holder.image1.setImageBitmap(ClientUtils.getMessageIcon(page).getBitmap());
				}

				if (holder.text1 != null) {
					holder.text1.setText(page.toString());
				}

				if (holder.text2 != null) {
					holder.text2.setText(page.getDisplayName());
				}

				if (holder.text3 != null) {
					holder.text3.setText(page.getDistanceText());
				}
			}
			break;

			// TreeItem
			case 2: {
				TreeItem treeItem = (TreeItem) item;

				if (holder.image1 != null) {
					// The payload is cast to CachedBitmap; without a payload the row shows the
					// search_all drawable, decoded from resources on each bind.
					if (treeItem.getPayload() != null) {
						CachedBitmap bmp = (CachedBitmap) treeItem.getPayload();
						holder.image1.setImageBitmap(bmp.getBitmap());
					} else {
						Bitmap b = BitmapFactory.decodeResource(context.getResources(), R.drawable.search_all);
						holder.image1.setImageBitmap(b);
					}
				}

				if (holder.text1 != null) {
					holder.text1.setText(treeItem.toString());
				}
			}
			break;

			// Map keyed by view id
			case 3: {
				@SuppressWarnings({"unchecked"})
				Map<Integer, ?> m = (Map<Integer, ?>) item;

				if (m.containsKey(R.id.image1)) {
					holder.image1.setImageResource(((Integer) m.get(R.id.image1)).intValue());
				}

				if (m.containsKey(R.id.text1)) {
					holder.text1.setText((String) m.get(R.id.text1));
				}
			}
			break;

			case 4: {
				Attachment attatch = (Attachment) item;
				if (holder.image1 != null) {
					if (attatch.icon != null) {
						CachedBitmap bmp = (CachedBitmap) attatch.icon.sample;
						holder.image1.setImageBitmap(bmp.getBitmap());
					}
				}

				if (holder.text1 != null) {
					holder.text1.setText(attatch.title);
				}

				if (holder.text2 != null) {
					holder.text2.setText(attatch.caption);
				}
			}
			break;

			case MODE_ADAPTER_ITEM : {
				AdapterItem adapterItem = (AdapterItem) item;

				if (holder.image1 != null) {
					adapterItem.loadImage(holder.image1);
				}

				String title = adapterItem.getTitle();

				if (holder.text1 != null) {
					// Null text is shown as an empty string.
					holder.text1.setText(title != null ? title : "");
				}

				String subtitle = adapterItem.getSubtitle();

				if (holder.text2 != null) {
					holder.text2.setText(subtitle != null ? subtitle : "");
				}

				String detail = adapterItem.getDetail();

				if (holder.text3 != null) {
					holder.text3.setText(detail != null ? detail : "");
				}

				// Called last, so the item can override anything set above or fill further views
				// such as the check box and buttons.
				adapterItem.bindViewHolder(holder);
			}
			break;

			case MODE_FILE : {
				File file = (File) item;

				if (holder.text1 != null) {
					holder.text1.setText(file.getName());
				}

				if (holder.text2 != null) {
					// Raw size in bytes, so a 2048-byte file shows 2048.
					holder.text2.setText(Long.toString(file.length()));
				}
			}
			break;

			default : {
				// Any other mode, including none for an unrecognized first item, shows toString in
				// the first text view.
				if (holder.text1 != null)
					holder.text1.setText(item.toString());
			}
		}

		return convertView;
	}

    public void setUseItemIds(boolean useItemIds) {
        this.useItemIds = useItemIds;
    }

	/**
	 * Only the first item decides; the instanceof checks run in this order and the first match
	 * wins, and an empty list sets none.
	 */
	private void updateItemType(List<T> l) {
		if (l.size() == 0) {
			this.mode = MODE_NONE;
		} else {
			T first = l.get(0);

			if (first instanceof AdapterItem) {
				mode = MODE_ADAPTER_ITEM;
			} else if (first instanceof Page) {
				mode = MODE_PAGE;
			} else if (first instanceof TreeItem) {
				mode = MODE_TREE_ITEM;
			} else if (first instanceof Attachment) {
				this.mode = MODE_ATTACHMENT;
			} else if (first instanceof File) {
				this.mode = MODE_FILE;
			} else {
				if (AppConfig.debug) {
					Log.d("CompositeAdapter", "CompositeAdapter: Unknown type T");
				}
				mode =  MODE_NONE;
			}
		}
	}

	/**
	 * Mode values; 0 also stands for unrecognized types.
	 */
	private static final short MODE_ADAPTER_ITEM = 5;

	private static final short MODE_ATTACHMENT = 4;

	private static final short MODE_TREE_ITEM = 2;

	private static final short MODE_PAGE = 1;

	private static final short MODE_FILE = 6;

	private static final short MODE_NONE = 0;
}
