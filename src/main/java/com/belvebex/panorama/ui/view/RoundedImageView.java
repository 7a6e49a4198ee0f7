/*
 * Draws the image through a rounded-rectangle clip sized from the view's current bounds, so the
 * corners follow any size the view takes.
 */
package com.belvebex.panorama.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its image with rounded corners, used for avatars.
 */
public class RoundedImageView extends ImageView {
	/** Corner radius as a share of the shorter side. */
	private static final float CORNER_RATIO = 0.15f;

	/**
	 * Reused and reset on every draw so onDraw allocates nothing per frame.
	 */
	private final Path clipPath = new Path();
	private final RectF bounds = new RectF();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The radius follows the shorter side: a 200x100 view gets 100 * 0.15 = 15 pixels.
		float radius = Math.min(getWidth(), getHeight()) * CORNER_RATIO;
		bounds.set(0, 0, getWidth(), getHeight());
		clipPath.reset();
		clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
		// The save and restore pair keeps the clip from reaching whatever the canvas draws after
		// this view.
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
