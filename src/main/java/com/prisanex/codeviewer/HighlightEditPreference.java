/*
 * A text-entry settings row that isn't saved by the framework; on each bind, highlightMatching
 * recolors and resizes its title by matching the title text.
 */
package com.prisanex.codeviewer;

import android.preference.EditTextPreference;
import android.view.View;

class HighlightEditPreference extends EditTextPreference
{
	private final CodeViewerActivity activity;
	private final String text;

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		ViewHelper.highlightMatching(this.activity, view, this.text);
	}

	HighlightEditPreference(final CodeViewerActivity activity, final String title) {
		super(activity);
		this.activity = activity;
		this.text = title;
		this.setPersistent(false);
		this.setTitle(title);
	}
}
