/*
 * A text span that draws and measures in a font from the assets, through a process-wide cache
 * keyed by font name. Both this span and TextViewPlus fetch the font through getTypeface, so each
 * asset file is read only once.
 */
package com.syvador.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws and measures text in a font shipped in the assets as fonts/&lt;name&gt;.ttf. Each font is
 * loaded once and kept.
 */
public class TypefaceSpan extends MetricAffectingSpan {

	private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

	private Typeface typeface;

	public TypefaceSpan(Context context, String typefaceName) {
		typeface = getTypeface(context, typefaceName);
	}

	/**
	 * Synchronized because the static HashMap is shared by every caller; a name is cached only
	 * after createFromAsset returns.
	 */
	static synchronized Typeface getTypeface(Context context, String typefaceName) {
		Typeface typeface = typefaces.get(typefaceName);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
					"fonts/" + typefaceName + ".ttf");
			typefaces.put(typefaceName, typeface);
		}
		return typeface;
	}

	@Override
	public void updateMeasureState(TextPaint p) {
		// Measuring uses the same typeface as drawing, so the laid-out width matches the drawn
		// text.
		p.setTypeface(typeface);
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		tp.setTypeface(typeface);
	}
}
