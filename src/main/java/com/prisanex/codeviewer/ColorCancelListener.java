/*
 * When the dialog it is attached to is cancelled, pops one entry off the activity's navigation
 * back stack.
 */
package com.prisanex.codeviewer;

import android.content.DialogInterface;

class ColorCancelListener implements DialogInterface.OnCancelListener
{
	final CodeViewerActivity activity;

	@Override
	public void onCancel(DialogInterface dialog) {
		this.activity.navigationState.popBackStack();
	}

	ColorCancelListener(final CodeViewerActivity activity) {
		this.activity = activity;
	}
}
