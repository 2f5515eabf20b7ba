/*
 * Binds a list of Local entries to recycled rows, and caches each row's child views in a ViewItem
 * kept as the row's tag. A null entry turns the row into a loading spinner. Otherwise the row
 * shows the name and city, a follow toggle whose look depends on the follow state and the
 * activity's no_fb flag, and count sections picked by the host activity's page mode. Follow clicks
 * go to the host activity by position; the constructor classifies the host once, so each click
 * knows which setFollow to cast to.
 */
package com.syvador.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvador.FirstActivity;
import com.syvador.LocalDetailActivity;
import com.syvador.LocalsActivity;
import com.syvador.LocalsPopupActivity;
import com.syvador.R;
import com.syvador.bean.Local;

import java.util.List;
import java.util.Locale;

public class GenericLocalAdapter extends ArrayAdapter<Local> {

	/**
	 * Values for whichOne: LOCALSACTIVITY when the host is a LocalsActivity, the other value for
	 * any other FirstActivity.
	 */
	final static private int LOCALSACTIVITY = 0;
	final static private int LOCALSFOLLOWEDACTIVITY = 1;
	/**
	 * Resolved once in the constructor, so binding a row does not look the colors up again.
	 */
	private int red;
	private int darker_gray;
	
	/**
	 * Holds the child views found once per inflated row; the list reuses them through the row's
	 * tag when it recycles the row.
	 */
	static class ViewItem {
		View content;
		ProgressBar bar;
		View pBarFollow;

		TextView name;
		TextView address;
		TextView city;
		ImageView follow;
		View followBtn;

		TextView numFollowers;
		TextView lblFollowers;
		TextView numPhotogallery;
		TextView lblPhotogallery;
		
		View btns_followers;
		View btns_gallery;
		
		TextView txtFollow;
	}

	private int layoutResourceId;
	private FirstActivity activity;
	private int whichOne;

	public static final int ICON_FOLLOW_ACTIVE = R.drawable.heart_r;
	public static final int ICON_FOLLOW_INACTIVE = R.drawable.heart_g;

	private LayoutInflater inflater;

	public GenericLocalAdapter(FirstActivity activity, int layoutResourceId,
			List<Local> objects) {

		super(activity, layoutResourceId, objects);
		this.layoutResourceId = layoutResourceId;
		this.inflater = LayoutInflater.from(activity);
		this.activity = activity;
		red = this.activity.getResources().getColor(R.color.red);
		darker_gray = this.activity.getResources().getColor(R.color.darker_gray);
		// Any host that is not a LocalsActivity is later cast to LocalsPopupActivity in the follow
		// click handler.
		this.whichOne = activity instanceof LocalsActivity ? LOCALSACTIVITY : LOCALSFOLLOWEDACTIVITY;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewItem holder;

		if (convertView == null) {

			convertView = inflater.inflate(layoutResourceId, parent, false);

			holder = new ViewItem();

			holder.content = convertView.findViewById(R.id.content);
			holder.bar = ((ProgressBar) convertView.findViewById(R.id.pBar));

			holder.name = ((TextView) convertView.findViewById(R.id.name));
			holder.address = ((TextView) convertView.findViewById(R.id.address));
			holder.city = ((TextView) convertView.findViewById(R.id.city));
			holder.follow = ((ImageView) convertView.findViewById(R.id.follow));
			holder.followBtn = convertView.findViewById(R.id.followBtn);
			holder.pBarFollow = convertView.findViewById(R.id.pBarFollow);

			holder.numFollowers = (TextView) convertView.findViewById(R.id.numFollowers);
			holder.lblFollowers = (TextView) convertView.findViewById(R.id.lblFollowers);
			holder.numPhotogallery = (TextView) convertView.findViewById(R.id.numPhotogallery);
			holder.lblPhotogallery = (TextView) convertView.findViewById(R.id.lblPhotogallery);

			// The tint is applied once per inflated row, not on every bind.
			holder.bar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

			holder.txtFollow = ((TextView) convertView.findViewById(R.id.txtFollow));
			holder.btns_followers = convertView.findViewById(R.id.btns_followers);
			holder.btns_gallery = convertView.findViewById(R.id.btns_gallery);
			
			convertView.setTag(holder);
		} else
			holder = (ViewItem) convertView.getTag();

		final Local local = getItem(position);

		if (local != null) {
			holder.content.setVisibility(View.VISIBLE);
			holder.bar.setVisibility(View.GONE);

			holder.pBarFollow.setVisibility(View.GONE);

			holder.name.setText(local.getName());
			// A null or blank city shows as "-"; for example "  " trims to "" and displays "-".
			String city = local.getCity() != null? local.getCity().trim() : "";
			// Reset to normal because the pageType 0 branch below makes the city bold, and a
			// recycled row would otherwise keep the bold face.
			holder.city.setTypeface(null, Typeface.NORMAL);
			holder.city.setText(city.equals("")==true?"-":city);
			// Hidden by default; only the pageType 0 branch shows the street again.
			holder.address.setVisibility(View.GONE);

			// A new listener is set on every bind, so the click uses this row's current position
			// and item.
			holder.followBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// While no_fb is set, a click only shows the message; otherwise an item that
					// reports isClicked is ignored and setFollow is not called.
					if (activity.no_fb)
						activity.showCheckNoFbMessage();
					else if (!local.isClicked()) {
						if (whichOne == LOCALSACTIVITY)
							((LocalsActivity) activity).setFollow(position);
						else
							((LocalsPopupActivity) activity).setFollow(position);
					}
				}
			});

			// With no_fb set, the inactive heart and gray text are shown even for a followed item.
			if (local.isFollowed() && !activity.no_fb) {
				holder.follow.setImageResource(ICON_FOLLOW_ACTIVE);
				holder.txtFollow.setTextColor(red);
			}
			else {
				holder.follow.setImageResource(ICON_FOLLOW_INACTIVE);
				holder.txtFollow.setTextColor(darker_gray);
			}
			
			// Only a LocalsActivity host changes the followers and gallery sections; for the other
			// host they keep the visibility of the layout or of the previous row.
			if (whichOne == LOCALSACTIVITY) {
				if (((LocalsActivity) activity).isFollowPage()) {
					holder.btns_followers.setVisibility(View.VISIBLE);
					holder.btns_gallery.setVisibility(View.GONE);

					long numFollowers = local.getNumFollowers();
					holder.numFollowers.setText(String.valueOf(numFollowers));
					// A count of exactly 1 selects the singular string, and any other count, 0
					// included, the plural; both are lowercased with the default locale.
					if (numFollowers == 1)
						holder.lblFollowers.setText(getContext().getString(R.string.follower).toLowerCase(Locale.getDefault()));
					else
						holder.lblFollowers.setText(getContext().getString(R.string.followers).toLowerCase(Locale.getDefault()));
				} else {
					// pageType 0 hides the gallery buttons, shows the trimmed street when it is
					// not blank and makes the city bold; any other page type shows the gallery
					// buttons instead.
					if (((LocalsActivity) activity).pageType == 0) {
						holder.btns_gallery.setVisibility(View.GONE);

						String street = local.getStreet() != null? local.getStreet().trim() : "";
						if (street.equals(""))
							holder.address.setVisibility(View.GONE);
						else {
							holder.address.setVisibility(View.VISIBLE);
							holder.address.setText(street);
						}
						holder.city.setTypeface(null, Typeface.BOLD);
					} else  
						holder.btns_gallery.setVisibility(View.VISIBLE);
					
					holder.btns_followers.setVisibility(View.GONE);

					// The gallery count is filled in on every non-follow page, even when pageType
					// 0 keeps its buttons hidden.
					long numPhotogallery = local.getNumPhotogallery();
					holder.numPhotogallery.setText(String.valueOf(numPhotogallery));
					if (numPhotogallery == 1)
						holder.lblPhotogallery.setText(getContext().getString(R.string.photogallery).toLowerCase(Locale.getDefault()));
					else
						holder.lblPhotogallery.setText(getContext().getString(R.string.photogalleries).toLowerCase(Locale.getDefault()));					
				}
			}


		} else {
			// A null item is a placeholder row: the content is hidden and the spinner shown.
			holder.content.setVisibility(View.GONE);
			holder.bar.setVisibility(View.VISIBLE);

			holder.pBarFollow.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Opens the detail screen for the item at position and passes it as the "night_for_place"
	 * extra; putExtra accepts it only because Local is Serializable or Parcelable.
	 */
	public void goToLocalDetail(int position) {
		Local selectedItem = getItem(position);
		Intent i = new Intent(activity, LocalDetailActivity.class);
		i.putExtra("night_for_place", selectedItem);
		activity.startActivity(i);
	}

}
