/*
 * Fills each row of a user list for UserListActivity2, turning a User into a section header, a
 * person row or, when the item is null, a loading row. Row views are inflated once and reused
 * through a ViewItem holder kept in the view tag, so every call resets visibilities before
 * applying the item's state. The activity's flags decide what a person row shows: follower counts
 * and a follow heart, or a selection checkbox that mirrors the activity's selectedUsers map.
 * Follow taps go to GenericUserUtil.setFollow with this adapter, and other row taps go back to the
 * activity by position.
 */
package com.syvador.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvador.R;
import com.syvador.UserListActivity2;
import com.syvador.bean.User;
import com.syvador.iPlaceApplication;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.DrawableManager;
import com.syvador.util.GenericUserUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;
import java.util.Locale;

public class UserListAdapter2 extends ArrayAdapter<User> {

	private iPlaceApplication app;

	/**
	 * Read once from the application here, so follow buttons are hidden for the user who was
	 * signed in when the adapter was built.
	 */
	private User myUser;

	private int layoutResourceId;

	private UserListActivity2 activity;

	private LayoutInflater inflater;

	private DrawableManager drawableManager;

	public UserListAdapter2(final UserListActivity2 activity,
			final int layoutResourceId, final List<User> results) {
		super(activity, layoutResourceId, results);

		this.activity = activity;
		this.layoutResourceId = layoutResourceId;
		inflater = LayoutInflater.from(activity);
		drawableManager = new DrawableManager(activity);

		app = (iPlaceApplication) activity.getApplication();
		myUser = app.getMyUser();
	}

	public View getView(final int pos, View row, ViewGroup parent) {
		ViewItem holder = null;

		final User user = getItem(pos);

		// A recycled row already carries its holder in the tag, so the view lookups and the red
		// tint on the spinner run only once per inflated row.
		if (row == null) {

			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new ViewItem();

			holder.rel = row.findViewById(R.id.rel);
			holder.name = (TextView) row.findViewById(R.id.name);
			holder.numFollowers = (TextView) row.findViewById(R.id.numFollowers);
			holder.lblFollowers = (TextView) row.findViewById(R.id.lblFollowers);
			holder.image = (ImageView) row.findViewById(R.id.image);
			holder.header = (TextView) row
					.findViewById(R.id.com_facebook_picker_list_section_header);
			holder.pBarLayout = row.findViewById(R.id.pBarLayout);
			holder.pBar = (ProgressBar) row.findViewById(R.id.pBarContent);
			holder.pBar.getIndeterminateDrawable().setColorFilter(Color.RED,
					android.graphics.PorterDuff.Mode.MULTIPLY);

			holder.followBtn = row.findViewById(R.id.followBtn);
			holder.follow = (ImageView) row.findViewById(R.id.follow);
			holder.btnsFollowers = row.findViewById(R.id.btns);

			holder.checkBox = (CheckBox) row.findViewById(R.id.checkBox);

			row.setTag(holder);

		} else {
			holder = (ViewItem) row.getTag();
		}

		if (user != null) {
			// All three areas are hidden first because a reused row may still show whatever its
			// last item needed; exactly one of them is shown again below.
			holder.pBarLayout.setVisibility(View.GONE);
			holder.rel.setVisibility(View.GONE);
			holder.header.setVisibility(View.GONE);
			if (user.isHeader()) {
				holder.header.setVisibility(View.VISIBLE);
				holder.header.setText(user.getName());
			} else {
				holder.rel.setVisibility(View.VISIBLE);
				holder.name.setText(user.getName());

				// Hidden by default so a checkbox from an earlier item does not stay visible; only
				// the Facebook-list branch shows it again.
				holder.checkBox.setVisibility(View.GONE);

				if (!activity.isFacebookList()) {
					holder.btnsFollowers.setVisibility(View.VISIBLE);
					final long numFollowers = user.getNumFollowers();
					holder.numFollowers.setText(String.valueOf(numFollowers));
					// Chooses the singular label only for exactly one follower, so 0 gives
					// "followers", 1 gives "follower" and 2 gives "followers", each lowercased in
					// the default locale.
					holder.lblFollowers
							.setText(numFollowers == 1 ? activity
									.getString(R.string.follower).toLowerCase(
											Locale.getDefault()) : activity
									.getString(R.string.followers)
									.toLowerCase(Locale.getDefault()));
					
					// With no_fb set every row gets the grey heart and a tap only shows the
					// activity's message, whatever the user's follow state is.
					if (activity.no_fb) {
						holder.follow.setImageResource(R.drawable.heart_g);
						holder.followBtn.setVisibility(View.VISIBLE);
						holder.followBtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								activity.showCheckNoFbMessage();
							}
						});
					} else {
						// The signed-in user's own row gets no follow button; the heart is red for
						// a followed user and grey otherwise.
						if (user.getUserID().equals(myUser.getUserID())) {
							holder.followBtn.setVisibility(View.GONE);
						} else {
							holder.followBtn.setVisibility(View.VISIBLE);
							if (user.isFollowed()) {
								holder.follow.setImageResource(R.drawable.heart_r);
							} else {
								holder.follow.setImageResource(R.drawable.heart_g);
							}
							holder.followBtn.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Ignores the tap while the user's clicked flag is set, so
									// repeated taps do not start another follow call for the same
									// user.
									if (!user.isClicked()) {
										GenericUserUtil.setFollow(activity,
												UserListAdapter2.this, user);
									}
								}
							});
						}
					}
				} else {
					holder.btnsFollowers.setVisibility(View.GONE);
					holder.followBtn.setVisibility(View.GONE);

					// The checkbox shows only in load or invite mode, and not for users whose
					// clicked flag is set; its checked state is rebuilt from selectedUsers because
					// the view may be reused.
					if (activity.isFromLoad() || activity.isFromInvite()) {
						if (user.isClicked()) {
							holder.checkBox.setVisibility(View.GONE);
						} else {
							holder.checkBox.setVisibility(View.VISIBLE);
							holder.checkBox.setChecked(activity.selectedUsers
									.containsKey(user.getUserID()));
						}
					}
				}

				final String url = ConnectionUtil
						.getImageProfileLittleSquareFacebook(user.getUserID());
				drawableManager.loadBitmap(url, holder.image, getOptions());

				// The holder is copied to a final local so the click listener below can reach this
				// row's checkbox.
				final ViewItem item = holder;
				holder.rel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// In load mode the checkbox is toggled and the user is added to or removed
						// from selectedUsers, so the box and the map stay in step.
						if (activity.isFromLoad() && !user.isClicked()) {
							item.checkBox.performClick();
							if (!activity.selectedUsers.containsKey(user
									.getUserID())) {
								activity.selectedUsers.put(user.getUserID(),
										user);
							} else {
								activity.selectedUsers.remove(user.getUserID());
							}
						} else if (activity.isFromInvite()
								&& !user.isClicked()) {
							if (!activity.selectedUsers.containsKey(user
									.getUserID())) {
								// Invite mode holds at most 30 users: with 29 selected a tap adds
								// the 30th, and with 30 selected a new tap leaves the box
								// unchecked and shows a toast instead; removing is never limited.
								if (activity.selectedUsers.size() < 30) {
									item.checkBox.performClick();
									activity.selectedUsers.put(
											user.getUserID(), user);
								} else {
									android.widget.Toast
											.makeText(
													activity,
													activity.getString(R.string.invite_fb_limit),
													android.widget.Toast.LENGTH_LONG)
											.show();
								}
							} else {
								item.checkBox.performClick();
								activity.selectedUsers.remove(user.getUserID());
							}
						} else {
							// Outside the selection modes, or for a user whose clicked flag is
							// set, the tap is passed to the activity with the row's position.
							activity.onItemListClick(pos);
						}

					}
				});

			}
		} else {
			// A null item marks a loading slot, so only the progress layout is shown.
			holder.rel.setVisibility(View.GONE);
			holder.header.setVisibility(View.GONE);
			holder.pBarLayout.setVisibility(View.VISIBLE);
		}

		return row;
	}

	private DisplayImageOptions options;

	/**
	 * Built on first use and then reused for every row; images are cached in memory but not on
	 * disk.
	 */
	private DisplayImageOptions getOptions() {
		if (options == null) {
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.load_user)
					.showImageForEmptyUri(R.drawable.load_user)
					.showImageOnFail(R.drawable.load_user).cacheInMemory(true)
					.cacheOnDisc(false).build();
		}
		return options;
	}

	static class ViewItem {

		TextView header;
		TextView name;
		TextView numFollowers;
		TextView lblFollowers;
		ImageView image;
		View rel;
		View pBarLayout;

		ProgressBar pBar;

		View followBtn;
		ImageView follow;

		View btnsFollowers;

		CheckBox checkBox;

	}

}
