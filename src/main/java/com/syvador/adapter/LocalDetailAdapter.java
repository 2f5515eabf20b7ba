/*
 * Binds Night entries to grid cells and loads each cell's image through a DrawableManager. Each
 * cell's height follows the screen width and the host's column count. Child views are cached once
 * per inflated cell in a ViewItem tag. A null entry shows a progress spinner in place of the
 * content.
 */
package com.syvador.adapter;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvador.FirstActivity;
import com.syvador.LocalDetailActivity;
import com.syvador.ProfileActivity;
import com.syvador.R;
import com.syvador.bean.Night;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.DrawableManager;

import java.util.List;

public class LocalDetailAdapter extends ArrayAdapter<Night> {

	static class ViewItem {
		View content;
		ProgressBar bar;

		TextView date;
		ImageView image;
		TextView numPhoto;
	}
	
	private LayoutInflater inflater;
	private DrawableManager drawableManager;
	private int layoutResourceId;
	private FirstActivity activity;
	/**
	 * Screen width in pixels, read once in the constructor and used for both cell height and image
	 * URL.
	 */
	private int width;

	public LocalDetailAdapter(FirstActivity activity, int layoutResourceId,
			List<Night> objects) {
		super(activity, layoutResourceId, objects);
		this.activity = activity;
		this.layoutResourceId = layoutResourceId;
		this.inflater = LayoutInflater.from(activity);
		this.drawableManager = new DrawableManager(activity);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		width = displaymetrics.widthPixels;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewItem holder;
		
		if (convertView == null) {
			
			convertView = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new ViewItem();
			
			holder.content = convertView.findViewById(R.id.content);
			holder.bar = (ProgressBar) convertView.findViewById(R.id.pBar2);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.numPhoto = (TextView) convertView.findViewById(R.id.numPhoto);
			
			holder.bar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
			
			convertView.setTag(holder);
		} else
			holder = (ViewItem) convertView.getTag();
		
		Night serata = getItem(position);
		
		if (serata != null) {
			holder.content.setVisibility(View.VISIBLE);
			// Made visible again because the null branch hides the image, and this cell may be
			// recycled from such a placeholder.
			holder.image.setVisibility(View.VISIBLE);
			
			// Two columns unless the host is a LocalDetailActivity or ProfileActivity, in which
			// case its getColumns value is used.
			int columns = 2;
			if (activity instanceof LocalDetailActivity)
				columns = ((LocalDetailActivity) activity).getColumns();
			if (activity instanceof ProfileActivity)
				columns = ((ProfileActivity) activity).getColumns();
			
			// The integer division runs first, then the division by 1.4. A width of 1080 with 2
			// columns gives 540 / 1.4 = 385.7, truncated to 385 px, used for both cell and image.
			int height = (int) ((width / columns) / 1.4);
			holder.content.getLayoutParams().height = height;
			holder.image.getLayoutParams().height = height;
			
			holder.bar.setVisibility(View.GONE);
			holder.date.setText(serata.getData());
			holder.numPhoto.setText(String.valueOf(serata.getNumPhoto()));
			
			String imagePath = serata.getPercorsoFoto();
			// Half the screen width is passed for the image URL whatever the column count.
			imagePath = ConnectionUtil.getUrlImageHome(imagePath, serata.getId(), width / 2);
			
			drawableManager.loadBitmap(imagePath, holder.image);
		} else {
			holder.image.setVisibility(View.GONE);
			holder.content.setVisibility(View.GONE);
			holder.bar.setVisibility(View.VISIBLE);
		}
		return convertView;
	}




}
