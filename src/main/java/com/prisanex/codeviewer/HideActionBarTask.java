/*
 * Delayed task that hides the activity's action bar, doing nothing once the fragment is no longer
 * visible or when there is no action bar.
 */
package com.prisanex.codeviewer;

import android.app.ActionBar;

class HideActionBarTask implements Runnable {
    final CodeViewerFragment fragment;

    HideActionBarTask(CodeViewerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (!fragment.isVisible()) {
            return;
        }
        ActionBar actionBar = fragment.activity.getActionBar();
        if (actionBar == null) {
            return;
        }
        if (actionBar.isShowing()) {
            actionBar.hide();
        }
    }
}
