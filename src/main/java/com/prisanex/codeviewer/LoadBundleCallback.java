package com.prisanex.codeviewer;

/**
 * Runs on the UI thread once LoadBundleTask has loaded settings, and passes on the saved bundle.
 */
class LoadBundleCallback implements Runnable
{
	final LoadBundleTask task;

	@Override
	public void run() {
		this.task.activity.onSettingsLoaded(this.task.bundle);
	}

	LoadBundleCallback(final LoadBundleTask caption) {
		this.task = caption;
	}
}
