/*
 * A settings category header that is drawn in bold, in the keyword color and in uppercase using
 * English rules. On each bind it restyles the first TextView, in depth-first order, whose text
 * differs from the empty string, and it adds padding and removes that view's shadow and
 * background.
 */
package com.prisanex.codeviewer;

import android.preference.PreferenceCategory;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

class HeaderCategory extends PreferenceCategory
{
	private final CodeViewerActivity activity;

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		final TextView text_view = ViewHelper.findTextView(view, "", false);
		if (text_view == null) return;
		// Bold is applied as a span over the whole title, not by changing the view's typeface.
		final SpannableStringBuilder string_builder = new SpannableStringBuilder(text_view.getText());
		string_builder.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 0, string_builder.length(), 0);
		text_view.setShadowLayer(0, 0, 0, 0);
		text_view.setText(string_builder);
		// Padding is based on 5 dp: at a density of 2, _5_dp is 10 px, which gives 50 px above the
		// text and 10 px below it.
		final int _5_dp = (int) android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, 5, this.activity.getResources().getDisplayMetrics());
		text_view.setPadding(text_view.getPaddingLeft(), 5 * _5_dp, text_view.getPaddingRight(), _5_dp);
		text_view.setTextColor(this.activity.navigationState.colors[4]);
		// Registered in keywordColorViews, which SettingsFragment clears when it is created and
		// destroyed.
		this.activity.keywordColorViews.add(text_view);
		try {
			// setBackground is only available from API 16, so older devices use
			// setBackgroundDrawable; if either call throws, the background is left as it is.
			if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				text_view.setBackground(null);
			else
				text_view.setBackgroundDrawable(null);
		}
		catch (final Throwable thr) {}
	}

	HeaderCategory(final CodeViewerActivity activity, final String text) {
		super(activity);
		this.activity = activity;
		this.setTitle(text.toUpperCase(Locale.ENGLISH));
	}
}
