package com.syvador.drawer;

import android.content.Context;

/**
 * An entry of the navigation drawer: a label, an icon found by its drawable name, and an unread
 * count. A greyed item (a Facebook-only entry in guest mode) stays enabled, so tapping it still
 * reaches the activity, which shows the guest message.
 */
public class NavMenuItem implements NavDrawerItem {

	public static final int ITEM_TYPE = 1;

	private int id;
	private String label;
	private int icon;
	private boolean greyed;
	private int notifyCount;

	private NavMenuItem() {
	}

	public static NavMenuItem create(int id, int labelResId, String icon, Context context) {
		return create(id, labelResId, icon, context, false);
	}

	public static NavMenuItem create(int id, int labelResId, String icon, Context context, boolean greyed) {
		NavMenuItem item = new NavMenuItem();
		item.id = id;
		item.label = context.getString(labelResId);
		item.icon = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
		item.greyed = greyed;
		return item;
	}

	@Override
	public int getType() {
		return ITEM_TYPE;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getLabel() {
		return label;
	}

	public int getIcon() {
		return icon;
	}

	public boolean isGreyed() {
		return greyed;
	}

	public int getNotifyCount() {
		return notifyCount;
	}

	public void setNotifyCount(int notifyCount) {
		this.notifyCount = notifyCount;
	}
}
