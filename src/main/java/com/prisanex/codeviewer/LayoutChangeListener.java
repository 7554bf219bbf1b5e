/*
 * On every layout change, copies the window's visible area into the activity and refreshes the
 * current fragment if it is Refreshable. It also turns the color picker vertical when that area is
 * taller than it is wide, and repaints the window background with colors[7].
 */
package com.prisanex.codeviewer;

import android.view.View;

class LayoutChangeListener implements View.OnLayoutChangeListener
{
	final CodeViewerActivity activity;
	
	@Override
	public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		android.graphics.Rect rect = new android.graphics.Rect();
		this.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		// The visible frame's width goes to visibleWidth and its height to visibleHeight.
		this.activity.visibleWidth = rect.width();
		this.activity.visibleHeight = rect.height();
		if (activity.currentFragment instanceof Refreshable) {
			((Refreshable) activity.currentFragment).refresh();
		}
		if (this.activity.colorPickerDialog != null) {
			// A frame of 1080×1920 gives 1080 < 1920, so the picker is set to vertical.
			this.activity.colorPickerDialog.setVertical(rect.right - rect.left < rect.bottom - rect.top);
		}
		this.activity.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(this.activity.navigationState.colors[7]));
	}

	LayoutChangeListener(final CodeViewerActivity activity) {
		this.activity = activity;
	}
}
