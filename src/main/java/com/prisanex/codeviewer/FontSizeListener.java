/*
 * Handles a new initial font size: it parses the entered percentage, clamps it, stores it in
 * navigationState, shows it as the summary and saves it under "font_size".
 */
package com.prisanex.codeviewer;

import android.content.Context;
import android.preference.Preference;

class FontSizeListener implements Preference.OnPreferenceChangeListener
{
	final SettingsFragment fragment;

	@Override
	public boolean onPreferenceChange(Preference item, Object newValue) {
		// Text that isn't a whole number falls back to 100, and the result is kept within 1 to
		// 1000, so "0" becomes 1 and "5000" becomes 1000.
		int value = 100;
		try {
			value = Integer.parseInt(newValue.toString());
		}
		catch (final NumberFormatException ex) {}
		if (value < 1) value = 1;
		if (value > 1000) value = 1000;
		fragment.activity.navigationState.fontSize = value;
		item.setSummary(fragment.activity.navigationState.fontSize + "%");
		try {
			android.content.SharedPreferences.Editor settings = fragment.activity.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
			settings.putInt("font_size", fragment.activity.navigationState.fontSize);
			settings.apply();
		}
		catch (final Exception ex) {}
		return true;
	}

	FontSizeListener(final SettingsFragment fragment) {
		this.fragment = fragment;
	}
}
