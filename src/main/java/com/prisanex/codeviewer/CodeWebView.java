/*
 * A web view that tells taps from scrolls and uses taps to show or hide the activity's action bar.
 * A down event records its time and clears the activity's scrolled flag. Scrolling while a finger
 * is down sets the flag and hides the bar when the search view is collapsed. On release, a touch
 * shorter than 200 ms with no scroll becomes performClick, which shows a hidden bar or hides a
 * shown one.
 */
package com.prisanex.codeviewer;

import android.app.ActionBar;
import android.content.Context;
import android.view.MotionEvent;

class CodeWebView extends android.webkit.WebView
{
	private long touchDownTime;
	private CodeViewerActivity activity = null;
	private boolean touching = false;

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		if (this.touching && !this.activity.searching) {
			ActionBar action_bar = this.activity.getActionBar();
			if (action_bar != null) {
				if (action_bar.isShowing() && this.activity.searchView.isIconified()) action_bar.hide();
				this.activity.scrolled = true; //can scroll page => this is not a click
			}
		}
		super.onScrollChanged(x, y, oldx, oldy);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				this.touchDownTime = event.getEventTime();
				this.activity.scrolled = false; //reset possible scrolling from touch up
				this.touching = true;
				break;
			}
			case MotionEvent.ACTION_UP: {
				this.touching = false;
				// With a down event at 1000 ms and no scroll, an up event at 1150 ms is a click
				// and an up event at 1250 ms is not.
				if (!this.activity.scrolled && event.getEventTime() - this.touchDownTime < 200L) {
					this.performClick();
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL: this.touching = false; break;
			default: break;
		}

		return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick()
	{
		super.performClick();
		ActionBar action_bar = this.activity.getActionBar();
		if (action_bar == null) return true;
		if (!action_bar.isShowing()) {
			action_bar.show();
		} else if (this.activity.searchView == null || this.activity.searchView.isIconified()) {
			action_bar.hide();
		}
		return true;
	}

	public CodeWebView(Context context) {
		super(context);
		// The touch and scroll handlers read this activity, so the view is meant to be created
		// with a CodeViewerActivity as its context.
		if (context instanceof CodeViewerActivity) this.activity = (CodeViewerActivity) context;
	}
}
