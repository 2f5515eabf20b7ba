/*
 * Shows Photo items, with each recycled row getting its image loaded by URL through a
 * DrawableManager, or a placeholder drawable when the item is null. A photo whose id is "-4" shows
 * the pezzotto view in place of the image. When fromHome is set, the stored path is first turned
 * into a home-screen URL.
 */
package com.syvador.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.syvador.R;
import com.syvador.bean.Photo;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.DrawableManager;

import java.util.List;

/**
 * Adapter 
 * @see {@link ArrayAdapter}
 */
public class PhotoAdapter extends ArrayAdapter<Photo> {

	private int layoutResourceId;
    private LayoutInflater inflater;
    
    /**
     * False unless the four-argument constructor sets it; it changes only how image URLs are
     * built.
     */
    private boolean fromHome=false;
    
	private DrawableManager drawableManager;
	
		
	public PhotoAdapter(Context context, int layoutResourceId, List<Photo> objects) {
		super(context, layoutResourceId, objects);
		this.layoutResourceId = layoutResourceId;
		inflater = LayoutInflater.from(context);
		drawableManager=new DrawableManager(context);
	}

	public PhotoAdapter(Activity context, int layoutResourceId, List<Photo> objects, boolean fromHome) {
		this(context, layoutResourceId, objects);
		this.fromHome = fromHome;
	}

	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewItem viewItem;
		
    	if (convertView == null) {
			convertView = inflater.inflate(layoutResourceId, parent, false);
			viewItem = new ViewItem();
			viewItem.image = (ImageView) convertView.findViewById(R.id.image);
			viewItem.pezzotto = convertView.findViewById(R.id.pezzotto);
			
			convertView.setTag(viewItem);
    	} else {
    		viewItem = (ViewItem) convertView.getTag();
    	}
    	
    	// Visibility is reset on every bind because a recycled row may still carry the "-4"
    	// layout.
    	viewItem.pezzotto.setVisibility(View.GONE);
    	viewItem.image.setVisibility(View.VISIBLE);
    	Photo foto =  this.getItem(position);
		if (foto!=null) {
			
			if (foto.getIdFoto().equals("-4")) { // SE È LA FOTO PEZZOTTO
		       	viewItem.pezzotto.setVisibility(View.VISIBLE);
		       	viewItem.image.setVisibility(View.GONE);
    		}
			
			String urlImage = foto.getPercorso();

			// ConnectionUtil rewrites the path using the photo's getIdSerata value and 480.
			if(fromHome)
				urlImage=ConnectionUtil.getUrlImageHome
						(urlImage, foto.getIdSerata(), 480);
			
			drawableManager.loadBitmap(urlImage, viewItem.image);
			
		}else{
			// Null items show the load_image2 placeholder.
			viewItem.image.setImageResource(R.drawable.load_image2);	
		}

		return convertView;
	}
	
	static class ViewItem{
		
		View pezzotto;
		ImageView image;
	}
}
