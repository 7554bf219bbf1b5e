package com.prisanex.codeviewer;

import android.content.DialogInterface;

/**
 * Cancelling the dialog forwards to requestCancel on the loader.
 */
class CancelListener implements DialogInterface.OnCancelListener
{
	final HighlightLoader listener;

	@Override
	public void onCancel(DialogInterface dialog) {
		this.listener.requestCancel();
	}

	CancelListener(final CodeViewerActivity caption, HighlightLoader loader) {
		this.listener = loader;
	}
}
