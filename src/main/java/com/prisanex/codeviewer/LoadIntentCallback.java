/*
 * Step run on the UI thread that passes the task's activity and intent to dispatchIntent, with the
 * flag set to true.
 */
package com.prisanex.codeviewer;

class LoadIntentCallback implements Runnable
{
	final LoadIntentTask task;
	
	@Override
	public void run() {
		CodeViewerActivity.dispatchIntent(this.task.activity, this.task.intent, true);
	}
	
	LoadIntentCallback(final LoadIntentTask task) {
		this.task = task;
	}
}
