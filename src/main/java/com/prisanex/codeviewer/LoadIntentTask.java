package com.prisanex.codeviewer;

/**
 * Loads settings first, then posts dispatchIntent to the UI thread, so the intent opens with
 * settings in place.
 */
class LoadIntentTask implements Runnable
{
	final CodeViewerActivity activity;
	final CodeViewerActivity target;
	final android.content.Intent intent;
	
	@Override
	public void run() {
		this.activity.navigationState.loadSettings(this.target);
		this.activity.runOnUiThread(new LoadIntentCallback(this));
	}
	
	LoadIntentTask(final CodeViewerActivity activity, final CodeViewerActivity target, final android.content.Intent intent) {
		this.activity = activity;
		this.target = target;
		this.intent = intent;
	}
}
