package com.syvador.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView as tall as it is wide. A corner radius rounds the image; with a round background
 * the background is rounded too. A radius of half the width or more makes it a circle.
 */
public class SquareImageView extends ImageView {

	private int cornerRadius;
	private boolean roundBackground;
	private final Path path = new Path();

	public SquareImageView(Context context) {
		super(context);
	}

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCornerRadius(int cornerRadius) {
		this.cornerRadius = cornerRadius;
		invalidate();
	}

	public void setRoundBackground(boolean roundBackground) {
		this.roundBackground = roundBackground;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}

	/** Clips everything, background included, when the background is round. */
	@Override
	public void draw(Canvas canvas) {
		if (roundBackground && cornerRadius > 0) {
			int save = canvas.save();
			canvas.clipPath(roundPath());
			super.draw(canvas);
			canvas.restoreToCount(save);
		} else {
			super.draw(canvas);
		}
	}

	/** Clips only the image when the background is not round. */
	@Override
	protected void onDraw(Canvas canvas) {
		if (!roundBackground && cornerRadius > 0) {
			int save = canvas.save();
			canvas.clipPath(roundPath());
			super.onDraw(canvas);
			canvas.restoreToCount(save);
		} else {
			super.onDraw(canvas);
		}
	}

	private Path roundPath() {
		float radius = Math.min(cornerRadius, Math.min(getWidth(), getHeight()) / 2f);
		path.reset();
		path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
		return path;
	}
}
