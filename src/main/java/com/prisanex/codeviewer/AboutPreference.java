/*
 * A settings row that shows the program title with its version and that isn't saved by the
 * preference framework; each time the row is bound, ViewHelper.highlightMatching finds the title
 * by its text and recolors and resizes it.
 */
package com.prisanex.codeviewer;

import android.content.pm.PackageInfo;
import android.view.View;

class AboutPreference extends android.preference.Preference
{
	private final CodeViewerActivity activity;
	private final String aboutText;

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		ViewHelper.highlightMatching(this.activity, view, this.aboutText);
	}

	AboutPreference(final CodeViewerActivity activity) {
		super(activity);
		this.activity = activity;
		this.setPersistent(false);
		PackageInfo package_info = null;
		// If the package lookup throws, package_info stays null and the title is just "Code
		// Viewer"; an empty versionName also leaves the version off, while "2.1" gives "Code
		// Viewer version 2.1".
		try {
			package_info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		}
		catch (final Throwable thr) {}
		StringBuilder text = new StringBuilder("Code Viewer");
		if (package_info != null && package_info.versionName.length() > 0) {
			text.append(" version ").append(package_info.versionName);
		}
		// highlightMatching finds the title by comparing it with aboutText, so both must hold the
		// same string.
		this.aboutText = text.toString();
		this.setTitle(aboutText);
		this.setSummary("Visit the website");
	}
}
