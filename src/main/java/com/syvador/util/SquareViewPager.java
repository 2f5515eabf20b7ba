package com.syvador.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager as tall as it is wide.
 */
public class SquareViewPager extends ViewPager {

	public SquareViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec is used for the height too, so the pages are measured square.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
