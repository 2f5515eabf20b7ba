package com.syvador.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvador.R;
import com.syvador.bean.Night;
import com.syvador.util.DrawableManager;

import java.util.List;

/**
 * 
 * Classe che implementa l'adapter da usare nella lista delle gallerie.
 * 
 *
 */
public class GalleryAdapter extends ArrayAdapter<Night> {

	/**
	 * The layout passed in must contain the ids content, pB2, name, date, image and numPhoto.
	 */
	private int layoutResourceId;
	private LayoutInflater inflater;
	private DrawableManager drawableManager;

	/**
	 * 
	 * Costruttore di default della classe.
	 * 
	 * @param activity
	 *            l'activity nella quale verrà usato questo adapter
	 * @param layoutID
	 *            l'id del layout da utilizzare
	 * @param objects
	 *            la lista di gallerie da inserire
	 */
	public GalleryAdapter(Activity activity, int layoutID, List<Night> objects) {
		super(activity, layoutID, objects);
		layoutResourceId = layoutID;
		inflater = LayoutInflater.from(activity);
		drawableManager = new DrawableManager(activity);
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewItem item;

		if (convertView == null) {
			convertView = inflater.inflate(layoutResourceId, parent, false);

			item = new ViewItem();
			item.content = convertView.findViewById(R.id.content);
			item.bar = (ProgressBar) convertView.findViewById(R.id.pB2);
			item.name = (TextView) convertView.findViewById(R.id.name);
			item.date = (TextView) convertView.findViewById(R.id.date);
			item.image = (ImageView) convertView.findViewById(R.id.image);
			item.numPhoto = (TextView) convertView.findViewById(R.id.numPhoto);
			
			// The red tint is applied only at inflation. Recycled rows keep it.
			item.bar.getIndeterminateDrawable().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
            
			convertView.setTag(item);

		} else {
			item = (ViewItem) convertView.getTag();
		}

		Night serata = getItem(position);

		// A null night shows only the progress bar. Both visibilities are set on every bind
		// because convertView may come from either state.
		if (serata != null) {
			item.content.setVisibility(View.VISIBLE);
			item.bar.setVisibility(View.GONE);
			item.name.setText(serata.getLocale());
			item.date.setText(serata.getData());
			// setText with an int would look up a string resource, so the count is converted to
			// text first.
			item.numPhoto.setText(String.valueOf(serata.getNumPhoto()));
			String urlImage = serata.getPercorsoFoto();
			drawableManager.loadBitmap(urlImage, item.image);
		} else {
			item.content.setVisibility(View.GONE);
			item.bar.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}

	/**
	 * 
	 * Classe che modellizza l'oggetto ViewItem, quello che conterrà le view che
	 * popoleranno gli elementi di quest'adapter.
	 * 
	 *
	 */
	static class ViewItem {

		View content;
		ProgressBar bar;
		TextView name;
		TextView date;
		ImageView image;
		TextView numPhoto;
	}

}
