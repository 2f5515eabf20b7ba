/*
 * Lists Local places by name and city, recycling rows through a ViewItem holder. A null item shows
 * as a loading row with only the progress bar visible, and a missing or blank city shows as "-".
 */
package com.syvador.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvador.R;
import com.syvador.bean.Local;

import java.util.List;

/**
 * Adapter 
 * @see {@link ArrayAdapter}
 */
public class PickPlaceAdapter  extends ArrayAdapter<Local> {

	private int layoutResourceId;
	private LayoutInflater inflater;
	private Activity activity;

	public PickPlaceAdapter(Activity context, int layoutResourceId, List<Local> localList) {
		super(context, layoutResourceId, localList);
		this.layoutResourceId = layoutResourceId;
		inflater = LayoutInflater.from(context);
		this.activity = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewItem viewItem;
		
    	if (convertView == null) {
			convertView = inflater.inflate(layoutResourceId, parent, false);
			viewItem = new ViewItem();			

			viewItem.content  = convertView.findViewById(R.id.content);
			viewItem.bar  = (ProgressBar) convertView.findViewById(R.id.pBar);
			viewItem.name = (TextView) convertView.findViewById(R.id.name);
			viewItem.city  = (TextView) convertView.findViewById(R.id.city);
			
			convertView.setTag(viewItem);
    	} else {
    		viewItem = (ViewItem) convertView.getTag();
    	}

		Local local =  this.getItem(position);
		
		if (local!=null) {
			// Both visibilities are set in each branch, so a recycled loading row turns back into
			// a place row and the other way round.
			viewItem.content.setVisibility(View.VISIBLE);
			viewItem.bar.setVisibility(View.GONE);
			viewItem.name.setText(local.getName());

			// The city is trimmed before the check: " Turin " shows "Turin", while null or "  "
			// shows "-".
			String city;
			if(local.getCity() != null)
				city = local.getCity().trim();
			else
				city = "";
			
			if(city.equals(""))
				viewItem.city.setText("-");
			else
				viewItem.city.setText(city);
		}else{
			// Null items stand for rows still loading; the content is hidden so stale name and
			// city text from a recycled row never shows.
			viewItem.content.setVisibility(View.GONE);
			viewItem.bar.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	static class ViewItem{
		View content;
		ProgressBar bar;
		TextView name;
		TextView city;
	}
	
	
}
