/*
 * Shows users as a grid of square profile photos for two kinds of screen, a LocalDetailActivity or
 * a UserListActivity2. Each cell's photo is loaded from a Facebook profile URL made from the user
 * ID, and the image's corner radius is the screen width divided by the column count the host
 * activity reports. On a LocalDetailActivity the cell also gets an icon chosen from the activity's
 * filter; on a UserListActivity2 a tap opens that user's detail by position.
 */
package com.syvador.adapter;

import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.syvador.BaseActivity;
import com.syvador.LocalDetailActivity;
import com.syvador.R;
import com.syvador.UserListActivity2;
import com.syvador.bean.User;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.DrawableManager;
import com.syvador.util.SquareImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class UserPhotoAdapter extends ArrayAdapter<User> {

		private int layoutResourceId;
		
		private BaseActivity activity;
		
		private LayoutInflater inflater;
		
		private DrawableManager drawableManager;		
		
		// screen width
		private int width;	
		
		public UserPhotoAdapter(BaseActivity activity, int layoutResourceId, List<User> objects) {
			super(activity, layoutResourceId, objects);
			
			this.activity = activity;
			this.layoutResourceId = layoutResourceId;
			
			this.inflater = LayoutInflater.from(activity);		
			this.drawableManager = new DrawableManager(activity);
			
			// get size
			DisplayMetrics metrics = activity.getResources().getDisplayMetrics();			
			// The full screen width in pixels, read once here and used only to size corner radii.
			width = metrics.widthPixels;			
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewItem viewItem;
			// Holder pattern: lookups run once per inflated cell, and reused cells read them back
			// from the tag.
			if (convertView == null) {
				convertView = inflater.inflate(layoutResourceId, parent, false);
				
				viewItem = new ViewItem();
				viewItem.image = (ImageView) convertView.findViewById(R.id.image);
				viewItem.icon = (ImageView) convertView.findViewById(R.id.icon);
				
				convertView.setTag(viewItem);
				
			} else {
				viewItem = (ViewItem) convertView.getTag();
			}
			
			User model = getItem(position);
			if (model != null) {
				String url = ConnectionUtil.getImageProfileLittleSquareFacebook(model.getUserID());
				drawableManager.loadBitmap(url, viewItem.image, getOptions());
				
				// put icon
				int column = 2;
				// The layout's image view must be a SquareImageView, since this cast runs for
				// every non-null item.
				SquareImageView square = (SquareImageView) viewItem.image;
				if (activity instanceof LocalDetailActivity) {
					// Any other host keeps the default of 2 columns.
					column = ((LocalDetailActivity)activity).getColumns();
					
					// put icons in follower and my places
					LocalDetailActivity localDetailActivity = (LocalDetailActivity)activity;
					// The follower filter gets the friends icon; every other filter gets the
					// places icon.
					if (localDetailActivity.filter == LocalDetailActivity.FILTERS.FOLLOWER) {
						viewItem.icon.setImageResource(R.drawable.ic_menu_allfriends);
					} else {
						viewItem.icon.setImageResource(R.drawable.ic_menu_myplaces);
					}					
					
				} else if (activity instanceof UserListActivity2) {
					column = ((UserListActivity2)activity).getColumns();					
					
					square.setOnClickListener(new OnClickListener() {						
						@Override
						public void onClick(View v) {
							((UserListActivity2)activity).goToUserDetail(position);
						}
					});
					
				}
				// With a 1080-pixel screen and 3 columns the radius is 1080 / 3 = 360; with the
				// default 2 columns it is 540.
				square.setCornerRadius(width / column);	
				
			} else {
				// A null item shows only the placeholder; the icon and click listener keep
				// whatever a reused cell last had.
				viewItem.image.setImageResource(R.drawable.load_user);
			}
			
			return convertView;
		}

		private DisplayImageOptions options;
		
		private DisplayImageOptions getOptions() {
			// Created lazily and shared by all cells; unlike the list adapter, these options also
			// cache images on disk.
			if (options == null) {
				options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.load_user)
				.showImageForEmptyUri(R.drawable.load_user)
				.showImageOnFail(R.drawable.load_user)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
			}
			return options;
		}		
		
		static class ViewItem {
			
			ImageView image;
			ImageView icon;
			
		}
	
}
