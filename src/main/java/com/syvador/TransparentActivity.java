/*
 * Base for popup-style screens. It wraps each subclass layout in a shared transparent frame and
 * closes the screen on a touch outside the content. It also finishes itself after starting another
 * activity, or when a child started with request code 0 returns RESULT_OK. Subclasses can set the
 * content area's margins with explode or implode.
 */
package com.syvador;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TransparentActivity extends FirstActivity
{
	protected RelativeLayout	contentLayout;
	protected View				noContent;
	protected TextView			noTextContent;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResId)
	{
		LayoutInflater inflater = getLayoutInflater();
		View baseLayout = inflater.inflate(R.layout.transparent_layout, null);
		// The subclass layout goes into the frame's content view at full width and wrapped height
		// before the frame becomes the window content.
		contentLayout = (RelativeLayout) baseLayout.findViewById(R.id.content);

		View content = inflater.inflate(layoutResId, null);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		content.setLayoutParams(params);
		contentLayout.addView(content);

		super.setContentView(baseLayout);

		// These lookups must come after super.setContentView, since only then are the views
		// attached to the window.
		noContent = findViewById(R.id.noContent);
		noTextContent = (TextView) findViewById(R.id.noTextContent);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		RelativeLayout content = ((RelativeLayout) findViewById(R.id.content));
		if (content != null)
		{
			if (ev.getAction() == MotionEvent.ACTION_DOWN)
			{
				// Only the initial press is checked, so a drag that starts inside and leaves the
				// content does not close the screen.
				if (isOutsideView(content, (int) ev.getX(), (int) ev.getY()))
				{
					onBackPressed();
				}
			}
		}

		return super.onTouchEvent(ev);
	}

	// Returns true when the point lies outside the bounds of the content view
	private boolean isOutsideView(RelativeLayout content, int rx, int ry)
	{
		int[] l = new int[2];
		content.getLocationOnScreen(l);
		int x = l[0];
		int y = l[1];
		int w = content.getMeasuredWidth();
		int h = content.getMeasuredHeight();

		// Edges count as inside. Example: content at (20, 50) sized 400x300 spans x 20..420 and y
		// 50..350, so a touch at (10, 100) lies outside.
		if (rx < x || rx > x + w || ry < y || ry > y + h)
			return true;

		return false;
	}

	@Override
	public void startActivity(Intent intent)
	{
		super.startActivity(intent);
		// Reports success to the caller and closes the popup whenever it starts another screen.
		setResult(RESULT_OK);
		this.finish();
	}

	protected void setExplodeFunct()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Screens 320 pixels wide or narrower get the small 5-pixel margins of explode.
		if (metrics.widthPixels <= 320)
			explode();
	}

	protected void explode()
	{
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.setMargins(5, 5, 5, 5);
		contentLayout.setLayoutParams(layoutParams);
	}

	protected void implode()
	{
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Margins are raw pixels, not density-scaled.
		layoutParams.setMargins(20, 50, 20, 30);
		contentLayout.setLayoutParams(layoutParams);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0 with RESULT_OK closes this screen; other results leave it open.
		if (requestCode == 0 && resultCode == RESULT_OK)
		{
			this.finish();
		}
	}
}
