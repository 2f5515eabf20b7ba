/*
 * Adapts a list of Comment objects to comment_item rows, each showing the commenter name, the
 * text, an asynchronously loaded profile picture and a formatted time. Rows are recycled through a
 * ViewHolder kept in the view tag, so the findViewById lookups and the progress-bar tint run only
 * once per inflated row. A null entry in the list is drawn as a loading row with only the progress
 * bar visible. Image display options are built lazily on first use and reused for every row.
 */
package com.syvador.adapter;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvador.FirstActivity;
import com.syvador.R;
import com.syvador.bean.Comment;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.DateUtil;
import com.syvador.util.DrawableManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class CommentsAdapter extends ArrayAdapter<Comment> {

	private FirstActivity activity;
	private DrawableManager drawableManager;
	private DisplayImageOptions options;
	private static final int layoutResourceId = R.layout.comment_item;
	private LayoutInflater inflater;


	/**
	 * Caches the child views of one inflated row. It is attached as the row's tag and read back
	 * when the row is recycled.
	 */
	static class ViewHolder {

		TextView txt_comment;
		ImageView itemImage;
		TextView txt_commentUser;
		TextView txt_time;
		ProgressBar pBar;
		View content;
		
	}

	public CommentsAdapter(FirstActivity activity, List<Comment> results) {
		super(activity, layoutResourceId, results);
		inflater = LayoutInflater.from(activity);
		drawableManager = new DrawableManager(activity);
		this.activity = activity;
	}


	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {

			convertView = inflater.inflate(layoutResourceId, parent, false);

			holder = new ViewHolder();
			holder.content = convertView.findViewById(R.id.content);
			holder.txt_commentUser = (TextView)convertView.findViewById(R.id.commentUser);
			holder.txt_comment = (TextView)convertView.findViewById(R.id.comment);
			holder.itemImage = (ImageView)convertView.findViewById(R.id.userPhoto);
			holder.txt_time = (TextView)convertView.findViewById(R.id.time);
			holder.pBar = (ProgressBar) convertView.findViewById(R.id.pB3);
			
			// Tints the spinner red; this happens only at inflation, since recycled rows keep the
			// tint.
			holder.pBar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
			
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		Comment c = getItem(position);
		
		// Both branches set the visibility of content and pBar, because a recycled row may last
		// have shown the other state.
		if(c == null){
			holder.content.setVisibility(View.GONE);
			holder.pBar.setVisibility(View.VISIBLE);
		}else{
			holder.pBar.setVisibility(View.GONE);
			holder.content.setVisibility(View.VISIBLE);
			holder.txt_commentUser.setText(c.getCommentUser());
			holder.txt_comment.setText(c.getComment());
			// The picture URL is built from the comment's user id. The load_user drawable is shown
			// while loading, for an empty URL and on failure, and results are cached in memory and
			// on disk.
			drawableManager.loadBitmap(ConnectionUtil.getImageProfileFacebook(c.getUserId().toString()), holder.itemImage, getOptions());


			String ora = c.getOra();
			String data = c.getData();
			// Date and time are stored as separate strings and combined and formatted by DateUtil
			// using the adapter's context.
			holder.txt_time.setText(DateUtil.getDateFormattedForPost(getContext(), data, ora));
		}

		return convertView;
	}
	
	private DisplayImageOptions getOptions(){
		if(options == null){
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
