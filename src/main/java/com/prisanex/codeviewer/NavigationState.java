/*
 * Holds viewer settings and color slots loaded from the "profile" preferences, and wraps the
 * activity's FragmentManager for replacing and popping fragments. loadSettings must run first:
 * until it sets fragmentManager, showFragment and popBackStack do nothing.
 */
package com.prisanex.codeviewer;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

class NavigationState {
    final int[] colors = new int[8];
    /**
     * Per-slot flags meaning the color has not yet reached the open page; CodeViewerFragment
     * applies them and clears them.
     */
    final boolean[] dirty = new boolean[8];
    boolean lineNumbers = true;
    boolean wordWrap = false;
    int fontSize = 100;
    int tabWidth = 4;
    int swatchPadding;
    int swatchWidth;
    String lastPath;
    int swatchHeight;
    int lineHeight;
    int nightMode = 0;
    FragmentManager fragmentManager;

    void showFragment(Fragment fragment, String title, boolean backStack) {
        if (fragmentManager == null) {
            return;
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.aa, fragment, title);
        if (backStack) {
            ft.addToBackStack(null);
        }
        // A commit after the activity saved its state throws IllegalStateException; it is
        // swallowed, so the transaction is simply dropped.
        try {
            ft.commit();
        } catch (IllegalStateException e) {
            // ignored
        }
    }

    void loadColors(SharedPreferences prefs, boolean clear) {
        for (int i = 0; i < 8; i++) {
            int defaultColor = ViewHelper.THEME_COLORS[nightMode][i];
            // Night mode reads keys prefixed with "night_" and falls back to that mode's theme
            // row; alpha is forced opaque, and clear marks every slot for reapplication.
            String prefix = (nightMode > 0 ? "night_" : "");
            int value = prefs.getInt(prefix + ViewHelper.COLOR_KEYS[i], defaultColor);
            colors[i] = 0xff000000 | value;
            dirty[i] = clear;
        }
    }

    void loadSettings(CodeViewerActivity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("profile", Context.MODE_PRIVATE);
        lastPath = prefs.getString("last_path", null);
        // A saved path that is not a directory falls back to the external storage root.
        if (!ViewHelper.isDirectory(lastPath)) {
            File f = Environment.getExternalStorageDirectory();
            lastPath = f.getAbsolutePath();
        }
        lineNumbers = prefs.getBoolean("line_numbers", true);
        wordWrap = prefs.getBoolean("word_wrap", false);
        fontSize = prefs.getInt("font_size", 100);
        tabWidth = prefs.getInt("tab_width", 4);
        nightMode = prefs.getBoolean("night_mode", false) ? 1 : 0;
        loadColors(prefs, false);
        int h = ViewHelper.measureTextHeight(activity, "a");
        int h2 = ViewHelper.measureTextHeight(activity, "a\na");
        // Derived from one-line and two-line heights; e.g. 20 and 36 give 20 - (40 - 36) * 2 = 12.
        lineHeight = h - ((h * 2) - h2) * 2;
        swatchWidth = -1;
        fragmentManager = activity.getFragmentManager();
    }

    boolean popBackStack() {
        if (fragmentManager == null) {
            return false;
        }
        try {
            if (fragmentManager.popBackStackImmediate()) {
                return true;
            }
        } catch (IllegalStateException e) {
            // ignored
        }
        return false;
    }
}
