package com.syvador.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvador.R;
import com.syvador.drawer.NavDrawerItem;
import com.syvador.drawer.NavMenuItem;
import com.syvador.drawer.NavMenuSection;

import java.util.List;

/**
 * The navigation drawer list: section headers (drawer_list_section) and items (the given layout,
 * with icon, title and an unread counter shown when above zero).
 */
public class NavDrawerAdapter extends ArrayAdapter<NavDrawerItem> {

	private int layoutResourceId;
	private LayoutInflater inflater;

	public NavDrawerAdapter(Context context, int layoutResourceId, List<NavDrawerItem> objects) {
		super(context, layoutResourceId, objects);
		this.layoutResourceId = layoutResourceId;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NavDrawerItem item = getItem(position);

		if (item.getType() == NavMenuSection.SECTION_TYPE) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.drawer_list_section, parent, false);
			((TextView) convertView.findViewById(R.id.title)).setText(item.getLabel());
			return convertView;
		}

		if (convertView == null)
			convertView = inflater.inflate(layoutResourceId, parent, false);
		NavMenuItem menuItem = (NavMenuItem) item;

		((ImageView) convertView.findViewById(R.id.icon)).setImageResource(menuItem.getIcon());
		((TextView) convertView.findViewById(R.id.title)).setText(menuItem.getLabel());

		TextView counter = (TextView) convertView.findViewById(R.id.counter);
		int count = menuItem.getNotifyCount();
		counter.setText(String.valueOf(count));
		counter.setVisibility(count > 0 ? View.VISIBLE : View.GONE);

		// Guest-only restriction: greyed out, yet still enabled.
		convertView.setAlpha(menuItem.isGreyed() ? 0.4f : 1f);
		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position).getType();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItem(position).isEnabled();
	}
}
