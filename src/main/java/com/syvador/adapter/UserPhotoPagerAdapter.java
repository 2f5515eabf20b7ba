/*
 * Pages through users' profile photos for an ImageTransparentActivity, creating one rounded
 * SquareImageView per page directly in code. Each page's tag holds the image URL it loaded, and
 * getItemPosition uses that tag so pages built without a user are dropped and rebuilt when the
 * data changes. Image size and corner radius both come from the screen width measured in the
 * constructor. A tap on a loaded photo calls the activity's goToProfile.
 */
package com.syvador.adapter;

import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvador.ImageTransparentActivity;
import com.syvador.R;
import com.syvador.bean.User;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.DrawableManager;
import com.syvador.util.SquareImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class UserPhotoPagerAdapter extends PagerAdapter {
	
	private ImageTransparentActivity activity;
	private List<User> userList;	
	private DrawableManager drawableManager;
	/**
	 * Screen width in pixels, used both as the requested image size and as the corner radius.
	 */
	private int width;
	
	public UserPhotoPagerAdapter(ImageTransparentActivity activity, List<User> userList) {
		this.activity = activity;
		this.userList = userList;		
		drawableManager = new DrawableManager(activity);
		
		// get size
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
	}

	@Override
	public int getCount() {
		return userList.size();
	}
	
	@Override
	public int getItemPosition(Object object) {
		// A page whose tag is null was built for a null user, so it returns POSITION_NONE to make
		// the pager destroy and re-create it; other pages keep the default result.
		int position = super.getItemPosition(object);
		final String urlImage = (String) ((SquareImageView) object).getTag();
		if (urlImage == null) {
			position = POSITION_NONE;
		}
		return position;
	};

	@Override
	public View instantiateItem(ViewGroup container, int position) {
		User user = userList.get(position);
		
		SquareImageView imageView = new SquareImageView(activity);
		imageView.setImageResource(R.drawable.load_user);				
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.back_f2f2f2));
		// A radius as large as the whole width, together with the round background, draws the
		// square image as a circle.
		imageView.setCornerRadius(width);
		imageView.setRoundBackground(true);
		
		String urlImage = null;
		// For a null user the placeholder stays, no click is set and the tag stays null, which
		// getItemPosition relies on.
		if (user != null) {
			urlImage = ConnectionUtil.getImageProfileSquareFacebook(user.getUserID(), width);
			drawableManager.loadBitmap(urlImage, imageView, getOptions());
			
			imageView.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					activity.goToProfile();
				}
			});
			
		}
		imageView.setTag(urlImage);
		// The view is added to the container and also returned as the page's key object, which is
		// why isViewFromObject compares them directly.
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
	
	// options

	private DisplayImageOptions options;
	
	public DisplayImageOptions getOptions() {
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

}
