/*
 * Step run on the UI thread that passes the task's activity and bundle to setupWindow.
 */
package com.prisanex.codeviewer;

class LoadBundleCallback implements Runnable
{
	final LoadBundleTask task;

	@Override
	public void run() {
		CodeViewerActivity.setupWindow(this.task.activity, this.task.bundle);
	}

	LoadBundleCallback(final LoadBundleTask task) {
		this.task = task;
	}
}
