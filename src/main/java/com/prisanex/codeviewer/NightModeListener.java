/*
 * Switches night mode: it sets nightMode to 1 or 0, reloads the colors from "profile", saves the
 * flag and redraws every color row.
 */
package com.prisanex.codeviewer;

import android.content.Context;
import android.preference.Preference;

class NightModeListener implements Preference.OnPreferenceChangeListener
{
	final SettingsFragment fragment;

	@Override
	public boolean onPreferenceChange(Preference item, Object newValue) {
		fragment.activity.navigationState.nightMode = (Boolean) newValue ? 1 : 0;
		item.setSummary(fragment.activity.navigationState.nightMode > 0 ? "Enabled" : "Disabled");
		android.content.SharedPreferences profile = fragment.activity.getSharedPreferences("profile", Context.MODE_PRIVATE);
		// loadColors runs after nightMode has been set, so the reload sees the new mode before the
		// rows below read the colors.
		fragment.activity.navigationState.loadColors(profile, true);
		try {
			android.content.SharedPreferences.Editor settings = profile.edit();
			settings.putBoolean("night_mode", fragment.activity.navigationState.nightMode > 0);
			settings.apply();
		}
		catch (final Exception ex) {}
		// SettingsFragment fills colorItems for every index of COLOR_KEYS, so this loop reaches
		// each color row.
		for (int id = 0; id < ViewHelper.COLOR_KEYS.length; id++) fragment.colorItems[id].updateAppearance();
		return true;
	}

	NightModeListener(final SettingsFragment fragment) {
		this.fragment = fragment;
	}
}
