/*
 * Supplies the pages of a swipeable photo viewer, one ImageView per Photo, each wrapped in a
 * PhotoViewAttacher whose tap and long-click events go to the owning activity. The view itself
 * serves as the page key, so isViewFromObject is an identity check and destroyItem simply removes
 * it from the container. Each view's tag holds its image URL, which getItemPosition reads to
 * decide whether a page must be rebuilt.
 */
package com.syvador.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvador.DetailPhotoActivity;
import com.syvador.R;
import com.syvador.bean.Photo;
import com.syvador.util.ConnectionUtil;
import com.syvador.util.DrawableManager;

import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

public class DetailPhotoPagerAdapter extends PagerAdapter {

	private DetailPhotoActivity activity;
	private List<Photo> photoList;
	private DrawableManager drawableManager;
	

	public DetailPhotoPagerAdapter(DetailPhotoActivity activity, List<Photo> photoList) {
		this.activity = activity;
		this.photoList = photoList;
		drawableManager = new DrawableManager(activity);
	}

	@Override
	public int getCount() {
		return photoList.size();
	}


	@Override
	public int getItemPosition(Object object) {
		// A page built for a null Photo has a null tag and is reported as POSITION_NONE, so after
		// notifyDataSetChanged the pager recreates it. Pages that have a URL keep the default
		// position.
		int position = super.getItemPosition(object);
		String tag = (String) ((ImageView)object).getTag();
		if(tag == null){
			position = POSITION_NONE;
		}
		return position;
	}

	@Override
	public View instantiateItem(ViewGroup container, int position) {

		Photo photo = photoList.get(position);

		ImageView mImageView = new ImageView(activity);
		// The load_image2 placeholder stays until the loader replaces it. The attacher is passed
		// to the loader together with the view.
		mImageView.setImageResource(R.drawable.load_image2);
		PhotoViewAttacher mAttacher = new PhotoViewAttacher(mImageView);
		mAttacher.setOnPhotoTapListener(activity);
		mAttacher.setOnLongClickListener(activity);
		
		String urlImage = null;
		if(photo != null){
			urlImage = photo.getPercorso();
			urlImage = ConnectionUtil.getUrlImageDetail(urlImage, photo.getIdSerata());
			drawableManager.loadBitmap(urlImage, mImageView, mAttacher);
		}
		// The tag is set even when photo is null, leaving it null so getItemPosition can spot this
		// page.
		mImageView.setTag(urlImage);
		container.addView(mImageView);

		return mImageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
