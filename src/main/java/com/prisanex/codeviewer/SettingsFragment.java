/*
 * Builds the settings screen in code on top of a resource screen: headers and rows for appearance,
 * color theme and about. Each row takes its starting value from the activity's navigationState and
 * gets a listener that writes changes back and saves them to "profile". As rows are bound, their
 * title views are collected into textColorViews and keywordColorViews, and the fragment clears
 * both lists when it is built and when it is destroyed. onResume makes the fragment the activity's
 * currentFragment.
 */
package com.prisanex.codeviewer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.InputType;

@SuppressWarnings("deprecation")
public class SettingsFragment extends android.preference.PreferenceFragment implements Refreshable
{
	/**
	 * Set in onActivityCreated; every listener reaches navigationState and the preferences through
	 * this field.
	 */
	CodeViewerActivity activity;
	/**
	 * One row per COLOR_KEYS entry, filled at indices 0 to 7 in onActivityCreated and walked by
	 * NightModeListener.
	 */
	final ColorPreference[] colorItems = new ColorPreference[ViewHelper.COLOR_KEYS.length];

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The fragment is kept across activity recreation, and the options menu is turned on so
		// that onCreateOptionsMenu can empty it.
		this.setRetainInstance(true);
		this.setHasOptionsMenu(true);
		this.activity = (CodeViewerActivity) this.getActivity();
		this.activity.applyActionBarPadding();
		// Binding rows adds title views to these lists through highlightMatching and
		// HeaderCategory, so the lists are emptied before new rows are bound.
		this.activity.textColorViews.clear();
		this.activity.keywordColorViews.clear();
		// A retained instance keeps its screen when the activity is recreated, so the rows built for
		// the old activity are dropped first. The resource screen is loaded, and the categories
		// below are appended to it.
		if (this.getPreferenceScreen() != null) this.getPreferenceScreen().removeAll();
		this.addPreferencesFromResource(R.xml.aa);
		final PreferenceScreen screen = this.getPreferenceScreen();
		PreferenceCategory category = new HeaderCategory(activity, "Appearance");
		screen.addPreference(category);
		// For switch rows, checked and summary come from navigationState, the key lets
		// findPreference locate the row, and the listener stores and saves each change.
		SwatchPreference lines_preference = new SwatchPreference(activity, "Line numbers");
		lines_preference.setSummary(activity.navigationState.lineNumbers ? "Enabled" : "Disabled");
		lines_preference.checked = activity.navigationState.lineNumbers;
		lines_preference.setKey("line_numbers");
		category.addPreference(lines_preference);
		lines_preference.setOnPreferenceChangeListener(new LineNumbersListener(this));
		SwatchPreference word_wrap_preference = new SwatchPreference(activity, "Word wrap");
		word_wrap_preference.setSummary(activity.navigationState.wordWrap ? "Enabled" : "Disabled");
		word_wrap_preference.checked = activity.navigationState.wordWrap;
		word_wrap_preference.setKey("word_wrap");
		category.addPreference(word_wrap_preference);
		word_wrap_preference.setOnPreferenceChangeListener(new WordWrapListener(this));
		// The edit box accepts digits only and starts with the current value, so a size of 100
		// shows "100" with the summary "100%".
		android.preference.EditTextPreference font_size_preference = new HighlightEditPreference(activity, "Initial font size");
		font_size_preference.setText("" + activity.navigationState.fontSize);
		font_size_preference.setSummary(activity.navigationState.fontSize + "%");
		font_size_preference.setDialogTitle("Initial font size");
		font_size_preference.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		font_size_preference.setKey("font_size");
		category.addPreference(font_size_preference);
		font_size_preference.setOnPreferenceChangeListener(new FontSizeListener(this));
		android.preference.EditTextPreference tab_width_preference = new HighlightEditPreference(activity, "Tab width");
		tab_width_preference.setText("" + activity.navigationState.tabWidth);
		// The summary is worded by formatTabLabel, the same helper TabWidthListener uses after an
		// edit.
		tab_width_preference.setSummary(this.formatTabLabel(activity.navigationState.tabWidth));
		tab_width_preference.setDialogTitle("Tab width");
		tab_width_preference.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		tab_width_preference.setKey("tab_width");
		category.addPreference(tab_width_preference);
		tab_width_preference.setOnPreferenceChangeListener(new TabWidthListener(this));
		category = new HeaderCategory(activity, "Color theme");
		screen.addPreference(category);
		SwatchPreference night_mode_preference = new SwatchPreference(activity, "Night mode");
		night_mode_preference.setSummary(activity.navigationState.nightMode > 0 ? "Enabled" : "Disabled");
		night_mode_preference.checked = activity.navigationState.nightMode > 0;
		night_mode_preference.setKey("night_mode");
		category.addPreference(night_mode_preference);
		night_mode_preference.setOnPreferenceChangeListener(new NightModeListener(this));
		// Indices follow COLOR_KEYS and navigationState.colors; index 4 is also the header color
		// in HeaderCategory, and index 7 is the window background in LayoutChangeListener.
		this.colorItems[0] = this.createColorItem(0, "Text");
		this.colorItems[1] = this.createColorItem(1, "Comments");
		this.colorItems[2] = this.createColorItem(2, "Strings");
		this.colorItems[3] = this.createColorItem(3, "Numbers");
		this.colorItems[4] = this.createColorItem(4, "Keywords");
		this.colorItems[5] = this.createColorItem(5, "Pragmas");
		this.colorItems[6] = this.createColorItem(6, "Line numbers");
		this.colorItems[7] = this.createColorItem(7, "Background");
		// Rows are added only after all eight have been created, in index order.
		for (int id = 0; id < ViewHelper.COLOR_KEYS.length; id++) {
			category.addPreference(this.colorItems[id]);
		}
		ThemeResetPreference color_reset_preference = new ThemeResetPreference(activity, "Reset color theme");
		color_reset_preference.setPersistent(false);
		color_reset_preference.setKey("reset_colors");
		color_reset_preference.setTitle("Reset color theme");
		color_reset_preference.setSummary("Use default colors");
		color_reset_preference.setDialogTitle("Reset color theme");
		category.addPreference(color_reset_preference);
		// The reset row gets a ResetCallback that holds this fragment.
		color_reset_preference.setThemeEditor(new ResetCallback(this));
		category = new HeaderCategory(activity, "About the program");
		screen.addPreference(category);
		android.preference.Preference about_preference = new AboutPreference(activity);
		// With this intent set, clicking the about row starts an ACTION_VIEW of the website
		// address.
		Intent about_intent = new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse("http://developer.example"));
		about_preference.setIntent(about_intent);
		category.addPreference(about_preference);
		// The superclass call comes last, after the whole screen is built.
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Builds one color row whose summary is the color in hex, so 0x22BB00 shows "#22bb00", and
	 * whose listener saves that index.
	 */
	private ColorPreference createColorItem(final int id, final String label) {
		ColorPreference item = new ColorPreference(activity, label, id);
		item.setSummary(ViewHelper.colorToHex(activity.navigationState.colors[id]));
		item.setKey(ViewHelper.COLOR_KEYS[id]);
		item.setOnPreferenceChangeListener(new ColorChangeListener(this, id));
		return item;
	}
	
	final String formatTabLabel(final int width) {
		// A width of 1 gives "1 space" and a width of 4 gives "4 spaces".
		return width + (width > 1 ? " spaces" : " space");
	}

	@Override
	public boolean isRefreshable() {
		return false;
	}

	@Override
	public void refresh() {}

	@Override
	public void onCreateOptionsMenu(android.view.Menu options_menu, android.view.MenuInflater menu_inflater) {
		// Removes every menu item while the settings screen is shown.
		options_menu.clear();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the collected title views so they are no longer held once the screen is gone.
		this.activity.textColorViews.clear();
		this.activity.keywordColorViews.clear();
	}
	
	@Override
	public boolean onPreferenceTreeClick(android.preference.PreferenceScreen screen, android.preference.Preference item) {
		// After the default handling, the row is looked up again by its key; for an edit row the
		// cursor moves to the end of the text, after the last 0 of "100" for example, and true
		// marks the click as handled.
		super.onPreferenceTreeClick(screen, item);
		android.preference.Preference preference = this.findPreference(item.getKey());
		if (preference instanceof android.preference.EditTextPreference) {
			final Editable editable = ((android.preference.EditTextPreference) preference).getEditText().getText();
			android.text.Selection.setSelection(editable, editable.length());
			return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		// Registering as currentFragment lets LayoutChangeListener find this fragment before the
		// title is set to "Settings".
		this.activity.currentFragment = this;
		this.activity.setTitleText("Settings", false);
		super.onResume();
	}
}
