/*
 * Renders notification rows of three kinds: a loading row for a null item, a dismissible banner,
 * and an activity notice whose text is built from bold and coloured spans chosen by the action id.
 * getView recycles rows through the ViewItem holder in the view tag, hides all three areas first
 * and then shows only the one that matches the item. Images load through a DrawableManager; user
 * photos use a lazily built DisplayImageOptions with placeholders, and other images load without
 * options. Closing a banner removes it from the adapter's list, and tapping a user photo opens
 * ImageTransparentActivity for that user.
 */
package com.syvador.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvador.ImageTransparentActivity;
import com.syvador.NotificationActivity;
import com.syvador.R;
import com.syvador.bean.Notification;
import com.syvador.util.DateUtil;
import com.syvador.util.DrawableManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;
import java.util.Locale;

public class NotificationsAdapter extends ArrayAdapter<Notification> {

	
	private LayoutInflater inflater;
	/**
	 * Typed as NotificationActivity; used for resources and to start the photo viewer.
	 */
	private NotificationActivity activity;
	/**
	 * Row layout passed in by the caller; it must contain every id that getView looks up.
	 */
	private int layoutResourceId;
	private DisplayImageOptions options;
	private DrawableManager drawableManager;
	
	
	public NotificationsAdapter(NotificationActivity context, int layoutResourceId, List<Notification> objects) {
		super(context, layoutResourceId, objects);
		this.activity=context;
		this.layoutResourceId = layoutResourceId;
		inflater = LayoutInflater.from(context);
		drawableManager=new DrawableManager(activity);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewItem viewItem;
		
    	if (convertView == null) {
			convertView = inflater.inflate(layoutResourceId, parent, false);
			viewItem = new ViewItem();			
			viewItem.content  = convertView.findViewById(R.id.content);
			viewItem.text = (TextView) convertView.findViewById(R.id.text);
			viewItem.date = (TextView) convertView.findViewById(R.id.date);
			viewItem.UserImage = (ImageView) convertView.findViewById(R.id.image1);
			viewItem.ObjImage = (ImageView) convertView.findViewById(R.id.image2);
			viewItem.heart = (ImageView) convertView.findViewById(R.id.heart);
			
			viewItem.contentBanner  = convertView.findViewById(R.id.contentBanner);
			viewItem.closeBanner =  convertView.findViewById(R.id.closeBanner);
			viewItem.imageBanner = (ImageView) convertView.findViewById(R.id.imageBanner);
			viewItem.titleBanner = (TextView) convertView.findViewById(R.id.titleBanner);
			viewItem.descBanner = (TextView) convertView.findViewById(R.id.descBanner);
			viewItem.linkBanner = (TextView) convertView.findViewById(R.id.linkBanner);
			viewItem.bar  = (ProgressBar) convertView.findViewById(R.id.pB3);
			// The spinner's drawable is tinted red once, when the row is created, and recycled
			// rows keep the tint.
			viewItem.bar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
			convertView.setTag(viewItem);
    	} else {
    		viewItem = (ViewItem) convertView.getTag();
    	}

    	final Notification notifica =  this.getItem(position);
		// All three areas start hidden because a recycled row may still show whichever area its
		// previous item used.
		viewItem.bar.setVisibility(View.GONE);
		viewItem.contentBanner.setVisibility(View.GONE);
		viewItem.content.setVisibility(View.GONE);
    	if (notifica!=null) {
    		
    		if(notifica.isBanner()){
    			// Banner rows use getPercorsoFoto as the banner picture and show the title,
    			// description and link as plain text.
    			viewItem.contentBanner.setVisibility(View.VISIBLE);

    			String urlImage = notifica.getPercorsoFoto();
    			drawableManager.loadBitmap(urlImage, viewItem.imageBanner);
    			
    			String title = notifica.getTitleBanner();
    			viewItem.titleBanner.setText(title);
    			
    			String desc = notifica.getDescBanner();
    			viewItem.descBanner.setText(desc);
    			
    			String link = notifica.getLinkBanner();
    			viewItem.linkBanner.setText(link);
    			
    			// A new listener is set on every bind so it captures this row's current item and
    			// not the one the recycled view held before. remove drops the first equal item
    			// from the adapter's list, and notifyDataSetChanged redraws the list.
    			viewItem.closeBanner.setOnClickListener(new  View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// remove
						remove(notifica);
						notifyDataSetChanged();
						
					}
				});
    			
    		}else{
    			
    			viewItem.content.setVisibility(View.VISIBLE);
    			
    			// The plain background is restored first. A notice is highlighted only when both
    			// ids are present and its id is greater than the last one: 42 against 40 is
    			// highlighted, 40 against 40 is not.
    			viewItem.content.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.night_item_back));
            	if(notifica.getIdNotifica()!=null && notifica.getLastIdNotifica()!=null)
            		{
            		if(notifica.getIdNotifica()>notifica.getLastIdNotifica())
            			{
            			viewItem.content.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.notification_back));
            			}
            		}
            	
            	String urlImage = notifica.getPathPhotoFB();
            	// Only the user photo gets the placeholder options; the object image and the tag
            	// owner's photo below load without them.
            	drawableManager.loadBitmap(urlImage, viewItem.UserImage, getOptions());
            	// Reattached on each bind so a tap opens the viewer for this row's user, whose id
            	// is passed as a string extra under "user".
            	viewItem.UserImage.setOnClickListener(new View.OnClickListener(){
        	        @Override
        	        public void onClick (View v) {
        	            Intent start = new Intent (activity, ImageTransparentActivity.class);
        	            start.putExtra("user", String.valueOf(notifica.getIdUtenteFB()));
        	            activity.startActivity(start);
        	        }
        	      });
            	
            	urlImage = notifica.getPercorsoFoto();
            	drawableManager.loadBitmap(urlImage, viewItem.ObjImage);
            	// By default the heart is hidden and the object image is shown; only the follow
            	// case swaps them.
            	viewItem.heart.setVisibility(View.GONE);
            	viewItem.ObjImage.setVisibility(View.VISIBLE);
            	
            	// Stays empty when the action id matches none of the cases below, which leaves the
            	// text view blank.
            	CharSequence charS="";
            	
            	// bold setting
            	String username = notifica.getUsername();
            	// Each piece is a span that covers its whole string: names and the gallery date in
            	// bold, the place in bold red. The action id then sets the order in which the
            	// pieces are joined.
            	SpannableString spanString = new SpannableString(username);
            	spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, username.length(), 0);
            	
            	String usernameOwnerTag = notifica.getUsernameOwnerTag();
            	SpannableString spanOwnerTag = new SpannableString(usernameOwnerTag);
            	spanOwnerTag.setSpan(new StyleSpan(Typeface.BOLD), 0, usernameOwnerTag.length(), 0);
            	
            	String luogo = notifica.getLuogo();
            	SpannableString spanLuogo = new SpannableString(luogo);
            	spanLuogo.setSpan(new StyleSpan(Typeface.BOLD), 0, luogo.length(), 0);
            	spanLuogo.setSpan(new ForegroundColorSpan(Color.RED), 0, luogo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            	String dataPhotogallery = notifica.getDataPhotogallery();
            	SpannableString spanData = new SpannableString(dataPhotogallery);
            	spanData.setSpan(new StyleSpan(Typeface.BOLD), 0, dataPhotogallery.length(), 0);
            	
            	
            	switch(notifica.getIdAction()){
            	
            	case 1://LIKE
            		// controllo su lingua
            		if(Locale.getDefault().equals(Locale.ITALIAN) ||
            				   Locale.getDefault().equals(Locale.ITALY))
            			charS = TextUtils.concat(
            					getContext().getString(R.string.to)+" ",
            					spanString,
                   		   		" "+getContext().getString(R.string.like_photo_of)+" ",
                   		   		spanData,
                   		   		" "+getContext().getString(R.string.at_place)+" ",
                   		   		spanLuogo);
            		else
                		charS = TextUtils.concat(
                				 spanString,
                		   		   " "+getContext().getString(R.string.like_photo_of)+" ",
                		   		   spanData,
                		   		   " "+getContext().getString(R.string.at_place)+" ",
                		   		   spanLuogo);
            		break;
            	
            	case 2://COMMENTO
            		
            		// Line breaks in the comment become spaces so the quoted text stays on one
            		// line of the row.
            		String commento = notifica.getCommento().replaceAll("\\n"," ");
            		
            		charS = TextUtils.concat(
            				 spanString,
                		   " "+getContext().getString(R.string.comment_photo_of)+" ",
                		   spanData,
                		   " "+getContext().getString(R.string.at_place)+" ",
                		   spanLuogo);
            		
            		// The quoted comment is appended unless getCommentDel is 1; in that case the
            		// row only says that a comment was made.
            		if(notifica.getCommentDel()!=1)
            		   charS = TextUtils.concat( charS,
            				   			": \"",
            				   			commento,
                    				   "\"");
            		
            		break;
            		
            		case 3://INSERIMENTO FOTO
            		   charS = TextUtils.concat( 
            				 spanString,
                		   " "+getContext().getString(R.string.insert_photo_to_gallery)+" ",
                		   spanLuogo,
                		   " "+getContext().getString(R.string.of2)+" ",
                		   spanData);
                    break;
                    
            		case 4://TAG UTENTE
            		   charS = TextUtils.concat( 
		   				spanOwnerTag,
		   				" "+getContext().getString(R.string.tagged_you_in_the_gallery)+" ",
		   				spanLuogo,
		   				" "+getContext().getString(R.string.of2)+" ", 
		   				spanData);
            		   
                       // For a tag, the user image view gets a second load with the tag owner's
                       // photo, requested after the user photo above.
                       urlImage = notifica.getPhotoOwnerTag();
                       drawableManager.loadBitmap(urlImage, viewItem.UserImage);
                	   
            		   break;
                	   
                	case 5: // FOLLOW
                 		   
                		   // Follow notices use the notification's own date rather than the
                		   // gallery date, placed after the "on" string.
                		   String data = notifica.getData();
                		   SpannableString spanData2 = new SpannableString(data);
                    	   spanData2.setSpan(new StyleSpan(Typeface.BOLD), 0, data.length(), 0);
                 		   
                      	   charS = TextUtils.concat( 
               				spanString,
               				" "+getContext().getString(R.string.has_become_your_follower)+" "+getContext().getString(R.string.on)+" ", 
               				spanData2);
                           
                 		   viewItem.ObjImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.heart_r));
                 		   viewItem.ObjImage.setVisibility(View.GONE);
                 		   // Follow rows show the heart view in place of the object image.
                 		   viewItem.heart.setVisibility(View.VISIBLE);
                 		   break;		   
                		   
            	}
            	
            	viewItem.text.setText(charS);
            	        	
                // The timestamp under every notice comes from the notification's date and time,
                // formatted by DateUtil for posts.
                String dataN = notifica.getData();
                String ora = notifica.getOra();
                viewItem.date.setText(DateUtil.getDateFormattedForPost(getContext(),dataN,ora));
            	
    		}//end else
    		
    		
    	}else{
    		// A null item marks a loading row, so only the spinner is shown.
    		viewItem.bar.setVisibility(View.VISIBLE);
    	}
    	
		return convertView;
	}

	/**
	 * Built on first use and reused for every row: load_user covers loading, an empty URI and
	 * failure, with memory and disc caching.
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
	 * Holds both the notice widgets and the banner widgets of one row, because a single layout
	 * carries both areas.
	 */
	static class ViewItem {
		View content;
		
		TextView text;
        TextView date;
		ImageView UserImage;
		ImageView ObjImage;
		ImageView heart;
		
		View contentBanner;
		View closeBanner;
		ImageView imageBanner;
		TextView titleBanner;
		TextView descBanner;
		TextView linkBanner;
		
		ProgressBar bar;
	}
	
}
