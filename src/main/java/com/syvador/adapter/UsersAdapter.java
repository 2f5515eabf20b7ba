/*
 * Fills each row of a user list shown in FirstActivity with the user's name, follower count and
 * profile photo. A row then takes one of two forms: a follow area with a heart button, or an
 * invite area whose button calls GenericUserUtil.inviteUser. The follow area is used unless the
 * user is flagged by isNotQdnUser while the activity's no_fb flag is off. Rows are reused through
 * a ViewItem holder kept in the view tag, so each call sets the visibility of every area it
 * controls. The image options are built on first use and shared by all rows.
 */
package com.syvador.adapter;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvador.FirstActivity;
import com.syvador.R;
import com.syvador.bean.User;
import com.syvador.iPlaceApplication;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.DrawableManager;
import com.syvador.util.GenericUserUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;
import java.util.Locale;

public class UsersAdapter extends ArrayAdapter<User> {

	private iPlaceApplication app;
	
	/**
	 * Captured at construction; rows whose user ID matches it get no follow button.
	 */
	private User myUser;	
	
	private int layoutResourceId;
	
	private FirstActivity activity;
	
	private LayoutInflater inflater;

	private DrawableManager drawableManager;

	public UsersAdapter(FirstActivity activity, int layoutResourceId, List<User> results) {
		super(activity, layoutResourceId, results);

		this.activity = activity;		
		this.layoutResourceId = layoutResourceId;	
		
		this.inflater = LayoutInflater.from(activity);		
		this.drawableManager = new DrawableManager(activity);
		
		app = (iPlaceApplication) activity.getApplication();
		myUser = app.getMyUser();	
	}

	@SuppressLint("DefaultLocale")
	public View getView(final int pos, View row, ViewGroup parent) {
		ViewItem holder = null;

		final User model = getItem(pos);

		// Lookups and the red spinner tint run only when a row is first inflated; reused rows take
		// the holder from the tag.
		if (row == null) {

			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new ViewItem();

			holder.name = (TextView) row.findViewById(R.id.name);
			holder.numFollowers = (TextView) row.findViewById(R.id.numFollowers);
			holder.lblFollowers = (TextView) row.findViewById(R.id.lblFollowers);
			holder.image = (ImageView) row.findViewById(R.id.image);			
			holder.btnsFollowers = row.findViewById(R.id.btns);
			
			holder.followBtn = row.findViewById(R.id.followBtn);
			holder.follow = (ImageView) row.findViewById(R.id.follow);			
			holder.pBarFollow = row.findViewById(R.id.pBarFollow);	
			
			holder.pBar = (ProgressBar) row.findViewById(R.id.pBar);
			holder.pBar.getIndeterminateDrawable().setColorFilter(
					Color.RED,android.graphics.PorterDuff.Mode.MULTIPLY);
			
			holder.invite = row.findViewById(R.id.invite);
			holder.inviteBtn = row.findViewById(R.id.inviteBtn);			

			row.setTag(holder);

		} else {
			holder = (ViewItem) row.getTag();
		}

		if (model != null) {
			holder.name.setText(model.getName());
						
			final long numFollowers = model.getNumFollowers();
			holder.numFollowers.setText(String.valueOf(numFollowers));
			// Singular label only when the count is exactly 1, so 1 shows "follower" and 5 shows
			// "followers", both lowercased in the default locale.
			holder.lblFollowers.setText((numFollowers == 1) ? activity.getString(
						R.string.follower).toLowerCase(Locale.getDefault()) : activity
						.getString(R.string.followers).toLowerCase(Locale.getDefault()));
			
			String url = model.getImageURL();
			// A missing, blank or literal "null" URL falls back to a Facebook profile image built
			// from the user ID; " null " also falls back because it is trimmed first.
			if (url == null || url.trim().equals("") || url.trim().equals("null")) {
				url = ConnectionUtil.getImageProfileFacebook(model.getUserID());
			}
			drawableManager.loadBitmap(url, holder.image, getOptions());	
			
			// The follow area is shown when the user is not flagged by isNotQdnUser, or whenever
			// no_fb is set, so no_fb never shows the invite button.
			if (!model.isNotQdnUser() || activity.no_fb) {
				holder.invite.setVisibility(View.GONE);				
				holder.btnsFollowers.setVisibility(View.VISIBLE);
				
				holder.followBtn.setVisibility(View.VISIBLE);
				
				// With no_fb set the heart is always grey and a tap only shows the activity's
				// message.
				if (activity.no_fb) {
					holder.followBtn.setVisibility(View.VISIBLE);
					holder.follow.setImageResource(R.drawable.heart_g);
					holder.followBtn.setOnClickListener(new OnClickListener() {						
						@Override
						public void onClick(View v) {
							activity.showCheckNoFbMessage();
						}
					});
				} else {
					// The signed-in user's own row hides the button; others get a red heart when
					// followed and a grey one when not.
					if (model.getUserID().equals(myUser.getUserID())) {
						holder.followBtn.setVisibility(View.GONE);
					} else {
						holder.followBtn.setVisibility(View.VISIBLE);					
						if (model.isFollowed()) {
							holder.follow.setImageResource(R.drawable.heart_r);
						} else {
							holder.follow.setImageResource(R.drawable.heart_g);
						}
						holder.followBtn.setOnClickListener(new OnClickListener() {							
							@Override
							public void onClick(View v) {
								// FOLLOW
								if (!model.isClicked()) {
									GenericUserUtil.setFollow(activity, UsersAdapter.this, model);
								}
							}
						});
					}
				}
				
				
			} else {				
				// Invite form: follower counts and the follow button are hidden, and the button
				// invites by user ID.
				holder.invite.setVisibility(View.VISIBLE);
				holder.btnsFollowers.setVisibility(View.GONE);
				holder.followBtn.setVisibility(View.GONE);
				
				holder.inviteBtn.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						GenericUserUtil.inviteUser(activity, model.getUserID());
					}
				});
			}
		}

		return row;
	}

	private DisplayImageOptions options;

	private DisplayImageOptions getOptions() {
		// Unlike UserListAdapter2, these options cache images on disk as well as in memory.
		if (options == null) {
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.load_user)
					.showImageForEmptyUri(R.drawable.load_user)
					.showImageOnFail(R.drawable.load_user).cacheInMemory(true)
					.cacheOnDisc(true).build();
		}
		return options;
	}

	static class ViewItem {

		TextView name;
		TextView numFollowers;
		TextView lblFollowers;		
		ImageView image;		
		
		View invite;
		View inviteBtn;
		
		View btnsFollowers;
		View followBtn;
		ImageView follow;
		
		View pBarFollow;
		ProgressBar pBar;
		
	}

}
