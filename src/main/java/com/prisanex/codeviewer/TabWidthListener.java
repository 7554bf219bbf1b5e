/*
 * Applies a new tab width: it parses the input, stores the clamped result in navigationState, sets
 * the summary through formatTabLabel and saves it under "tab_width".
 */
package com.prisanex.codeviewer;

import android.content.Context;
import android.preference.Preference;

class TabWidthListener implements Preference.OnPreferenceChangeListener
{
	final SettingsFragment fragment;

	@Override
	public boolean onPreferenceChange(Preference item, Object newValue) {
		// Input that isn't a whole number falls back to 4, and the result is kept within 1 to 20,
		// so "0" gives 1 space and "35" gives 20 spaces.
		int value = 4;
		try {
			value = Integer.parseInt(newValue.toString());
		}
		catch (final NumberFormatException ex) {}
		if (value < 1) value = 1;
		if (value > 20) value = 20;
		this.fragment.activity.navigationState.tabWidth = value;
		item.setSummary(this.fragment.formatTabLabel(this.fragment.activity.navigationState.tabWidth));
		try {
			android.content.SharedPreferences.Editor settings = this.fragment.activity.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
			settings.putInt("tab_width", this.fragment.activity.navigationState.tabWidth);
			settings.apply();
		}
		catch (final Exception ex) {}
		return true;
	}

	TabWidthListener(final SettingsFragment fragment) {
		this.fragment = fragment;
	}
}
