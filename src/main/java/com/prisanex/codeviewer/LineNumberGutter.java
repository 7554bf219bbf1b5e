/*
 * A view whose subclasses draw into a square at its right edge, sized from the parent's content
 * area. bind has to run before the first measure or draw, because both of them read the activity.
 * After an unmeasured bind, the first draw only measures the parent and asks it to measure again,
 * and content is drawn from the following draw on.
 */
package com.prisanex.codeviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

/**
 * View that takes its size from the parent's content box once and caches it in NavigationState
 * (swatchWidth, swatchHeight, swatchPadding). A width of -1 means not yet measured.
 */
abstract class LineNumberGutter extends View
{
	private CodeViewerActivity activity;
	
	private int width;
	int height;
	int padding;
	
	protected abstract void drawContent(final Canvas canvas, final RectF rect);
	
	void bind(final CodeViewerActivity owner) {
		this.activity = owner;
		final NavigationState settings = owner.navigationState;
		if (settings.swatchWidth == -1) {
			this.width = -1;
			// Until the view is measured, the height is taken as two line heights and the padding
			// as 2 px.
			this.height = 2 * settings.lineHeight;
			this.padding = 2;
		}
		else {
			this.width = settings.swatchWidth;
			this.height = settings.swatchHeight;
			this.padding = settings.swatchPadding;
		}
	}

	@Override
	public void draw(final Canvas canvas) {
		super.draw(canvas);
		if (this.width == -1) {
			final View parent = (View) this.getParent();
			this.width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
			this.height = parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom();
			// Padding is a fifth of the height, so a content box 60 px high gives 12.
			this.padding = this.height / 5;
			final NavigationState settings = this.activity.navigationState;
			// Only the first view to measure fills the shared cache; views measured later keep
			// their values to themselves.
			if (settings.swatchWidth == -1) {
				settings.swatchWidth = this.width;
				settings.swatchHeight = this.height;
				settings.swatchPadding = this.padding;
			}
			this.setMinimumHeight(this.height);
			parent.measure(parent.getMeasuredWidth(), parent.getMeasuredHeight());
		}
		else {
			// The square covers the rightmost height pixels: a width of 400 and a height of 60
			// give left 340 and right 400.
			final RectF space = new RectF(this.width - this.height, 0, this.width, this.height);
			this.drawContent(canvas, space);
		}
	}

	@Override
	protected void onMeasure(final int width_spec, final int height_spec) {
		final int width = View.MeasureSpec.getSize(width_spec);
		if (width > 0) {
			final NavigationState settings = this.activity.navigationState;
			// A positive measured width that differs from the cached one clears the cache, so the
			// next bind measures again.
			if (width != settings.swatchWidth)
				settings.swatchWidth = -1;
		}

		this.setMeasuredDimension(width != -1 ? width : width_spec, this.height);
	}

	public LineNumberGutter(final Context context) {
		super(context);
	}
}
