/*
 * Holds the SettingsFragment for the reset row, which gets it through setThemeEditor.
 */
package com.prisanex.codeviewer;

class ResetCallback
{
	final SettingsFragment fragment;

	ResetCallback(final SettingsFragment fragment) {
		this.fragment = fragment;
	}
}
