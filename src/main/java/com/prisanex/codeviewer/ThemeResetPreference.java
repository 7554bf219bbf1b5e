/*
 * Confirmation dialog that restores the current mode's eight theme colours to their defaults and
 * deletes their saved overrides. setThemeEditor links it to the editor whose colour rows get
 * refreshed.
 */
package com.prisanex.codeviewer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.view.View;

class ThemeResetPreference extends DialogPreference {
    private final CodeViewerActivity host;
    private final String key;
    private ResetCallback themeEditor;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Buttons other than the positive one only close the dialog.
        // setThemeEditor must have been called before this point.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Each colour's saved key is removed, so defaults apply again on the next load.
            SharedPreferences.Editor pref = this.themeEditor.fragment.activity.getSharedPreferences("profile", Context.MODE_PRIVATE).edit();

            for(int i = 0; i < 8; ++i) {
                int color = ViewHelper.THEME_COLORS[this.themeEditor.fragment.activity.navigationState.nightMode][i];
                // Night mode keys carry a "night_" prefix.
                String colorKey = (this.themeEditor.fragment.activity.navigationState.nightMode > 0?"night_":"") + ViewHelper.COLOR_KEYS[i];
                pref.remove(colorKey);
                // Alpha is forced to opaque; for example, 0x336699 becomes 0xff336699.
                color |= 0xff000000;
                // Only colours that actually change are marked dirty and have their row restyled.
                if (this.themeEditor.fragment.activity.navigationState.colors[i] != color) {
                    this.themeEditor.fragment.activity.navigationState.colors[i] = color;
                    this.themeEditor.fragment.activity.navigationState.dirty[i] = true;
                    this.themeEditor.fragment.colorItems[i].updateAppearance();
                }
            }

            // apply writes the removals asynchronously.
            pref.apply();
        }

        super.onClick(dialog, which);
    }

    ThemeResetPreference(CodeViewerActivity host, String key) {
        super(host, null);
        this.host = host;
        this.key = key;
    }

    void setThemeEditor(ResetCallback editor) {
        this.themeEditor = editor;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ViewHelper.highlightMatching(this.host, view, this.key);
    }
}
