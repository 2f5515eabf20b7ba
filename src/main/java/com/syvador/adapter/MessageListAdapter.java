/*
 * Binds each Message into a conversation-list row that shows the sender, the text, a formatted
 * time and the sender photo, plus an unread-count badge with a highlighted background. getView
 * reuses inflated rows through a ViewHolder kept in the view tag, so every bind first resets the
 * badge and background and then applies the current item. Photos load through a DrawableManager,
 * using one lazily built DisplayImageOptions shared by all rows.
 */
package com.syvador.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvador.R;
import com.syvador.bean.Message;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.DateUtil;
import com.syvador.util.DrawableManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class MessageListAdapter extends ArrayAdapter<Message> {

	
	private LayoutInflater inflater;
	private Activity activity;
	private static final int layoutResourceId = R.layout.message_list_item;
	private DisplayImageOptions options;

	/**
	 * One loader per adapter, created in the constructor and used for every row's photo.
	 */
	private DrawableManager drawableManager;
	
	public MessageListAdapter(Activity context, List<Message> results) {
		super(context, layoutResourceId, results);
		this.activity = context;
		inflater = LayoutInflater.from(context);
		drawableManager = new DrawableManager(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
    	// A new row is inflated and its child views are looked up once; a recycled row gets its
    	// holder back from the tag, which avoids repeating findViewById.
    	if (convertView == null) {
			convertView = inflater.inflate(layoutResourceId, parent, false);
			holder = new ViewHolder();			
			holder.content  = convertView.findViewById(R.id.content);
			holder.txt_messageUser = (TextView) convertView.findViewById(R.id.messageUser);
			holder.txt_message = (TextView) convertView.findViewById(R.id.message);
			holder.itemImage = (ImageView) convertView.findViewById(R.id.userPhoto);
			holder.txt_time = (TextView) convertView.findViewById(R.id.time);
			holder.notification = (TextView) convertView.findViewById(R.id.newMsgNum);
		
			convertView.setTag(holder);
    	} else {
    		holder = (ViewHolder) convertView.getTag();
    	}

    	
    	final Message c = getItem(position);
        if (c != null) {
            
            
        	// Defaults are restored first because a recycled row may still show the badge and
        	// highlight of an earlier conversation that had unread messages.
        	holder.notification.setVisibility(View.GONE);
        	holder.content.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.night_item_back));
        	if(c.getNumNewMessages()!=null)
        		{
        		// The count arrives as a string, and only positive values light up the row.
        		int numMess = Integer.parseInt(c.getNumNewMessages());
        		if(numMess>0)
        			{
        			holder.content.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.notification_back));
        			// Counts from 1 to 9 show as digits and 10 or more collapse to "9+", so 3
        			// gives "3" and 12 gives "9+".
        			String sNumMess = String.valueOf((numMess<10)?numMess:"9+");
        			holder.notification.setText(sNumMess);
            		holder.notification.setVisibility(View.VISIBLE);
        			}
        		}
            
            String txt_data = DateUtil.getDateFormattedForConversations(
            		getContext(),
            		c.getData(),
            		c.getOra()
            		);
            holder.txt_time.setText(txt_data);
            holder.txt_messageUser.setText(c.getMessageUser());
            holder.txt_message.setText(c.getMessage());

            // A missing, blank or literal "null" path falls back to the profile-image URL that
            // ConnectionUtil builds from the sender's user ID.
            String url = c.getPathPhotoFB();
            if(url == null || url.trim().equals("") || url.trim().equals("null")){
            	
            	url = ConnectionUtil.getImageProfileSquareFacebook(c.getMessageUserID().toString());
            }
          
            drawableManager.loadBitmap(url, holder.itemImage,getOptions());
        }
        
		return convertView;
	}

	/**
	 * Built on the first call and reused afterwards. The load_user drawable stands in while
	 * loading, for an empty URI and on failure, and images are cached in memory and on disc.
	 */
	private DisplayImageOptions getOptions() {
		if( options == null ){
			options = 
				new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.load_user) // resource or drawable
				.showImageForEmptyUri(R.drawable.load_user) // resource or drawable
				.showImageOnFail(R.drawable.load_user) // resource or drawable
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
		}
		return  options;
	}
	
	
	/**
	 * Child views of one row, kept in the row's tag so recycled rows skip the lookups.
	 */
	static class ViewHolder{
		View content;
		TextView txt_message;
		TextView txt_messageUser;
		TextView txt_time;
		TextView notification;
		ImageView itemImage;
	}
    
    
    
}
