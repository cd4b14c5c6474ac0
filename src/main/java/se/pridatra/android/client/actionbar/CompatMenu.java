package se.pridatra.android.client.actionbar;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

/**
 * A plain list of menu items, filled by inflating a menu, from which the compat action bar picks
 * the items it shows as buttons. Sub menus and shortcuts are not supported.
 */
public class CompatMenu implements Menu {

	private final Context context;
	private final Resources resources;
	private final ArrayList<ActionMenuItem> items = new ArrayList<ActionMenuItem>();

	public CompatMenu(Context context) {
		this.context = context;
		this.resources = context.getResources();
	}

	public Context getContext() {
		return context;
	}

	@Override
	public MenuItem add(CharSequence title) {
		return addInternal(0, 0, title);
	}

	@Override
	public MenuItem add(int titleRes) {
		return addInternal(0, 0, resources.getString(titleRes));
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
		return addInternal(itemId, order, title);
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, int titleRes) {
		return addInternal(itemId, order, resources.getString(titleRes));
	}

	/**
	 * Keeps the items sorted by their order value.
	 */
	private MenuItem addInternal(int itemId, int order, CharSequence title) {
		final ActionMenuItem item = new ActionMenuItem(this, itemId, order, title);
		int index = items.size();
		while (index > 0 && items.get(index - 1).getOrder() > order) {
			index--;
		}
		items.add(index, item);
		return item;
	}

	@Override
	public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics, Intent intent,
			int flags, MenuItem[] outSpecificItems) {
		throw new UnsupportedOperationException("This operation is not supported for CompatMenu");
	}

	@Override
	public SubMenu addSubMenu(CharSequence title) {
		throw new UnsupportedOperationException("This operation is not supported for CompatMenu");
	}

	@Override
	public SubMenu addSubMenu(int titleRes) {
		throw new UnsupportedOperationException("This operation is not supported for CompatMenu");
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
		throw new UnsupportedOperationException("This operation is not supported for CompatMenu");
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
		throw new UnsupportedOperationException("This operation is not supported for CompatMenu");
	}

	@Override
	public void clear() {
		items.clear();
	}

	@Override
	public void close() {
	}

	@Override
	public MenuItem findItem(int id) {
		for (ActionMenuItem item : items) {
			if (item.getItemId() == id) {
				return item;
			}
		}
		return null;
	}

	@Override
	public MenuItem getItem(int index) {
		return items.get(index);
	}

	@Override
	public boolean hasVisibleItems() {
		for (ActionMenuItem item : items) {
			if (item.isVisible()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isShortcutKey(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean performIdentifierAction(int id, int flags) {
		return false;
	}

	@Override
	public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
		return false;
	}

	@Override
	public void removeGroup(int groupId) {
	}

	@Override
	public void removeItem(int id) {
		MenuItem item = findItem(id);
		if (item != null) {
			items.remove(item);
		}
	}

	@Override
	public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
	}

	@Override
	public void setGroupEnabled(int group, boolean enabled) {
	}

	@Override
	public void setGroupVisible(int group, boolean visible) {
	}

	@Override
	public void setQwertyMode(boolean isQwerty) {
	}

	@Override
	public int size() {
		return items.size();
	}
}
