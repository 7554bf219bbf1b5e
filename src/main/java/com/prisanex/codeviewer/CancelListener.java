/*
 * Passes the cancellation of the dialog it is attached to on to the loader it was built with, by
 * calling requestCancel.
 */
package com.prisanex.codeviewer;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener
{
	final HighlightLoader loader;

	@Override
	public void onCancel(DialogInterface dialog) {
		this.loader.requestCancel();
	}

	CancelListener(final CodeViewerActivity activity, HighlightLoader loader) {
		this.loader = loader;
	}
}
