/*
 * Applies the line-numbers switch: it copies the new Boolean into navigationState, shows Enabled
 * or Disabled as the summary and saves the value under "line_numbers" in "profile", ignoring any
 * failure to save.
 */
package com.prisanex.codeviewer;

import android.content.Context;
import android.preference.Preference;

class LineNumbersListener implements Preference.OnPreferenceChangeListener
{
	final SettingsFragment fragment;
	
	@Override
	public boolean onPreferenceChange(Preference item, Object newValue) {
		fragment.activity.navigationState.lineNumbers = (Boolean)newValue;
		item.setSummary(fragment.activity.navigationState.lineNumbers ? "Enabled" : "Disabled");
		try {
			android.content.SharedPreferences.Editor settings = fragment.activity.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
			settings.putBoolean("line_numbers", fragment.activity.navigationState.lineNumbers);
			settings.apply();
		}
		catch (final Exception ex) {}
		// Returning true lets the framework accept the new value.
		return true;
	}

	LineNumbersListener(final SettingsFragment fragment) {
		this.fragment = fragment;
	}
}
