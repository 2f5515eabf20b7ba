package com.syvador.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the app's title font (assets fonts/helr65w.ttf).
 */
public class TextViewPlus extends TextView {

	private static final String FONT = "helr65w";

	public TextViewPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(TypefaceSpan.getTypeface(context, FONT));
	}
}
