/*
 * Saves one theme color to the "profile" preferences when its row changes, under COLOR_KEYS[index]
 * with a "night_" prefix while night mode is on.
 */
package com.prisanex.codeviewer;

import android.content.Context;
import android.preference.Preference;

class ColorChangeListener implements Preference.OnPreferenceChangeListener
{
	final SettingsFragment fragment;
	final int index;
	
	@Override
	public boolean onPreferenceChange(Preference item, Object newValue) {
		try {
			android.content.SharedPreferences.Editor settings = fragment.activity.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();
			String theme_prefix = fragment.activity.navigationState.nightMode > 0 ? "night_" : "";
			// The value saved is the color already held in navigationState.colors, not newValue,
			// masked to 24 bits, so 0xFF336699 is saved as 0x336699.
			settings.putInt(theme_prefix + ViewHelper.COLOR_KEYS[index], fragment.activity.navigationState.colors[index] & 0xFFFFFF);
			settings.apply();
		}
		catch (final Exception ex) {}
		return true;
	}
	
	ColorChangeListener(final SettingsFragment fragment, final int id) {
		this.fragment = fragment;
		this.index = id;
	}
}
