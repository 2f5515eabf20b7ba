/*
 * Lists Action entries with a description, a count and an icon. When the hosting
 * PlaceActionsActivity reports isPopupFromPlace, each row also gets a tappable check area. A tap
 * flips the action's checked flag unless the action is disabled, then redraws the checkbox image.
 * The state lives on the Action objects themselves, so it survives row recycling.
 */
package com.syvador.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvador.PlaceActionsActivity;
import com.syvador.R;
import com.syvador.bean.Action;

import java.util.List;

/**
 * Adapter 
 * @see {@link ArrayAdapter}
 */
public class PlaceActionsAdapter extends ArrayAdapter<Action> {
	private int layoutResourceId;
	private LayoutInflater inflater;
	private PlaceActionsActivity activity;

	public PlaceActionsAdapter(PlaceActionsActivity context, int layoutResourceId, List<Action> actionList) {
		super(context, layoutResourceId, actionList);
		this.activity = context;
		this.layoutResourceId = layoutResourceId;
		inflater = LayoutInflater.from(context);
	}

	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Action action =  getItem(position);
		ViewItem viewItem;
		
    	if (convertView == null) {
			convertView = inflater.inflate(layoutResourceId, parent, false);
			viewItem = new ViewItem();
			viewItem.name = (TextView) convertView.findViewById(R.id.name);
			viewItem.number = (TextView) convertView.findViewById(R.id.number);
			viewItem.checkBox = (ImageView) convertView.findViewById(R.id.checkBox);
			viewItem.img = (ImageView) convertView.findViewById(R.id.img);
			viewItem.checkArea = convertView.findViewById(R.id.checkArea);
			convertView.setTag(viewItem);
    	} else {
    		viewItem = (ViewItem) convertView.getTag();
    	}

		
		
		if(action!=null){
			
		   	viewItem.name.setText(action.getDescription());
		
			// Hidden by default and shown again only when the activity reports popup mode, which
			// is checked on every bind.
			viewItem.checkArea.setVisibility(View.GONE);
		   	if(activity.isPopupFromPlace()){
		   		viewItem.checkArea.setVisibility(View.VISIBLE);
				// The listener needs this bind's holder, so the holder is copied to a final local.
				// The listener is replaced on each bind so it always targets the current action.
				final ViewItem item = viewItem;
				viewItem.checkArea.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!action.isDisabled())
					action.setChecked(!action.isChecked());	
				
					updateCheckBox(action, item);
				}
		   		});
			   	// Draws the checkbox for the current state right away, not only after a tap.
			   	updateCheckBox(action, viewItem);
	    	}
			
		// Count and icon are set on every row, whether or not the check area is shown.
		viewItem.number.setText(String.valueOf(action.getNumber()));
		viewItem.img.setImageResource(action.getResId());
			
		}


		return convertView;
	}
	
	/**
	 * Disabled takes precedence over checked: a disabled action shows check_on2 whatever its
	 * checked flag; otherwise isChecked chooses check_on or check_off.
	 */
	private void updateCheckBox(Action action, ViewItem viewItem) {
		if (action.isDisabled())
			viewItem.checkBox.setImageResource(R.drawable.check_on2);
		else if(action.isChecked())
			viewItem.checkBox.setImageResource(R.drawable.check_on);
		else
			viewItem.checkBox.setImageResource(R.drawable.check_off);
	}



	static class ViewItem{
		TextView name;
		TextView number;
		ImageView checkBox;
		ImageView img;
		View checkArea;
	}
}
