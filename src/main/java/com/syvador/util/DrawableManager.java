package com.syvador.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import uk.co.senab.photoview.PhotoViewAttacher;

public class DrawableManager {
	
	private static final String TAG = DrawableManager.class.getName();
	
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	/**
	 * Constructor.
	 * @param context
	 */
	public DrawableManager(Context context) {
		super();
	}
	
	/**
	 * Download immagine da URI e la salva sulla view
	 * 
	 * @param urlString
	 * @param imageView
	 */
	public void loadBitmap(String urlString, ImageView imageView) {
		if(imageLoader.isInited())
			imageLoader.displayImage(urlString, imageView, animateFirstListener);
	}
	
	/**
	 * Carica l'immagina e la salva nella relativa view
	 * 
	 * @param urlString
	 *        la url da dove recuperare l'immagine
	 * @param imageView
	 *        la tua ImageView (al quale applicare l'immagine)
	 * @param options
	 *        le opzioni di visualizzazione del immagine.
	 */
	public void loadBitmap(String urlString, ImageView imageView, DisplayImageOptions options) {
		if(imageLoader.isInited())
			imageLoader.displayImage(urlString, imageView, options, animateFirstListener);
	}
	
	/**
	 * Download immagine da URI, la salva sulla view, e espande l'immagine con la relativa libreria
	 * 
	 * @param urlString
	 * @param imageView
	 * @param attacher
	 */
	public void loadBitmap(String urlString, ImageView imageView, PhotoViewAttacher attacher) {
		if(imageLoader.isInited()) {
			imageLoader.displayImage(urlString, imageView, new AnimateFirstDisplayListener2(attacher));
			attacher.update();
		}
	}
	
	public class AnimateFirstDisplayListener2 extends AnimateFirstDisplayListener {
		
		PhotoViewAttacher mAttacher;
		
		public AnimateFirstDisplayListener2(PhotoViewAttacher mAttacher) {
			this.mAttacher = mAttacher;
		}
		
	    @Override
	    public void onLoadingComplete(	String imageUri, View view, Bitmap loadedImage) {
	        
	    	if ( loadedImage != null )
	            mAttacher.update();
	    	
	    	super.onLoadingComplete(imageUri, view, loadedImage);
	    }

	}
}
