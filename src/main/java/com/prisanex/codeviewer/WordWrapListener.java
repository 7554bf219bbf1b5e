/*
 * Applies the word-wrap switch: it stores the new Boolean in navigationState, shows Enabled or
 * Disabled as the summary and saves the value under "word_wrap" in "profile"; a failed save is
 * ignored and the change is still accepted.
 */
package com.prisanex.codeviewer;

import android.content.Context;
import android.preference.Preference;

class WordWrapListener implements Preference.OnPreferenceChangeListener
{
	final SettingsFragment fragment;

	@Override
	public boolean onPreferenceChange(Preference item, Object newValue) {
		fragment.activity.navigationState.wordWrap = (Boolean) newValue;
		item.setSummary(fragment.activity.navigationState.wordWrap ? "Enabled" : "Disabled");
		try {
			android.content.SharedPreferences.Editor settings = fragment.activity.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
			settings.putBoolean("word_wrap", fragment.activity.navigationState.wordWrap);
			settings.apply();
		}
		catch (final Exception ex) {}
		return true;
	}

	WordWrapListener(final SettingsFragment fragment) {
		this.fragment = fragment;
	}
}
