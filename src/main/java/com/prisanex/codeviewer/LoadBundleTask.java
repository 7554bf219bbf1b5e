package com.prisanex.codeviewer;

/**
 * Loads settings first, then posts setupWindow to the UI thread, so the callback always sees
 * them loaded.
 */
class LoadBundleTask implements Runnable
{
	final CodeViewerActivity activity;
	final CodeViewerActivity target;
	final android.os.Bundle bundle;
	
	@Override
	public void run() {
		this.activity.navigationState.loadSettings(this.target);
		this.activity.runOnUiThread(new LoadBundleCallback(this));
	}
	
	LoadBundleTask(final CodeViewerActivity activity, final CodeViewerActivity target, final android.os.Bundle bundle) {
		this.activity = activity;
		this.target = target;
		this.bundle = bundle;
	}
}
