/*
 * Binds chat Message entries to one row layout that holds a left bubble, a right bubble and a date
 * header. The sender id is compared with the logged-in user's id to choose the side. Every bind
 * first hides all optional parts, so a recycled row never keeps the previous message's side, date,
 * time, seen label or animation. A null entry shows only a spinner. Incoming bubbles load the
 * sender's Facebook profile picture with one lazily built DisplayImageOptions, open
 * ImageTransparentActivity on tap, and bounce when the message is new and the activity's flag is
 * set.
 */
package com.syvador.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvador.ImageTransparentActivity;
import com.syvador.MessageActivity;
import com.syvador.R;
import com.syvador.bean.Message;
import com.syvador.iPlaceApplication;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.DateUtil;
import com.syvador.util.DrawableManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class MessageAdapter extends ArrayAdapter<Message> {

	static class ViewHolder {
		RelativeLayout left;
		RelativeLayout right;
		ImageView itemImage;
		ProgressBar pBar;

		TextView txt_message;
		TextView txt_time;
		
		TextView txt_message2;
		TextView txt_time2;
		
		TextView seen;
		
		View layout_date;
		TextView txt_date;
	}
	
	private LayoutInflater inflater;
	private MessageActivity activity;
	/**
	 * A fixed layout, since the constructor takes no layout argument.
	 */
	private static final int layoutResourceId= R.layout.message_item;
	private DrawableManager drawableManager;
	
	private DisplayImageOptions options;
	
	/**
	 * Loaded once and reused for every row that bounces.
	 */
	private Animation bounceAnimation;
	
	public MessageAdapter(MessageActivity activity, List<Message> results) {
		super(activity, layoutResourceId, results);
		inflater = LayoutInflater.from(activity);
		this.activity = activity;
		this.drawableManager = new DrawableManager(activity);
		bounceAnimation = AnimationUtils.loadAnimation(activity, R.anim.bounce_msg);
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(layoutResourceId, parent, false);
			holder = new ViewHolder();
			
			holder.left = (RelativeLayout) convertView.findViewById(R.id.layoutLeft);
			holder.txt_message = (TextView) convertView.findViewById(R.id.message);
			holder.itemImage = (ImageView) convertView.findViewById(R.id.userPhoto);
			holder.txt_time = (TextView) convertView.findViewById(R.id.time);
			
			holder.right = (RelativeLayout) convertView.findViewById(R.id.layoutRight);
			holder.txt_message2 = (TextView) convertView.findViewById(R.id.message2);
			holder.txt_time2 = (TextView) convertView.findViewById(R.id.time2);
			holder.seen = (TextView) convertView.findViewById(R.id.seen);
			
			holder.txt_date = (TextView) convertView.findViewById(R.id.txt_date);
			holder.layout_date = convertView.findViewById(R.id.date_layout);
			
			holder.pBar = (ProgressBar) convertView.findViewById(R.id.pB3);
			holder.pBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		
		final Message message = getItem(position);
		// Clears any animation left on a recycled left bubble before anything is shown.
		holder.left.setAnimation(null);
		holder.left.setVisibility(View.GONE);
		
		holder.right.setVisibility(View.GONE);
		holder.layout_date.setVisibility(View.GONE);
		
		// A null entry is a placeholder: only the spinner stays visible, since the bubbles and
		// date header were hidden above.
		if (message == null) {
			holder.pBar.setVisibility(View.VISIBLE);
		} else {
			holder.pBar.setVisibility(View.GONE);
			
			String time = "";
			
			// Only a message flagged isLast gets a time. getOra is converted from HH:mm:ss to
			// HH:mm, so 21:05:33 becomes 21:05; other messages keep an empty string.
			if (message.isLast()) {
				time = DateUtil.modifyPattern(message.getOra(), "HH:mm:ss", "HH:mm");
			}
		
			// The date header needs a non-blank date and isVisible; otherwise it stays hidden from
			// the reset above.
			if (message.getData() != null && !message.getData().trim().equals("") && message.isVisible()) {
				holder.layout_date.setVisibility(View.VISIBLE);
				String date = DateUtil.getDateFormattedForMessages(getContext(), message.getData(), message.getOra());
				holder.txt_date.setText(date);
			}
			
			holder.seen.setVisibility(View.GONE);
			
			holder.txt_time.setVisibility(View.GONE);
			holder.txt_time2.setVisibility(View.GONE);
			
			// The sender id is compared as a string with the current user's id; a match puts the
			// message in the right bubble.
			if (message.getMessageUserID().toString().equals(iPlaceApplication.getMyUser().getUserID())) {
				holder.right.setVisibility(View.VISIBLE);
				holder.txt_message2.setText(message.getMessage());
				if (message.isLast()) {
					// When isStato is false, the last outgoing message shows the "visualized"
					// label. Its date comes from getDataVis cut to dd/MM/yyyy plus getOraVis. When
					// isStato is true, the message shows the send time instead.
					if (!message.isStato()) {
						
						String data = DateUtil.modifyPattern(message.getDataVis(), "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy");
						String ora = DateUtil.getDateFormattedForSeen(getContext(), data, message.getOraVis());
						holder.seen.setText(activity.getString(R.string.visualized) + " " + ora);
						holder.seen.setVisibility(View.VISIBLE);
					} else {
						holder.txt_time2.setText(time);
						holder.txt_time2.setVisibility(View.VISIBLE);
					}
				}
				
			} else {
				holder.left.setVisibility(View.VISIBLE);
				// The profile picture URL is built from the sender id; the shared options show
				// load_user while it loads and on failure.
				drawableManager.loadBitmap(ConnectionUtil.getImageProfileFacebook(message.getMessageUserID().toString()), holder.itemImage, getOptions());
				holder.itemImage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Opens ImageTransparentActivity with the sender id as the "user" extra,
						// expecting a result with request code 0.
						Intent i = new Intent(activity, ImageTransparentActivity.class);
						i.putExtra("user", String.valueOf(message.getMessageUserID()));
						activity.startActivityForResult(i, 0);
					}
				});
				holder.txt_message.setText(message.getMessage());
				if (message.isLast()) {
					holder.txt_time.setText(time);
					holder.txt_time.setVisibility(View.VISIBLE);
				}
				// The bounce plays only for new incoming messages, and only while the activity's
				// isFlag is true.
				if (message.isNew() && activity.isFlag())
					holder.left.startAnimation(bounceAnimation);
			}
		}
		return convertView;
	}
	
	/**
	 * Built on the first call and reused after that, with the same placeholder and caching
	 * settings as HomeAdapter.getOptions.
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
