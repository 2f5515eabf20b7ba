/*
 * Binds Photo feed entries to recycled rows, finding each row's child views once and keeping them
 * in a ViewItem tag. For a non-null photo it fills the user name, profile picture, post date and
 * text, the main image sized from the screen width, the counts and the like state. It wires each
 * clickable area to a HomeFragmentActivity method by list position. A null entry shows only a
 * progress spinner. Images load through a DrawableManager, and profile pictures use one lazily
 * built DisplayImageOptions shared by all rows.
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

import com.syvador.HomeFragmentActivity;
import com.syvador.R;
import com.syvador.bean.Photo;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.DateUtil;
import com.syvador.util.DrawableManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class HomeAdapter extends ArrayAdapter<Photo> {

	/**
	 * Cached child views of one row; the row's tag reuses them when ListView recycles the row.
	 */
	static class ViewItem {
		View content;
		ProgressBar bar;
		
		TextView name;
		ImageView imageUser;
		TextView datePost;
		TextView post;
		ImageView image;
		TextView date;
		TextView local;
		TextView likes;
		TextView numComments;
		TextView numTags;
		View likeBtn;
		ImageView likeImage;
		View likeBar;
		View commentBtn;
		View tagBtn;
		View share;
		View profile;
	}

	private DrawableManager drawableManager;
	private int layoutResourceId;
	private HomeFragmentActivity activity;
	private LayoutInflater inflater;
	/**
	 * Screen width in pixels, read once in the constructor; it feeds both the image URL request
	 * and the image height.
	 */
	private int width;

	private DisplayImageOptions options;

	public HomeAdapter(HomeFragmentActivity activity, int layoutResourceId,
			List<Photo> objects) {

		super(activity, layoutResourceId, objects);
		this.layoutResourceId = layoutResourceId;
		this.inflater = LayoutInflater.from(activity);
		this.drawableManager = new DrawableManager(activity);
		this.activity = activity;

		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		width = displaymetrics.widthPixels;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewItem holder;

		if (convertView == null) {

			convertView = inflater.inflate(layoutResourceId, parent, false);

			holder = new ViewItem();

			holder.content = convertView.findViewById(R.id.content);
			holder.bar = ((ProgressBar) convertView.findViewById(R.id.pB2));

			// The spinner tint is applied once, when the row is inflated.
			holder.bar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
			holder.name = ((TextView) convertView.findViewById(R.id.name));
			holder.imageUser = ((ImageView) convertView.findViewById(R.id.userPhoto));
			holder.datePost = ((TextView) convertView.findViewById(R.id.datePost));
			holder.post = ((TextView) convertView.findViewById(R.id.post));
			holder.image = ((ImageView) convertView.findViewById(R.id.image));
			holder.date = ((TextView) convertView.findViewById(R.id.date));
			holder.local = ((TextView) convertView.findViewById(R.id.local));
			holder.likes = ((TextView) convertView.findViewById(R.id.likes));
			holder.likeBtn = convertView.findViewById(R.id.likeBtn);
			holder.likeImage = ((ImageView) convertView.findViewById(R.id.likeImage));
			holder.likeBar = convertView.findViewById(R.id.pBlike);
			holder.numComments = ((TextView) convertView.findViewById(R.id.numComments));
			holder.commentBtn = convertView.findViewById(R.id.commentBtn);
			holder.numTags = ((TextView) convertView.findViewById(R.id.numTags));
			holder.tagBtn = convertView.findViewById(R.id.tagBtn);
			holder.share = convertView.findViewById(R.id.share);
			holder.profile = convertView.findViewById(R.id.texts2);

			convertView.setTag(holder);
		} else
			holder = (ViewItem) convertView.getTag();

		final Photo photo = getItem(position);

		if (photo != null) {
			holder.content.setVisibility(View.VISIBLE);
			holder.bar.setVisibility(View.GONE);
			
			holder.name.setText(photo.getUsername());
			String imageUser = photo.getPathPhotoFB();
			// A missing path, a blank string or the literal text "null" all fall back to the
			// Facebook profile image for the photo's user id.
			if (imageUser == null || imageUser.trim().equals("null") || imageUser.trim().equals("")) {
				imageUser = ConnectionUtil.getImageProfileFacebook(photo.getIdUtenteFB());
			}
			// With getOptions, the load_user drawable shows while the image loads, for an empty
			// URI and on failure.
			drawableManager.loadBitmap(imageUser, holder.imageUser, getOptions());
			
			String date = photo.getDataInsFoto();
			String time = photo.getOrario();
			holder.datePost.setText(DateUtil.getDateFormattedForPost(getContext(), date, time));
			
			String post = photo.getPost();
			// A null post, a blank one or "null" in any case hides the text. Visibility is set
			// both ways because the row may come from one in the opposite state.
			if (post == null || post.trim().equalsIgnoreCase("null") || post.trim().equals(""))
				holder.post.setVisibility(View.GONE);
			else {
				holder.post.setVisibility(View.VISIBLE);
				holder.post.setText(post);
			}
			
			String urlImage = photo.getPercorso();
			// The screen width goes to getUrlImageHome together with the path and getIdSerata.
			urlImage = ConnectionUtil.getUrlImageHome(urlImage, photo.getIdSerata(), width);

			drawableManager.loadBitmap(urlImage, holder.image);
			
			// The image height keeps a 1.5:1 ratio to the screen width, e.g. 1080 px gives 720.
			// Below 320 px the ratio becomes 2:1, so 300 px gives 150.
			int height = (int) (width / 1.5);
			if (width < 320)
				height = width / 2;

			holder.image.getLayoutParams().height = height;

			holder.date.setText(photo.getDataPhotogallery());
			holder.local.setText(photo.getLocale());

			holder.likes.setText(String.valueOf(photo.getNumLikes()));
			// The red like icon shows only when the photo is liked and the activity's no_fb flag
			// is off.
			if (photo.isLike() && !activity.no_fb)
				holder.likeImage.setImageResource(R.drawable.like_r);
			else
				holder.likeImage.setImageResource(R.drawable.like);

			holder.numComments.setText(String.valueOf(photo.getNumCommenti()));
			holder.numTags.setText(String.valueOf(photo.getNumTags()));

			// Listeners are reattached on every bind, so each closure holds this row's current
			// position and not the one the recycled view last showed.
			holder.image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.goToDetailPhoto(position);
				}
			});

			holder.date.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.goToGallery(position);
				}
			});

			holder.local.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.goToLocalDetail(position);
				}
			});

			holder.likes.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.goToLikes(position);
				}
			});

			// A final copy of the holder lets the anonymous listener hand this row's like button
			// and like progress view to setLike.
			final ViewItem viewItem = holder;
			holder.likeBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.setLike(position, viewItem.likeBtn, viewItem.likeBar);
				}
			});

			holder.commentBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.goToComments(position);
				}
			});

			holder.tagBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.goToTags(position);
				}
			});

			holder.share.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.showShareDialog(position);
				}
			});
			
			holder.profile.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					activity.goToProfile(position);
				}
			});
		} else {
			holder.content.setVisibility(View.GONE);
			holder.bar.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	/**
	 * Builds the options on first use and returns the same instance after that. Loading, an empty
	 * URI and failure all show load_user, and images are cached in memory and on disk.
	 */
	private DisplayImageOptions getOptions() {
		if (options == null) {
			options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.load_user)
			.showImageForEmptyUri(R.drawable.load_user)
			.showImageOnFail(R.drawable.load_user).cacheInMemory(true)
			.cacheOnDisc(true)
			.build();
		}
		return options;
	}
}
